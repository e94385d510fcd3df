/*
 * Edits a terminal's option set: three SMS notification switches always, answer-by-motion and
 * auto-answer switches with a 5–20 second picker when FunctionMask allows answer options, and a
 * call-reminder switch when it allows location. The switches are filled from the temporary
 * settings copy by initTableLayout. Update writes them back into that copy and hands it to
 * sendSettingData. settingCheck compares the copy with the login configs. On success the copy is
 * committed to the login configs, and on failure the login configs are copied back into it. Both
 * then post message 29 to refresh the switches. While the screen is started, a receiver refreshes
 * the view on data-update actions and treats "setting" as success.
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
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.LoginTerminalConfJson;
import com.dorroro.baby.model.TerminalAutoAnswerCall;
import com.dorroro.baby.model.TerminalConfCustomSMS;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.StringUtil;
import com.dorroro.baby.widget.MySlipSwitch;

public class SettingOptions extends BaseUIActivity{
	
	private MySlipSwitch powerSMS,lowPowerSMS,savePowerSMS,locationSwitch;
	/**
	 * Set only by initTableLayout when temporary data exists; updateData mutates this same object
	 * before storing it back.
	 */
	private TerminalConfCustomSMS customsms;
	/**
	 * Read in initTableLayout and mutated in place by updateData when answer options are
	 * supported.
	 */
	private TerminalAutoAnswerCall autoAnswer;
	private NumberPicker timePicker;
	private MessageReceiver mPushMessageReceiver;
	
	/**
	 * 0/1 flags that mirror the temporary settings copy.
	 */
	private int callReminder,gSensorAnswerCall;
	
	private RelativeLayout timeLayout;
	/**
	 * Left null when answer options are unsupported, so every use sits behind the same
	 * FunctionMask check.
	 */
	private MySlipSwitch feelAnswerSwitch,autoAnswerSwitch;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_options);
		setTitle(R.string.title_options);
		setHelpInfo(getResources().getString(R.string.hint_options));
		initview();
		mPushMessageReceiver = new MessageReceiver();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter pushfilter = new IntentFilter();
		// The first three actions signal outside data changes; "setting" signals that the sent
		// settings were applied.
		pushfilter.addAction("custom_sms");
		pushfilter.addAction("answer_option");
		pushfilter.addAction("saving_power");
		pushfilter.addAction("setting");
		registerReceiver(mPushMessageReceiver, pushfilter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mPushMessageReceiver);
	}
	
	private void initview() {
		LinearLayout layoutAnswer = (LinearLayout)this.findViewById(R.id.layout_answer);
		LinearLayout layoutPosition = (LinearLayout)this.findViewById(R.id.layout_position);
		// Views for unsupported features are hidden and never looked up, so their fields stay
		// null.
		if (FunctionMask.isSupportAnswerOption(this)) {
			layoutAnswer.setVisibility(View.VISIBLE);
			feelAnswerSwitch = (MySlipSwitch) findViewById(R.id.feel_answer);
			autoAnswerSwitch = (MySlipSwitch) findViewById(R.id.auto_answer);
			feelAnswerSwitch.setImageResource(R.drawable.switch_bkg_switch, R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
			// These true defaults are overwritten by initTableLayout whenever temporary data
			// exists.
			feelAnswerSwitch.setSwitchState(true);
			autoAnswerSwitch.setImageResource(R.drawable.switch_bkg_switch, R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
			autoAnswerSwitch.setSwitchState(true);
			timePicker = (NumberPicker) findViewById(R.id.time_picker);
			timeLayout = (RelativeLayout) findViewById(R.id.time_layout);
			
			// The range 5–20 holds 16 values, matching the 16 labels of timeArray; value v shows
			// timeArray[v − 5], so 12 shows "12秒".
			timePicker.setDisplayedValues(timeArray);
			timePicker.setMinValue(5);
			timePicker.setMaxValue(20);
			timePicker.setValue(5);
		}else {
			layoutAnswer.setVisibility(View.GONE);
		}
		if (FunctionMask.isSupportLocation(this)) {
			layoutPosition.setVisibility(View.VISIBLE);
			locationSwitch = (MySlipSwitch) findViewById(R.id.position_switch);
			locationSwitch.setImageResource(R.drawable.switch_bkg_switch, R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
			locationSwitch.setSwitchState(true);
		}else {
			layoutPosition.setVisibility(View.GONE);
		}
		powerSMS = (MySlipSwitch) findViewById(R.id.poweron_sms);
		powerSMS.setImageResource(R.drawable.switch_bkg_switch, R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		powerSMS.setSwitchState(true);
		lowPowerSMS = (MySlipSwitch) findViewById(R.id.lowpower_sms);
		lowPowerSMS.setImageResource(R.drawable.switch_bkg_switch, R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		lowPowerSMS.setSwitchState(true);
		savePowerSMS = (MySlipSwitch) findViewById(R.id.savepower_sms);
		savePowerSMS.setImageResource(R.drawable.switch_bkg_switch, R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		savePowerSMS.setSwitchState(true);
		
		// This must follow the lookups above because it sets the state of those switches.
		initTableLayout();
		setListener();
	}
	
	private void initTableLayout() {
		// Without temporary data the three SMS switches end up off, while the answer and location
		// switches keep their initview defaults.
		Boolean poweron_bool = false, lowpower_bool = false,gSensorAnswer_bool = false, autoAnswer_bool = false, savepower_bool = false;
		if (getTempSettingData() == null) {
			
		}else {
			customsms = getTempSettingData().getCustomsms();
			// Any nonzero stored value counts as on.
			poweron_bool = customsms.getPoweronoff() == 0 ? false:true;
			lowpower_bool = customsms.getLowpower() == 0 ? false:true;
			customsms = getTempSettingData().getCustomsms();
			savepower_bool = customsms.getEnergysaving() == 0 ? false:true;
			if (FunctionMask.isSupportAnswerOption(this)) {
				gSensorAnswerCall = getTempSettingData().getgSensorAnswerCall();
				gSensorAnswer_bool = gSensorAnswerCall == 0 ? false:true;
				autoAnswer = getTempSettingData().getAutoAnswer();
				autoAnswer_bool = autoAnswer.getType() == 0 ? false:true;
				feelAnswerSwitch.setSwitchState(gSensorAnswer_bool);
				autoAnswerSwitch.setSwitchState(autoAnswer_bool);
				// The time row is shown only while auto-answer is on, matching the auto-answer
				// listener below.
				if(!autoAnswer_bool){
					timeLayout.setVisibility(View.GONE);
				}else {
					timeLayout.setVisibility(View.VISIBLE);
				}
				int time = getTempSettingData().getAutoAnswer().getTime();
				// A stored time of 0 is shown as 5, the picker's minimum.
				if (time == 0) {
					time = 5;
				}
				timePicker.setValue(time);
			}
			if (FunctionMask.isSupportLocation(this)) {
				callReminder = getTempSettingData().getCallReminder();
				boolean callReminderOn = callReminder == 0 ? false:true;
				locationSwitch.setSwitchState(callReminderOn);
			}
		}
		powerSMS.setSwitchState(poweron_bool);
		lowPowerSMS.setSwitchState(lowpower_bool);
		savePowerSMS.setSwitchState(savepower_bool);
	}
	
	public void setListener(){
		// Each listener mirrors the reported state onto its own switch; values are read only when
		// update is pressed.
		powerSMS.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			
			@Override
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					powerSMS.setSwitchState(true);
				}else {
					powerSMS.setSwitchState(false);
				}
			}
		});
		lowPowerSMS.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					lowPowerSMS.setSwitchState(true);
				}else {
					lowPowerSMS.setSwitchState(false);
				}
			}
		});
		savePowerSMS.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					savePowerSMS.setSwitchState(true);
				}else {
					savePowerSMS.setSwitchState(false);
				}
			}
		});
		if (FunctionMask.isSupportAnswerOption(this)) {
			feelAnswerSwitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
				@Override
				public void onSwitched(boolean isSwitchOn) {
					if (isSwitchOn) {
						feelAnswerSwitch.setSwitchState(true);
					}else {
						feelAnswerSwitch.setSwitchState(false);
					}
				}
			});
			autoAnswerSwitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
				@Override
				public void onSwitched(boolean isSwitchOn) {
					// Toggling auto-answer also shows or hides the time picker row.
					if (isSwitchOn) {
						autoAnswerSwitch.setSwitchState(true);
						timeLayout.setVisibility(View.VISIBLE);
					}else {
						autoAnswerSwitch.setSwitchState(false);
						timeLayout.setVisibility(View.GONE);
					}
				}
			});
		}
		if (FunctionMask.isSupportLocation(this)) {
			locationSwitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
				@Override
				public void onSwitched(boolean isSwitchOn) {
					if (isSwitchOn) {
						locationSwitch.setSwitchState(true);
					}else {
						locationSwitch.setSwitchState(false);
					}
				}
			});
		}
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		if (BabyMainApplication.getInstance().isDemo()) return;
		switch (id) {
		case R.id.btn_update:
			if (v.getTag() == null) {
				// The copy must be updated before sending, so the sent data matches the switches.
				updateData();
				sendSettingData();
			}
			break;

		default:
			break;
		}
	}
	
	private void updateData() {
		
		if (FunctionMask.isSupportAnswerOption(this)) {
			boolean bGAnswer = feelAnswerSwitch.getSwitchState();
			boolean bautoAnswer = autoAnswerSwitch.getSwitchState();
			// Switch states become 1 for on and 0 for off, the same encoding initTableLayout reads
			// back.
			gSensorAnswerCall = bGAnswer ? 1 : 0;
			autoAnswer.setType(bautoAnswer ? 1 : 0);
			// The picker value is stored as-is, so the saved time is always between 5 and 20.
			autoAnswer.setTime(timePicker.getValue());
			getTempSettingData().setAutoAnswer(autoAnswer);
			getTempSettingData().setgSensorAnswerCall(gSensorAnswerCall);
		}
		
		boolean bPowerSMS = powerSMS.getSwitchState();
		boolean bLowPowerSMS = lowPowerSMS.getSwitchState();
		boolean bSavePower = savePowerSMS.getSwitchState();
		customsms.setLowpower(bLowPowerSMS ? 1 : 0);
		customsms.setPoweronoff(bPowerSMS ? 1 : 0);
		customsms.setEnergysaving(bSavePower ? 1 : 0);
		getTempSettingData().setCustomsms(customsms);
		// The call reminder is written only when location is supported; otherwise the copy keeps
		// its previous value.
		if (FunctionMask.isSupportLocation(this)) {
			boolean bCallReminder = locationSwitch.getSwitchState();
			getTempSettingData().setCallReminder(bCallReminder ? 1 : 0);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Message 29 redraws the switches from the temporary copy after a commit or rollback.
		case 29:
			initTableLayout();
			break;
		}
		return super.handleMessage(msg);
	}
	
	@Override
	public boolean settingCheck() {
		int callReminder = 0;
		LoginTerminalConfJson configs = getLoginData().getConfigs();
		TerminalAutoAnswerCall autoAnswer = configs.getAutoAnswer();
		int gSensorAnswer = configs.getgSensorAnswerCall();
		TerminalConfCustomSMS customsms = configs.getCustomsms();
		if (FunctionMask.isSupportLocation(this)) {
			callReminder = configs.getCallReminder();
		}
		return (FunctionMask.isSupportAnswerOption(this) ? ((getTempSettingData().getgSensorAnswerCall() != gSensorAnswer)
				|| !StringUtil.equals(getTempSettingData().getAutoAnswer(), autoAnswer)) : false)
				|| !StringUtil.equals(getTempSettingData().getCustomsms(),customsms)
				|| (FunctionMask.isSupportLocation(this) ? getTempSettingData().getCallReminder() != callReminder : false);
	}
	
	@Override
	public void settingSuccess() {
		Log.v("Baby", "alarm settingSuccess");
		super.settingSuccess();
		getLoginData().getConfigs().setgSensorAnswerCall(getTempSettingData().getgSensorAnswerCall());
		getLoginData().getConfigs().setAutoAnswer(getTempSettingData().getAutoAnswer());
		getLoginData().getConfigs().setCustomsms(getTempSettingData().getCustomsms());
		getLoginData().getConfigs().setCallReminder(getTempSettingData().getCallReminder());
		mBaseHandler.obtainMessage(29).sendToTarget();
	}
	
	@Override
	public void settingFailure(String cause) {
		super.settingFailure(cause);
		getTempSettingData().setgSensorAnswerCall(getLoginData().getConfigs().getgSensorAnswerCall());
		getTempSettingData().setAutoAnswer(getLoginData().getConfigs().getAutoAnswer());
		getTempSettingData().setCustomsms(getLoginData().getConfigs().getCustomsms());
		getTempSettingData().setCallReminder(getLoginData().getConfigs().getCallReminder());
		mBaseHandler.obtainMessage(29).sendToTarget();
	}
	
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Outside changes are read from the temporary copy, not from the login configs.
			if (action != null && ("answer_option".equals(action) || "custom_sms".equals(action) || "saving_power".equals(action))) {
				showHintDialog(R.string.data_update);
				initTableLayout();
			}else if(action != null && action.equals("setting")){
				closeProgressDailog();
				settingSuccess();
				// Stops this ordered broadcast from reaching receivers further down the chain.
				abortBroadcast();
			}
		}
	}
	
	/**
	 * Labels for the auto-answer picker, one per second from 5 to 20.
	 */
	String[] timeArray = new String[] { 
			"5秒","6秒","7秒","8秒","9秒","10秒","11秒","12秒" ,
			"13秒","14秒","15秒","16秒","17秒","18秒","19秒","20秒"};
}
