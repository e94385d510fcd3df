/*
 * Sends a one-off wake command to the terminal and waits for confirmation. Pressing btn_update
 * shows a progress dialog and posts the JSON from JsonUtils.getWakeString through
 * JsonUtils.sendAsyncJsonHttp, with this activity receiving the reply in onHttpSuccess. An XMRsp
 * success switches JsonUtils.mJsonContent to a poll request and starts a poll timer. The GetXMRsp
 * replies to that poll end the wait on success or failure and restart the timer on wait. A
 * SLEEP_NOW broadcast, registered from onCreate to onDestroy, also ends the wait as a success.
 */
package com.dorroro.baby.activity.setting;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.utils.JsonUtils;

import java.util.Calendar;

/**
 * 立即唤醒设置
 */
public class TempSettingRestTime extends BaseUIActivity
{
	public static final int MAX_ROW = 5;
	public static final String CONTENT_PROJECTION[] = { "sleep_time_temp" };
	private EditText edTime;
	private PushMessageReceiver mPushMessageReceiver;
	private LinearLayout timePicker;

	/**
	 * Last field appended by packAddHttpContent, after the address and password.
	 */
	private static String WAKE_FLAG = "#";

	LinearLayout timeLayout;

	// 选择时间后以 HH:mm 格式显示
	private View.OnClickListener mTimePickerListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The picker opens at the current time in 24-hour mode.
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());
			int currentHour = now.get(Calendar.HOUR_OF_DAY);
			int currentMinute = now.get(Calendar.MINUTE);
			TimePickerDialog dialog = new TimePickerDialog(TempSettingRestTime.this, new TimePickerDialog.OnTimeSetListener()
			{
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute)
				{
					// Pads both parts to two digits, so hour 9 and minute 5 give "09:05".
					String hourStr = hourOfDay < 10 ? "0" + hourOfDay : String.valueOf(hourOfDay);
					String minuteStr = minute < 10 ? "0" + minute : String.valueOf(minute);
					edTime.setText(hourStr + ":" + minuteStr);
				}
			}, currentHour, currentMinute, true);
			dialog.show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		/** 请使用addToMainContainer加入内容UIView */
		addToMainContainer(R.layout.temp_setting_rest);
		setTitle(getResources().getString(R.string.rest_now_setting));
		setHelpInfo(getResources().getString(R.string.temp_rest_hint));
		timeLayout = (LinearLayout) findViewById(R.id.time_layout);

		initview();

		/** 注册广播 */
		mPushMessageReceiver = new PushMessageReceiver();

		// The receiver is registered here and unregistered in onDestroy, so SLEEP_NOW is heard for
		// the whole life of the activity, not just while it is visible.
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("SLEEP_NOW");

		registerReceiver(mPushMessageReceiver, pushfilter);

	}

	private void initview()
	{
		edTime = (EditText) findViewById(R.id.time_edit);
		timePicker = (LinearLayout) findViewById(R.id.time_picker_end);
		timePicker.setOnClickListener(mTimePickerListener);

		TextView tv_hint = (TextView) findViewById(R.id.tvHint);
		tv_hint.setText(R.string.wake_hint);

		// 设置底部按钮
		setupFunctionButton(getResources().getString(R.string.wake_now), null);
		// 让底部按钮处于正常样式
		setFunctionButtonActive(true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mPushMessageReceiver);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		super.onClick(v);
		// Demo mode ignores all clicks.
		if (!BabyMainApplication.getInstance().isDemo())
		{
			switch (id)
			{
			case R.id.btn_update:
				// A non-null tag on the button blocks the send.
				if (v.getTag() != null)
				{
					break;
				}
				// checkData accepts every input, so only the tag check gates the send.
				if (checkData())
				{
					showProgressDialog();
					
					String info = JsonUtils.getWakeString(TempSettingRestTime.this, "0");
					JsonUtils.sendAsyncJsonHttp(TempSettingRestTime.this, info, TempSettingRestTime.this);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds "HFWAPK--GETXM,<babyAddr>,<babyPassword>" with comma-separated fields.
	 */
	private String packGetHttpContent()
	{
		StringBuilder sbContent = new StringBuilder();
		sbContent.append("HFWAPK--");
		sbContent.append("GETXM");
		sbContent.append(",");
		sbContent.append(babyAddr);
		sbContent.append(",");
		sbContent.append(babyPassword);

		return sbContent.toString();
	}

	private boolean checkData()
	{
		return true;
	}

	/**
	 * Same layout as packGetHttpContent, but with command XM and WAKE_FLAG as a fourth field:
	 * "HFWAPK--XM,<babyAddr>,<babyPassword>,#".
	 */
	private String packAddHttpContent()
	{
		String flag = WAKE_FLAG;

		StringBuilder sbContent = new StringBuilder();
		sbContent.append("HFWAPK--");
		sbContent.append("XM");
		sbContent.append(",");
		sbContent.append(babyAddr);
		sbContent.append(",");
		sbContent.append(babyPassword);
		sbContent.append(",");
		sbContent.append(flag);

		return sbContent.toString();
	}

	@Override
	public void onHttpSuccess(int statuCode, String content)
	{
		super.onHttpSuccess(statuCode, content);
		
		// An empty or "error" body ends the request as a failure.
		if (TextUtils.isEmpty(content) || content.equalsIgnoreCase("error"))
		{
			closeProgressDailog();
			showHintDialog(R.string.set_fail);
			return;
		}
		
		// A non-zero period in the reply replaces the shared JsonUtils.mJsonPeriod, which both the
		// XMRsp and GetXMRsp branches use to schedule the next poll.
		Gson gson = new Gson();
		CommandRspDto commandRspDto = gson.fromJson(content, CommandRspDto.class);
		String cause = commandRspDto.getCause();
		String command = commandRspDto.getCommand();
		
		int period = commandRspDto.getPeriod();
		if(period!=0){
			JsonUtils.mJsonPeriod=period;
		}
		String workStatus = commandRspDto.getStatus();
		int status = JsonUtils.convertStatus(workStatus);

		// Replies with any other command match neither branch and change nothing.
		if (command.equals("XMRsp"))
		{
			
			switch (status)
			{
			case JsonUtils.COMMAND_SUCCESS:
				
				// On XMRsp success the progress dialog stays open; in this class it closes on a
				// GetXMRsp success or failure or on the SLEEP_NOW broadcast. If mJsonPeriod is
				// still 0, no poll timer is started.
				int sendsms = commandRspDto.getSendsms();
				
				JsonUtils.mJsonContent = JsonUtils.getPollXMString();
				if(JsonUtils.mJsonPeriod!=0){
				setPollTimer(TempSettingRestTime.this, JsonUtils.mJsonPeriod);
				}
				
				// When sendsms is 1, the reply content is also sent by SMS to the address from
				// Utils.getCurrentBabyAddr.
				if (sendsms == 1)
				{
					// 发送短信
					String msgAddr = Utils.getCurrentBabyAddr(TempSettingRestTime.this, "");
					String orderNum = commandRspDto.getContent();

					msgService.sendSMS(msgAddr, orderNum, 0);
					}
				
				break;
			case JsonUtils.COMMAND_FAIL:
				closeProgressDailog();
				showHintDialog(getString(R.string.set_fail), cause);
				break;
			default:
				
				break;
			}
		}
		else if(command.equals("GetXMRsp")){
			switch (status)
			{
			case JsonUtils.COMMAND_SUCCESS:
				// Both final states stop the poll timer before closing the dialog.
				stopPollTimer();
				closeProgressDailog();
				mBaseHandler.obtainMessage(100, this.getString(R.string.wake_now_open_success)).sendToTarget();

				break;
			case JsonUtils.COMMAND_FAIL:
				stopPollTimer();
				closeProgressDailog();
				showHintDialog(getString(R.string.set_fail), cause);
				break;
			case JsonUtils.COMMAND_WAIT:
				//继续轮询
				if(JsonUtils.mJsonPeriod!=0){
				setPollTimer(TempSettingRestTime.this, JsonUtils.mJsonPeriod);
				}
				break;
			default:
				break;
			}
			
		}
	}

	public class PushMessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Handles the broadcast like a GetXMRsp success: polling stops, the dialog closes, and
			// message 100 carries the success text.
			if (action != null && "SLEEP_NOW".equals(action))
			{
				stopPollTimer();
				closeProgressDailog();
				mBaseHandler.obtainMessage(100, getString(R.string.wake_now_open_success)).sendToTarget();
			}
		}
	}

}
