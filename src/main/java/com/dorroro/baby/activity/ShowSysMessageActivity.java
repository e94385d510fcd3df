/*
 * Shows the text passed in the "msg" intent extra and closes when the OK button is pressed.
 */
package com.dorroro.baby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorroro.baby.R;

public class ShowSysMessageActivity  extends Activity implements View.OnClickListener {

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.show_sys_msg__activity_layout);
        
    	Button okButton=(Button)findViewById(R.id.ok);
    	TextView textView=(TextView)findViewById(R.id.show_msg);
    	
    	Intent intent=getIntent();
    	CharSequence msg=intent.getCharSequenceExtra("msg");
    	
    	textView.setText(msg);
    	
    	// The OK button gets its own listener that finishes the activity, separate from the
    	// activity's onClick.
    	okButton.setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			ShowSysMessageActivity.this.finish();
    		}
    	});

    }
   
    @Override
    public void onClick(View v) {
       finish();
    }
}
