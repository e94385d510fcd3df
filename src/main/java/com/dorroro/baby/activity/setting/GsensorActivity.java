/*
 * Shows a week of step counts for the currently selected child device as a line graph and lets the
 * user refresh or clear those counts and switch the step counter on or off. On create, counts
 * saved earlier today are read from SharedPreferences; if there are none, they are requested from
 * the server. Server replies arrive in onHttpSuccess, which dispatches on the reply's command name
 * and status: an accepted command switches the shared poll content and starts the poll timer, and
 * a final result updates stepList, saves it and posts message 29 so handleMessage redraws the
 * graph. The title-bar switch sends a settings request that ends in settingSuccess or
 * settingFailure, and a receiver registered in onStart and released in onStop handles the matching
 * "clear_gsensor" and "setting" broadcasts.
 */
package com.dorroro.baby.activity.setting;

import android.support.v7.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.model.GSensorInfoRspDto;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.LogUtil;
import com.dorroro.baby.widget.MySlipSwitch;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GsensorActivity extends BaseUIActivity {

	private GraphView graphView;

	private LinearLayout layout;
	/**
	 * Step counts plotted in index order against seven weekday labels whose last label is today;
	 * replaced wholesale by a server reply and zeroed in place by a clear.
	 */
	private List<Integer> stepList = new ArrayList<Integer>();
	private GraphViewData[] data = new GraphViewData[7];
	private GsensorActivity mContext;

	private String babyNum;
	private TextView tvView;
	/**
	 * Width used to space the points; a successful fetch replaces it with the graph layout's
	 * measured width.
	 */
	private int maxWidth = 728; // 最大刻度
	/**
	 * Reset and summed again in updateGraph; onCreate adds to it directly when cached data exists.
	 */
	private int sumSteps = 0; // 一周总步数

	private PushMessageReceiver mPushMessageReceiver;
	private MySlipSwitch gSensor;
	/**
	 * Last known switch state; stays false if there are no temp settings when the title bar is
	 * built.
	 */
	private boolean bGsensor ;
	private final int HANDLER_REFRESH = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gsensor_activity);

		Utils.setBabyData(this);
		mContext = this;
		babyNum = Utils.getCurrentBabyAddr(this, "");

		setActionBarLayout(R.layout.gsensor_title);
		initView();
		getStepData();
		mPushMessageReceiver = new PushMessageReceiver();

		// initView already drew the graph before getStepData ran, so cached counts are added here
		// as a further series; with no cached counts for today the server is asked instead.
		if (stepList.size() != 0) {
			data = new GraphViewData[stepList.size()];
			for (int i = 0; i < stepList.size(); i++) {
				// x uses integer division: with maxWidth 728 the step is 104, so index 2 lands at
				// x 208; 500 steps there give y 1500.
				data[i] = new GraphViewData(maxWidth / 7 * i, stepList.get(i) * 3);
				sumSteps += stepList.get(i);
			}
			GraphViewSeries seriesData = new GraphViewSeries(data);
			graphView.addSeries(seriesData);
			String str = "本周累计\n" + sumSteps + "步";
			tvView.setText(str);
		} else {
			getGsensorData();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop releases the receiver, so recreate it when the activity comes back
		if (mPushMessageReceiver == null) {
			mPushMessageReceiver = new PushMessageReceiver();
		}
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("clear_gsensor");
		pushfilter.addAction("setting");
		// The receiver only hears these two actions between onStart and onStop.
		registerReceiver(mPushMessageReceiver, pushfilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mPushMessageReceiver != null) {
			unregisterReceiver(mPushMessageReceiver);
			mPushMessageReceiver = null;
		}
	}

	/**
	 * Inflates the custom title view, shows the switch with the stored setting (any nonzero value
	 * means on) and asks for confirmation before any change is sent.
	 */
	public void setActionBarLayout(int layoutId) {
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(layoutId, null);
			actionBar.setCustomView(v);

			gSensor = (MySlipSwitch) v.findViewById(R.id.gsensor_switch);
			gSensor.setImageResource(R.drawable.switch_bkg_switch, R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
			if (getTempSettingData() != null) {
				int gsensor = getTempSettingData().getgSensor();
				bGsensor = gsensor != 0 ? true : false;
			}
			gSensor.setSwitchState(bGsensor);
			// Confirming records the choice in the temp settings and sends the full settings
			// string, answered by SettingRsp; cancelling puts back the value from the login
			// config.
			gSensor.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
				@Override
				public void onSwitched(final boolean isSwitchOn) {
					String showText = "";
					if (isSwitchOn) {
						showText = "是否打开儿童机的计步器功能?";
					} else {
						showText = "是否关闭儿童机的计步器功能?";
					}

					SweetAlertDialog dialog = new SweetAlertDialog(GsensorActivity.this);
					dialog.setTitleText("提示").setContentText(showText).setConfirmText(getString(R.string.ok)).setCancelText(getString(R.string.cancel))
							.showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									gSensor.setSwitchState(isSwitchOn);
									int gSensor = isSwitchOn ? 1 : 0;
									// The temp setting is updated before the network check, so it
									// holds the new value even when only the toast is shown.
									getTempSettingData().setgSensor(gSensor);
									if (!Utils.isNetworkAvailable(mContext)) {
										Toast.makeText(mContext, R.string.network_err, Toast.LENGTH_SHORT).show();

									} else {
										showProgressDialog();
										// The command is started before sending, which gives
										// settingFinish something to stop when the result comes
										// back.
										startCommand();
										String jsonString = JsonUtils.getSettingString(mContext);
										JsonUtils.sendAsyncJsonHttp(mContext, jsonString, GsensorActivity.this);
									}
								}
							}).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismiss();
									// Only a stored value of 1 counts as on when restoring here.
									getTempSettingData().setgSensor(getLoginData().getConfigs().getgSensor());
									bGsensor = getLoginData().getConfigs().getgSensor() == 1 ? true : false;
									gSensor.setSwitchState(bGsensor);
									gSensor.invalidate();
								}
							}).show();

				}
			});
		}

	}

	/**
	 * The graph is created and drawn first and attached to the layout last.
	 */
	private void initView() {
		graphView = new LineGraphView(this, "");
		((LineGraphView) graphView).setDrawBackground(false);

		updateGraph();

		layout = (LinearLayout) findViewById(R.id.graph);
		ImageView imageDel = (ImageView) findViewById(R.id.image_del);
		ImageView imageRefresh = (ImageView) findViewById(R.id.image_refresh);
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_layout);
		tvView = (TextView) findViewById(R.id.tvView);

		imageDel.setOnClickListener(this);
		imageRefresh.setOnClickListener(this);
		titleLayout.setOnClickListener(this);

		layout.addView(graphView);
	}

	/**
	 * 获取一周七天数据
	 */
	private String[] getWeekData(int today, Integer[] integerArray) {
		String[] weekStrArray = new String[7];
		// 获取一周数据
		for (int i = 0; i < 7; i++) {
			if (i == integerArray.length - 1) {
				integerArray[i] = today;
				weekStrArray[i] = "今天";
			} else {
				integerArray[i] = today - (integerArray.length - i - 1);
				if (integerArray[i] <= 0) {
					integerArray[i] = integerArray[i] + 7;
				}
				weekStrArray[i] = weekToString(integerArray[i]);
			}
		}

		return weekStrArray;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 29 rebuilds the graph and the weekly total from stepList; HANDLER_REFRESH only
		// redraws the switch. Every message is still passed to the base handler.
		if (msg.what == 29) {
			// Old series are removed first so the graph holds only the new one.
			graphView.removeAllSeries();
			updateGraph();

			String str = "本周累计\n" + sumSteps + "步";
			tvView.setText(str);

		} else if (msg.what == HANDLER_REFRESH) {
			gSensor.invalidate();
		}

		return super.handleMessage(msg);
	}

	private void updateGraph() {

		// 初始化横坐标
		Calendar calendar = Calendar.getInstance();
		int today = calendar.get(Calendar.DAY_OF_WEEK);
		Integer[] integerArray = new Integer[7];
		String[] weekStrArray = getWeekData(today, integerArray);

		graphView.setHorizontalLabels(weekStrArray);
		graphView.setShowLegend(false);

		// 初始化步数纵坐标
		data = new GraphViewData[stepList.size()];
		sumSteps = 0;
		for (int i = 0; i < stepList.size(); i++) {
			data[i] = new GraphViewData(maxWidth / 7 * i, stepList.get(i) * 3);
			sumSteps += stepList.get(i);
		}

		GraphViewSeries seriesData = new GraphViewSeries(data);
		graphView.addSeries(seriesData);
		graphView.setHintDatas(stepList);
		graphView.invalidate();
	}

	/**
	 * 把数字转换成星期
	 */
	private String weekToString(int day) {
		String dayString = null;
		switch (day) {
		case 1:
			dayString = "周日";
			break;
		case 2:
			dayString = "周一";
			break;
		case 3:
			dayString = "周二";
			break;
		case 4:
			dayString = "周三";
			break;
		case 5:
			dayString = "周四";
			break;
		case 6:
			dayString = "周五";
			break;
		case 7:
			dayString = "周六";
			break;
		default:
			break;
		}
		return dayString;

	}

	/**
	 * 手动获取计步器的数据
	 * 
	 */
	private void getGsensorData() {
		if (!Utils.isNetworkAvailable(this)) {
			closeProgressDailog();
			showHintDialog(R.string.network_err);
		} else {
			showProgressDialog();
			String jsonStr = JsonUtils.getGsensorDataString();
			JsonUtils.sendAsyncJsonHttp(this, jsonStr, this);
		}
	}

	/**
	 * 删除计步器的数据
	 */
	private void clearGsensorData() {
		if (!Utils.isNetworkAvailable(this)) {
			closeProgressDailog();
			showHintDialog(R.string.network_err);
		} else {
			showProgressDialog();
			String jsonStr = JsonUtils.getClearGsensorDataString();
			JsonUtils.sendAsyncJsonHttp(this, jsonStr, this);
		}
	}

	@Override
	public void onHttpSuccess(int resultCode, String result) {
		super.onHttpSuccess(resultCode, result);

		// Empty or "error" replies return at once and leave any progress dialog open.
		if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("error")) {
			return;
		}

		Gson gson = new Gson();
		CommandRspDto commandRspDto = gson.fromJson(result, CommandRspDto.class);
		String cause = commandRspDto.getCause();
		String command = commandRspDto.getCommand();

		int period = commandRspDto.getPeriod();
		// A period of 0 keeps the previously stored shared period, and the poll timer is only set
		// while that period is nonzero.
		if (period != 0) {
			JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
		}

		int status = JsonUtils.convertStatus(commandRspDto.getStatus());
		int sendsms = commandRspDto.getSendsms();

		if (command.equalsIgnoreCase("GSensorInfoRsp")) {
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				// 设置轮询内容
				JsonUtils.mJsonContent = JsonUtils.getPollGsensorString();
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this, JsonUtils.mJsonPeriod);
				}

				String content = commandRspDto.getContent();

				// When the server asks for it, the reply content is also sent by SMS to the
				// current device address.
				if (sendsms == 1) {
					msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""), content, 0);
				}
				break;
			case JsonUtils.COMMAND_FAIL:
				closeProgressDailog();
				showHintDialog(getString(R.string.set_fail), cause);
				break;
			case JsonUtils.COMMAND_WAIT:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this, JsonUtils.mJsonPeriod);
				}
				break;
			}

		} else if (command.equalsIgnoreCase("GetGSensorInfoRsp")) {
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				closeProgressDailog();
				GSensorInfoRspDto rspDto = gson.fromJson(result, GSensorInfoRspDto.class);
				// The list from the reply replaces stepList and is saved under today's date, and
				// the graph width is measured from the layout so the points fill it.
				stepList = rspDto.getSteps();
				saveStepData(stepList);
				maxWidth = layout.getWidth();
				LogUtil.log(" maxw " + maxWidth);
				// Both updates go through mBaseHandler; message 29 makes handleMessage rebuild the
				// graph.
				mBaseHandler.obtainMessage(100, "刷新成功").sendToTarget();
				mBaseHandler.obtainMessage(29).sendToTarget();
				break;
			case JsonUtils.COMMAND_FAIL:
				closeProgressDailog();
				showHintDialog(getString(R.string.set_fail), cause);
				break;
			case JsonUtils.COMMAND_WAIT:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this, JsonUtils.mJsonPeriod);
				}
				break;
			}
		} else if (command.equalsIgnoreCase("ClearGSensorInfoRsp")) {
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				// 设置轮询内容
				JsonUtils.mJsonContent = JsonUtils.getPollClearGsensorDataString();
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this, JsonUtils.mJsonPeriod);
				}

				String content = commandRspDto.getContent();

				if (sendsms == 1) {
					msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""), content, 0);
				}
				break;
			case JsonUtils.COMMAND_FAIL:
				closeProgressDailog();
				showHintDialog(getString(R.string.set_fail), cause);
				break;
			case JsonUtils.COMMAND_WAIT:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this, JsonUtils.mJsonPeriod);
				}
				break;
			}
		} else if (command.equalsIgnoreCase("GetClearGSensorInfoRsp")) {
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				closeProgressDailog();
				// Clearing zeroes each entry but keeps the list size, so the graph still shows
				// flat points for every day.
				for (int i = 0; i < stepList.size(); i++) {
					stepList.set(i, 0);
				}
				saveStepData(stepList);
				mBaseHandler.obtainMessage(100, "清除计步信息成功").sendToTarget();
				mBaseHandler.obtainMessage(29).sendToTarget();
				break;
			case JsonUtils.COMMAND_FAIL:
				closeProgressDailog();
				showHintDialog(getString(R.string.set_fail), cause);
				break;
			case JsonUtils.COMMAND_WAIT:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this, JsonUtils.mJsonPeriod);
				}
				break;
			}
		} else if (command.equals("SettingRsp")) {
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				sendsms = commandRspDto.getSendsms();
				// Switches polling to the settings query; its result arrives as GetSettingRsp.
				startPollTimer();
				if (sendsms == 1) {
					msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""), commandRspDto.getContent(), 0);
				}
				break;
			case JsonUtils.COMMAND_FAIL:
				settingFailure(cause);
				break;
			}
		} else if (command.equals("GetSettingRsp")) {
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				settingSuccess();
				break;
			case JsonUtils.COMMAND_FAIL:
				settingFailure(cause);
				break;
			case JsonUtils.COMMAND_WAIT:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this, JsonUtils.mJsonPeriod);
				}
				break;
			}
		}
	}

	private void startPollTimer() {
		JsonUtils.mJsonContent = JsonUtils.getPollSettingString();
		if (JsonUtils.mJsonPeriod != 0) {
			setPollTimer(this, JsonUtils.mJsonPeriod);
		}
	}

	/**
	 * Stops the command, polling and progress dialog only while isCommandStopped() reports false.
	 */
	private void settingFinish() {
		if (!isCommandStopped()) {
			stopCommand();
			stopPollTimer();
			closeProgressDailog();
		}
	}

	@Override
	public void settingFailure(String cause) {
		if (!isCommandStopped()) {
			showHintDialog(getString(R.string.set_fail), cause);
		}
		getTempSettingData().setgSensor(getLoginData().getConfigs().getgSensor());
		bGsensor = getLoginData().getConfigs().getgSensor() == 1 ? true : false;
		gSensor.setSwitchState(bGsensor);
		mBaseHandler.obtainMessage(HANDLER_REFRESH).sendToTarget();
		settingFinish();
	}

	@Override
	public void settingSuccess() {
		settingFinish();
		getLoginData().getConfigs().setgSensor(getTempSettingData().getgSensor());
		mBaseHandler.obtainMessage(100, getString(R.string.success)).sendToTarget();

	}

	/**
	 * Every key starts with babyNum, so each device keeps its own counts: the size, one entry per
	 * index and the save date as yyyy-MM-dd. Entries past a smaller new size stay stored but are
	 * never read, because reading stops at the saved size. Returns the result of the synchronous
	 * commit.
	 */
	public boolean saveStepData(List<Integer> stepList) {
		SharedPreferences sp = getSharedPreferences("pre", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(babyNum + "step_size", stepList.size());
		for (int i = 0; i < stepList.size(); i++) {
			edit.putInt(babyNum + "step_" + i, stepList.get(i));
		}

		DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = sDateFormat.format(new Date());
		edit.putString(babyNum + "last_date", date);

		return edit.commit();
	}

	/**
	 * Cached counts are used only when their save date equals today's date; otherwise stepList is
	 * left as it was. Missing entries read as 0.
	 */
	public void getStepData() {
		SharedPreferences sp = getSharedPreferences("pre", MODE_PRIVATE);
		String date = sp.getString(babyNum + "last_date", null);

		DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String today = sDateFormat.format(new Date());
		if (today.equals(date)) { // 当天存储的数据
			stepList.clear();
			int size = sp.getInt(babyNum + "step_size", 0);
			for (int i = 0; i < size; i++) {
				stepList.add(sp.getInt(babyNum + "step_" + i, 0));
			}
		}
	}

	/**
	 * Delete clears the counts, refresh fetches them again, and the title area closes the screen;
	 * clicks are passed to the base class first.
	 */
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.image_del:
			clearGsensorData();
			break;
		case R.id.image_refresh:
			getGsensorData();
			break;
		case R.id.title_layout:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the two broadcasts the same way as the matching server results: "clear_gsensor"
	 * stops polling and zeroes, saves and redraws the counts, and "setting" takes the
	 * settingSuccess path.
	 */
	private class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals("clear_gsensor")) {
				stopPollTimer();
				closeProgressDailog();

				for (int i = 0; i < stepList.size(); i++) {
					stepList.set(i, 0);
				}
				saveStepData(stepList);
				mBaseHandler.obtainMessage(100, "清除计步信息成功").sendToTarget();
				mBaseHandler.obtainMessage(29).sendToTarget();
			} else if (action != null && action.equals("setting")) {
				settingSuccess();
			}
		}
	}

}
