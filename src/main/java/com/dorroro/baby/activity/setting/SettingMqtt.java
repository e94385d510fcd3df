/*
 * Lets the user turn MQTT SMS delivery for the current terminal on or off with one switch, where
 * the stored push flag 0 means on and 1 means off. Pressing update sends a change request only
 * when the switch differs from the stored flag, and the reply arrives in onHttpSuccess. A
 * ChangeTerminalMqttRsp success starts a poll timer, and the GetTerminalMqttParameterRsp poll
 * replies then commit the flag, revert the switch or keep polling. Between onStart and onStop, a
 * receiver also accepts "MQTT" as confirmation and "sync_mqtt" as an outside update.
 */
package com.dorroro.baby.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.widget.MySlipSwitch;

public class SettingMqtt extends BaseUIActivity{
	
	private MySlipSwitch slipSwitch;
	private MessageReceiver mPushMessageReceiver;
	private int sendsms;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_mqtt);
		setTitle(R.string.mqtt_setting);
		setHelpInfo(getResources().getString(R.string.hint_mqtt));
		initview();
		mPushMessageReceiver = new MessageReceiver();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The receiver built in onCreate is registered here and removed in onStop, so broadcasts
		// are handled only while the screen is started.
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("sync_mqtt");
		pushfilter.addAction("MQTT");
		registerReceiver(mPushMessageReceiver, pushfilter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mPushMessageReceiver);
	}
	
	private void initview() {
		boolean switchOn = false;
		slipSwitch = (MySlipSwitch) findViewById(R.id.mqtt);
		slipSwitch.setImageResource(R.drawable.switch_bkg_switch, R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		//判断子终端是否需要发送MQTT短信，1为不需要发送，0为需要发送
		if (getLoginData() != null) {
			int push  = getLoginData().getTerminalinfo().getPush();
			// Only a push value of 1 turns the switch off; 0 or any other value shows it on.
			switchOn = push == 1 ? false:true;
		}
		slipSwitch.setSwitchState(switchOn);
		setListener();
	}
	
	public void setListener(){
		// The listener copies the reported state back onto the switch; nothing is sent until
		// update is pressed.
		slipSwitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					slipSwitch.setSwitchState(true);
				}else{
					slipSwitch.setSwitchState(false);
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		// In demo mode the base click handling still runs, but no request is built.
		if (BabyMainApplication.getInstance().isDemo()) return;
		switch (id) {
		case R.id.btn_update:
			if (v.getTag() == null) {
				//判断界面设置是否有改变
				boolean switchOn = slipSwitch.getSwitchState();
				//push的值为0时表示Mqtt短信开关打开，需要接收短信
				int push = switchOn?0:1;
				// With the switch on, push is 0; if the stored flag is already 0 there is nothing
				// to send, so only a hint is shown.
				if (getLoginData().getTerminalinfo().getPush() == push) {
					showHintDialog("您的设置没有变化，请检查下哦。");
				}else {
					// The progress dialog stays open until a poll reply or the "MQTT" broadcast
					// closes it.
					showProgressDialog();
					updateData();
				}
			}
			break;

		default:
			break;
		}
	}
	
	private void updateData() {
		boolean switchOn = slipSwitch.getSwitchState();
		//push的值为0时表示Mqtt短信开关打开，需要接收短信
		int push = switchOn?0:1;
		String jsonString = JsonUtils.getMqttString(SettingMqtt.this,push);
		// Passing this activity as the callback routes the reply into onHttpSuccess below.
		JsonUtils.sendAsyncJsonHttp(SettingMqtt.this, jsonString, this);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Message 29 rebuilds the switch from the stored login flag, which is how failures and
		// outside updates undo an unconfirmed toggle.
		case 29:
			Log.v("Baby", "HANDLER_UPDATE_UI");
			boolean switchOn = false;
			if (getLoginData() != null) {
				int push  = getLoginData().getTerminalinfo().getPush();
				switchOn = push == 1 ? false:true;
			}
			Log.v("Baby", "HANDLER_UPDATE_UI bool"+switchOn);
			slipSwitch.setSwitchState(switchOn);
			slipSwitch.invalidate();
			
			break;
		}
		// Every message, including 29, is still passed on to the base handler.
		return super.handleMessage(msg);
	}
	
	@Override
	public void onHttpSuccess(int resultCode, String result) {
		super.onHttpSuccess(resultCode, result);
		boolean savedSwitchOn = false;
		// An empty or "error" result is ignored, leaving the progress dialog open.
		if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("error")) {
			Gson gson = new Gson();
			CommandRspDto commandRspDto = gson.fromJson(result,
					CommandRspDto.class);
			String cause = commandRspDto.getCause();
			String command = commandRspDto.getCommand();
			// A period of zero keeps the previously shared poll interval.
			if (commandRspDto.getPeriod() != 0) {
				JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
			}
			int status = JsonUtils.convertStatus(commandRspDto.getStatus());
			if (command.equals("ChangeTerminalMqttRsp")) {
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:
					// 终端同意子终端修改Mqtt设置时，获取用户输入的短信开关，0为不发送，1为发送
					int sendsms = commandRspDto.getSendsms();
					// The poll timer sends this poll content, so its replies come back as
					// GetTerminalMqttParameterRsp.
					JsonUtils.mJsonContent = JsonUtils
							.getPollChangeMqttString();
					if (JsonUtils.mJsonPeriod != 0) {
						setPollTimer(SettingMqtt.this, JsonUtils.mJsonPeriod);
					}
					//如果短信开关为开则发送短信给子终端，
					//判断当前短信邮件是否可用，再发送一条短信
					if (sendsms == 1
							&& msgService.sendSMS(
									Utils.getCurrentBabyAddr(this, ""),
									commandRspDto.getContent(),
									0)) {
						// 短信发送成功
					}
					break;

				case JsonUtils.COMMAND_FAIL:
					if (getLoginData() != null) {
						int push  = getLoginData().getTerminalinfo().getPush();
						// The stored flag was not changed, so reading it restores the switch to
						// its last confirmed state.
						savedSwitchOn = push == 1 ? false:true;
					}
					stopPollTimer();
					slipSwitch.setSwitchState(savedSwitchOn);
					closeProgressDailog();
					showHintDialog(
							getString(R.string.set_fail), cause);
					break;
				}
			}else if (command.equals("GetTerminalMqttParameterRsp")) {
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:
					closeProgressDailog();
					stopPollTimer();
					boolean switchOn = slipSwitch.getSwitchState();
					//push的值为0时表示Mqtt短信开关打开，需要接收短信
					int push = switchOn?0:1;
					// The flag is committed only after confirmation, so the no-change check in
					// onClick compares against confirmed data.
					getLoginData().getTerminalinfo().setPush(push);
					mBaseHandler.obtainMessage(100, "连接设置成功").sendToTarget();
					break;
				case JsonUtils.COMMAND_FAIL:
					stopPollTimer();
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					mBaseHandler.obtainMessage(29).sendToTarget();
					break;
				case JsonUtils.COMMAND_WAIT:
					// The device has not decided yet, so polling is re-armed with the current
					// interval.
					if (JsonUtils.mJsonPeriod != 0) {
						setPollTimer(SettingMqtt.this, JsonUtils.mJsonPeriod);
					}
					break;
				}
			}
			
		}
	}
	
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// An outside change has already updated the stored data; message 29 redraws the switch
			// from it.
			if (action != null && "sync_mqtt".equals(action)) {
				showHintDialog("连接设置数据有更新");
				mBaseHandler.obtainMessage(29).sendToTarget();
			}else if("MQTT".equals(action)){
				closeProgressDailog();
				stopPollTimer();
				// This broadcast is handled like a successful poll reply: the switch state becomes
				// the stored flag.
				getLoginData().getTerminalinfo().setPush(slipSwitch.getSwitchState()?0:1);
				mBaseHandler.obtainMessage(100, "连接设置成功").sendToTarget();
			}
		}
	}
}
