/*
 * Edits a device's alarm list, where each alarm has a time such as "07:30" and a weekday string of
 * digits 1–7, with 7 for Sunday and "*" or "1234567" for every day. The alarms come from the
 * temporary setting data. initTableData turns them into rows for a Table2Adapter list. The edit
 * panel has a time field, a 24-hour time picker and seven day toggles. Add (btn_add), or a
 * list-item click for modify, fills the panel. btn_ok runs checkData then updateData, which edits
 * the list in place and rebuilds the table. Sync success copies the temp alarms into the login
 * config, failure restores them, and both post message 29 to rebuild the list. In demo mode no
 * list is built and clicks are ignored.
 */
package com.dorroro.baby.activity.setting;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseListUIActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.adapter.Table2Adapter;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.Column;
import com.dorroro.baby.model.LoginTerminalConfJson;
import com.dorroro.baby.model.Row;
import com.dorroro.baby.model.TableData;
import com.dorroro.baby.model.TerminalConfAlarm;
import com.dorroro.baby.utils.LogUtil;
import com.dorroro.baby.utils.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingAlarm extends BaseListUIActivity implements
		View.OnClickListener, Table2Adapter.IdelHttpCallback,
		AdapterView.OnItemClickListener {

	/**
	 * Shows tableData; rebuilt through initTableData after each change.
	 */
	private Table2Adapter adapter;
	private ListView list;
	/**
	 * Row i is built from alarms[i]. initTableData reuses this instance, so the adapter's
	 * reference sees new rows.
	 */
	private TableData tableData;

	/**
	 * Registered in onStart and unregistered in onStop, so broadcasts only arrive while the
	 * activity is started.
	 */
	private MessageReceiver mPushMessageReceiver;

	private ProgressDialog mProgressDialog;

	private CheckedTextView tv;

	TextView tvEmpty;

	public final static String[] CONTENT_PROJECTION = { "alarm" };

	private LinearLayout dataLayout = null;

	final LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * The alarm list being edited; ACTION_ADD appends to it, modify replaces at curPosition, and
	 * delete removes by position.
	 */
	private List<TerminalConfAlarm> alarms = null;

	private String mDelRowData;

	private EditText edTime;
	private ImageView timeSelect;
	private ImageView weekSelect;

	// 星期数组选中情况
	private boolean[] bCheckedArray;

	// 星期的部分按钮显示
	private TextView[] tvArray = new TextView[7];

	/**
	 * Chosen weekdays as digits, set by checkData and read by updateData; for example Monday,
	 * Wednesday and Sunday give "137".
	 */
	private String strWeek;

	private View.OnClickListener mTimePickerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			int mHour = c.get(Calendar.HOUR_OF_DAY);
			int mMinute = c.get(Calendar.MINUTE);

			TimePickerDialog timePickDialog = new TimePickerDialog(
					SettingAlarm.this,
					new TimePickerDialog.OnTimeSetListener() {

						public void onTimeSet(TimePicker view,
								int hourOfDay, int minute) {
							StringBuffer strBuffer = new StringBuffer();
							String strHourOfDay = "";
							// Hour and minute are zero-padded to two digits, so 9:05 becomes
							// "09:05", the same form checkData compares against stored times.
							if (hourOfDay < 10) {
								strHourOfDay = "0"
										+ String.valueOf(hourOfDay);
							} else {
								strHourOfDay = String.valueOf(hourOfDay);
							}
							String strMinute = "";
							if (minute < 10) {
								strMinute = "0" + String.valueOf(minute);
							} else {
								strMinute = String.valueOf(minute);
							}
							strBuffer.append(strHourOfDay).append(":")
									.append(strMinute);
							edTime.setText(strBuffer.toString());
						}
					}, mHour, mMinute, true);
			timePickDialog.setTitle(getResources().getString(
					R.string.set_time));
			timePickDialog.show();
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_list_alarm);
		addToEditContainer(R.layout.setting2_alarm_edit);

		mPushMessageReceiver = new MessageReceiver();

		// Help text puts the device's maximum alarm count between two fixed strings.
		setHelpInfo(getResources().getString(R.string.hint_alarm_start)
				+ Utils.getMaxAlarmNum(this)
				+ getResources().getString(R.string.hint_alarm_end));
		tvEmpty = new TextView(this);
		initview();
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("alarm");
		pushfilter.addAction("setting");

		registerReceiver(mPushMessageReceiver, pushfilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mPushMessageReceiver);
	}

	private void initview() {

		edTime = (EditText) findViewById(R.id.ed_time);
		timeSelect = (ImageView) findViewById(R.id.time_select);
		weekSelect = (ImageView) findViewById(R.id.week_select);

		// Day toggles are looked up by name, tv_0 to tv_6, in package com.dorroro.baby. tvArray[i]
		// and bCheckedArray[i] refer to the same weekday, with 0 meaning Sunday.
		for (int i = 0; i < tvArray.length; i++) {
			String buttonID = "tv_" + i;
			int resID = getResources().getIdentifier(buttonID, "id",
					"com.dorroro.baby");
			tvArray[i] = (TextView) findViewById(resID);
			tvArray[i].setOnClickListener(this);
		}

		timeSelect.setOnClickListener(this);
		weekSelect.setOnClickListener(this);

		initTableLayout();
	}

	private void initTableLayout() {

		// In demo mode no list or adapter is created.
		if (!BabyMainApplication.getInstance().isDemo()) {
			list = (ListView) findViewById(R.id.listLayout_alarm);
			tableData = initTableData();
			adapter = new Table2Adapter(SettingAlarm.this, tableData);
			adapter.setCallback(this);
			list.setOnItemClickListener(this);
			list.setAdapter(adapter);
		}
	}

	private TableData initTableData() {
		int length = 0;
		int count = 0;
		int datacount = 0;
		if (tableData == null) {
			tableData = new TableData();
		}
		// When temp data exists its alarm list is used. A null list is replaced by a new empty
		// one, so add and remove always have a list.
		if (getTempSettingData() != null) {
			alarms = getTempSettingData().getAlarms();
		}
		if (alarms == null) {
			length = 0;
			alarms = new ArrayList<TerminalConfAlarm>();

		} else {
			length = alarms.size();
		}

		// With no alarms, the no_alarm_data status shows instead of the list.
		if (length == 0) {
			setNormalStatus(R.string.no_alarm_data);
			list.setVisibility(View.GONE);
		} else {
			setNormalStatus(null);
			list.setVisibility(View.VISIBLE);
		}

		ArrayList<Row> datas = new ArrayList<Row>();
		// Each alarm becomes two columns: its time and its day text from concatWeek. An alarm that
		// throws is logged and gets no row.
		while (count < length) {
			try {
				TerminalConfAlarm alarmItem = alarms.get(count++);
				String StrColumn1 = alarmItem.getAlarmtime();
				String StrColumn2 = concatWeek(alarmItem.getDate());

				Column[] row = new Column[] {
						new Column(0, Row.DataType.TEXT_VIEW, StrColumn1, 0.3f),
						new Column(1, Row.DataType.TEXT_VIEW, StrColumn2, 0.3f) };

				datas.add(new Row(datacount++, row));

			} catch (Exception e) {
				LogUtil.logErr(e);
			}
		}

		tableData.setDatas(datas);
		return tableData;
	}

	/**
	 * "*" or "1234567" give the everyday text. Any other string longer than one character is
	 * slash-separated, so "135" becomes "1/3/5". One character comes back unchanged, and "" stays
	 * "".
	 */
	public String concatWeek(String str) {
		int length = str.length();
		StringBuffer sbRet = new StringBuffer();
		if (str.equals("*") || str.equals("1234567")) {
			sbRet = sbRet.append(getString(R.string.everyday));
			str = sbRet.toString();
		} else if (length != 1) {
			for (int i = 0; i < length; i++) {
				sbRet.append(str.substring(i, i + 1));
				if (i != length - 1) {
					sbRet.append("/");
				}
			}
			str = sbRet.toString();
		}
		return str;
	}

	/**
	 * Inserts a colon after the first two characters, so "0730" becomes "07:30"; the input must
	 * have at least four characters.
	 */
	public String concatTime(String str) {
		StringBuffer sbRet = new StringBuffer();
		sbRet = sbRet.append(str.substring(0, 2)).append(":")
				.append(str.substring(2, 4));
		return sbRet.toString();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (!BabyMainApplication.getInstance().isDemo()) {
			switch (id) {

			case R.id.btn_sync:
				// Sync and OK act only when the button's tag is null.
				if (v.getTag() == null) {
					sendSettingData();
				}
				break;
			case R.id.btn_add:
				edTime.getText().clear();
				// Add resets the panel: time cleared, all seven days unchecked and their
				// backgrounds set to white.
				bCheckedArray = new boolean[] { false, false, false, false,
						false, false, false };
				for (int i = 0; i < tvArray.length; i++) {
					tvArray[i].setBackgroundResource(R.color.white);
				}
				setWeekHeight();
				break;
			case R.id.btn_ok:
				if (v.getTag() == null) {
					if (checkData()) {
						updateData();
					}
				}
				break;

			case R.id.time_select:
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				int mHour = c.get(Calendar.HOUR_OF_DAY);
				int mMinute = c.get(Calendar.MINUTE);

				TimePickerDialog timePickDialog = new TimePickerDialog(this,
						new TimePickerDialog.OnTimeSetListener() {

							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								StringBuffer strBuffer = new StringBuffer();
								String strHourOfDay = "";
								if (hourOfDay < 10) {
									strHourOfDay = "0"
											+ String.valueOf(hourOfDay);
								} else {
									strHourOfDay = String.valueOf(hourOfDay);
								}
								String strMinute = "";
								if (minute < 10) {
									strMinute = "0" + String.valueOf(minute);
								} else {
									strMinute = String.valueOf(minute);
								}
								strBuffer.append(strHourOfDay).append(":")
										.append(strMinute);
								edTime.setText(strBuffer.toString());
							}
						}, mHour, mMinute, true);
				timePickDialog.setTitle(getResources().getString(
						R.string.set_time));
				timePickDialog.setCanceledOnTouchOutside(true);
				timePickDialog.show();
				break;

			case R.id.tv_0:
				toggle(v, 0);
				break;
			case R.id.tv_1:
				toggle(v, 1);
				break;
			case R.id.tv_2:
				toggle(v, 2);
				break;
			case R.id.tv_3:
				toggle(v, 3);
				break;
			case R.id.tv_4:
				toggle(v, 4);
				break;
			case R.id.tv_5:
				toggle(v, 5);
				break;
			case R.id.tv_6:
				toggle(v, 6);
				break;
			}
		}
	}

	/**
	 * Makes each day toggle square by setting its height to its current width; before layout
	 * getWidth returns 0.
	 */
	public void setWeekHeight() {
		for (int i = 0; i < tvArray.length; i++) {
			String buttonID = "tv_" + i;
			int resID = getResources().getIdentifier(buttonID, "id",
					"com.dorroro.baby");
			TextView tvView = (TextView) findViewById(resID);
			tvView.setHeight(tvView.getWidth());
		}
	}

	/**
	 * Flips one day: checked shows circle_bg, unchecked shows white. bCheckedArray must already
	 * exist, so it only works after add or a list-item click.
	 */
	public void toggle(View view, int index) {
		if (bCheckedArray[index]) {
			view.setBackgroundResource(R.color.white);
			bCheckedArray[index] = false;
		} else {
			view.setBackgroundResource(R.drawable.circle_bg);
			bCheckedArray[index] = true;
		}
	}

	/**
	 * Stores the time as typed, e.g. "07:30", and the day digits from checkData. ACTION_ADD
	 * appends; otherwise the alarm at curPosition is replaced in place, which keeps list order.
	 * The panel is then hidden and the table rebuilt.
	 */
	private void updateData() {
		TerminalConfAlarm newItem = new TerminalConfAlarm();
		newItem.setAlarmtime(edTime.getText().toString());
		if (!TextUtils.isEmpty(strWeek)) {
			newItem.setDate(strWeek.replace("/", ""));
		}

		// 0: create, otherwise edit the item at curPosition
		if (action == ACTION_ADD) {
			alarms.add(newItem);
		} else {
			alarms.remove(curPosition);
			alarms.add(curPosition, newItem);
		}

		showEditPanle(false);
		tableData = initTableData();
		adapter.notifyDataChanged(tableData);
		list.invalidate();
		list.invalidateViews();
	}

	/**
	 * Fails on the first of these, in order: alarm limit reached when adding, empty time, bad time
	 * format, no day chosen, or a clash. A clash is another alarm with the same time sharing any
	 * day digit. Example: an existing "07:00" with date "15" against a new "07:00" on day "5"
	 * finds '5', shows time_add_again and returns false. In modify mode the edited alarm itself is
	 * skipped.
	 */
	public boolean checkData() {
		boolean bFlag = false;
		String time = edTime.getText().toString();
		if ((action == ACTION_ADD)
				&& tableData.getRowCount() >= Utils.getMaxAlarmNum(this)) {
			Toast.makeText(this, R.string.clock_max_error, Toast.LENGTH_SHORT)
					.show();
		} else if (TextUtils.isEmpty(time)) {
			Toast.makeText(this, R.string.time_add_empty, Toast.LENGTH_SHORT)
					.show();
		} else if (!StringUtil.isTimeFormat(time)) {
			Toast.makeText(this, R.string.time_format_err, Toast.LENGTH_SHORT)
					.show();
		} else {

			// Digits for indices 1–6 go in order and Sunday goes last as 7, so Tuesday plus Sunday
			// gives "27".
			strWeek = "";
			for (int i = 0; i < bCheckedArray.length; i++) {
				if (i == 0) {
					continue;
				}
				if (bCheckedArray[i]) {
					strWeek += i;
				}
			}
			// index 0 is Sunday, stored as 7
			if (bCheckedArray[0]) {
				strWeek += 7;
			}
			if (TextUtils.isEmpty(strWeek)) {
				Toast.makeText(this, R.string.week_add_empty, Toast.LENGTH_SHORT)
						.show();
			} else {
				if (null != alarms) {
					for (int i = 0; i < alarms.size(); i++) {
						if (action == ACTION_MODIFY && i == curPosition) {
							continue;
						}
						TerminalConfAlarm itemAlarm = alarms.get(i);
						if (time.equals(itemAlarm.getAlarmtime())) {
							char[] chWeek = strWeek.toCharArray();
							for (int j = 0; j < chWeek.length; j++) {
								if (itemAlarm.getDate().indexOf(chWeek[j]) != -1) {
									Toast.makeText(this, R.string.time_add_again,
											Toast.LENGTH_SHORT).show();
									return bFlag;
								}
							}

						}
					}
				}
				bFlag = true;
			}
		}
		return bFlag;
	}

	/**
	 * Appends an alarm with the colon removed from the time, so "07:30" becomes "0730", and the
	 * day digits from strWeek.
	 */
	private void packDataForDB() {
		TerminalConfAlarm newItem = new TerminalConfAlarm();
		newItem.setAlarmtime(edTime.getText().toString().replace(":", ""));
		newItem.setDate(strWeek.replace("/", ""));
		alarms.add(newItem);

	}

	@Override
	public void sendDelHttpContent(String tableContent, int position) {
		alarms.remove(position);

		tableData = initTableData();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Each row becomes "time;days;" and is passed to parseRowData. A row "07:30", "1/3" gives
	 * "1/3/0730,", and the results are joined.
	 */
	private String getTableContent() {
		String strContent = "";
		String rowData;

		for (int i = 0; i < tableData.getRowCount(); i++) {
			rowData = "";
			Row row = tableData.getRowItem(i);
			for (int c = 0; c < row.getColumnCount(); c++) {
				Column column = row.getColumn(c);
				rowData = rowData + column.getContent() + ";";
			}

			strContent += parseRowData(rowData);
		}
		return strContent;
	}

	/**
	 * Joins the first column of every row, each followed by a comma, then drops the colons, so
	 * "07:30" and "12:00" give "0730,1200,".
	 */
	private String getTableTime() {
		String strContent = "";
		Row row;
		Column column;
		for (int i = 0; i < tableData.getRowCount(); i++) {
			row = tableData.getRowItem(i);
			column = row.getColumn(0);
			strContent += (column.getContent() + ",");
		}
		strContent = strContent.replace(":", "");
		return strContent;
	}

	/**
	 * Returns null when there are no rows. A column holding the everyday text is rewritten in
	 * place to "1234567" before the week label and commas are stripped.
	 */
	private String[] getTableWeek() {
		String[] strContent;
		if (tableData.getRowCount() == 0) {
			strContent = null;
		} else {
			strContent = new String[tableData.getRowCount()];
			Row row;
			Column column;
			for (int i = 0; i < tableData.getRowCount(); i++) {
				row = tableData.getRowItem(i);
				column = row.getColumn(1);
				if (column.getContent().contains(getString(R.string.everyday))) {
					column.setContent("1234567");
				}
				strContent[i] = column
						.getContent()
						.replace(
								getResources().getString(R.string.week), "")
										.replace(",", "");
			}
		}
		return strContent;
	}

	String parseRowData(String rawData) {
		String retData = null;
		String week = null;
		String time = null;
		String data[] = rawData.split(";");
		// The everyday text is swapped for the everyday_data string before the week label and
		// commas are removed; the time loses its colon.
		if (data[1].contains(getResources().getString(R.string.everyday))) {
			data[1] = data[1].replace(getResources()
					.getString(R.string.everyday), getResources()
					.getString(R.string.everyday_data));
		}
		week = data[1].replace(getString(R.string.week), "").replace(",", "");
		time = data[0].replace(":", "");
		retData = week + "/" + time + ",";
		return retData;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Switches the panel to modify mode for this position and loads the alarm's time and days.
		action = ACTION_MODIFY;
		curPosition = position;
		showEditPanle(true);

		TerminalConfAlarm alarm = alarms.get(position);

		edTime.setText(alarm.getAlarmtime());

		String strWeek = concatWeek(alarm.getDate());
		// Every day as "*" or "1234567" expands to all seven digits, so each toggle gets checked.
		if (getString(R.string.everyday).equals(strWeek)) {
			strWeek = "1/2/3/4/5/6/7";
		}
		String[] arrayWeek = strWeek.split("/");
		bCheckedArray = new boolean[] { false, false, false, false, false,
				false, false };
		setWeekHeight();
		for (int i = 0; i < arrayWeek.length; i++) {
			// an empty date splits to one empty string, which marks no day
			if (TextUtils.isEmpty(arrayWeek[i])) {
				continue;
			}
			// Digit 7 maps to index 0. For example, date "27" splits to "2" and "7", which check
			// indices 2 and 0.
			int intWeek = Integer.valueOf(arrayWeek[i]);
			if (intWeek == 7) {
				intWeek = 0;
			}
			bCheckedArray[intWeek] = true;
			tvArray[intWeek].setBackgroundResource(R.drawable.circle_bg);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 29, posted by settingSuccess and settingFailure, rebuilds the list from the
		// current data.
		if (msg.what == 29) {
			initTableLayout();
		}
		return super.handleMessage(msg);
	}

	@Override
	public boolean settingCheck() {
		LoginTerminalConfJson configs = getLoginData().getConfigs();
		List<TerminalConfAlarm> alarms = configs.getAlarms();

		// Reports a change when the temp alarms differ from the login config's alarms, as judged
		// by StringUtil.equalsList.
		return !StringUtil.equalsList(getTempSettingData().getAlarms(), alarms);

	}

	@Override
	public void settingSuccess() {

		Log.v("Baby","alarm settingSuccess");
		super.settingSuccess();
		// After a successful sync, the login config takes the temp alarms, which become the new
		// baseline for settingCheck.
		getLoginData().getConfigs().setAlarms(getTempSettingData().getAlarms());
		mBaseHandler.obtainMessage(29).sendToTarget();

	}

	@Override
	public void settingFailure(String cause) {

		super.settingFailure(cause);
		// On failure, the temp data goes back to the login config's alarms, discarding unsynced
		// edits.
		getTempSettingData().setAlarms(getLoginData().getConfigs().getAlarms());
		mBaseHandler.obtainMessage(29).sendToTarget();

	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Stops an ordered broadcast from reaching lower-priority receivers.
			abortBroadcast();
			if (action != null && "alarm".equals(action)) {
				showHintDialog(R.string.data_update);
				// The table is rebuilt only while the edit panel is not showing.
				if (!isEditView()) {
					tableData = initTableData();
					adapter.notifyDataChanged(tableData);
					list.invalidate();
					list.invalidateViews();
				}
			}else if(action != null && action.equals("setting")){
				// A "setting" broadcast is handled the same way as a successful sync.
				settingSuccess();
			}

		}
	}
}
