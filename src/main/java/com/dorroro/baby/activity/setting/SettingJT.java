package com.dorroro.baby.activity.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.adapter.TextViewDeleteAdapter;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.provider.LocationDB;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 监听: asks the watch to call a number silently (Monitor), then polls GetMonitor until the watch
 * answers or the "JT" push (倾听成功) arrives. Numbers used are kept in the jthistory provider
 * table, keyed by the current babyAddr.
 */
public class SettingJT extends BaseUIActivity implements AdapterView.OnItemClickListener {

	private final int REQUEST_CODE_ISMS_SHARE_CONTACT = 1;

	private ImageButton imageButton;
	private ImageButton imageButtonSelectPeople;

	private List<String> numbers;
	private TextViewDeleteAdapter adapter;

	private EditText edNumber;
	private PopupWindow popupWindow;

	private PushMessageReceiver mPushMessageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addToMainContainer(R.layout.setting_jt);
		setTitle(R.string.jt_title);
		setHelpInfo(getResources().getString(R.string.jt_hint));
		numbers = getNumbers();
		initview();
		setListener();
		mPushMessageReceiver = new PushMessageReceiver();
	}

	@Override
	protected void onStart() {
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("JT");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mPushMessageReceiver, pushfilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPushMessageReceiver, pushfilter);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mPushMessageReceiver);
	}

	private void initview() {
		edNumber = (EditText) findViewById(R.id.jt_number);
		imageButton = (ImageButton) findViewById(R.id.ib_down_arrow);
		imageButtonSelectPeople = (ImageButton) findViewById(R.id.select_people);
		setupFunctionButton(getString(R.string.jt_send), null);

		// The newest number of this watch's history fills the field; the arrow opens the rest.
		if (numbers.size() != 0) {
			edNumber.setText(numbers.get(0));
			imageButton.setVisibility(View.VISIBLE);
		}
	}

	public void setListener() {
		imageButton.setOnClickListener(this);
		imageButtonSelectPeople.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		if (BabyMainApplication.getInstance().isDemo()) {
			return;
		}
		switch (id) {
		case R.id.btn_update:
			if (checkData()) {
				writeJTNum(edNumber.getText().toString());
				startCommand();
				showProgressDialog();
				String jsonString = JsonUtils.getJTString(this, edNumber.getText().toString());
				JsonUtils.sendAsyncJsonHttp(this, jsonString, this);
			}
			break;
		case R.id.select_people:
			seletPeople();
			break;
		case R.id.ib_down_arrow:
			showSelectNumberDialog();
			break;

		default:
			break;
		}
	}

	private void seletPeople() {
		Intent i = new Intent();
		i.setAction("android.intent.action.PICK");
		i.setType("vnd.android.cursor.dir/phone");
		try {
			startActivityForResult(i, REQUEST_CODE_ISMS_SHARE_CONTACT);
		} catch (Exception e) {
			Log.d("contact_pick", e.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ISMS_SHARE_CONTACT && data != null) {
			String number = Utils.getBabyAddrWithNoPref(this, getContactPhone(data));
			edNumber.setText(number.replace(" ", ""));
		}
	}

	private String getContactPhone(Intent intent) {
		String str = "";
		try {
			Uri contactData = intent.getData();
			Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
			cursor.moveToFirst();
			int phoneColum = cursor.getColumnIndexOrThrow("number");
			str = cursor.getString(phoneColum);
			cursor.close();
		} catch (Exception exception) {

		}
		return str;
	}

	private void writeJTNum(String num) {
		// One row per number: an older row of the same number is replaced by the new one.
		deleteJTNum(num);
		ContentValues values = new ContentValues();
		values.put("current_num", babyAddr);
		values.put("history_num", num);
		values.put("history_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		getContentResolver().insert(LocationDB.JTHistoryColumns.JTHistory_URI, values);
	}

	private void deleteJTNum(String num) {
		String select = "current_num=? and history_num=?";
		getContentResolver().delete(LocationDB.JTHistoryColumns.JTHistory_URI,
				select, new String[] { babyAddr, num });
	}

	private void showSelectNumberDialog() {
		numbers = getNumbers();
		ListView lv = new ListView(this);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDividerHeight(2);
		lv.setOnItemClickListener(this);
		adapter = new TextViewDeleteAdapter(this, numbers);
		lv.setAdapter(adapter);
		adapter.setDelButtonClickListener(new ItemDelete());
		popupWindow = new PopupWindow(lv, edNumber.getWidth() - 4, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg1));
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(edNumber, 2, -5);
	}

	class ItemDelete implements TextViewDeleteAdapter.DelButtonClickListener {

		@Override
		public void delete(int positon) {
			deleteJTNum(numbers.get(positon));
			numbers.remove(positon);
			adapter.notifyDataSetChanged();
			if (numbers.size() == 0) {
				imageButton.setVisibility(View.GONE);
				popupWindow.dismiss();
			}
		}
	}

	private List<String> getNumbers() {
		Cursor cur = null;
		final String[] CONTENT_PROJECTION = new String[] { "history_num" };
		String select = "current_num=?";
		List<String> numbers = new ArrayList<String>();
		try {
			cur = getContentResolver().query(LocationDB.JTHistoryColumns.JTHistory_URI, CONTENT_PROJECTION,
					select, new String[] { String.valueOf(babyAddr) }, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					numbers.add(cur.getString(0));
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return numbers;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		edNumber.setText(numbers.get(position));
		popupWindow.dismiss();
	}

	private boolean checkData() {
		boolean res = false;
		String number = edNumber.getText().toString();
		if (TextUtils.isEmpty(number)) {
			Toast.makeText(this, R.string.data_invalidate, Toast.LENGTH_LONG).show();
		} else if (!StringUtil.isMobleOrFixedNumner(number)) {
			Toast.makeText(this, R.string.number_call_fomat_err, Toast.LENGTH_LONG).show();
		} else if (Utils.isTerminalInSleep(this)) {
			Toast.makeText(this, getString(R.string.terminal_in_sleep), Toast.LENGTH_LONG).show();
		} else {
			res = true;
		}
		return res;
	}

	/**
	 * The poll and the push can both report success: only the first one is shown.
	 */
	private void jtSuccess() {
		stopPollTimer();
		closeProgressDailog();
		if (!isCommandStopped()) {
			stopCommand();
			mBaseHandler.obtainMessage(100, getString(R.string.jt_success)).sendToTarget();
			finish();
		}
	}

	@Override
	public void onHttpSuccess(int resultCode, String result) {
		super.onHttpSuccess(resultCode, result);
		if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("error")) {
			return;
		}
		Gson gson = new Gson();
		CommandRspDto commandRspDto = gson.fromJson(result, CommandRspDto.class);
		String cause = commandRspDto.getCause();
		String command = commandRspDto.getCommand();
		if (commandRspDto.getPeriod() != 0) {
			JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
		}
		int status = JsonUtils.convertStatus(commandRspDto.getStatus());
		if (command.equals("MonitorRsp")) {
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				JsonUtils.mJsonContent = JsonUtils.getPollJTString();
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this, JsonUtils.mJsonPeriod);
				}
				// The watch also gets the command by SMS when the platform asks for it.
				if (commandRspDto.getSendsms() == 1) {
					msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""), commandRspDto.getContent(), 0);
				}
				break;
			case JsonUtils.COMMAND_FAIL:
				closeProgressDailog();
				stopCommand();
				showHintDialog(getString(R.string.jt_fail), cause);
				break;
			}
		} else if (command.equals("GetMonitorRsp")) {
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				jtSuccess();
				break;
			case JsonUtils.COMMAND_FAIL:
				stopPollTimer();
				closeProgressDailog();
				stopCommand();
				showHintDialog(getString(R.string.jt_fail), cause);
				break;
			case JsonUtils.COMMAND_WAIT:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this, JsonUtils.mJsonPeriod);
				}
				break;
			}
		}
	}

	public class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("JT".equals(intent.getAction())) {
				jtSuccess();
			}
		}
	}

}
