/*
 * Settings hub for one tracked terminal: a grid of buttons each opens one settings screen, and on
 * leave the pending settings copy is compared with the confirmed login config to list what
 * changed. If anything differs, a dialog offers to sync; confirming sends the whole pending copy
 * as JSON over HTTP with this activity as callback, and settingSuccess then copies it into the
 * confirmed config. SmsService is bound in onStart and unbound in onStop, so msgService is only
 * set between the async connect and onStop. In demo mode only the first button works and leaving
 * goes straight to the map screen.
 */
package com.dorroro.baby.activity.setting;

import android.app.Activity;
import android.app.Dialog;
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseSettingUIActivity;
import com.dorroro.baby.activity.Map2Activity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.http.SmsService;
import com.dorroro.baby.model.LoginTerminalConfJson;
import com.dorroro.baby.model.NumberInfoJson;
import com.dorroro.baby.model.TerminalAutoAnswerCall;
import com.dorroro.baby.model.TerminalConfAlarm;
import com.dorroro.baby.model.TerminalConfCall;
import com.dorroro.baby.model.TerminalConfCustomSMS;
import com.dorroro.baby.model.TerminalConfSleep;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.LogUtil;
import com.dorroro.baby.utils.StringUtil;

import java.util.List;

public class SettingMainGridActivity extends BaseSettingUIActivity{
	private Intent serverIntent;
	HttpSendReceiver httpReceiver = null;
	/**
	 * Holds the last sync dialog whose button was pressed, so a later showAlertDialog call can
	 * dismiss it.
	 */
	private SweetAlertDialog dialog = null;
	private Dialog softUpdateDialog = null;
	private Context mContext;
	protected SmsService msgService;

	/**
	 * Back key on a dialog closes the progress dialog; returning false leaves the key unconsumed,
	 * so the dialog's own back handling still runs.
	 */
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// A repeat count of 0 means only the first press acts, not auto-repeats while the key
			// is held.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				closeProgressDailog();
			}
			return false;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The layout must be added before setupViews, because findViewById finds nothing until it
		// is inflated.
		addToContainer(R.layout.setting_main_grid_activity2);
		setupViews();
		setTitleText("设置");
		Utils.setBabyData(this);
		
		// The power-saving warning is skipped in demo mode.
		if (!BabyMainApplication.getInstance().isDemo()) {
			if (Utils.isTerminalInSavePower(mContext)) {
				showHintDialog(R.string.setting_shengdian);
			}
		}
	}
	@Override
	protected void onStart() {
		Intent aIntent = new Intent(this, SmsService.class);
		// BIND_AUTO_CREATE starts SmsService if it is not running; the binder arrives later in
		// onServiceConnected.
		bindService(aIntent, conn, Context.BIND_AUTO_CREATE);		
		super.onStart();
	}
	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		// Error codes close the progress dialog and show msg.obj as text; code 20 only shows the
		// text and leaves any progress dialog open.
		switch (msg.what) {
	        case 1:
	        case 2:
			case 4:
			case 5:
			case 6:
			case 9:
			case 10:
			case 11:
			case 12:
				closeProgressDailog();
	        	String server_error = msg.obj.toString();
	        	showHintDialog(server_error);
	        	break;
			case 20:
				showHintDialog(msg.obj.toString());
				break;
	    	default:
	    		break;
		}
		// Always true, including for codes this switch ignores.
		return true;
	}

	ServiceConnection conn = new ServiceConnection() {
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 服务和活动之间的通道
			msgService = ((SmsService.MsgBinder) service).getService();
			}
		
	};
	private void setupViews(){
		findViewById(R.id.btn_jianhu).setOnClickListener(this);
		findViewById(R.id.btn_baimingdan).setOnClickListener(this);
		findViewById(R.id.btn_xiumian).setOnClickListener(this);
		findViewById(R.id.btn_huanxing).setOnClickListener(this);
		findViewById(R.id.btn_naozhong).setOnClickListener(this);
		findViewById(R.id.btn_mima).setOnClickListener(this);
		findViewById(R.id.btn_sos).setOnClickListener(this);
		findViewById(R.id.btn_mqtt).setOnClickListener(this);
		findViewById(R.id.btn_options).setOnClickListener(this);
		if (!"V1".equals(babyData.getVersion())) {
			if ("G1".equals(babyData.getVersion())) {

			} else {
			}
		}
	}
	@Override
	public void onClick(View view) {
		super.onClick(view);
		Class activityClass = null;
		int id = view.getId();
		// In demo mode every button except btn_jianhu does nothing.
		if(BabyMainApplication.getInstance().isDemo()&&id!=R.id.btn_jianhu){
			return;
		}
		switch(id){
			case R.id.btn_jianhu:
				activityClass = SettingAnJianHaoMaActivity.class;
				break;
			case R.id.btn_baimingdan:
				activityClass = SettingWhiteList.class;
				break;
			case R.id.btn_huanxing:
				activityClass = TempSettingRestTime.class;
				break;
			case R.id.btn_xiumian:
				activityClass = SettingRestTime.class;
				break;
			case R.id.btn_naozhong:
				activityClass = SettingAlarm.class;
				break;
			case R.id.btn_mima:
				activityClass = ModifyPasswordActivity.class;
				break;
			case R.id.btn_sos:
				activityClass = SettingSOSNumber.class;
				break;
			case R.id.btn_mqtt:
				activityClass = SettingMqtt.class;
				break;
			case R.id.btn_options:
				activityClass = SettingOptions.class;
				break;
		}
		// Ids not listed above leave activityClass null, and nothing is started.
		if(activityClass!=null){
			Intent intent = new Intent(this, activityClass);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	// Lists changed settings and asks whether to sync them before leaving
	public void showAlertDialog() {
		// Only dismisses while the activity is not finishing.
		if(dialog!=null&&dialog.isShowing()&&!isFinishing()){
			dialog.dismiss();
		}
		if(BabyMainApplication.getInstance().isDemo()){
			finish();
			startActivity(new Intent(mContext, Map2Activity.class));
			return;
		}
		// With no login data, push is turned off and the user is told to log in again; nothing is
		// compared.
		if ((null == getLoginData())&&(!BabyMainApplication.getInstance().isDemo())) {
			Utils.setPush(false);
			showExitHintDialog(getResources().getString(R.string.relogin_hint));
			return;
		}
		LoginTerminalConfJson item = getLoginData().getConfigs();
		List<NumberInfoJson> family = item.getFamilyInfo();
		item.getReports();
		List<TerminalConfSleep> sleep = item.getSleeps();
		String sosNumbr = item.getSosnumber();
		int gSensorAnswer = item.getgSensorAnswerCall();
		TerminalAutoAnswerCall mAutoAnswerCall = item
				.getAutoAnswer();
		int gsensor = item.getgSensor();
		TerminalConfCall tmpAllowcalls = item.getAllowcalls();
		List<TerminalConfAlarm> tmpAlarm = item.getAlarms();
		TerminalConfCustomSMS tmpShengDian = item.getCustomsms();

		StringBuilder sb = new StringBuilder();
		StringBuilder msgSb = new StringBuilder();
		// Each section whose pending value differs from the confirmed one adds its label plus a
		// comma to msgSb, e.g. changed sleep times and SOS number give "sleep label,SOS label,".
		if (!getTempSettingData().getFamilyInfo().equals(family)) {
			msgSb.append(getString(R.string.keyguard) + ",");
			// Takes index 0 from both family lists, so both must hold at least one entry; a
			// changed first number marks the administrator as changed.
			NumberInfoJson tmpNumber = getTempSettingData()
					.getFamilyInfo().get(0);
			if (!tmpNumber.getNumber().equals(
					family.get(0).getNumber())) {
				babyData.setMasterChange(true);// 设置管理员变更标志
			}
		}
		if (!StringUtil.equalsList(getTempSettingData().getSleeps(),
				sleep)) {
			msgSb.append(getString(R.string.sleep_time) + ",");
		}
		if (!StringUtil.equals(getTempSettingData().getSosnumber(), sosNumbr)) {
			msgSb.append(getString(R.string.sos_set) + ",");
		}
		// Gsensor and answer options are compared only when the terminal's function mask supports
		// them, so unsupported features never appear in the list.
		if (FunctionMask.isSupportGsensor(this)
				&& (getTempSettingData().getgSensor() != gsensor)) {
			msgSb.append(getString(R.string.gsensor) + ",");
		}

		if (FunctionMask.isSupportAnswerOption(this)) {
			if (getTempSettingData().getgSensorAnswerCall()
					!= gSensorAnswer
					|| !StringUtil.equals(
							getTempSettingData()
							.getAutoAnswer(), mAutoAnswerCall)) {
				msgSb.append(getString(R.string.answer_option) + ",");
			}
		}
		if (!(getTempSettingData().getAllowcalls().getType() == tmpAllowcalls
				.getType())
				|| (!StringUtil.equalsList(getTempSettingData()
						.getAllowcalls().getAllowInfo(), tmpAllowcalls
						.getAllowInfo()))) {
			msgSb.append(getString(R.string.incall_white) + ",");
		}
		if (!StringUtil.equalsList(getTempSettingData().getAlarms(), tmpAlarm)) {
			msgSb.append(getString(R.string.alarm_set) + ",");
		}
		if (!StringUtil.equals(getTempSettingData().getCustomsms(),
				tmpShengDian)) {
			// When the custom SMS objects differ, only energysaving, lowpower and poweronoff pick
			// a label; a difference in other fields adds nothing.
			if (getTempSettingData().getCustomsms().getEnergysaving() != tmpShengDian.getEnergysaving()) {
				msgSb.append(getString(R.string.setting_save_power) + ",");
			}
			if (getTempSettingData().getCustomsms().getLowpower() != tmpShengDian.getLowpower()
					|| getTempSettingData().getCustomsms().getPoweronoff() != tmpShengDian.getPoweronoff()) {
				msgSb.append(getString(R.string.sms_alarm) + ",");
			}
		}

		String message = msgSb.toString();
		// No differences means the activity just finishes without asking.
		if (TextUtils.isEmpty(message)) {
			finish();
		} else {
			// The text is the intro string, the comma-separated labels (trailing comma kept) and
			// the closing string.
			sb.append(getString(R.string.save_before_exit));
			sb.append(message);
			sb.append(getString(R.string.save_before_exit_end));
			new SweetAlertDialog(mContext)
					.setTitleText("提示").setContentText(
							sb.toString())
					.setCancelText("取消")
					.setConfirmText("同步!")
					.showCancelButton(true)
					.setCancelClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									// Discarding clears the three change flags so they do not
									// carry over to the next visit.
									dialog = sDialog;
									if(babyData.isbChangeShengdian()){
										babyData.setbChangeShengdian(false);
									}
									if(babyData.isbChangeAlarmSms()){
										babyData.setbChangeAlarmSms(false);
									}
									if(babyData.isMasterChanged()){
										babyData.setMasterChange(false);
									}
									finish();
									dialog.dismiss();
								}
							}
					)
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									dialog = sDialog;
									// Hidden rather than dismissed; with no network the user stays
									// on this screen after the toast.
									dialog.hide();
									if (!Utils.isNetworkAvailable(mContext)) {
										Toast.makeText(mContext, R.string.network_err, Toast.LENGTH_SHORT).show();
									} else {
										showProgressDialog();
										// startCommand runs before the JSON is built and the
										// request is sent.
										startCommand();
										String json = JsonUtils.getSettingString(mContext);
										JsonUtils.sendAsyncJsonHttp(mContext, json, SettingMainGridActivity.this);
									}
								}
							}
					).show();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		try {
			closeProgressDailog();
			// Any exception from closing the dialog or unbinding is ignored.
			unbindService(conn);
		} catch (Exception e) {
		}
	}
    private void registerBroadcastReceivers() {
        httpReceiver=new HttpSendReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("lab.sodino.sms.send");
        filter.addAction("lab.sodino.sms.delivery");
        // Priority 1000 only affects ordering among receivers of ordered broadcasts.
        filter.setPriority(1000);
        registerReceiver(httpReceiver, filter);
	}
    private void unregisterBroadcastReceivers() {
        }
    private class HttpSendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
			// The result code was set by the sender of the SMS sent or delivery intent.
			int resultCode = getResultCode();
            if (actionName.equals("lab.sodino.sms.send")) {
                // Result codes not listed here fall through with nothing done.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        LogUtil.log("Baby", "BaseListUIActivity ACTION_SMS_SEND RESULT_OK ");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
					case SmsManager.RESULT_ERROR_NO_SERVICE:
                        LogUtil.log("Baby", "onReceive ACTION_SMS_SEND ERROR");
						closeProgressDailog();
                        unregisterBroadcastReceivers();
						showHintDialog(R.string.sms_send_fail);
						break;

                }
            } else if (actionName.equals("lab.sodino.sms.delivery")) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        LogUtil.log("Baby", "ACTION_SMS_DELIVERY RESULT_OK ");
                        // Only a confirmed delivery starts polling for the terminal's reply.
                        startPollTimer();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
					case SmsManager.RESULT_ERROR_NO_SERVICE:
                        LogUtil.log("Baby", "ACTION_SMS_DELIVERY ERROR ");
						closeProgressDailog();
                        unregisterBroadcastReceivers();
						showHintDialog(R.string.sms_send_fail);
						break;

                }
            }
        } 
    }
	private void dealWithResult(String result) {
		
		// Checks are tried in order: a substring "SUCCESS", then exact "ERROR", then a substring
		// "FAIL"; any other result leaves the progress dialog open.
		if(result.contains("SUCCESS")){
			closeProgressDailog();
			
			// Reloads babyData before the change flags are read and cleared.
			Utils.setBabyData(this);
			if(babyData.isbChangeShengdian()){
				babyData.setbChangeShengdian(false);
			}
			if(babyData.isbChangeAlarmSms()){
				babyData.setbChangeAlarmSms(false);
			}
			if(babyData.isMasterChanged()){
				babyData.setMasterChange(false);
				// After a successful change of administrator the user is shown an exit hint
				// instead of returning to the previous screen.
				showExitHintDialog(getString(R.string.master_changed));
			}else {
				// The success text goes through the base handler as code 100, then the activity
				// finishes.
				mBaseHandler.obtainMessage(100, getString(R.string.set_cmd_success)).sendToTarget();
				finish();
			}
		}
		else if("ERROR".equals(result)){
			closeProgressDailog();
			showHintDialog(R.string.setting_success_data_error);
		}
		else if (result.contains("FAIL")) {
			closeProgressDailog();
			// Expects "FAIL:reason", e.g. "FAIL:busy" shows "busy"; a result with no ':' has no
			// index 1.
			String[] results = result.split(":");
			showHintDialog(results[1]);
		}
	}
	@Override
	public void onHttpSuccess(int statusCode, String response) {
		super.onHttpSuccess(statusCode, response);
	}

	// The whole pending copy was sent, so on success it all becomes the confirmed settings.
	@Override
	public void settingSuccess() {
		LoginTerminalConfJson item = getLoginData().getConfigs();
		item.setFamilyInfo(getTempSettingData().getFamilyInfo());
		item.setReports(getTempSettingData().getReports());
		item.setSleeps(getTempSettingData().getSleeps());
		item.setSosnumber(getTempSettingData().getSosnumber());
		item.setgSensor(getTempSettingData().getgSensor());
		item.setgSensorAnswerCall(getTempSettingData().getgSensorAnswerCall());
		item.setAutoAnswer(getTempSettingData().getAutoAnswer());
		item.setCallReminder(getTempSettingData().getCallReminder());
		item.setAllowcalls(getTempSettingData().getAllowcalls());
		item.setAlarms(getTempSettingData().getAlarms());
		item.setCustomsms(getTempSettingData().getCustomsms());
		super.settingSuccess();
	}

	private void startPollTimer(){
		// Stores the poll request in the shared static JsonUtils.mJsonContent, which the timer
		// sends.
		JsonUtils.mJsonContent = JsonUtils.getPollSettingString();
		// A period of 0 means no timer is set and no polling happens.
		if(JsonUtils.mJsonPeriod!=0)
			setPollTimer(this, JsonUtils.mJsonPeriod);
	}
}
