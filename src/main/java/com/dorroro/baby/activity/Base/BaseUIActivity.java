/*
 * Base screen for pages that send a command by SMS and then report the outcome. onCreate reads the
 * baby address and login password through Utils, inflates base_ui_activity, binds SmsService and
 * registers HttpSendReceiver for two SMS result actions; onDestroy undoes the binding and the
 * registration. msgService arrives asynchronously through conn, so it stays null until the binding
 * connects. Send results and handler messages end up in the same hint dialog, and most of them
 * also close the progress dialog. A back-key listener lets the user dismiss that progress dialog.
 */
package com.dorroro.baby.activity.Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.http.SmsService;

public class BaseUIActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout mPartMain;
	private LinearLayout mPartStatus;
	public TextView mTVSettingStatus;
	public Button mBtnBack;
	public Button btn_update;
	private LinearLayout mPartButtons;

	protected String babyAddr = null;
	protected String babyPassword = null;
	protected String httpGetContent = null;
	protected SmsService msgService;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	HttpSendReceiver httpReceiver = null;
	HttpSendReceiver deliveryReceiver = null;

	private String helpInfo;
	private PopupWindow popupWindow;
	private static final String TAG = "Baby";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		babyAddr = Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this));
		babyPassword = Utils.getLoginPassword(this);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.setting_title_bg));
		setContentView(R.layout.base_ui_activity);
		mBtnBack = (Button) findViewById(R.id.btn_close);
		mBtnBack.setOnClickListener(this);
		btn_update = (Button) findViewById(R.id.btn_update);
		btn_update.setOnClickListener(this);

		mPartMain = (LinearLayout) findViewById(R.id.part_main);
		mPartStatus = (LinearLayout) findViewById(R.id.part_status);
		mPartStatus.setVisibility(View.GONE);
		mTVSettingStatus = (TextView) findViewById(R.id.status);
		mPartButtons = (LinearLayout) findViewById(R.id.part_bottom_btn);
		
		Intent intent = new Intent(this, SmsService.class);
		// BIND_AUTO_CREATE starts the service if needed. The binding is asynchronous, so
		// msgService is null for subclasses until conn.onServiceConnected runs.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);

		httpReceiver = new HttpSendReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("lab.sodino.sms.send");
		filter.addAction("lab.sodino.sms.delivery");
		// SYSTEM_HIGH_PRIORITY puts this receiver ahead of lower-priority receivers when these
		// actions arrive as ordered broadcasts.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		registerReceiver(httpReceiver, filter);// 注册短信发送接收器
		// keylistener is a field initializer, so it already exists when onCreate runs.
		setProgressDialogBackListener(keylistener);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// super runs first so BaseActivity sees every message; this method then returns true for
		// every code, whether handled here or not.
		super.handleMessage(msg);
		// Codes 1, 2, 4 to 6 and 8 to 12 close the progress dialog, stop the poll timer and show
		// msg.obj as text, so those messages need a non-null obj. Code 20 shows obj without
		// closing anything.
		switch (msg.what) {
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12: {
			final String msg_text = msg.obj.toString();
			closeProgressDailog();
			stopPollTimer();
			showHintDialog(msg_text);
			break;
		}
		case 20 :
			Log.v("Baby", "BaseUIActivi");
			showHintDialog(msg.obj.toString());
			break;
		default:
			break;
		}
		return true;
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

	private void showHelpPopUp() {
		if (helpInfo != null) {
			View rootView = this.getWindow().getDecorView();
			TextView textView = new TextView(this);
			textView.setText(helpInfo);
			popupWindow = new PopupWindow(textView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setContentView(textView);
			// Two thirds of the decor width, with the division first: 1080 px gives 360*2 = 720.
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

	public void addToMainContainer(int container_id) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null parent drops the inflated root's layout_ attributes; mPartMain applies its
		// default parameters instead.
		View layout = inflater.inflate(container_id, null);
		if (layout != null) {
			mPartMain.addView(layout);
		}
	}

	@Override
	public void onClick(View v) {
		// btn_close ends the activity. btn_update is also registered in onCreate and reaches the
		// else branch.
		if (v.getId() == R.id.btn_close) {
			finish();
		} else {
			if (BabyMainApplication.getInstance().isDemo()) {
			}
		}
	}

	/**
	 * A null status leaves the text and visibility unchanged; any other value replaces the text
	 * and animates the status part in.
	 */
	public void setSettingStatus(String status) {
		if (status != null) {
			mTVSettingStatus.setText(status);
			showStatusAnimation();
		}
	}
	
	 DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {   
	     	
		 @Override   
		 public boolean onKey(DialogInterface dialog, int keyCode,   
		        KeyEvent event) {   
		      // Only the first back press (repeat count 0) closes the progress dialog; returning
		      // false lets the dialog's default back handling run as well.
		      if (keyCode == KeyEvent.KEYCODE_BACK  
		        && event.getRepeatCount() == 0) {   
		       closeProgressDailog();   
		      }  
		      return false;	   
	     }     
    };

	/**
	 * When this is 50, a successful send posts message 1005 to mBaseHandler; other values do
	 * nothing on success.
	 */
	protected int mMessageType = 0;
	@Deprecated
	public void dbSaveData() {
		// to be override.
	}
	public class HttpSendReceiver extends BroadcastReceiver {
		public HttpSendReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			// The result code is the one the SMS send or delivery PendingIntent was fired with,
			// for example Activity.RESULT_OK or an SmsManager error.
			int resultCode = getResultCode();
			if (actionName.equals("lab.sodino.sms.send")) {
				switch (resultCode) {
				case Activity.RESULT_OK:
					if (mMessageType == 50) {
						mBaseHandler.obtainMessage(1005).sendToTarget();
					}
					
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					closeProgressDailog();
					showHintDialog(R.string.sms_send_fail);
					break;
				// NO_SERVICE and NULL_PDU fall through to RADIO_OFF, so these three, like
				// GENERIC_FAILURE, close the progress dialog and show sms_send_fail; other codes
				// are ignored.
				case SmsManager.RESULT_ERROR_NO_SERVICE:

				case SmsManager.RESULT_ERROR_NULL_PDU:

				case SmsManager.RESULT_ERROR_RADIO_OFF:
					closeProgressDailog();
					showHintDialog(R.string.sms_send_fail);
					break;
				}
			} else if (actionName.equals("lab.sodino.sms.delivery")) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.d("Baby", "ACTION_SMS_DELIVERY RESULT_OK ");
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					// A delivery failure posts code 100 with the failure text to mBaseHandler
					// rather than showing a dialog here, then closes the progress dialog.
					mBaseHandler.obtainMessage(100, getString(R.string.sms_send_fail)).sendToTarget();
					closeProgressDailog();
					break;
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception thrown by unbinding or unregistering is swallowed, so teardown never
		// throws out of onDestroy.
		try {
			unbindService(conn);
			unregisterReceiver(httpReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Fills msgService once SmsService binds; a disconnect leaves the old reference in place.
	 */
	ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			msgService = ((SmsService.MsgBinder) service).getService();
		}
	};

	protected void showStatusAnimation() {
		mPartStatus.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.setting_status_in));
		mPartStatus.setVisibility(View.VISIBLE);
	}

	protected void hideButtons() {
		mPartButtons.setVisibility(View.GONE);
	}
	
	protected void showButtons(boolean bFunBtn, boolean bBackBtn) {
		// Each flag switches its button between VISIBLE and GONE.
		btn_update.setVisibility(bFunBtn ? View.VISIBLE : View.GONE);
		mBtnBack.setVisibility(bBackBtn ? View.VISIBLE : View.GONE);
	}

	protected void setBackgroundImage(int id) {
		// R.id.main must be a RelativeLayout in base_ui_activity, otherwise this cast throws
		// ClassCastException.
		RelativeLayout mMain = (RelativeLayout) findViewById(R.id.main);
		mMain.setBackgroundResource(id);
	}
	
	protected void setupFunctionButton(String text , Object tag){
		btn_update.setText(text);
		// A null tag keeps the button's previous tag.
		if(tag != null ){
			btn_update.setTag(tag);
		}
	}
	
	/**
	 * Inactive means the button cannot be clicked and shows a grey background; active restores the
	 * normal drawable.
	 */
	protected void setFunctionButtonActive(boolean bAcitive){
		btn_update.setClickable(bAcitive);
		if(bAcitive){
			btn_update.setBackgroundResource(R.drawable.btn_normal_drawable);
		}else{
			btn_update.setBackgroundResource(R.drawable.button_grey_pressed);
		}
	}
	
	protected void setupCloseButton(String text , Object tag){
		// Always makes the close button visible, even after showButtons hid it.
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setText(text);
		if(tag != null){
			mBtnBack.setTag(tag);
		}
	}
}
