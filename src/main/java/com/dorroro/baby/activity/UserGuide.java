/*
 * Shows a three-page swipeable introduction whose last page holds the privacy-declaration checkbox
 * and buttons. The agree button follows the checkbox's checked state; pressing it opens
 * ChangeTerminalActivity, closes the guide and records the agreement as "agree" in the "pre"
 * preferences. The declaration button opens DeclareActivity without leaving the guide.
 */
package com.dorroro.baby.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dorroro.baby.R;

import java.util.ArrayList;
import java.util.List;

public class UserGuide extends FragmentActivity  implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private ViewPager userGuide_vp;
	private Button agress_bt; // 同意按钮
	private Button declare_bt; // 隐私声明按钮
	private CheckBox declare_cb; // 是否同意隐私声明
	private List<View> views;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_guide);
		userGuide_vp = (ViewPager) findViewById(R.id.userGuide_vp);
		// The pages must be inflated before initCompont, which looks up its controls inside the
		// last page.
		views = initViewPage();
		initCompont();
		userGuide_vp.setAdapter(new MyPageAdapter());
		userGuide_vp.setCurrentItem(0);
	}
	
	/**
	 * 初始化组件
	 */
	private void initCompont() {
		// The controls live on the last page; the agree button's state changes only when the
		// checkbox changes, so its initial state comes from the layout.
		View view = views.get(views.size() - 1);
		declare_cb = (CheckBox) view.findViewById(R.id.declare_cb);
		declare_cb.setOnCheckedChangeListener(this);
		agress_bt = (Button)view.findViewById(R.id.agress_bt);
		declare_bt = (Button)view.findViewById(R.id.declare_bt);
		agress_bt.setOnClickListener(this);
		declare_bt.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.agress_bt:
			startNextActivity(ChangeTerminalActivity.class);
			finish();
			// finish only schedules the close, so the preference is still written synchronously
			// with commit after it.
			writePreference();
			break;
			
		case R.id.declare_bt:
			startNextActivity(DeclareActivity.class);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 写偏好
	 */
	private void writePreference(){
		SharedPreferences sp = getSharedPreferences("pre", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("agree", true);
		editor.commit();
	}

	
	/**
	 * 初始化viewpage
	 */
	private List<View> initViewPage(){
		List<View> views = new ArrayList<View>();
		views.add(getLayoutInflater().inflate(R.layout.guide1, null));
		views.add(getLayoutInflater().inflate(R.layout.guide2, null));
		views.add(getLayoutInflater().inflate(R.layout.guide3, null));
		return views;
	}
	
	private class MyPageAdapter extends PagerAdapter {
		public MyPageAdapter() {
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the page to the pager at child index 0 and returns the view itself as the page
			// key, which is why isViewFromObject can compare by identity.
			userGuide_vp.addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page's view from the pager when it leaves the pager's kept range.
			userGuide_vp.removeView(views.get(position));
		}
	}
	
	/**
	 * 开始下一个Activity
	 */
	private void startNextActivity(Class clazz){
		Intent intent = new Intent(UserGuide.this, clazz);
		startActivity(intent);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The agree button is usable only while the declaration checkbox is checked.
		agress_bt.setEnabled(isChecked);
	}
}
