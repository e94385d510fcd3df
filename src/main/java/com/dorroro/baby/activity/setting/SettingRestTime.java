/*
 * Lets the user edit a list of rest periods, each with a start time, an end time in "HH:mm" and a
 * set of weekday digits. The periods come from the temporary settings into the sleeps list and are
 * turned into TableData rows shown by Table2Adapter. A tapped row or the add button fills an edit
 * panel that has time-picker fields and seven day toggles. Saving runs checkData and then
 * updateData, which writes into sleeps and rebuilds the table. Sync results and "rest_time"
 * broadcasts refresh the list through message 29 or directly, but only while the edit panel is
 * hidden.
 */
package com.dorroro.baby.activity.setting;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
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
import com.dorroro.baby.model.TerminalConfSleep;
import com.dorroro.baby.utils.LogUtil;
import com.dorroro.baby.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for the edit panel, the delete callback of the table adapter and the
 * row click listener of the list.
 */
public class SettingRestTime extends BaseListUIActivity implements
		View.OnClickListener, Table2Adapter.IdelHttpCallback, AdapterView.OnItemClickListener{
	private ImageView timeSelectStart, timeSelectEnd,weekSelect;
	private EditText edStart,edEnd;
	/**
	 * Weekday digits built by checkData, for example Monday and Sunday checked gives "17";
	 * updateData and checkDupData read it, so checkData must run first.
	 */
	private String strWeek;
	/**
	 * One flag per day toggle, index 0 being Sunday; btn_add or onItemClick creates it, and toggle
	 * reads it, so it stays null until one of those has run.
	 */
	private boolean[] bCheckedArray;
	private PushMessageReceiver mPushMessageReceiver;
	/**
	 * Start and end times as integers with the colon removed, for example "07:30" becomes 730;
	 * initTableData clears and refills both lists in row order.
	 */
	private ArrayList<Integer> startTimeList = new ArrayList<Integer>();
	private ArrayList<Integer> stopTimeList = new ArrayList<Integer>();
	private TableData tableData;
	private List<TerminalConfSleep> sleeps;
	private int mDelPosition;
	private Table2Adapter adapter;
	private ListView mListView;
	public static final String[] CONTENT_PROJECTION = new String[] {"sleep_time" };
	final LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * The seven day toggles with ids tv_0 to tv_6, found by name in initview; index 0 is Sunday,
	 * matching bCheckedArray.
	 */
	private TextView[] tvArray = new TextView[7];
	/**
	 * Opens a 24-hour time picker that starts at the current time and writes the chosen time into
	 * the start or end field, depending on the id of the clicked view.
	 */
	private View.OnClickListener mTimePickerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int viewId = v.getId();
			// The hour and minute come from the time part after the space, so "09:05:00" gives
			// hour 9 and minute 5.
			SimpleDateFormat df =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String curtime= df.format(new Date());
			String[] timeArray = curtime.split(" ")[1].split(":");

			int mHour = Integer.valueOf(timeArray[0]);
			int mMinute =Integer.valueOf(timeArray[1]);
			TimePickerDialog timePickDialog = new  TimePickerDialog(SettingRestTime.this,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							StringBuffer strBuffer = new StringBuffer();
							String strHourOfDay,strMinute;
							// Pads to two digits, so 7 and 5 become "07:05", the form whose colon
							// initTableData and checkData later strip.
							if(hourOfDay<10){
								strHourOfDay = "0"+String.valueOf(hourOfDay);
							}else{
								strHourOfDay = String.valueOf(hourOfDay);
							}
							if(minute<10){
								strMinute = "0"+String.valueOf(minute);
							}else{
								strMinute = String.valueOf(minute);
							}
							strBuffer.append(strHourOfDay).append(":").append(strMinute);
							switch (viewId) {
								case R.id.time_start:
									edStart.setText(strBuffer.toString());
									break;
								case R.id.time_end:
									edEnd.setText(strBuffer.toString());
									break;
								default:
									break;
							}
						}
					}, mHour, mMinute, true);
			timePickDialog.show();
		}
	};
       
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_list_ui);
		addToEditContainer(R.layout.setting2_deactive_edit);
		setTitle(R.string.decative_setting);
		// The help text wraps the maximum number of rest periods between two string resources; the
		// same limit is enforced in checkData.
		setHelpInfo(getResources().getString(R.string.hint_rest_start)+Utils.getMaxRestNum(this)+getResources().getString(R.string.hint_rest_end));
		initview();
		// The receiver is only created here; onStart registers it and onStop unregisters it.
		mPushMessageReceiver=new PushMessageReceiver();
	}
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter pushfilter =  new IntentFilter();
		pushfilter.addAction("rest_time");
		pushfilter.addAction("setting");
		// From Android 13 the receiver is registered as not exported, so it does not take these
		// actions from other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mPushMessageReceiver, pushfilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPushMessageReceiver, pushfilter);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onStart, so the receiver listens only while the screen is
		// visible.
		unregisterReceiver(mPushMessageReceiver);
	}

	private void initview() {
		timeSelectStart = (ImageView)findViewById(R.id.time_start);
		timeSelectEnd = (ImageView)findViewById(R.id.time_end);
		weekSelect = (ImageView)findViewById(R.id.week_select);
		edStart = (EditText)findViewById(R.id.ed_start);
		edEnd = (EditText)findViewById(R.id.ed_end);
		timeSelectStart.setOnClickListener(this);
		timeSelectEnd.setOnClickListener(this); 	
		weekSelect.setOnClickListener(this); 
		for( int i = 0; i < tvArray.length; i ++ )
		{
			String buttonID = "tv_" + i;
			// Resolves tv_0 to tv_6 by name; if any id were absent, findViewById would return null
			// and setOnClickListener would throw.
			int resID = getResources().getIdentifier(buttonID, "id", "com.dorroro.baby");
			tvArray[i] = (TextView)findViewById(resID);
			tvArray[i].setOnClickListener(this);			
			
		}
		hideNormalStatus(true);
		initList();
	}
	
	private void initList() {
        // In demo mode the list is not set up, so mListView and adapter stay null; onClick returns
        // early in demo mode for the same reason.
        if (!BabyMainApplication.getInstance().isDemo()) {
        mListView = (ListView)findViewById(R.id.listview);
		tableData = initTableData();
 		adapter = new Table2Adapter(this, tableData);
 		adapter.setCallback(this);
 		mListView.setAdapter(adapter);
 		mListView.setOnItemClickListener(this);
        }
 	}
	
	/**
	 * When temporary settings exist, sleeps is taken from them; otherwise the current list is kept
	 * or an empty one is made. The empty hint and list visibility follow the entry count. Each
	 * entry becomes a Row with a "start-end" column and a day-label column. An entry whose times
	 * fail to parse is logged and gets no row.
	 */
	private TableData initTableData() {
 		String[] strColumns = new String[3];	 		
 		if (tableData == null) {
 			tableData = new TableData();
 		}
 		int length = 0;
 		if (getTempSettingData() != null){
 			sleeps = getTempSettingData().getSleeps();
 		}
 		if (sleeps == null) {
 			sleeps = new ArrayList<TerminalConfSleep>();
 		} else {
 			length = sleeps.size();
 		}
 		if (length == 0) {
 			setNormalStatus(R.string.no_rest_data);
 			// mListView is used here, so this needs initList to have found the list view first.
 			mListView.setVisibility(View.GONE);
 		} else {
 			setNormalStatus(null);
 			mListView.setVisibility(View.VISIBLE);
 		}
		ArrayList<Row> datas = new ArrayList<Row>();
		startTimeList.clear();
		stopTimeList.clear();
		for (int i = 0; i < length; i++) {
 			try {
				
					TerminalConfSleep sleepItem = sleeps.get(i);
					String startTime =sleepItem.getStarttime();
					String  endTime = sleepItem.getEndtime();
					// For example "22:00" becomes 2200, the same integer form that checkData and
					// checkDupData compare.
					startTimeList.add(Integer.valueOf(startTime.replace(":", "")));
					stopTimeList.add(Integer.valueOf(endTime.replace(":", "")));
					strColumns[1] = (startTime + "-" +endTime); 
					strColumns[2] = concatWeek(sleepItem.getDate());
						Column[] columns = { new Column(0,Row.DataType.TEXT_VIEW,strColumns[1],0.28f) ,
											 new Column(1,Row.DataType.TEXT_VIEW,strColumns[2],0.28f)};
 						datas.add(new Row(i, columns));
 	 	
 				
 			} catch (Exception e) {
 				LogUtil.logErr(e);
 			}
 		}
 		tableData.setDatas(datas);
 		return tableData;
 	}
	
	/**
	 * "*" or "1234567" gives the everyday label; any other text gets a slash between each
	 * character, so "135" becomes "1/3/5", and an empty string stays empty.
	 */
	public String concatWeek(String str) {
		StringBuffer sbRet = new StringBuffer();
		int length = str.length();
		if (str.equals("*") || str.equals("1234567")) {
			sbRet.append(getString(R.string.everyday));
		} else {
			for (int i = 0; i < length; i++) {
				sbRet.append(str.substring(i, i + 1));
				if (i != length - 1) {
					sbRet.append("/");
				}
			}
		}
		return sbRet.toString();
	}
	
	/**
	 * Joins compact times such as "0730" and "1200" into "07:30-12:00"; it returns null when
	 * either is empty and expects each to have at least two characters.
	 */
	public  String concatTime(String startTime, String endTime){
			if(TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime))
				return null;
			StringBuffer sbRet = new StringBuffer();
			sbRet.append(startTime.substring(0, 2))
				 .append(":")
				 .append(startTime.substring(2))
				 .append("-")
				 .append(endTime.substring(0, 2))
				 .append(":")
				 .append(endTime.substring(2));
		return sbRet.toString();
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles its own clicks first; in demo mode nothing here runs.
		super.onClick(v);
		int id = v.getId();
		if(BabyMainApplication.getInstance().isDemo()){
			return;
		}
		switch (id) {
		
		case R.id.time_start:
		case R.id.time_end:

			int viewId = v.getId();
			SimpleDateFormat df =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String curtime= df.format(new Date());
			// As in mTimePickerListener, the picker starts at the current hour and minute taken
			// from the formatted time.
			String[] timeArray = curtime.split(" ")[1].split(":");
			
			int mHour = Integer.valueOf(timeArray[0]);
			int mMinute =Integer.valueOf(timeArray[1]);
			TimePickerDialog timePickDialog = new  TimePickerDialog(this, 
				new TimePickerDialog.OnTimeSetListener() {
				
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							StringBuffer strBuffer = new StringBuffer();
							String strHourOfDay,strMinute;
							if(hourOfDay<10){
								 strHourOfDay = "0"+String.valueOf(hourOfDay);
								
							}else{
								strHourOfDay = String.valueOf(hourOfDay);
							}
							if(minute<10){
								strMinute = "0"+String.valueOf(minute);
							}else{
								strMinute = String.valueOf(minute);
							}
							strBuffer.append(strHourOfDay).append(":").append(strMinute);
							switch (viewId) {
								case R.id.time_start:
									edStart.setText(strBuffer.toString());
									break;
								case R.id.time_end:
									edEnd.setText(strBuffer.toString());
									break;
								
							}
						
						}
					}, mHour, mMinute, true);
					timePickDialog.show();
			
			break;
		case R.id.tv_0:
			toggle(v,0);
			break;
		case R.id.tv_1:
			toggle(v,1);
			break;
		case R.id.tv_2:
			toggle(v,2);
			break;
		case R.id.tv_3:
			toggle(v,3);
			break;
		case R.id.tv_4:
			toggle(v,4);
			break;
		case R.id.tv_5:
			toggle(v,5);
			break;
		case R.id.tv_6:
			toggle(v,6);
			break;
		// Starts a fresh entry: it empties both time fields, clears all seven day flags with their
		// backgrounds, and makes the day toggles square again.
		case R.id.btn_add://新增
			edStart.getText().clear();
			edEnd.getText().clear();
			bCheckedArray = new boolean[]{false,false,false,false,false,false,false};

			for( int i = 0; i < tvArray.length; i ++ )
			{
				tvArray[i].setBackgroundResource(R.color.white);			
				
			}				
			setWeekHeight();
			break;
		case R.id.btn_ok: //保存		
			// A non-null tag on the button stops saving; a save happens only when every check in
			// checkData passes.
			if (v.getTag() == null) {
				if (checkData()){
					updateData();
				}
			}
			break;
		case R.id.btn_sync://同步硬件
			if (v.getTag() == null) {
				sendSettingData();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sets each toggle's height to its current width so the circle background stays round; before
	 * layout the width can still be 0.
	 */
	public void setWeekHeight()
	{
		for( int i = 0; i < tvArray.length; i ++ )
		{

			String buttonID = "tv_" + i;
			int resID = getResources().getIdentifier(buttonID, "id", "com.dorroro.baby");
			TextView tvView = (TextView)findViewById(resID);
			tvView.setHeight(tvView.getWidth());
		}	
	}
	
	/**
	 * A white background means the day is off and circle_bg means it is on; the flag and the
	 * background change together.
	 */
	public void toggle(View view,int index){	
		if(bCheckedArray[index])
		{
			view.setBackgroundResource(R.color.white);
			bCheckedArray[index] = false;
		} else {
			view.setBackgroundResource(R.drawable.circle_bg);
			bCheckedArray[index] = true;
		}

	}
	/**
	 * Slashes are removed from strWeek before it is stored as the date. When modifying an entry
	 * with an empty strWeek, the old date is kept. The edited entry replaces the one at
	 * curPosition, so the row order does not change.
	 */
	private void updateData() {
		TerminalConfSleep sleepItem = new TerminalConfSleep();
		sleepItem.setStarttime(edStart.getText().toString());
		sleepItem.setEndtime(edEnd.getText().toString());
		if(!TextUtils.isEmpty(strWeek)){
			sleepItem.setDate(strWeek.replace("/", ""));
		}
		if (action == ACTION_ADD) {
			sleeps.add(sleepItem);
		} else {
			if (TextUtils.isEmpty(strWeek)) {
				TerminalConfSleep oldsleepItem = sleeps.get(curPosition);
				sleepItem.setDate(oldsleepItem.getDate());
			}
			sleeps.remove(curPosition);
			sleeps.add(curPosition, sleepItem);
		}
		showEditPanle(false);
		tableData = initTableData();
		adapter.notifyDataChanged(tableData);
		adapter.notifyDataSetChanged();
	}
	private boolean checkData() {
		boolean bRet = false;
		String timeStart = edStart.getText().toString();
		String timeEnd = edEnd.getText().toString();
		// The first check that fails shows its toast and leaves bRet false. The order is the count
		// limit when adding, then both times present, then at least one day, then start before
		// end, then overlaps.
		if (action == ACTION_ADD && tableData.getRowCount() >= Utils.getMaxRestNum(this)) {
			Toast.makeText(this, "数据超过最大限制！", Toast.LENGTH_LONG).show();
		}else if (TextUtils.isEmpty(timeStart)&& TextUtils.isEmpty(timeEnd) ) {
			Toast.makeText(this, "请输入休眠时间！", Toast.LENGTH_LONG).show();
		} else if(TextUtils.isEmpty(timeStart)&&!TextUtils.isEmpty(timeEnd) ||TextUtils.isEmpty(timeEnd)&&!TextUtils.isEmpty(timeStart)){
			Toast.makeText(this, "请输入休眠时间！", Toast.LENGTH_LONG).show();
		}
		else {
			// week index 0 is Sunday and is stored as "7"
			strWeek = "";
			// Days are added in index order with Sunday last, so Monday, Wednesday and Sunday
			// checked give "137".
			for(int i=0;i<bCheckedArray.length;i++){
				if(i != 0 && bCheckedArray[i]){
					strWeek +=i;
				}
			}
			if(bCheckedArray[0]){
				strWeek +="7";
			}
			if (TextUtils.isEmpty(strWeek)){
				Toast.makeText(this, R.string.week_add_empty, Toast.LENGTH_LONG).show();
			}else{
				if (!TextUtils.isEmpty(timeStart) && !TextUtils.isEmpty(timeEnd)){
					timeStart =  timeStart.replace(":", "");
					timeEnd = timeEnd.replace(":", "");
					// The times are compared as integers, so 08:00 to 07:30 is rejected because
					// 800 >= 730; a period that crosses midnight, such as 22:00 to 06:00, is
					// rejected as well.
					if(Integer.valueOf(timeStart) >= Integer.valueOf(timeEnd)){
						Toast.makeText(this, "输入时间有错误，请检查！", Toast.LENGTH_LONG).show();
					} else {
							if (checkDupData(sleeps, timeStart, timeEnd)){
								bRet = true;
							}
					}
						
				}else {
					bRet = true;
				}				
			}
		}
		return bRet;
	}

	/**
	 * Compares the new period with every entry, skipping the entry being edited. Overlapping times
	 * matter only when the days also meet: an entry with an empty date is ignored, and "*" always
	 * conflicts. For example, 0800-1000 on "135" against 07:30-09:00 on "5" overlaps and shares
	 * '5', so this returns false.
	 */
	private boolean checkDupData(List<TerminalConfSleep> sleeps, String newStart, String newStop){
		boolean bRet = true;
		for (int i = 0; i < sleeps.size(); i++) {
			//编辑过程不比较
			if (action != ACTION_MODIFY || i != curPosition) {
				TerminalConfSleep sleepItem = sleeps.get(i);
				if (isTimeOverlay(Integer.valueOf(newStart), Integer.valueOf(newStop), 
						Integer.valueOf(sleepItem.getStarttime().replace(":", "")),
						Integer.valueOf(sleepItem.getEndtime().replace(":", "")))) {
					// Commas are removed from the stored date, so "1,3" compares the same as "13".
					String week = sleepItem.getDate().replace(",", "");
					if (TextUtils.isEmpty(week)) {
						continue;
					} else if (week.contains("*")) {
						Toast.makeText(this, R.string.time_add_again, Toast.LENGTH_SHORT).show();
						return false;
					}
					char[] chWeek = strWeek.toCharArray();
					for(int j = 0; j < chWeek.length; j++){
						if (week.indexOf(chWeek[j]) != -1){
							Toast.makeText(this, R.string.time_add_again, Toast.LENGTH_SHORT).show();
							return false;
						}
					}
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Uses strict comparisons, so back-to-back periods such as 0800-0900 and 0900-1000 do not
	 * count as overlapping.
	 */
	private boolean isTimeOverlay(int newStart, int newStop, int oldStart, int oldStop){
		boolean bRet = false;
		if (newStart < oldStop && newStop > oldStart) {
			bRet = true;
		}
		return bRet;
	
	}

	@Override
	public void sendDelHttpContent(String tableContent, int position) {
		mDelPosition = position;
		StringBuilder  stringBuilder = new StringBuilder();
		if(tableContent.contains(getResources().getString(R.string.everyday))){
			tableContent.replace(getResources().getString(R.string.everyday), "*");
		}
		String[] strings= {babyAddr};
		String[] arrayContent = this.getTableContent().split(",");
		for (int i = 0; i < arrayContent.length; i++){
			if (mDelPosition != i){
				stringBuilder.append(arrayContent[i]);
				stringBuilder.append(",");
			}
		} 
		
		
		sleeps.remove(position);
		tableData = initTableData();
		adapter.notifyDataSetChanged();
 	}
	
	/**
	 * Each row's non-empty column contents are joined with ";", passed through parseRowData, and
	 * followed by ",".
	 */
	private String getTableContent(){
		String strContent = "";
		for (int i = 0; i < tableData.getRowCount(); i++){
			String row = "";
			Row rowTmp = tableData.getRowItem(i);
			for (int j =0; j < rowTmp.getColumnCount(); j++){
				Column column = rowTmp.getColumn(j);
				if (!TextUtils.isEmpty(column.getContent())){
					row += column.getContent() + ";";
				}
			}
			strContent += parseRowData(row) + ",";
		}
		
		return strContent;
	}
	
	/**
	 * With two fields, "07:30-09:00;1/3/5" becomes "1/3/5/07300900", and the everyday label
	 * becomes "*". With three or more fields, the first two are times and the third is the week.
	 * It expects at least two fields.
	 */
	String parseRowData(String rawData){
		String strRet = "";

		String[] strArrayTmp = rawData.split(";");
		if (strArrayTmp.length == 2){
			String timeAm = strArrayTmp[0].replace("-", "").replace(":", "");
			String week = strArrayTmp[1].replace("星期:", "").replace(",", "");
			if (week.contains(getResources().getString(R.string.everyday))){
				week = week.replace(getResources().getString(R.string.everyday), "*");
			}
			strRet = week + "/" + timeAm;
			
		} else {
			String timeAm = strArrayTmp[0].replace("-", "").replace(":", "");;
			String timePm = strArrayTmp[1].replace("-", "").replace(":", "");;
			String week = strArrayTmp[2].replace("星期:", "").replace(",", "");
			if (week.contains(getResources().getString(R.string.everyday))){
				week = week.replace(getResources().getString(R.string.everyday), "*");
			}
			strRet = week + "/" + timeAm + "/" + timePm;			
		}		
		return strRet;		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		action = ACTION_MODIFY;
		curPosition = position;
		showEditPanle(true);
		TerminalConfSleep sleep = sleeps.get(position);
		edStart.setText(sleep.getStarttime());
		edEnd.setText(sleep.getEndtime());
		
		// This local variable hides the field strWeek; the field is rebuilt by checkData when the
		// edit is saved.
		String strWeek = concatWeek(sleep.getDate());
		if(getString(R.string.everyday).equals(strWeek)){
			// The everyday label is expanded back into all seven digits so every toggle is set.
			strWeek = "1/2/3/4/5/6/7";
		}
		String[] arrayWeek = strWeek.split("/");
		bCheckedArray = new boolean[]{false,false,false,false,false,false,false};
		setWeekHeight();
		for(int i = 0; i < arrayWeek.length; i ++){
			// an empty date splits to one empty string, which marks no day
			if (TextUtils.isEmpty(arrayWeek[i])) {
				continue;
			}
			int intWeek = Integer.valueOf(arrayWeek[i]);
			if(intWeek == 7){
				intWeek = 0;
			}
			bCheckedArray[intWeek] = true;		
			tvArray[intWeek].setBackgroundResource(R.drawable.circle_bg);			
			
		}	
	}
	
	@Override
	public boolean handleMessage(Message msg) {
 		switch (msg.what) {
 		case 29:
 			if (!isEditView()) {
                tableData = initTableData();
                adapter.notifyDataChanged(tableData);
 				adapter.notifyDataSetChanged();
 			}
 			break;
 		default:
 			break;
 		}
 		return super.handleMessage(msg);
 	}

	@Override
	public boolean settingCheck() {
		LoginTerminalConfJson data = getLoginData().getConfigs();
		List<TerminalConfSleep> newSleep = data.getSleeps();
		return !StringUtil.equalsList(getTempSettingData().getSleeps(), newSleep);
	}
	
	@Override
	public void settingSuccess() {
		super.settingSuccess();
		// Copies the temporary list into the login configuration, then posts message 29 so the
		// list is refreshed through handleMessage.
		getLoginData().getConfigs().setSleeps(getTempSettingData().getSleeps());
		mBaseHandler.obtainMessage(29).sendToTarget();
	}
	
	@Override
	public void settingFailure(String cause) {
		super.settingFailure(cause);
		// Restores the temporary list from the login configuration, which undoes unsynced edits,
		// and refreshes the list the same way.
		getTempSettingData().setSleeps((getLoginData().getConfigs().getSleeps()));
		mBaseHandler.obtainMessage(29).sendToTarget();
	}
	
	 /**
	  * "rest_time" shows an update hint and refreshes the list unless the edit panel is open;
	  * "setting" is handled the same way as a successful sync.
	  */
	 public class PushMessageReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				abortBroadcast();
				 if (action != null && "rest_time".equals(action)){
					showHintDialog(R.string.data_update);
					if (!isEditView()) {
		                tableData = initTableData();
		                adapter.notifyDataChanged(tableData);
						adapter.notifyDataSetChanged();
					}
				}else if(action!=null && action.equals("setting")){
					settingSuccess();
				}
			}
		} 

}
