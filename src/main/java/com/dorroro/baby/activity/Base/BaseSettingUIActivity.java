package com.dorroro.baby.activity.Base;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dorroro.baby.R;

/**
 * Settings screen whose content is added to one container, titled through the action bar.
 * Back and the action bar's up button both go through showAlertDialog, which subclasses override
 * to decide how the screen is left.
 */
public class BaseSettingUIActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout mContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.setting_title_bg));
		mContainer = new LinearLayout(this);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		setContentView(mContainer);
	}

	public void addToContainer(int layoutId) {
		getLayoutInflater().inflate(layoutId, mContainer);
	}

	public void setTitleText(String title) {
		setTitle(title);
	}

	/**
	 * The base has no views of its own; subclasses handle theirs.
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * Leaves the screen. Subclasses override it to ask first.
	 */
	public void showAlertDialog() {
		finish();
	}

	@Override
	public void onBackPressed() {
		showAlertDialog();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			showAlertDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
