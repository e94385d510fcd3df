package com.dorroro.baby.activity.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseActivity;

/**
 * How to follow the service's WeChat account for news and help.
 */
public class AboutWeixinActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_back));

		setContentView(R.layout.about_weixin_activity);
		setTitle(R.string.weixin_title);

		TextView tvWeixin = (TextView) findViewById(R.id.tv_weixin);
		tvWeixin.setText(getString(R.string.weixin_follow_hint, getString(R.string.app_name)));
	}

}
