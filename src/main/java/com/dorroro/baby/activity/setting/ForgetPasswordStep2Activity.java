/*
 * Second step of a forgotten-password reset. It collects a verification code and a new password
 * typed twice, checks them on the device, and sends a reset request as JSON over asynchronous
 * HTTP. The terminal number, supervisor number and "isTerminal" value arrive as intent extras from
 * the previous screen and go into the request. The reply reaches onHttpSuccess, which parses a
 * CommandRspDto. On success it shows a toast, returns RESULT_OK and finishes; on failure it shows
 * the server's cause in a hint dialog.
 */
package com.dorroro.baby.activity.setting;

import android.content.Intent;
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
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.utils.JsonUtils;

public class ForgetPasswordStep2Activity extends BaseUIActivity {
	
	private EditText mETCode;		//验证码输入框
	private EditText mETPassword1;	//新密码第一个输入
	private EditText mETPassword2;	//新密码第二个输入
	private String mTerminalNUmber; 	//从上一页传来的终端号码。
	private String mSupervisorNumber; 	//从上一页传来的主监护人号码。
	/**
	 * Holds the "isTerminal" extra. It is passed unchanged to the request builder.
	 */
	private String strTerminal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.forget_password_step2_activity);
		setupFunctionButton(getString(R.string.sent), R.string.sent);
		showButtons(true, false);
		setTitle("第二步：发送验证码");
		
		mETCode = (EditText) findViewById(R.id.et_code);
		mETPassword1 = (EditText) findViewById(R.id.et_password1);
		mETPassword2 = (EditText) findViewById(R.id.et_password2);
		
		// A missing extra leaves its field null, and the null is still passed to
		// getResetForgetPwdString.
		Intent mi = getIntent();	//获取上一步一传过来的 终端号码，主监护人号码。
		if(mi != null){
			if (mi.hasExtra("terminalNumber")) {
				mTerminalNUmber = mi.getStringExtra("terminalNumber");
			}
			
			if (mi.hasExtra("supervisorNumber")) {
				mSupervisorNumber = mi.getStringExtra("supervisorNumber");
			}
			
			if (mi.hasExtra("isTerminal")) {
				strTerminal = mi.getStringExtra("isTerminal");
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.btn_update){	//确认键的事件处理。（第二步发送重置密码。）
			// The network check runs before local validation, so without a connection no field
			// errors are shown.
			if (!Utils.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
			}else{
				if(doPreCheck()){
					SendCheckCode();
				}
			}
		}
	}
	
	/**
	 * Checks the code, then the first password, then the second, then whether they match. It stops
	 * at the first failure, shows a toast and focuses that field. Input is trimmed, so
	 * whitespace-only counts as empty, and " abc" matches "abc".
	 */
	private boolean doPreCheck(){		//点击确认以后，发送消息前检测本地值是否符合规则
		boolean bcheck = false;
		
		if(TextUtils.isEmpty(mETCode.getText().toString().trim())){
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			mETCode.requestFocus();
		}else{
			String password1 = mETPassword1.getText().toString().trim();
			String password2 = mETPassword2.getText().toString().trim();
			if(TextUtils.isEmpty(password1)){
				Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
				mETPassword1.requestFocus();
			}else if(TextUtils.isEmpty(password2)){
				Toast.makeText(this, "请再次输入密码", Toast.LENGTH_SHORT).show();
				mETPassword2.requestFocus();
			}else if(!password1.equals(password2)){
				Toast.makeText(this, "两次输入的新密码不一致，请检查", Toast.LENGTH_SHORT).show();
				mETPassword1.requestFocus();
			}else{
				bcheck = true;
			}
		}
		
		return bcheck;
	}
	
	@Override
	public boolean  handleMessage(Message msg){
		super.handleMessage(msg);
		
		// msg.obj must be a non-null String. Any text not in this list counts as success and
		// closes the screen.
		if(msg.what == 101 ){	
			String ret = (String)msg.obj;
			if(ret.equals("Command Format Error")){
				setSettingStatus("字段格式不对");
			}else if(ret.equals("Terminal Error")){	
				setSettingStatus(getString(R.string.terminal_err));
			}else if(ret.equals("Monitor Error")){	
				setSettingStatus("主监护人号码不对");
			}else if(ret.equals("Code Error")){	
				setSettingStatus("验证码错误");
			}else if(ret.equals("Password Error")){	
				setSettingStatus("传入密码错误");
			}else if(ret.equals("User Unreg")){	
				setSettingStatus("未注册用户");
			}else if(ret.equals("ERROR")){	
				setSettingStatus("其他错误");
			}else{
				workDown();
			}
		}
		return true;
	}
	
	private void workDown(){	//重置成功后
		Toast.makeText(this, R.string.password_forget_set_success, Toast.LENGTH_LONG).show();
		// RESULT_OK tells the calling screen that the reset succeeded.
		setResult(RESULT_OK);
		finish();
	}
	
	private void SendCheckCode(){
		showProgressDialog();
		// The code is sent untrimmed; the password comes from the second field, trimmed.
		String jsonString = JsonUtils.getResetForgetPwdString(
				this,mSupervisorNumber,mTerminalNUmber,strTerminal, mETCode.getText().toString(), 
				mETPassword2.getText().toString().trim());
		JsonUtils.sendAsyncJsonHttp(this, jsonString, this);
	}

    @Override
    public void onHttpSuccess(int resultCode, String result) {
        super.onHttpSuccess(resultCode, result);
        // For an empty or "error" result this method takes no action.
        if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("error")) {
            // 执行失败！
        } else {
            // 处理返回值
            Gson gson = new Gson();
            CommandRspDto commandRspDto = gson.fromJson(result, CommandRspDto.class);
            String cause = commandRspDto.getCause();
            String command = commandRspDto.getCommand();

            // A period of 0 leaves the shared static JsonUtils.mJsonPeriod unchanged; any other
            // value overwrites it.
            if (commandRspDto.getPeriod() != 0){
                JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
            }

            int status = JsonUtils.convertStatus(commandRspDto.getStatus());
            Log.v("Baby", "command " + command);

            // 判断是什么指令
            if (command.equals(JsonUtils.COMMAND_RESETFORGETPWD_RSP)) {
                switch (status) {
                    case JsonUtils.COMMAND_SUCCESS:
                        workDown();
                        break;

                    case JsonUtils.COMMAND_FAIL:
                        closeProgressDailog();
                        showHintDialog(getString(R.string.set_fail), cause);
                        break;
                }

            }
        }
    }
}
