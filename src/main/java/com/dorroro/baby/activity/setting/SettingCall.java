/*
 * Lets the user type or pick a phone number and asks the terminal to call it, keeping a history of
 * numbers per terminal in a content provider. Each history row pairs current_num (babyAddr) with
 * history_num. getNumbers reads these rows, writeCallNum replaces a matching row, and the
 * drop-down popup lists them and deletes entries through ItemDelete. On the update button,
 * checkData validates the field, the number is saved, a progress dialog opens and a JSON request
 * from JsonUtils is sent with this activity as callback; a "CALL" broadcast then reports SUCCESS
 * or ERROR.
 */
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

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.adapter.TextViewDeleteAdapter;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.provider.LocationDB;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingCall extends BaseUIActivity implements AdapterView.OnItemClickListener {

	/**
	 * Request code matched in onActivityResult to recognise the contact picker's result.
	 */
	private final int REQUEST_CODE_ISMS_SHARE_CONTACT = 1;

	/**
	 * Message code posted to mBaseHandler with the success text as its object.
	 */
	private static final int SET_CALL = 100;

	private ImageButton imageButton;
	private ImageButton imageButtonSelectPeople;

	/**
	 * Cached history list, filled in onCreate, reloaded each time the drop-down opens and shrunk
	 * by ItemDelete. Positions in onItemClick and delete index this same list.
	 */
	private List<String> numbers;
	private TextViewDeleteAdapter adapter;

	private EditText edNumber;
	private PopupWindow popupWindow;

	public static final int MAX_ROW = 5;

	private PushMessageReceiver mPushMessageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addToMainContainer(R.layout.setting_call);
		setTitle(R.string.setting_call);
		setHelpInfo(getResources().getString(R.string.call_hint));
		initview();
		setListener();
		mPushMessageReceiver = new PushMessageReceiver();
		numbers = getNumbers();
	}

	@Override
	protected void onStart() {
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("CALL");
		// The flag argument exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from other
		// apps out, while older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mPushMessageReceiver, pushfilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPushMessageReceiver, pushfilter);
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Prefills the field with the first row the provider returns; the query gives no sort
		// order.
		if (numbers != null && numbers.size() > 0) {
			edNumber.setText(numbers.get(0));
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mPushMessageReceiver);
	}

	private void initview() {
		edNumber = (EditText) findViewById(R.id.call_number);
		imageButton = (ImageButton) findViewById(R.id.ib_down_arrow);
		imageButtonSelectPeople = (ImageButton) findViewById(R.id.select_people);
		setupFunctionButton(getString(R.string.call),null);

		// The arrow button appears only when history exists; ItemDelete hides it again once the
		// last entry is removed.
		if (getNumbers().size() != 0) {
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
		case R.id.btn_close:
			finish();
			break;
		case R.id.btn_update:
			// The number is written to history before the request goes out, so it is listed even
			// if the call later fails.
			if (v.getTag() == null && checkData()) {
				writeCallNum(edNumber.getText().toString());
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

	/**
	 * Opens the phone-number contact picker. Any exception is caught and logged, for example an
	 * ActivityNotFoundException when no app handles the PICK intent.
	 */
	private void seletPeople() {
		Utils.getKeyNum(this);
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
		if ((resultCode == Activity.RESULT_OK)) {
			switch (requestCode) {
			case REQUEST_CODE_ISMS_SHARE_CONTACT:
				if (data != null) {
					String number = Utils.getBabyAddrWithNoPref(this, getContactPhone(data));
					// Spaces are stripped, so "138 0000 0000" becomes "13800000000" before the
					// format checks in checkData.
					edNumber.setText(number.replace(" ", ""));
					edNumber.invalidate();
				}
				break;
			}
		}
	}

	/**
	 * Reads the "number" column of the first row behind the returned contact URI. Any failure,
	 * such as a null cursor, an empty result or a missing column, is swallowed and "" is returned;
	 * the cursor is closed in finally.
	 */
	private String getContactPhone(Intent intent) {
		String str = "";
		Cursor cursor = null;
		try {
			Uri contactData = intent.getData();
			cursor = getContentResolver().query(contactData, null, null, null, null);
			cursor.moveToFirst();
			int phoneColum = cursor.getColumnIndexOrThrow("number");
			str = cursor.getString(phoneColum);
		} catch (Exception exception) {

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return str;
	}

	/**
	 * Deleting before inserting keeps a single row per terminal and number, so a reused number
	 * becomes the newest row rather than a duplicate.
	 */
	private void writeCallNum(String num) {
		deleteCallNum(num);
		ContentValues values = new ContentValues();
		values.put("current_num", babyAddr);
		values.put("history_num", num);
		getContentResolver().insert(LocationDB.CallHistoryColumns.CallHistory_URI, values);
	}

	/**
	 * Removes every row matching both this terminal's address and the given number.
	 */
	private void deleteCallNum(String num) {
		Cursor cur = null;
		String select = "current_num=? and history_num=?";
		try {
			getContentResolver().delete(LocationDB.CallHistoryColumns.CallHistory_URI,
					select, new String[] { babyAddr, num });
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * The popup is rebuilt from a fresh query each time. Its width is the edit field's width minus
	 * 4 and it is shifted 2 px right so it lines up under the field. Being focusable and
	 * outside-touchable lets a touch outside close it.
	 */
	private void showSelectNumberDialog() {
		numbers = getNumbers();
		ListView lv = new ListView(this);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDividerHeight(2); // 也可以将分割线设置为null值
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

	/**
	 * Deletes the row from the provider and the list, then refreshes the adapter; when the list is
	 * empty it hides the arrow and closes the popup.
	 */
	class ItemDelete implements TextViewDeleteAdapter.DelButtonClickListener {

		@Override
		public void delete(int positon) {
			deleteCallNum(numbers.get(positon));
			numbers.remove(positon);
			adapter.notifyDataSetChanged();
			if (numbers.size() == 0) {
				imageButton.setVisibility(View.GONE);
				popupWindow.dismiss();
			}
		}
	}

	/**
	 * Never returns null: when there are no rows or the cursor is null, the list is empty. Only
	 * rows whose current_num equals babyAddr are read.
	 */
	private List<String> getNumbers() {
		Cursor cur = null;
		final String[] CONTENT_PROJECTION = new String[] { "history_num" };
		String select = "current_num=?";
		List<String> numbers = new ArrayList<String>();
		try {
			cur = getContentResolver().query(LocationDB.CallHistoryColumns.CallHistory_URI, CONTENT_PROJECTION,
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
		String number = numbers.get(position);
		edNumber.setText(number);
		popupWindow.dismiss();
	}

	/**
	 * Checks run in order: empty field, then format (mobile/fixed, emergency or short number is
	 * accepted), then terminal asleep. The first failure shows a toast and returns false.
	 */
	private boolean checkData() {
		boolean res = false;
		String number = edNumber.getText().toString();
		if (TextUtils.isEmpty(number)) {
			Toast.makeText(this, R.string.data_invalidate, Toast.LENGTH_LONG).show();
		} else if (!StringUtil.isMobleOrFixedNumner(number) && !StringUtil.isEmergencyNumner(number)
				&& !StringUtil.isShortNumner(number)) {
			Toast.makeText(this, R.string.number_call_fomat_err, Toast.LENGTH_LONG).show();
		}else if (Utils.isTerminalInSleep(this)) {
			Toast.makeText(this, getString(R.string.terminal_in_sleep),Toast.LENGTH_LONG).show();
		} else {
			res = true;
		}
		return res;
	}

	private String packAddHttpContent() {
		return "HFWAPK--CALL," + babyAddr + "," + babyPassword + "," + edNumber.getText().toString();
	}

	/**
	 * SUCCESS closes the dialog, posts SET_CALL, aborts the broadcast and finishes the activity.
	 * ERROR closes the dialog and shows a failure hint. Any other result, or a missing extra, is
	 * ignored and the progress dialog stays open.
	 */
	public class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && "CALL".equals(action)) {

				Log.v("Baby", "SettingCall PushMessageReceiver ACT_PUSH");

				String strExtra = intent.getStringExtra("result");

				if ("SUCCESS".equals(strExtra)) {

					closeProgressDailog();

					mBaseHandler
							.obtainMessage(SET_CALL, getString(R.string.call_open_success))
							.sendToTarget();

					abortBroadcast();

					finish();

					return;

				} else if ("ERROR".equals(strExtra)) {

					closeProgressDailog();
					showHintDialog(R.string.call_open_failure);
					abortBroadcast();
					return;

				}
			}
		}
	}

}
