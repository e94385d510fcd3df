/*
 * Shows a disclaimer whose text has every occurrence of the app name colored red, and records the
 * user's choice in the "pre" preferences under "agree". Agreeing stores true and opens
 * ChangeTerminalActivity; disagreeing stores false; both then close this screen.
 */
package com.dorroro.baby.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseActivity;

public class DeclareActivity extends BaseActivity implements View.OnClickListener{
	private Button mBtnAgree;
	private Button mBtnDisAgree;
	private TextView mText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.setting_title_bg));
		setContentView(R.layout.declare_activity);
		mText = (TextView) findViewById(R.id.text);
		setupText();
	}
	
	/**
	 * Finds each occurrence of the name by searching a shrinking copy of the text, adding back
	 * nIndexBase to get positions in the full string.
	 */
	private void setupText() {
        String mSWName = getString(R.string.shouhubao);
        String mContent = getString(R.string.disclaimer_content);
        
        int nNameLen = mSWName.length();
        String temp = mContent;
        
    	SpannableStringBuilder mFullString = new SpannableStringBuilder(mContent);
        
        int nIndex = 0;
        int nIndexBase =0;
		// Example with name "xyz" in "ABxyzCDxyz": first match 2 gives span 2 to 5, temp becomes
		// "CDxyz", base 5, next match 2 gives span 7 to 10, then indexOf returns -1 and the loop
		// stops.
		nIndex = temp.indexOf(mSWName);
		// Highlight every occurrence of the app name in red
		while(nIndex >= 0){
			// EXCLUSIVE_INCLUSIVE means text inserted right after a match would also be red; the
			// text is not edited afterwards here.
			mFullString.setSpan(new ForegroundColorSpan(Color.RED), nIndexBase+nIndex,
					nIndexBase+nIndex + nNameLen, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			// Cutting past the match keeps overlapping occurrences from being counted twice and
			// guarantees the loop ends.
			temp = temp.substring(nIndex + nNameLen);
			nIndexBase += nIndex + nNameLen;
			nIndex = temp.indexOf(mSWName);
		}
        mText.setText(mFullString);
    }

	
	/**
	 * Returns the stored "agree" flag, or false if it was never written.
	 */
	private boolean readPreference_ForAgree() {
		boolean bAgree = false;
        SharedPreferences sp = getSharedPreferences("pre", MODE_PRIVATE);
            bAgree = sp.getBoolean("agree", bAgree);
        return bAgree;
    }
	
	
	private void writePreference(final boolean bAgree) {
        SharedPreferences sp = getSharedPreferences("pre", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("agree", bAgree);

        // commit writes synchronously, so the flag is stored before the next activity starts.
        editor.commit();
        }

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.agree:
			writePreference(true);
			startNextActivity();
			finish();
			break;

		case R.id.disagree:
			writePreference(false);
			finish();
			break;
		}
	}
	
	private void startNextActivity() {
		startActivity(new Intent().setClass(this,
				ChangeTerminalActivity.class));
	}
	
	
	
}
