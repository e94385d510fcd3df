/*
 * Base screen for list-style settings pages, built on one layout that holds a main body and an
 * edit body in the same place. onCreate inflates that layout, sends the clicks of all six buttons
 * it finds to onClick, and starts with the edit body invisible and both status parts hidden.
 * Subclasses put their own views into the two containers with addToMainContainer and
 * addToEditContainer, then swap bodies with showEditPanle. The add button sets action to
 * ACTION_ADD before it opens the edit body. The text given to setHelpInfo decides whether the help
 * menu item is kept and what the help popup shows.
 */
package com.dorroro.baby.activity.Base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.adapter.DataAdapter;
import com.dorroro.baby.http.SmsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseListUIActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout mMainBody;
	private RelativeLayout mPartEditBody;
	private LinearLayout mPartMainContainer;
	private LinearLayout mPartEditContainer;
	private LinearLayout mPartNormalStatus;
	private TextView mTVNormalStatus;
	private LinearLayout mPartStatus;
	private TextView mTVSettingStatus;
	private Button mBtnBack;

	private Button mBtnOK;

	private Button mBtnAdd;
	private Button mBtnCancel;
	private Button btn_edit_close;

	protected String babyAddr = null;
	protected String babyPassword = null;
	protected String httpGetContent = null;
	protected SmsService msgService;
	private LinearLayout mPartButtons;

	private Button mBtnSync;

	private String helpInfo;
	private PopupWindow popupWindow;
	private static final String TAG = "Baby";
	private Context mContext;
	protected DataAdapter mDataAdapter;

	public static final int ACTION_ADD = 0;
	public static final int ACTION_MODIFY = 1;
	protected List<Map<String, String>> mData = new ArrayList();
	public boolean bAddNewData = false;
	/**
	 * Tells which of ACTION_ADD or ACTION_MODIFY the edit body is open for; onClick sets
	 * ACTION_ADD when the add button is pressed.
	 */
	public int action = ACTION_ADD;
	public int curPosition = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.setting_title_bg));
		babyAddr = Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this));
		mContext = this;
		this.setContentView(R.layout.base_list_ui_activity);
		mBtnBack = (Button) findViewById(R.id.btn_close);
		mBtnOK = (Button) findViewById(R.id.btn_ok);
		mBtnSync = (Button) findViewById(R.id.btn_sync);
		mBtnAdd = (Button) findViewById(R.id.btn_add);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		btn_edit_close = (Button) findViewById(R.id.btn_edit_close);

		mBtnBack.setOnClickListener(this);
		mBtnOK.setOnClickListener(this);

		mBtnAdd.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		btn_edit_close.setOnClickListener(this);
		mBtnSync.setOnClickListener(this);

		mMainBody = (RelativeLayout) findViewById(R.id.part_main_body);
		mPartEditBody = (RelativeLayout) findViewById(R.id.part_edit_body);
		mPartMainContainer = (LinearLayout) findViewById(R.id.part_main_container);
		mPartEditContainer = (LinearLayout) findViewById(R.id.part_edit_container);
		// The main body shows first; showEditPanle later flips the visibility of the two bodies.
		mPartEditBody.setVisibility(View.INVISIBLE);

		mTVSettingStatus = (TextView) findViewById(R.id.status);
		mTVNormalStatus = (TextView) findViewById(R.id.status_normal);
		mPartNormalStatus = (LinearLayout) findViewById(R.id.part_status_normal);
		mPartStatus = (LinearLayout) findViewById(R.id.part_status);
		mPartStatus.setVisibility(View.GONE);
		// The normal status line stays hidden until setNormalStatus or showStatusAnimation gives
		// it something to show.
		hideNormalStatus(true);

		mPartButtons = (LinearLayout) findViewById(R.id.part_edit_bottom_btn);

	}

	public void setHelpInfo(String info) {
		helpInfo = info;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// With no help text, the help item is removed from the inflated menu, so setHelpInfo has
		// to run before the menu is prepared for the item to appear.
		if (helpInfo == null)
			menu.removeItem(R.id.btn_help);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.help_btn_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.btn_help:
			showHelpPopUp();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Animates the two bodies in opposite directions. true slides the edit body in right to left
	 * while the main body fades out; false fades the edit body out and slides the main body back
	 * left to right. Visibility switches right after the animations start, and INVISIBLE keeps
	 * each hidden body's space in the layout.
	 */
	public void showEditPanle(boolean bShow) {
		if (bShow) {
			mPartEditBody.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_left));
			mMainBody.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fade_out));
		} else {
			mPartEditBody.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fade_out));
			mMainBody.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_right));
		}
		mPartEditBody.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
		mMainBody.setVisibility(bShow ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * True while the edit body is showing, that is after showEditPanle(true) and before
	 * showEditPanle(false).
	 */
	public boolean isEditView() {
		return mPartEditBody.getVisibility() == View.VISIBLE;
	}

	private void showHelpDialog() {
		if (helpInfo != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(helpInfo);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int witch) {
						}
					});
			builder.setCancelable(false);
			builder.create().show();
		}
	}

	/**
	 * Builds a new focusable popup on each call and shows helpInfo near the top of the window;
	 * with a background set and outside touch enabled, a tap outside closes it. The width is two
	 * thirds of the decor view, and the division runs first: a 1080 px window gives 1080/3 = 360,
	 * times 2 = 720, while a 100 px window gives 33*2 = 66.
	 */
	public void showHelpPopUp() {
		if (helpInfo != null) {
			View rootView = this.getWindow().getDecorView();
			TextView textView = new TextView(this);
			textView.setText(helpInfo);
			popupWindow = new PopupWindow(textView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setContentView(textView);
			popupWindow.setWidth(rootView.getWidth() / 3 * 2);
			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.popup_info_bg));
			popupWindow.setFocusable(true);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.showAtLocation(this.getWindow().getDecorView(),
					Gravity.TOP, 100, 100);
			popupWindow.setAnimationStyle(android.R.animator.fade_in);
		}
	}

	/**
	 * Inflating with a null parent drops the inflated root's own layout_ attributes, so addView
	 * gives it the container's default parameters. Each call appends another copy.
	 */
	public void addToMainContainer(int container_id) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(container_id, null);
		if (layout != null) {
			mPartMainContainer.addView(layout);
		}
	}

	public void addToEditContainer(int container_id) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(container_id, null);
		if (layout != null) {
			mPartEditContainer.addView(layout);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is cleared on every click before dispatch, so a "double" tag seen afterwards
		// belongs to this click; an override that calls this method first can then read it.
		v.setTag(null);
		switch (v.getId()) {
		case R.id.btn_close:
			finish();
			break;
		case R.id.btn_edit_close:
			finish();
			break;
		case R.id.btn_add:
			action = ACTION_ADD;
			showEditPanle(true);
			break;
		// For update and sync nothing runs here beyond marking a fast second tap with the "double"
		// tag.
		case R.id.btn_update:
			if (Utils.isFastDoubleClick()) {
				v.setTag("double");
			}
			break;
		case R.id.btn_sync:
			if (Utils.isFastDoubleClick()) {
				v.setTag("double");
			}
			break;
		case R.id.btn_cancel:
			showEditPanle(false);
			break;
		}
	}

	public void setSettingStatus(String status) {
		if (status != null) {
			mTVSettingStatus.setText(status);
		}
	}

	/**
	 * A null status hides the status line instead of clearing its text.
	 */
	public void setNormalStatus(String status) {
		if (status != null) {
			mTVNormalStatus.setText(status);
			hideNormalStatus(false);
		} else {
			hideNormalStatus(true);
		}
	}

	public void setNormalStatus(int statusId) {
		// -1 means hide; any other value is passed to setText as a string resource id.
		if (statusId != -1) {
			mTVNormalStatus.setText(statusId);
			hideNormalStatus(false);
		} else {
			hideNormalStatus(true);
		}
	}

	public void hideNormalStatus(boolean bHide) {
		mPartNormalStatus.setVisibility(bHide ? View.GONE : View.VISIBLE);
	}

	public void dbSaveData() {
		// to be override.
	}

	public void dbDelData() {
		// to be override.
	}

	public void setResultText(String result, boolean bSuccess) {
		// to be override.
	}

	/**
	 * Slides the normal status part in and makes it visible, whatever text it last held.
	 */
	protected void showStatusAnimation() {
		mPartNormalStatus.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.setting_status_in));
		hideNormalStatus(false);
	}

	protected void hideButtons() {
		mPartButtons.setVisibility(View.GONE);
	}

	protected void setBackgroundImage(int id) {
		// R.id.main must be a FrameLayout in base_list_ui_activity, otherwise this cast throws
		// ClassCastException.
		FrameLayout mMain = (FrameLayout) findViewById(R.id.main);
		mMain.setBackgroundResource(id);
	}

	protected void setAddButtonText(int resid) {
		mBtnAdd.setText(resid);
	}

}
