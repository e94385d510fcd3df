/*
 * Edits up to four family or key numbers for the terminal, each with an optional name. onCreate
 * reads the numbers from the temp setting data's family list; if the login address is not the
 * master address, every field and the save button are disabled. Saving runs checkData, then a
 * format check per field, then a check on slot 1: if slot 1 changed, only a master login may save,
 * and it must confirm in a dialog. updateData then builds four entries, stores them in the temp
 * data and sends them. When the save succeeds, the saved config is updated; when it fails, the
 * temp data is restored from it. In both cases message 29 is posted to refill the fields. Contact
 * pickers fill a slot through onActivityResult.
 */
package com.dorroro.baby.activity.setting;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.activity.ContactActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.LoginTerminalConfJson;
import com.dorroro.baby.model.NumberInfoJson;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingAnJianHaoMaActivity extends BaseUIActivity {
	public static final String[] CONTENT_PROJECTION = { "key_num" };
	/**
	 * MAX_ROW - 1 gives the four slots used by the arrays below, one for each key field.
	 */
	public static final int MAX_ROW = 5;

	private EditText edKey1;
	private EditText edKey2;
	private EditText edKey3;
	private EditText edKey4;

	private EditText edKey1_name;
	private EditText edKey2_name;
	private EditText edKey3_name;
	private EditText edKey4_name;
	private ImageView imageSelect1;
	private ImageView imageSelect2;
	private ImageView imageSelect3;
	private ImageView imageSelect4;

	/**
	 * Index i here matches index i of the family list and request code i + 1 for the contact
	 * picker.
	 */
	private EditText[] edArray = new EditText[MAX_ROW - 1];
	private EditText[] edNameArray = new EditText[MAX_ROW - 1];

	private Dialog dialog = null;

	private PushMessageReceiver mPushMessageReceiver;
	private List<NumberInfoJson> familyInfo = null;

	/**
	 * Written by updateData for a slot left empty, and shown as blank by initViewData.
	 */
	private final String EMPTY_FAMILY_NUMBER = "00000000000";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.settting_anjianhaoma_activity);
		setHelpInfo(getResources().getString(R.string.hint_quick));
		btn_update.setText(getResources().getString(R.string.save));
		mPushMessageReceiver = new PushMessageReceiver();

		// In demo mode initview is skipped, so the fields stay unset; onClick returns for demo
		// before it touches them.
		if (!BabyMainApplication.getInstance().isDemo()) {
			initview();
			String babyAddrMaster = Utils.getBabyMainMaster(this);
			String babyLoginAddr = Utils.getLoginAddr(this);
			// Only a login whose address matches the master address may edit; every other login
			// gets a read-only screen.
			if (!babyLoginAddr.equals(babyAddrMaster)) {
				edKey1.setEnabled(false);
				edKey2.setEnabled(false);
				edKey3.setEnabled(false);
				edKey4.setEnabled(false);
				
				edKey1.setFocusable(false);
				edKey2.setFocusable(false);
				edKey3.setFocusable(false);
				edKey4.setFocusable(false);
				
				edKey1_name.setEnabled(false);
				edKey2_name.setEnabled(false);
				edKey3_name.setEnabled(false);
				edKey4_name.setEnabled(false);
			
				edKey1_name.setFocusable(false);
				edKey2_name.setFocusable(false);
				edKey3_name.setFocusable(false);
				edKey4_name.setFocusable(false);
				
				Drawable[] drawble1 = edKey1.getCompoundDrawables();
				// The positions are left, top, right, bottom, so passing null third removes only
				// the right-hand drawable.
				edKey1.setCompoundDrawables(drawble1[0], drawble1[1], null,drawble1[3]);
				Drawable[] drawble2 = edKey2.getCompoundDrawables();
				edKey2.setCompoundDrawables(drawble2[0], drawble2[1], null,drawble2[3]);
				Drawable[] drawble3 = edKey3.getCompoundDrawables();
				edKey3.setCompoundDrawables(drawble3[0], drawble3[1], null,drawble3[3]);
				Drawable[] drawble4 = edKey4.getCompoundDrawables();
				edKey4.setCompoundDrawables(drawble4[0], drawble4[1], null,drawble4[3]);
				
				// The save button is made unclickable and given the pressed background.
				findViewById(R.id.btn_update).setClickable(false);
				findViewById(R.id.btn_update).setBackgroundResource(R.drawable.button_pressed);
				setSettingStatus("当前是副监护人登录，不能修改监护成员");
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 29 is posted by settingSuccess and settingFailure, so the fields are refilled
		// from the committed or restored temp data.
		if (msg.what == 29) {
			initViewData();
		}
		return super.handleMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 1 to 4 come from the image_select buttons in onClick; a cancelled pick
		// leaves the fields unchanged.
		if (resultCode == RESULT_OK) {
			String number = data.getStringExtra("number");
			String name = data.getStringExtra("name");
			switch (requestCode) {
			case 1:
				edKey1.setText(number);
				edKey1_name.setText(name);
				break;
			case 2:
				edKey2.setText(number);
				edKey2_name.setText(name);
				break;
			case 3:
				edKey3.setText(number);
				edKey3_name.setText(name);
				break;
			case 4:
				edKey4.setText(number);
				edKey4_name.setText(name);
				break;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("key_num");
		pushfilter.addAction("setting");
		registerReceiver(mPushMessageReceiver, pushfilter);

	}

	private void initview() {
		mTVSettingStatus.setTextColor(Color.WHITE);

		edKey1_name = (EditText) findViewById(R.id.key1_name);
		edKey2_name = (EditText) findViewById(R.id.key2_name);
		edKey3_name = (EditText) findViewById(R.id.key3_name);
		edKey4_name = (EditText) findViewById(R.id.key4_name);

		edKey1 = (EditText) findViewById(R.id.key1);
		edKey2 = (EditText) findViewById(R.id.key2);
		edKey3 = (EditText) findViewById(R.id.key3);
		edKey4 = (EditText) findViewById(R.id.key4);

		imageSelect1 = (ImageView) findViewById(R.id.image_select1);
		imageSelect2 = (ImageView) findViewById(R.id.image_select2);
		imageSelect3 = (ImageView) findViewById(R.id.image_select3);
		imageSelect4 = (ImageView) findViewById(R.id.image_select4);
		imageSelect1.setOnClickListener(this);
		imageSelect2.setOnClickListener(this);
		imageSelect3.setOnClickListener(this);
		imageSelect4.setOnClickListener(this);

		edArray[0] = edKey1;
		edArray[1] = edKey2;
		edArray[2] = edKey3;
		edArray[3] = edKey4;

		edNameArray[0] = edKey1_name;
		edNameArray[1] = edKey2_name;
		edNameArray[2] = edKey3_name;
		edNameArray[3] = edKey4_name;

		// When names are hidden, checkData and updateData still read the hidden fields, which
		// normally stay empty.
		if (!FunctionMask.isSupportSettingName(SettingAnJianHaoMaActivity.this)) {
			edKey1_name.setVisibility(View.GONE);
			edKey2_name.setVisibility(View.GONE);
			edKey3_name.setVisibility(View.GONE);
			edKey4_name.setVisibility(View.GONE);
		} else {
			edKey1_name.setVisibility(View.VISIBLE);
			edKey2_name.setVisibility(View.VISIBLE);
			edKey3_name.setVisibility(View.VISIBLE);
			edKey4_name.setVisibility(View.VISIBLE);
		}

		initViewData();
	}

	// 初始化监护号码
	private void initViewData() {
		if (getTempSettingData() != null) {
			familyInfo = getTempSettingData().getFamilyInfo();
		}
		// 未保存的号码先清空，空号码的位置不留旧内容
		for (int i = 0; i < edArray.length; i++) {
			edArray[i].setText("");
			edNameArray[i].setText("");
		}
		if (familyInfo != null) {
			for (int i = 0; i < familyInfo.size(); i++) {
				NumberInfoJson numberInfo = familyInfo.get(i);
				// A null entry turns push off and shows a relogin dialog; the slots from this one
				// onward stay blank.
				if (numberInfo == null) {
					Utils.setPush(false);
					showExitHintDialog(getString(R.string.relogin_hint));
					return;
				}
				String number = numberInfo.getNumber();
				String name = numberInfo.getName();
				// The empty-slot placeholder is shown as an empty field, not as the number.
				if (!TextUtils.isEmpty(number) && !number.equals(EMPTY_FAMILY_NUMBER))
					edArray[i].setText(number);
				if (!TextUtils.isEmpty(name))
					edNameArray[i].setText(name);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The base click handling runs before the demo and data checks.
		super.onClick(v);

		if (BabyMainApplication.getInstance().isDemo())
			return;
		// checkData runs for every click, including the picker buttons, so an invalid name or
		// number also blocks opening a contact picker.
		if (!checkData()) {
			return;
		}

		switch (id) {
		case R.id.btn_update:
			// Hides the soft keyboard before validation messages appear.
			InputMethodManager im = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
			im.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

			if (v.getTag() == null) {
				String strMainKey = edKey1.getText().toString();
				// Slot 1 is required; slots 2 to 4 may be empty.
				if (TextUtils.isEmpty(strMainKey)) {
					Toast.makeText(this, R.string.charger_empty, Toast.LENGTH_LONG).show();
					return;
				}

				String key2 = edKey2.getText().toString().trim();
				String key3 = edKey3.getText().toString().trim();
				String key4 = edKey4.getText().toString().trim();

				// Slot 1 must pass the mobile-number check; slots 2 to 4 also accept fixed-line or
				// emergency numbers.
				if (!TextUtils.isEmpty(strMainKey) && !StringUtil.isMobleNumner(strMainKey)) {
					edKey1.requestFocus();
					Toast.makeText(this, R.string.number_main_fomat_err, Toast.LENGTH_SHORT).show();
					return;
				}
				if (!TextUtils.isEmpty(key2) && !StringUtil.isMobleOrFixedNumner(key2) && !StringUtil.isEmergencyNumner(key2)) {
					edKey2.requestFocus();
					Toast.makeText(this, R.string.number_anjian_fomat_err, Toast.LENGTH_SHORT).show();
					return;
				}
				if (!TextUtils.isEmpty(key3) && !StringUtil.isMobleOrFixedNumner(key3) && !StringUtil.isEmergencyNumner(key3)) {
					edKey3.requestFocus();
					Toast.makeText(this, R.string.number_anjian_fomat_err, Toast.LENGTH_SHORT).show();
					return;
				}
				if (!TextUtils.isEmpty(key4) && !StringUtil.isMobleOrFixedNumner(key4) && !StringUtil.isEmergencyNumner(key4)) {
					edKey4.requestFocus();
					Toast.makeText(this, R.string.number_anjian_fomat_err, Toast.LENGTH_SHORT).show();
					return;
				}

				// The family list is read again here so that slot 1 is compared with the latest
				// temp list.
				familyInfo = getTempSettingData().getFamilyInfo();
				// Slot 1 may not equal the current baby address derived from the login address.
				if (strMainKey.equals(Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this)))) {
					Toast.makeText(this, R.string.master_err, Toast.LENGTH_LONG).show();
					return;
				} else if (!familyInfo.get(0).getNumber().equals(strMainKey)) {
					String babyAddrMaster = Utils.getBabyMainMaster(this);
					String babyLoginAddr = Utils.getLoginAddr(this);
					if (!babyLoginAddr.equals(babyAddrMaster)) {
						Toast.makeText(this, R.string.qinqing_err, Toast.LENGTH_LONG).show();
						return;
					}

					// 提示询问
					new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
							.setTitleText("提示")
							.setContentText(getString(R.string.masternumber_mod_msg))
							.setCancelText("取消")
							.setConfirmText("确定")
							.showCancelButton(true)
							.setConfirmClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetAlertDialog sDialog) {
											updateData();// 点击确定更新数据
											String loginAddr = Utils.getLoginAddr(SettingAnJianHaoMaActivity.this);
											// The returned address is not used here.
											Utils.getCurrentBabyAddr(SettingAnJianHaoMaActivity.this, loginAddr);
											sDialog.dismiss();// 对话框隐藏
										}
									}).show();
				} else {
					updateData();
				}

			}
			break;
		// Each picker uses the slot number as its request code, so onActivityResult knows which
		// fields to fill.
		case R.id.image_select1:
			Intent intent1 = new Intent(this, ContactActivity.class);
			startActivityForResult(intent1, 1);
			break;
		case R.id.image_select2:
			Intent intent2 = new Intent(this, ContactActivity.class);
			startActivityForResult(intent2, 2);
			break;
		case R.id.image_select3:
			Intent intent3 = new Intent(this, ContactActivity.class);
			startActivityForResult(intent3, 3);
			break;
		case R.id.image_select4:
			Intent intent4 = new Intent(this, ContactActivity.class);
			startActivityForResult(intent4, 4);
			break;
		}

	}

	@Override
	public boolean settingCheck() {
		LoginTerminalConfJson configs = getLoginData().getConfigs();
		List<NumberInfoJson> familys = configs.getFamilyInfo();
		if (!getTempSettingData().getFamilyInfo().equals(familys)) {
			return true;
		}
		return false;
	}

	/* 重写交互操作各成功方法 */
	@Override
	public void settingSuccess() {
		super.settingSuccess();
		// Committing the temp list means a later settingCheck compares against what was just
		// saved.
		getLoginData().getConfigs().setFamilyInfo(getTempSettingData().getFamilyInfo());
		mBaseHandler.obtainMessage(29).sendToTarget();
	}

	// 设置失败时恢复为已保存的参数
	@Override
	public void settingFailure(String cause) {
		super.settingFailure(cause);
		getTempSettingData().setFamilyInfo(getLoginData().getConfigs().getFamilyInfo());
		mBaseHandler.obtainMessage(29).sendToTarget();
	}

	/**
	 * Rejects names that contain emoji or special characters, and equal non-empty names or numbers
	 * in two slots. Numbers are also checked against the short-number rule, for each slot that
	 * follows a filled one. For example, if slot 1 is filled and slot 3 holds a short number, the
	 * pair (1, 3) is refused. Slot 1 itself is never passed to isShortNumner here.
	 */
	private boolean checkData() {
		for (int i = 0; i < edNameArray.length; i++) {
			String name = edNameArray[i].getText().toString();
			if (!TextUtils.isEmpty(name) && (Utils.containsEmoji(name) || StringUtil.containsSpectial(name))) {
				Toast.makeText(this, R.string.input_anjian_err, Toast.LENGTH_SHORT).show();
				return false;
			}
			for (int j = i + 1; j < edNameArray.length; j++) {
				String nameB = edNameArray[j].getText().toString();
				if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(nameB) && name.equals(nameB)) {
					Toast.makeText(this, R.string.dup_name_err, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}
		for (int i = 0; i < edArray.length; i++) {
			String number = edArray[i].getText().toString();
			for (int j = i + 1; j < edArray.length; j++) {
				String numberB = edArray[j].getText().toString();
				if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(numberB) && number.equals(numberB)) {
					Toast.makeText(this, R.string.dup_number_err, Toast.LENGTH_SHORT).show();
					return false;
				}
				if (!TextUtils.isEmpty(number) && StringUtil.isShortNumner(numberB)) {
					Toast.makeText(this, R.string.short_number_err, Toast.LENGTH_LONG).show();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Always builds four entries in slot order, using the placeholder for an empty number. Each
	 * filled number is also written to the contacts history. The new list then replaces the temp
	 * family list and is sent.
	 */
	private void updateData() {
		List<NumberInfoJson> familysInfo = new ArrayList<NumberInfoJson>();
		for (int i = 0; i < edArray.length; i++) {
			String strKey = edArray[i].getText().toString().trim();
			String strKeyName = edNameArray[i].getText().toString().trim();
			NumberInfoJson numberInfo = new NumberInfoJson();
			numberInfo.setName(strKeyName);
			if (TextUtils.isEmpty(edArray[i].getText().toString().trim())) {
				numberInfo.setNumber(EMPTY_FAMILY_NUMBER);
			} else {
				numberInfo.setNumber(strKey);
				Utils.writeContactsHistory(this, numberInfo.getNumber(), numberInfo.getName());
			}
			familysInfo.add(numberInfo);
		}
		getTempSettingData().setFamilyInfo(familysInfo);
		sendSettingData();
	}

	private String packGetHttpContent() {
		// Joins the command word, the baby address and the password with commas.
		String content = "HFWAPK--GETNUM" + "," + babyAddr + "," + babyPassword;
		return content;
	}

	private String packAddHttpContent() {
		String content = "HFWAPK--SETNUM" + "," + babyAddr + "," + Utils.getLoginPassword(this) + "," + getTableContent();
		return content;
	}

	private String getTableContent() {
		StringBuffer sbContent = new StringBuffer();
		String strKey1 = edKey1.getText().toString();
		String strKey2 = edKey2.getText().toString();
		String strKey3 = edKey3.getText().toString();
		String strKey4 = edKey4.getText().toString();

		List<String> familys = new ArrayList<String>();
		familys.add(strKey1);
		familys.add(strKey2);
		familys.add(strKey3);
		familys.add(strKey4);
		return sbContent.toString();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Any exception from unregisterReceiver is ignored, including the one thrown when the
		// receiver is not registered.
		try {
			unregisterReceiver(mPushMessageReceiver);
		} catch (Exception e) {

		}
	}

	public class PushMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// For an ordered broadcast, this keeps lower-priority receivers from getting it.
			abortBroadcast();
			// "key_num" means the numbers changed elsewhere, so a hint is shown and the fields are
			// refilled; "setting" is handled as a successful save.
			if ((action != null) && ("key_num".equals(action))) {
				showHintDialog(R.string.data_update);
				initViewData();
			} else if ((action != null) && action.equals("setting")) {
				settingSuccess();
			}
		}

	}
}
