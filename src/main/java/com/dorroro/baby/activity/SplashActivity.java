/*
 * Shows an animated logo, then after 1200 ms opens UserGuide unless the "agree" preference is
 * true, in which case it opens ChangeTerminalActivity. The splash then finishes.
 */
package com.dorroro.baby.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.dorroro.baby.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns off analytics debug logging and fetches the online configuration.
		MobclickAgent.setDebugMode(false);  
		MobclickAgent.updateOnlineConfig(this);
		setContentView(R.layout.splash_layout);
		ImageView logo_iv=(ImageView) SplashActivity.this.findViewById(R.id.logo_iv);
		Animation anim=AnimationUtils.loadAnimation(SplashActivity.this, R.anim.splash_push_in);
		logo_iv.startAnimation(anim);
	
		startTimer();		
	}
	
	/**
	 * Starts the timer for splash screen
	 */
	private void startTimer() {
		Timer mTimer = new Timer();
		// The TimerTask runs on the Timer's own background thread after a 1200 ms delay.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				startNextActivity();
			}
		}, 1200);
	}
	
	/**
	 * Starts the next activity, UserGuide or ChangeTerminalActivity
	 */
	private void startNextActivity() {
		if(!readPreference_ForAgree())
		{
			startActivity(new Intent().setClass(this, UserGuide.class));
		}else
		{
			startActivity(new Intent().setClass(this, ChangeTerminalActivity.class));
		}
		// Finishing means Back does not return to the splash screen.
		finish();
	}
	private boolean readPreference_ForAgree()
	{
		boolean bAgree;
		SharedPreferences pref_Agree = SplashActivity.this.getSharedPreferences("pre", Context.MODE_PRIVATE);
		// Defaults to false when the key is absent, so a first launch goes to UserGuide.
		bAgree = pref_Agree.getBoolean("agree", false);		
		return bAgree;
	}	
}
