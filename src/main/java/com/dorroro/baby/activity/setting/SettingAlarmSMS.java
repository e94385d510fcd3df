/*
 * Lets the user switch two SMS alerts for the terminal on or off: the power on/off alert and the
 * low-power alert. onCreate builds the switches, and initTableLayout loads them from the custom
 * SMS object in the temp setting data. The update button writes the switch states back into that
 * object as 1 or 0 and calls sendSettingData. When the save succeeds, the temp value is copied
 * into the saved login config; when it fails, the temp value is restored from that config. In both
 * cases message 29 is posted so handleMessage redraws the switches. The broadcast receiver only
 * listens between onStart and onStop.
 */
package com.dorroro.baby.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.LoginTerminalConfJson;
import com.dorroro.baby.model.TerminalConfCustomSMS;
import com.dorroro.baby.utils.StringUtil;
import com.dorroro.baby.widget.MySlipSwitch;

public class SettingAlarmSMS extends BaseUIActivity {
	public static final String[] CONTENT_PROJECTION = { "alarm_sms" };

	private MySlipSwitch powerSMS;
	private MySlipSwitch lowPowerSMS;
	private MessageReceiver mPushMessageReceiver;
	/**
	 * Set only by initTableLayout, and only when temp setting data exists; it refers to the object
	 * taken from that data, and updateData edits it in place.
	 */
	private TerminalConfCustomSMS customsms;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_alarm_sms);
		setTitle(R.string.alarm_sms_setting);
		setHelpInfo(getResources().getString(R.string.hint_alarm_sos));
		initview();
		// Created once here, then registered in onStart and unregistered in onStop, so broadcasts
		// are only handled while the screen is visible.
		mPushMessageReceiver = new MessageReceiver();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
			IntentFilter pushfilter = new IntentFilter();
			pushfilter.addAction("custom_sms");
			pushfilter.addAction("setting");
			registerReceiver(mPushMessageReceiver, pushfilter);

	}
	
	@Override
	protected void onStop() {
		super.onStop();
			unregisterReceiver(mPushMessageReceiver);
	}
	private void initview() {
		powerSMS = (MySlipSwitch) findViewById(R.id.poweron_sms);
		powerSMS.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch,
				R.drawable.switch_btn_slip);
		// This starting state is overwritten moments later by initTableLayout.
		powerSMS.setSwitchState(true);
		
		lowPowerSMS=(MySlipSwitch) findViewById(R.id.lowpower_sms);
		lowPowerSMS.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch,
				R.drawable.switch_btn_slip);
		lowPowerSMS.setSwitchState(true);

		initTableLayout();
		setListener();
	}
	
	/**
	 * Any nonzero stored flag turns a switch on, so a stored 2 shows as on; when there is no temp
	 * data, both switches end up off.
	 */
	private void initTableLayout() {
		Boolean poweron_bool = false;
		Boolean lowpower_bool = false;
		if (getTempSettingData() != null) {
			customsms = getTempSettingData().getCustomsms();
			poweron_bool = customsms.getPoweronoff()!=0;
			lowpower_bool = customsms.getLowpower()!=0;
		}
		powerSMS.setSwitchState(poweron_bool);
		lowPowerSMS.setSwitchState(lowpower_bool);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Message 29 is posted by settingSuccess and settingFailure after the temp data has been
		// committed or restored, so the switches are re-read from it.
		if (msg.what == 29) {
			initTableLayout();
		}
		return super.handleMessage(msg);
	}
	public void setListener() {
 
		// Echoes the state reported by the switch back into it.
		powerSMS.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			public void onSwitched(final boolean isSwitchOn) {
				if (isSwitchOn) {
					powerSMS.setSwitchState(true);
				} else {
					powerSMS.setSwitchState(false);
				}
			}
		});
		
		lowPowerSMS.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			public void onSwitched(final boolean isSwitchOn) {
				if (isSwitchOn) {
					lowPowerSMS.setSwitchState(true);
				} else {
					lowPowerSMS.setSwitchState(false);
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();

		super.onClick(v);
		// In demo mode the base click handling still runs, but nothing is sent.
		if (BabyMainApplication.getInstance().isDemo())
			return;
		switch (id) {
		case R.id.btn_update:
			// Saving happens only while the button carries no tag.
			if (v.getTag() == null) {
				updateData();
			}
			break;
		}
	}
	
	private void updateData() {
		boolean bPowerSMS = powerSMS.getSwitchState();
		boolean bLowPowerSMS = lowPowerSMS.getSwitchState();
		// Stored as integers: on becomes 1 and off becomes 0.
		customsms.setLowpower(bLowPowerSMS?1:0);
		customsms.setPoweronoff(bPowerSMS?1:0);
		getTempSettingData().setCustomsms(customsms);
		sendSettingData();
	}
	
	@Override
	public boolean settingCheck() {
		LoginTerminalConfJson configs = getLoginData().getConfigs();
		TerminalConfCustomSMS customsms=configs.getCustomsms();
		if (! StringUtil.equals( getTempSettingData().getCustomsms(), customsms)) {
			if(getTempSettingData().getCustomsms().getLowpower()!=customsms.getLowpower() || 
					getTempSettingData().getCustomsms().getPoweronoff()!=customsms.getPoweronoff()){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void settingSuccess() {
		Log.v("Baby", "anjian settingSuccess ");
		super.settingSuccess();
		// Committing the temp value means a later settingCheck compares against what was just
		// saved.
		getLoginData().getConfigs().setCustomsms(
				getTempSettingData().getCustomsms());
		// Redraws the switches through the handler rather than directly from this callback.
		mBaseHandler.obtainMessage(29).sendToTarget();
	}

	// 设置失败时恢复为已保存的参数
	@Override
	public void settingFailure(String cause) {
		super.settingFailure(cause);
		getTempSettingData().setCustomsms(
				getLoginData().getConfigs().getCustomsms());
		mBaseHandler.obtainMessage(29).sendToTarget();
	}
	
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// For an ordered broadcast, this keeps lower-priority receivers from getting it.
			abortBroadcast();
			// "custom_sms" means the settings changed elsewhere, so a hint is shown and the
			// switches are reloaded; "setting" is handled as a successful save.
			if ((action != null) && ("custom_sms".equals(action))) {
				showHintDialog(R.string.data_update);
				initTableLayout();
			} else if ((action != null) && action.equals("setting")) {
				settingSuccess();
			}
		}

	}
}
