package com.dorroro.baby.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.StringUtil;

/**
 * 注册账号(第一步)
 * Sends Register with the parent's number, the watch's number and its IMEI, then polls GetRegister
 * until the platform answers (or the "reg" push arrives). Step two is ActiveActivity; when it
 * closes with RESULT_OK the parent's number goes back to the login screen as "number".
 */
public class Regist2Activity extends BaseUIActivity {
	private static final int REQUEST_ACTIVE = 1;
	private EditText mETSpervisorNum;
	private EditText mETTerminalNum;
	private EditText mETImei;
	private PushMessageReceiver mPushMessageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.regist2_activity);
		setupFunctionButton(getString(R.string.reg2_register), null);
		setTitle(R.string.reg2_title);

		mETSpervisorNum = (EditText) findViewById(R.id.et_supervisor_number);
		mETTerminalNum = (EditText) findViewById(R.id.et_terminal_number);
		mETImei = (EditText) findViewById(R.id.et_imei);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mPushMessageReceiver = new PushMessageReceiver();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("reg");
		registerReceiver(mPushMessageReceiver, pushfilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mPushMessageReceiver);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_update) {
			startRegister();
		}
	}

	private void startRegister() {
		if (doPrecheck()) {
			startCommand();
			showProgressDialog();
			String registerJsonString = JsonUtils.getRegisterString(this, getSpervisorNum(), getTerminalNum(),
					mETImei.getText().toString().trim());
			JsonUtils.sendAsyncJsonHttp(this, registerJsonString, this);
		}
	}

	private boolean doPrecheck() {
		String imei = mETImei.getText().toString().trim();
		if (TextUtils.isEmpty(getSpervisorNum())) {
			Toast.makeText(this, getString(R.string.pls_input_main_master), Toast.LENGTH_SHORT).show();
			mETSpervisorNum.requestFocus();
		} else if (TextUtils.isEmpty(getTerminalNum())) {
			Toast.makeText(this, getString(R.string.pls_input_terminal), Toast.LENGTH_SHORT).show();
			mETTerminalNum.requestFocus();
		} else if (TextUtils.isEmpty(imei)) {
			Toast.makeText(this, getString(R.string.reg2_pls_input_imei), Toast.LENGTH_SHORT).show();
			mETImei.requestFocus();
		} else if (!StringUtil.isPhoneNumberValid(getSpervisorNum())) {
			Toast.makeText(this, getString(R.string.master_invalid), Toast.LENGTH_SHORT).show();
			mETSpervisorNum.requestFocus();
		} else if (!StringUtil.isPhoneNumberValid(getTerminalNum())) {
			Toast.makeText(this, getString(R.string.terminal_invalid), Toast.LENGTH_SHORT).show();
			mETTerminalNum.requestFocus();
		} else if (!imei.matches("\\d{15}")) {
			Toast.makeText(this, getString(R.string.reg2_imei_invalid), Toast.LENGTH_SHORT).show();
			mETImei.requestFocus();
		} else {
			return true;
		}
		return false;
	}

	private String getSpervisorNum() {
		return mETSpervisorNum.getText().toString().trim();
	}

	private String getTerminalNum() {
		return mETTerminalNum.getText().toString().trim();
	}

	/**
	 * The poll and the push can both report success: only the first one opens step two. The text
	 * is the platform's cause when it gives one (it may carry the initial password).
	 */
	private void registerSuccess(String text) {
		stopPollTimer();
		closeProgressDailog();
		if (!isCommandStopped()) {
			stopCommand();
			Toast.makeText(this, TextUtils.isEmpty(text) ? getString(R.string.reg2_success) : text,
					Toast.LENGTH_LONG).show();
			Intent mi = new Intent(this, ActiveActivity.class);
			mi.putExtra("terminal_number", getTerminalNum());
			mi.putExtra("spervisor_number", getSpervisorNum());
			startActivityForResult(mi, REQUEST_ACTIVE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ACTIVE && resultCode == RESULT_OK) {
			Intent mi = new Intent();
			mi.putExtra("number", getSpervisorNum());
			setResult(RESULT_OK, mi);
			finish();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 1005) {
			// 短信已发送，继续等待服务器反馈
			Toast.makeText(this, getString(R.string.reg2_sms_sent), Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public void onHttpSuccess(int index, String responseAsString) {
		super.onHttpSuccess(index, responseAsString);
		if (TextUtils.isEmpty(responseAsString)
				|| responseAsString.equalsIgnoreCase("error")) {
			return;
		}

		Gson gson = new Gson();
		CommandRspDto commandRspDto = gson.fromJson(responseAsString,
				CommandRspDto.class);
		String cause = commandRspDto.getCause();
		String command = commandRspDto.getCommand();
		if (commandRspDto.getPeriod() != 0)
			JsonUtils.mJsonPeriod = commandRspDto.getPeriod();

		int status = JsonUtils.convertStatus(commandRspDto.getStatus());
		Log.v("Baby", "command " + command);
		if (command.equals("RegisterRsp")) {
			switch (status) {
			case JsonUtils.COMMAND_SUCCESS:
				JsonUtils.mJsonContent = JsonUtils.getPollRegisterString(this, getSpervisorNum(), getTerminalNum());
				if (JsonUtils.mJsonPeriod != 0)
					setPollTimer(this, JsonUtils.mJsonPeriod);
				// The watch also gets the registration text by SMS; 1005 follows when it is sent.
				if (commandRspDto.getSendsms() == 1) {
					mMessageType = 50;
					msgService.sendSMS(getTerminalNum(), commandRspDto.getContent(), 0);
				}
				break;
			case JsonUtils.COMMAND_FAIL:
				closeProgressDailog();
				stopCommand();
				showHintDialog(getString(R.string.reg2_fail), cause);
				break;
			}
		} else if (command.equals("GetRegisterRsp")) {
			switch (status) {
			case 0:
				registerSuccess(cause);
				break;
			case 1:
				stopPollTimer();
				closeProgressDailog();
				stopCommand();
				showHintDialog(getString(R.string.reg2_fail), cause);
				break;
			case 2:
				if (JsonUtils.mJsonPeriod != 0)
					setPollTimer(this, JsonUtils.mJsonPeriod);
				break;
			}
		}
	}

	public class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("reg".equals(intent.getAction())) {
				registerSuccess(null);
			}
		}
	}
}
