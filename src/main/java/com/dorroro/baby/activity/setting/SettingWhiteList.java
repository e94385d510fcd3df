/*
 * Edits the terminal's incoming-call allow setting: a mode (0 allow all, 1 forbid all, 2 listed
 * numbers only) plus a list of name/number entries. The working copy lives in
 * getTempSettingData().getAllowcalls(). initTableData turns it into TableData rows (column 0 name,
 * column 1 number), and initDataFromTableData copies those rows into mListValue, which
 * WhiteListAdapter shows. The mode buttons only change selectType; OK runs checkData and then
 * updateData, which writes the mode and any added or replaced entry into the working copy and
 * reloads the list. settingCheck compares the working copy with getLoginData(); a success copies
 * the copy into the login data, a failure restores it from there, and both reload the list through
 * message 29.
 */
package com.dorroro.baby.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseListUIActivity;
import com.dorroro.baby.activity.ContactActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.adapter.WhiteListAdapter;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.Column;
import com.dorroro.baby.model.LoginTerminalConfJson;
import com.dorroro.baby.model.NumberInfoJson;
import com.dorroro.baby.model.Row;
import com.dorroro.baby.model.TableData;
import com.dorroro.baby.model.TerminalConfCall;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.StringUtil;
import com.dorroro.baby.widget.BaseListItemWidget;
import com.dorroro.baby.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 允许来电
 */

public class SettingWhiteList extends BaseListUIActivity implements View.OnClickListener, AdapterView.OnItemClickListener, BaseListItemWidget.onClickCallback
{
	public static final String CONTENT_PROJECTION[] = { "allow" };
	private PushMessageReceiver mPushMessageReceiver;
	private ListView mListView;
	private Button rd_none, rd_all, rd_define;
	private Button btnAddDefineNum;
	private TextView tvName;
	private ClearEditText edNumber;
	private ClearEditText edName;
	private LinearLayout allowLayout;
	private LinearLayout headLayout;
	private RelativeLayout mPartInfo;
	private LinearLayout mPartInfo2;
	private TextView tvPartInfo;
	private TableData tableData;
	/**
	 * Working copy of the allow setting, taken again from the temp setting data on each
	 * initTableData call; updateData, onItemClick and delItemByIndex read or edit its list
	 * directly.
	 */
	private TerminalConfCall allowcalls;
	/**
	 * Entries shown by mAdapter; the list is cleared and refilled in place, so the adapter keeps
	 * the same list instance.
	 */
	private List<NumberInfoJson> mListValue;
	/**
	 * Mode picked on screen: 0 allow all, 1 forbid all, 2 listed numbers only. It is loaded from
	 * allowcalls and written back only in updateData.
	 */
	private int selectType = 0;
	private WhiteListAdapter mAdapter;
	/**
	 * Index of the row whose delete was tapped, held until the confirm dialog calls back.
	 */
	private int mSelectItemID;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_list_ui);
		addToEditContainer(R.layout.setting2_white_edit);
		setTitle(R.string.allow_incall);
		// The help text embeds the model's maximum allowed count, the same limit checkData applies
		// when adding.
		String helpInfo = String.format(getString(R.string.hint_whitelist_help_info), Utils.getMaxAllowNum(this));
		setHelpInfo(helpInfo);
		initview();
		setAddButtonText(R.string.mod);

		/** 创建广播接收器 */
		mPushMessageReceiver = new PushMessageReceiver();

	}

	/**
	 * The receiver listens for the "allow" and "setting" actions only between onStart and onStop;
	 * the receiver object itself is created once in onCreate.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("allow");
		pushfilter.addAction("setting");
		registerReceiver(mPushMessageReceiver, pushfilter);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and the catch keeps onStop from failing in that case.
		try
		{
			unregisterReceiver(mPushMessageReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** 初始化UI */
	private void initview()
	{
		// 第一部分
		mPartInfo = (RelativeLayout) findViewById(R.id.part_info);
		mPartInfo2 = (LinearLayout) findViewById(R.id.part_info2);
		tvPartInfo = (TextView) findViewById(R.id.part_info_tx);

		rd_none = (Button) findViewById(R.id.allow_none);
		rd_all = (Button) findViewById(R.id.allow_all);
		allowLayout = (LinearLayout) findViewById(R.id.allow_layout);
		headLayout = (LinearLayout) findViewById(R.id.head_layout);
		btnAddDefineNum = (Button) findViewById(R.id.btn_add_number);
		rd_define = (Button) findViewById(R.id.allow_define);
		edNumber = (ClearEditText) findViewById(R.id.editText);
		edName = (ClearEditText) findViewById(R.id.editName);
		tvName = (TextView) findViewById(R.id.textName);

		rd_define.setOnClickListener(this);
		rd_all.setOnClickListener(this);
		rd_none.setOnClickListener(this);
		btnAddDefineNum.setOnClickListener(this);
		ImageView imageAdd = (ImageView) findViewById(R.id.selectContact);
		imageAdd.setOnClickListener(this);
		//根据机型判断，哪些机型可以设置名字

		if (FunctionMask.isSupportSettingName(this))
		{
			edName.setVisibility(View.VISIBLE);
			tvName.setVisibility(View.VISIBLE);
		}
		else
		{
			edName.setVisibility(View.GONE);
			tvName.setVisibility(View.GONE);
		}
		// initList must run after the buttons and edit fields above are found, because
		// initTableData highlights and clears them.
		initList();

	}

	/**
	 * Rebuilds tableData from the working copy and refills mListValue with one entry per row,
	 * reading the name from column 0 and the number from column 1, as initTableData wrote them.
	 */
	private void initDataFromTableData()
	{
		tableData = initTableData();

		mListValue.clear();
		for (int i = 0; i < tableData.getRowCount(); i++)
		{
			NumberInfoJson mEntry = new NumberInfoJson();
			mEntry.setName(tableData.getRowItem(i).getColumn(0).getContent());
			mEntry.setNumber(tableData.getRowItem(i).getColumn(1).getContent());
			mListValue.add(mEntry);
		}
	}

	private void initList()
	{
		// In demo mode mListView, mListValue and the adapter are never created, and onClick skips
		// every action as well.
		if (!BabyMainApplication.getInstance().isDemo())
		{
			mListView = (ListView) findViewById(R.id.listview);
			mListView.setOnItemClickListener(this);
			mListValue = new ArrayList<NumberInfoJson>();
			initDataFromTableData();
			mAdapter = new WhiteListAdapter(this, mListValue);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		}
	}

	/**
	 * Reuses the existing tableData object and replaces its rows. As side effects it also syncs
	 * selectType, the three mode buttons and the form widgets with the saved mode.
	 */
	private TableData initTableData()
	{
		int i = 0;
		int rows = 0;
		String strColumns[] = new String[3];
		ArrayList<Row> datas;
		List<NumberInfoJson> allowNumber = null;

		if (tableData == null)
		{
			tableData = new TableData();
		}
		// Without temp setting data the previous allowcalls is kept; if that is also null, rows
		// stays 0 and the list is hidden.
		if (getTempSettingData() != null)
		{
			allowcalls = getTempSettingData().getAllowcalls();
		}

		if (allowcalls != null)
		{
			selectType = allowcalls.getType();

			// An unknown type leaves the buttons as they were but still loads the number list
			// below.
			switch (allowcalls.getType())
			{
			case 0:
				rd_all.setBackgroundResource(R.color.bright_blue);
				rd_none.setBackgroundResource(R.color.light_grey);
				rd_define.setBackgroundResource(R.color.light_grey);
				edNumber.setText("");
				allowLayout.setVisibility(View.GONE);
				btnAddDefineNum.setVisibility(View.GONE);
				setNormalStatus(getResources().getText(R.string.allow_all).toString());
				break;
			case 1:
				rd_none.setBackgroundResource(R.color.bright_blue);
				rd_all.setBackgroundResource(R.color.light_grey);
				rd_define.setBackgroundResource(R.color.light_grey);
				setNormalStatus(getResources().getText(R.string.forbbin_all).toString());
				allowLayout.setVisibility(View.GONE);
				btnAddDefineNum.setVisibility(View.GONE);
				break;
			case 2:
				rd_all.setBackgroundResource(R.color.light_grey);
				rd_none.setBackgroundResource(R.color.light_grey);
				rd_define.setBackgroundResource(R.color.bright_blue);
				setNormalStatus(getResources().getText(R.string.custom).toString());
				allowLayout.setVisibility(View.GONE);
				btnAddDefineNum.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}

			allowNumber = allowcalls.getAllowInfo();
			rows = allowNumber.size();
		}

		// An empty list hides the ListView instead of showing it empty.
		if (rows == 0)
		{
			mListView.setVisibility(View.GONE);
		}
		else
		{
			mListView.setVisibility(View.VISIBLE);
		}

		datas = new ArrayList<Row>();
		// Row i mirrors allowInfo index i, so list positions can be used directly as allowInfo
		// indexes. For example, name "A" with number "123" at index 0 becomes row 0 with column 0
		// "A" and column 1 "123".
		for (i = 0; i < rows; i++)
		{

			strColumns[2] = allowNumber.get(i).getName();
			strColumns[1] = allowNumber.get(i).getNumber();

			Column[] column =
			{ new Column(0, Row.DataType.TEXT_VIEW, strColumns[2], 5.0f),
					new Column(1, Row.DataType.TEXT_VIEW, strColumns[1], 5.0f) };
			Row row = new Row(i, column);
			datas.add(row);
		}
		tableData.setDatas(datas);

		return tableData;
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		int id = v.getId();
		if (!BabyMainApplication.getInstance().isDemo())
		{
			switch (id)
			{
			// Starts a new entry: clears both fields and shows the header section that onItemClick
			// hides for edits.
			case R.id.btn_add:
				edNumber.getText().clear();
				edName.getText().clear();
				headLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_sync:
				// A non-null tag on the sync or OK button suppresses its action.
				if (v.getTag() == null)
				{
					sendSettingData();
				}
				break;
			case R.id.btn_ok:
				// updateData runs only when checkData accepts the input.
				if (v.getTag() == null && checkData())
				{
					updateData();
				}
				break;
			// The mode buttons change only selectType and the highlight; the saved setting changes
			// when OK calls updateData.
			case R.id.allow_all:
				selectType = 0;
				rd_none.setBackgroundResource(R.color.light_grey);
				rd_all.setBackgroundResource(R.color.bright_blue);
				rd_define.setBackgroundResource(R.color.light_grey);
				allowLayout.setVisibility(View.GONE);
				btnAddDefineNum.setVisibility(View.GONE);
				break;
			case R.id.allow_none:
				selectType = 1;
				rd_none.setBackgroundResource(R.color.bright_blue);
				rd_all.setBackgroundResource(R.color.light_grey);
				rd_define.setBackgroundResource(R.color.light_grey);
				allowLayout.setVisibility(View.GONE);
				btnAddDefineNum.setVisibility(View.GONE);
				break;
			case R.id.allow_define:
				selectType = 2;
				rd_none.setBackgroundResource(R.color.light_grey);
				rd_all.setBackgroundResource(R.color.light_grey);
				rd_define.setBackgroundResource(R.color.bright_blue);
				allowLayout.setVisibility(View.GONE);
				btnAddDefineNum.setVisibility(View.VISIBLE);
				break;
			// Toggles the entry form used for typing a listed number.
			case R.id.btn_add_number:
				if (allowLayout.isShown())
				{
					allowLayout.setVisibility(View.GONE);
				}
				else
				{
					allowLayout.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.selectContact:
				// Request code 0 is the code onActivityResult checks for a picked contact.
				startActivityForResult(new Intent(this, ContactActivity.class), 0);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		// Fills the form from the "number" and "name" extras of a contact picked with RESULT_OK;
		// any other result leaves the fields as they were.
		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			String number = data.getStringExtra("number");
			String name = data.getStringExtra("name");
			edNumber.setText(number);
			edName.setText(name);
		}
	}

	/**
	 * Writes selectType into allowcalls. For mode 2 it also stores an entry, but only when the
	 * number field is non-empty and the entry form is showing. ACTION_ADD appends the entry; any
	 * other action replaces the entry at curPosition by removing it and inserting the new one at
	 * the same index. The edit panel is then closed and the list is rebuilt from allowcalls.
	 */
	private void updateData()
	{
		if (selectType == 0)
		{
			allowcalls.setType(0);
		}
		else if (selectType == 1)
		{
			allowcalls.setType(1);
		}
		else
		{
			allowcalls.setType(2);
			if (!TextUtils.isEmpty(edNumber.getText().toString()))
			{
				if (allowLayout.isShown())
				{
					NumberInfoJson numberInfo = new NumberInfoJson();
					numberInfo.setNumber(edNumber.getText().toString());
					numberInfo.setName(edName.getText().toString());
					// action 0：新增，否则修改当前位置
					if (action == ACTION_ADD)
					{
						allowcalls.getAllowInfo().add(numberInfo);
					}
					else
					{
						allowcalls.getAllowInfo().remove(curPosition);
						allowcalls.getAllowInfo().add(curPosition, numberInfo);
					}
					// Each stored entry is also recorded through Utils.writeContactsHistory.
					Utils.writeContactsHistory(this, numberInfo.getNumber(), numberInfo.getName());
				}
			}
		}
		showEditPanle(false);
		initDataFromTableData();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Modes 0 and 1 always pass. For mode 2 the checks run in order. Adding fails when the maximum
	 * row count is reached and a number was typed. Editing fails when the number is empty. An
	 * empty number, or one in an accepted format, then passes unless it is an added duplicate or
	 * the name contains emoji or special characters. Any other number fails the format check. Each
	 * failure shows a toast and returns false.
	 */
	private boolean checkData()
	{
		boolean result = false;
		String number = edNumber.getText().toString();
		String name = edName.getText().toString();

		if (selectType == 0 || selectType == 1)
		{
			result = true;
			return result;
		}

		// Example: with the maximum already reached, typing any number and pressing OK in add mode
		// shows data_max_error; an empty number skips this branch.
		if (action == ACTION_ADD && tableData.getRowCount() >= Utils.getMaxAllowNum(this) && !TextUtils.isEmpty(number))
		{
			Toast.makeText(SettingWhiteList.this, R.string.data_max_error, Toast.LENGTH_LONG).show();
		}
		else if (action == ACTION_MODIFY && selectType == 2 && edNumber.getText().toString().isEmpty())
		{
			Toast.makeText(SettingWhiteList.this, R.string.number_null, Toast.LENGTH_LONG).show();
		}
		else if (TextUtils.isEmpty(number) || StringUtil.isMobleOrFixedNumner(number) || StringUtil.isEmergencyNumner(number) || StringUtil.isShortNumner(number))
		{
			List<NumberInfoJson> allows = getTempSettingData().getAllowcalls().getAllowInfo();
			// Duplicates are rejected only when adding; changing an existing entry to a number
			// used by another entry is accepted.
			for (NumberInfoJson numberInfo : allows)
			{
				if (action == ACTION_ADD)
				{
					if (numberInfo.getNumber().equals(number))
					{
						Toast.makeText(SettingWhiteList.this, R.string.number_again, Toast.LENGTH_LONG).show();
						return result;
					}
				}
			}
			if (!TextUtils.isEmpty(name) && (Utils.containsEmoji(name) || StringUtil.containsSpectial(name)))
			{
				Toast.makeText(SettingWhiteList.this, R.string.input_anjian_err, Toast.LENGTH_SHORT).show();
			}
			else
			{
				result = true;
			}

		}
		else
		{
			Toast.makeText(SettingWhiteList.this, R.string.number_allow_fomat_err, Toast.LENGTH_LONG).show();

		}
		return result;
	}

	/**
	 * Appends column 0 of every row followed by a comma, so rows "A" and "B" give "A,B,", and no
	 * rows give an empty string.
	 */
	private String getTableContent()
	{

		int count = tableData.getRowCount();
		String strContent = "";
		for (int i = 0; i < count; i++)
		{
			Column column = tableData.getRowItem(i).getColumn(0);
			strContent = strContent + column.getContent() + ",";
		}

		return strContent;
	}

	/**
	 * Tapping a row works only in mode 2. It switches to modify mode for that position, opens the
	 * edit panel with the entry form shown and fills the form from allowcalls, so OK then replaces
	 * that entry.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (selectType == 0 || selectType == 1)
		{
			return;
		}
		action = ACTION_MODIFY;
		curPosition = position;
		showEditPanle(true);
		headLayout.setVisibility(View.GONE);
		btnAddDefineNum.setVisibility(View.GONE);
		allowLayout.setVisibility(View.VISIBLE);
		rd_none.setBackgroundResource(R.color.light_grey);
		rd_all.setBackgroundResource(R.color.light_grey);
		rd_define.setBackgroundResource(R.color.bright_blue);

		NumberInfoJson numberInfo = allowcalls.getAllowInfo().get(position);
		edNumber.setText(numberInfo.getNumber());
		edName.setText(numberInfo.getName());
	}

	/**
	 * Removes the entry from allowcalls first, rebuilds tableData from it, and then drops the same
	 * index from mListValue so the adapter matches without a full reload. Any exception, such as
	 * an index out of range, is reported through message 100 with the set_fail text.
	 */
	private void delItemByIndex(int index)
	{
		try
		{
			allowcalls.getAllowInfo().remove(index);
			tableData = initTableData();

			mListValue.remove(index);
			mAdapter.notifyDataSetChanged();

		}
		catch (Exception e)
		{
			String err_msg = getString(R.string.set_fail) + e.toString();
			mBaseHandler.obtainMessage(100, err_msg).sendToTarget();
		}
	}

	private void showDelAlertDialog()
	{
		new SweetAlertDialog(SettingWhiteList.this).setTitleText("提示").setContentText(getString(R.string.del_check)).setCancelText("取消").setConfirmText("确定").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
		{

			@Override
			public void onClick(SweetAlertDialog sDialog)
			{
				delItemByIndex(mSelectItemID);
				sDialog.dismiss();
			}
		}).show();
	}

	@Override
	public void onDelClick(View view)
	{
		// The index comes from the row widget and is stored here because the dialog reports
		// confirmation later.
		int index = ((BaseListItemWidget) view).getMyIndex();
		mSelectItemID = index;
		showDelAlertDialog();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Message 29 comes from settingSuccess and settingFailure and reloads the list from the
		// working copy; every message, 29 included, still goes on to the base handler.
		switch (msg.what)
		{
		case 29:
			initDataFromTableData();
			mAdapter.notifyDataSetChanged();
			break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public boolean settingCheck()
	{
		// Returns true when the working copy differs from the login data in mode or in the allowed
		// list, as judged by StringUtil.equalsList. The local allowcalls hides the field of the
		// same name.
		LoginTerminalConfJson configs = getLoginData().getConfigs();
		TerminalConfCall allowcalls = configs.getAllowcalls();
		
		return getTempSettingData().getAllowcalls().getType()!=allowcalls.getType()||!StringUtil.equalsList(getTempSettingData().getAllowcalls().getAllowInfo(), allowcalls.getAllowInfo());
	}

	@Override
	public void settingSuccess()
	{
		super.settingSuccess();
		//更新loginData数据
		getLoginData().getConfigs().setAllowcalls(getTempSettingData().getAllowcalls());
		mBaseHandler.obtainMessage(29).sendToTarget();
	}

	@Override
	public void settingFailure(String cause)
	{
		super.settingFailure(cause);
		// Drops the edits by pointing the temp data at the login data's allow setting, then
		// reloads the list.
		getTempSettingData().setAllowcalls(getLoginData().getConfigs().getAllowcalls());
		mBaseHandler.obtainMessage(29).sendToTarget();
	}

	public class PushMessageReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// abortBroadcast stops an ordered broadcast from reaching lower-priority receivers.
			abortBroadcast();
			if (action != null && "allow".equals(action))
			{
				showHintDialog(R.string.data_update);
				// While the edit panel is open the list is left as it is; the hint dialog still
				// appears.
				if (!isEditView())
				{
					initDataFromTableData();
					mAdapter.notifyDataSetChanged();
				}
			}
			else if (action != null && action.equals("setting"))
			{

				// A "setting" broadcast is handled as a successful save.
				settingSuccess();

			}
		}

	}
}
