/*
 * Shows and edits two call-answer options for a terminal: a flag for answering by the sensor, and
 * auto-answer with a delay of 5 to 20 seconds. initTableLayout copies the temporary setting data
 * into the switches, the picker and the time row. On the update button, updateData writes the
 * widgets back into that data and sendSettingData is then called. settingCheck compares the
 * temporary data with the login configs; settingSuccess copies temporary into configs,
 * settingFailure copies configs back, and both post REFRESH_DATA_NOW so handleMessage redraws the
 * screen.
 */
package com.dorroro.baby.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.LoginTerminalConfJson;
import com.dorroro.baby.model.TerminalAutoAnswerCall;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.StringUtil;
import com.dorroro.baby.widget.MySlipSwitch;

public class SettingAnswer extends BaseUIActivity {

	private MySlipSwitch feelAnswerSwitch, autoAnswerSwitch;
	private RelativeLayout timeLayout;
	private int gSensorAnswerCall;
	private TerminalAutoAnswerCall autoAnswer;
	private NumberPicker timePicker;
	String[] timeArray = new String[] { "5秒", "6秒", "7秒", "8秒", "9秒", "10秒", "11秒",
			"12秒", "13秒", "14秒", "15秒", "16秒", "17秒", "18秒", "19秒", "20秒" };

	public static final String[] CONTENT_PROJECTION = new String[] { "alarm_sms" };

	/**
	 * Message code posted to mBaseHandler after a save attempt; handleMessage answers it by
	 * redrawing from the temporary data.
	 */
	private static final int REFRESH_DATA_NOW = 29;

	private static final String ACT_ANSWER_OPTION = "answer_option";

	/**
	 * Created once in onCreate, then registered in onStart and unregistered in onStop, so
	 * broadcasts reach it only while the screen is started.
	 */
	private MessageReceiver mPushMessageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addToMainContainer(R.layout.setting_answer);
		setTitle(R.string.answer_setting);
		setHelpInfo(getResources().getString(R.string.hint_answer_option));
		initview();
		mPushMessageReceiver = new MessageReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 注册 Broadcast Receiver
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction(ACT_ANSWER_OPTION);
		pushfilter.addAction("setting");
		// The flag argument of registerReceiver exists from API 33; RECEIVER_NOT_EXPORTED keeps
		// broadcasts from other apps out, while older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mPushMessageReceiver, pushfilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPushMessageReceiver, pushfilter);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mPushMessageReceiver);
	}

	private void initview() {
		feelAnswerSwitch = (MySlipSwitch) findViewById(R.id.feel_answer);
		autoAnswerSwitch = (MySlipSwitch) findViewById(R.id.auto_answer);
		timePicker = (NumberPicker) findViewById(R.id.time_picker);
		timeLayout = (RelativeLayout) findViewById(R.id.time_layout);
		// 设置开关的样式
		feelAnswerSwitch.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		// These default states are overwritten right after by initTableLayout.
		feelAnswerSwitch.setSwitchState(true);

		autoAnswerSwitch.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		autoAnswerSwitch.setSwitchState(true);
		timePicker.setDisplayedValues(timeArray);
		timePicker.setMinValue(5);
		// picker values are seconds, so the last entry of timeArray maps to min + length - 1
		timePicker.setMaxValue(timePicker.getMinValue() + timeArray.length - 1);
		// With 16 labels the range is 5 to 5+16-1=20, so value 5 shows "5秒" and 20 shows "20秒";
		// the picker value is the delay in seconds that updateData stores.
		timePicker.setValue(5);
		initTableLayout();
		setListener();
	}

	/**
	 * Both switches fall back to off when there is no temporary data. A nonzero gSensorAnswerCall
	 * turns the sensor switch on, and an auto-answer type of 0 means off while any other type
	 * means on. The autoAnswer object kept here is the one updateData later changes.
	 */
	private void initTableLayout() {
		Boolean bGAnswer = false;
		Boolean bAutoAnswer = false;

		if (getTempSettingData() != null) {
			gSensorAnswerCall = getTempSettingData().getgSensorAnswerCall();

			bGAnswer = (gSensorAnswerCall != 0) ? true : false;

			autoAnswer = getTempSettingData().getAutoAnswer();
			bAutoAnswer = (autoAnswer.getType() == 0) ? false : true;
		}
		feelAnswerSwitch.setSwitchState(bGAnswer);
		autoAnswerSwitch.setSwitchState(bAutoAnswer);

		// The delay row is shown only while auto-answer is on, and the switch listener keeps it in
		// step.
		if (!bAutoAnswer) {
			timeLayout.setVisibility(View.GONE);
		} else {
			timeLayout.setVisibility(View.VISIBLE);
		}
		
		// The stored time is used as the picker value directly, so a time of 12 selects "12秒".
		int time = getTempSettingData().getAutoAnswer().getTime();
		timePicker.setValue(time);
	}

	/**
	 * The listeners only mirror the switch state and show or hide the delay row; nothing is saved
	 * until the update button is pressed.
	 */
	public void setListener() {
		// 设置开关的监听
		feelAnswerSwitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {

			@Override
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					feelAnswerSwitch.setSwitchState(true);
				} else {
					feelAnswerSwitch.setSwitchState(false);
				}
			}
		});

		autoAnswerSwitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {

			@Override
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					autoAnswerSwitch.setSwitchState(true);
					timeLayout.setVisibility(View.VISIBLE);
				} else {
					autoAnswerSwitch.setSwitchState(false);
					timeLayout.setVisibility(View.GONE);
				}
			}
		});
	}
		
		/**
		 * The id is read before super.onClick runs. In demo mode the method stops after the base
		 * handling. The update button applies the widgets and sends only when the view carries no
		 * tag.
		 */
		@Override
		public void onClick(View v) {
			int id = v.getId();
			super.onClick(v);
			if (BabyMainApplication.getInstance().isDemo()) {
				return;
			}
			switch (id) {
			case R.id.btn_update:
				if (v.getTag() == null) {
					updateData();
					sendSettingData();
				}
				break;
			default:
				break;
			}
		}
		
		
		/**
		 * Example: with the sensor switch on, auto-answer on and the picker at 8, the result is
		 * gSensorAnswerCall 1, type 1 and time 8. It changes the autoAnswer object that
		 * initTableLayout took from the temporary data.
		 */
		private void updateData() {
			boolean bGAnswer= feelAnswerSwitch.getSwitchState();
			boolean bautoAnswer = autoAnswerSwitch.getSwitchState();
			gSensorAnswerCall = bGAnswer? 1: 0;
			autoAnswer.setType(bautoAnswer ? 1 : 0);
			autoAnswer.setTime(timePicker.getValue());
			
			getTempSettingData().setAutoAnswer(autoAnswer);
			getTempSettingData().setgSensorAnswerCall(gSensorAnswerCall);
		}
		
		@Override
		public boolean handleMessage(Message msg) { // handler接收到消息后就会执行此方法
			switch (msg.what) {
			case REFRESH_DATA_NOW:
				initTableLayout();
				break;
			}
			return super.handleMessage(msg);
		}
		
		@Override
		public boolean settingCheck() {
			LoginTerminalConfJson data = getLoginData().getConfigs();
			TerminalAutoAnswerCall autoAnswer = data.getAutoAnswer();
			
			int gSensorAnswerCall = data.getgSensorAnswerCall();
			
			return (FunctionMask.isSupportAnswerOption(this) && (getTempSettingData().getgSensorAnswerCall() != gSensorAnswerCall
					|| !StringUtil.equals(getTempSettingData().getAutoAnswer(),autoAnswer)));
		}
		
		@Override
		public void settingSuccess() {
			Log.v("Baby","alarm settingSuccess");
			super.settingSuccess();
			getLoginData().getConfigs().setgSensorAnswerCall(getTempSettingData().getgSensorAnswerCall());
			getLoginData().getConfigs().setAutoAnswer(getTempSettingData().getAutoAnswer());
			mBaseHandler.obtainMessage(REFRESH_DATA_NOW).sendToTarget();
		}
		
		@Override
		public void settingFailure(String cause) {
			super.settingFailure(cause);
			getTempSettingData().setgSensorAnswerCall(getLoginData().getConfigs().getgSensorAnswerCall());
			getTempSettingData().setAutoAnswer(getLoginData().getConfigs().getAutoAnswer());
			mBaseHandler.obtainMessage(REFRESH_DATA_NOW).sendToTarget();
		}

		/**
		 * An ACT_ANSWER_OPTION broadcast shows a data-update hint and redraws. A "setting"
		 * broadcast closes the progress dialog, runs settingSuccess and aborts the broadcast.
		 */
		public class MessageReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

					if (action != null && ACT_ANSWER_OPTION.equals(action)) {
						showHintDialog(R.string.data_update);
						initTableLayout();
			    } else if (action != null && action.equals("setting")) {
					closeProgressDailog();
					settingSuccess();
					abortBroadcast();
				}
			}
		}
}
