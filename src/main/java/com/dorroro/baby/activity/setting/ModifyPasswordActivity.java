/*
 * Lets the user change the login password. The login number comes from the stored login address,
 * and the user types the old and new passwords. The confirm button checks the network, then runs
 * doPreCheck. If both pass, it shows a progress dialog and sends a JSON request built by JsonUtils
 * over async HTTP, with this activity as the callback. A ModifyPasswordRsp reply either ends in
 * ChangeTerminalActivity on a fresh task or shows the server's cause. A message with code 101 in
 * handleMessage drives the same success exit from a status string.
 */
package com.dorroro.baby.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.activity.ChangeTerminalActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.StringUtil;

public class ModifyPasswordActivity extends BaseUIActivity {

	private TextView mLoginNumber;
	private EditText mETOldPassword;
	private EditText mETNewPassword;
	private TextView mTVSetpStatus;
	private String mCode;
	/**
	 * Copied from the launching intent's action in onCreate; stays null when the intent has none.
	 */
	private String intentAction = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 addToMainContainer(R.layout.modify_password_activity);
         
		// The button is tagged with R.string.button_ok, and onClick compares the tag to that same
		// id, so the two must stay equal.
		setupFunctionButton(getString(R.string.button_ok),
				R.string.button_ok);
		showButtons(true, false);
		setTitle(getString(R.string.modify_password));

		mLoginNumber = (TextView) findViewById(R.id.et_login_number);
		mETOldPassword = (EditText) findViewById(R.id.et_old_password);
		mETNewPassword = (EditText) findViewById(R.id.et_new_password);
		mTVSetpStatus = (TextView) findViewById(R.id.tv_step_status);
		mTVSetpStatus.setVisibility(View.GONE);
		// doPreCheck later validates this same text as a phone number.
		mLoginNumber.setText(Utils.getLoginAddr(this));
		Intent mi = getIntent();
		if (mi.getAction() != null) {
			intentAction = mi.getAction();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		// Any exception in here is caught below, such as unboxing a null tag, and the click then
		// ends with no message.
		try {
			switch (id) {
			
			case R.id.btn_update:
                      if ((Integer)v.getTag() == R.string.button_ok) {
	                   if (!Utils.isNetworkAvailable(this)) {
		               Toast.makeText(this, R.string.network_err,
			           Toast.LENGTH_SHORT).show();
					  } else {
		
						if (doPreCheck()) {
							showProgressDialog();
							// The passwords are trimmed the same way as in doPreCheck, so the
							// values that were checked are the values sent.
							String oldPassword = mETOldPassword.getText()
									.toString().trim();
							String newPassword = mETNewPassword.getText()
									.toString().trim();
							String jsonString = JsonUtils.getModifyPwdString(
									this, oldPassword, newPassword);
							// Passing this as the callback routes the server reply into
							// onHttpSuccess.
							JsonUtils.sendAsyncJsonHttp(this, jsonString, this);
						}
					}
			 }
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 12 with RESULT_OK is handled: the login number goes back to the caller
		// as the "number" extra.
		if (requestCode == 12
				&& resultCode == RESULT_OK) {

			Intent mi = new Intent();
			mi.putExtra("number", mLoginNumber.getText().toString().trim());
			setResult(RESULT_OK, mi);
			finish();
		}
	}

	/**
	 * Checks run in order and the first failure picks the toast and focuses its field. For
	 * example, old "abc" and new "abc" pass the empty checks, hit pwd_old_equals_new, focus the
	 * new-password field and return false.
	 */
	private boolean doPreCheck() {
		boolean sratus = false;
		String loginNumber = mLoginNumber.getText().toString().trim();
		String oldPassword = mETOldPassword.getText().toString().trim();
		String newPassword = mETNewPassword.getText().toString().trim();
		// -1 means no check failed.
		int resId = -1;
		if (TextUtils.isEmpty(loginNumber)) {
			resId = R.string.input_login_num;
			mLoginNumber.requestFocus();
		} else if (!StringUtil.isPhoneNumberValid(loginNumber)) {
			resId = R.string.input_login_num_invalid;
			mLoginNumber.requestFocus();
		} else if (TextUtils.isEmpty(oldPassword)) {
			resId = R.string.input_login_old_pwd;
			mETOldPassword.requestFocus();
		} else if (TextUtils.isEmpty(newPassword)) {
			resId = R.string.input_login_new_pwd;
			mETNewPassword.requestFocus();
		} else if (oldPassword.equals(newPassword)) {
			resId = R.string.pwd_old_equals_new;
			mETNewPassword.requestFocus();
		}
		if (resId != -1) {
			Toast toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			sratus = true;
		}
		return sratus;
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 101) {
			String ret = (String) msg.obj;
			// The String in msg.obj is read by prefix. For "FAIL:timeout", the text after the
			// first colon, "timeout", is shown as the status.
			if (ret.startsWith("SUCCESS")) {
				if (intentAction != null) {

				}
				Toast.makeText(this, "密码修改成功,请用新密码登录", Toast.LENGTH_LONG).show();
				finish();
				// NEW_TASK together with CLEAR_TASK drops this task's existing activities, so
				// ChangeTerminalActivity starts alone with action "modify_password".
				Intent intent = new Intent(this, ChangeTerminalActivity.class);
				intent.setAction("modify_password");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);

			} else if (ret.startsWith("FAIL")) {
				setSettingStatus(ret.split(":")[1]);
			}
		}
		return true;
	}

	@SuppressWarnings("unused")
	private void sendCTMessageToTerminal() {
		mMessageType = 50;
		msgService.sendSMS(mLoginNumber.getText().toString().trim(), mCode,
				0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onHttpSuccess(int resultCode, String result) {
		super.onHttpSuccess(resultCode, result);

		// Empty results and a literal "error" in any letter case are ignored.
		if (!TextUtils.isEmpty(result)
				&& !result.equalsIgnoreCase("error")) {
			Gson gson = new Gson();
			CommandRspDto commandRspDto = gson.fromJson(result,
					CommandRspDto.class);
			String cause = commandRspDto.getCause();
			String command = commandRspDto.getCommand();
			int status = JsonUtils.convertStatus(commandRspDto.getStatus());
			if(command.equals("ModifyPasswordRsp")){
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:
					if (intentAction != null) {

					}
					finish();

					// The success text goes to the base handler as message 100 before the
					// fresh-task start.
					mBaseHandler.obtainMessage(100,
							getString(R.string.modify_pwd_success))
							.sendToTarget();
					Intent intent = new Intent(this, ChangeTerminalActivity.class);
					intent.setAction("modify_password");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				case JsonUtils.COMMAND_FAIL:
					// On failure the progress dialog opened in onClick is closed, and the server's
					// cause is shown under the set_fail title.
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					break;
				default:
					break;
				}
				
			}
		}

	}

}
