/*
 * First step of password recovery. The user enters the terminal number and the supervisor number,
 * and picks whether the code goes to the supervisor or the terminal. The function button sends a
 * forget-password JSON request once the inputs pass validation. On success the server either
 * returns SMS content for the app to send to the terminal, or reports that the code was sent.
 * Either way the button then switches to "next", which opens step 2 with both numbers and the
 * chosen role. When step 2 returns OK, this screen returns the supervisor number to its caller and
 * finishes.
 */
package com.dorroro.baby.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.StringUtil;

/**
 * 系统设置
 * 忘记密码操作(第一步)
 */
public class ForgetPasswordActivity extends BaseUIActivity {

    private EditText mETTerminalNumber, mETSupervisorNumber;
    private String mCode;
    private TextView mTVSetpStatus;
    private Button mBtnGetMyNum;
    private CheckBox checkboxMaster, checkboxTerminal;
    /**
     * Set only in GetCheckCode, so it holds the role used for the code request; that value is then
     * passed to step 2.
     */
    private String strTerminal;   // jsonRequest 参数("1":管理员 "0":终端设备)

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addToMainContainer(R.layout.forget_password_activity);
        // The button's tag holds the string resource id; onClick reads it to tell the "get code"
        // mode from the "next" mode.
        setupFunctionButton(getString(R.string.get_check_code), R.string.get_check_code);
        showButtons(true, false);
        setTitle("第一步：获取验证码");
        mETTerminalNumber = (EditText) findViewById(R.id.et_terminal_number);
        mETSupervisorNumber = (EditText) findViewById(R.id.et_supervisor_number);
        mTVSetpStatus = (TextView) findViewById(R.id.tv_step_status);
        mTVSetpStatus.setVisibility(View.GONE);

        /* 获取我的号码(管理员号码) */
        mBtnGetMyNum = (Button) findViewById(R.id.btn_get_my_number);
        mBtnGetMyNum.setOnClickListener(this);

        // 管理员/终端设备二选一
        checkboxMaster = (CheckBox) findViewById(R.id.checkbox_master);
        checkboxTerminal = (CheckBox) findViewById(R.id.checkbox_terminal);
        checkboxMaster.setOnCheckedChangeListener(onMasterCheckedChangeListener);
        checkboxTerminal.setOnCheckedChangeListener(onTerminalCheckedChangeListener);

        // The supervisor box starts checked, so the role sent is "1" unless the user switches it.
        checkboxMaster.setChecked(true);
        checkboxTerminal.setChecked(false);

    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_update) {
            try {
                // The tag is cast to Integer. Any exception in this branch is caught and the click
                // then does nothing.
                int strID = (Integer) v.getTag();
                if (strID == R.string.get_check_code) {
                    // 获取验证码
                    if (doPreCheck()) {
                        GetCheckCode();
                    }
                } else if (strID == R.string.next) {
                    Intent mi = new Intent();
                    mi.setClass(this, ForgetPasswordStep2Activity.class);
                    mi.putExtra("terminalNumber", mETTerminalNumber.getText().toString().trim());
                    mi.putExtra("supervisorNumber", mETSupervisorNumber.getText().toString().trim());
                    mi.putExtra("isTerminal", strTerminal);
                    // Request code 12 is the value onActivityResult checks for.
                    startActivityForResult(mi, 12);
                }
            } catch (Exception e) {

            }
        } else if (v.getId() == R.id.btn_get_my_number) {
            getMyNumber();
        }
    }


    /**
     * 获取我的号码(管理员号码)
     */
    private void getMyNumber() {

        try {

            TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // The line number is often empty. A failure such as a SecurityException is caught
            // below, and both cases ask the user to type the number in.
            String num = phoneMgr.getLine1Number();
            if (TextUtils.isEmpty(num)) {
                Toast.makeText(this, "无法获取本机号码，请手动填写", Toast.LENGTH_SHORT).show();
            } else {
                mETSupervisorNumber.setText(Utils.getBabyAddrWithNoPref(this, phoneMgr.getLine1Number()));
            }
        } catch (Exception e) {
            Toast.makeText(this, "获取本机号码失败，请手动填写", Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from step 2 closes this screen; the supervisor number goes back to the
        // caller under "number".
        if (requestCode == 12 && resultCode == RESULT_OK) {
            Intent mi = new Intent();
            mi.putExtra("number", mETSupervisorNumber.getText().toString().trim());
            setResult(RESULT_OK, mi);
            finish();
        }
    }

    /* 管理员选项改变 */
    CompoundButton.OnCheckedChangeListener onMasterCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Setting the box to its current state fires no new callback. Changing the other box
            // fires that box's listener, which sets this box to the state it already has, so the
            // chain stops. For example, unchecking the supervisor box checks the terminal box, and
            // exactly one stays checked.
            checkboxMaster.setChecked(isChecked);

            if (checkboxMaster.isChecked()) {
                checkboxTerminal.setChecked(false);
            } else {
                checkboxTerminal.setChecked(true);
            }

        }
    };

    /* 终端设备改变*/
    CompoundButton.OnCheckedChangeListener onTerminalCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // This mirrors the supervisor listener, so clicking either box always leaves exactly
            // one of the two checked.
            checkboxTerminal.setChecked(isChecked);

            if (checkboxTerminal.isChecked()) {
                checkboxMaster.setChecked(false);
            } else {
                checkboxMaster.setChecked(true);
            }


        }
    };


    /**
     * Checks run in order: empty terminal, empty supervisor, invalid terminal, invalid supervisor.
     * The first failure shows a toast, focuses that field and returns false.
     */
    private boolean doPreCheck() {
        boolean bRet = false;
        String terminalNumber = mETTerminalNumber.getText().toString().trim();
        String supervisorNumber = mETSupervisorNumber.getText().toString().trim();
        if (TextUtils.isEmpty(terminalNumber)) {
            Toast.makeText(this, getString(R.string.pls_input_terminal), Toast.LENGTH_SHORT).show();
            mETTerminalNumber.requestFocus();
        } else if (TextUtils.isEmpty(supervisorNumber)) {
            Toast.makeText(this, getString(R.string.pls_input_master), Toast.LENGTH_SHORT).show();
            mETSupervisorNumber.requestFocus();
        } else if (!StringUtil.isPhoneNumberValid(terminalNumber)) {
            Toast.makeText(this, getString(R.string.terminal_invalid), Toast.LENGTH_SHORT).show();
            mETTerminalNumber.requestFocus();
        } else if (!StringUtil.isPhoneNumberValid(supervisorNumber)) {
            Toast.makeText(this, getString(R.string.master_invalid), Toast.LENGTH_SHORT).show();
            mETSupervisorNumber.requestFocus();
        } else {
            bRet = true;
        }
        return bRet;
    }


    @Override
    public boolean handleMessage(Message msg) {
        // The base class handles message 100 first. This method always returns true.
        super.handleMessage(msg);
        if (msg.what == 1005) {
            // 短信已发送
            closeProgressDailog();
            setSettingStatus(getString(R.string.msg_sent));
            mTVSetpStatus.setVisibility(View.VISIBLE);
            // The function button switches to "next" here; GetCheckCode is no longer reachable
            // from it on this screen.
            setupFunctionButton(getString(R.string.next), R.string.next);
        }
        return true;
    }


    private void sendCTMessageToTerminal(String content) {
        // The inherited message type is set before the send is requested, so it is already in
        // place when the send runs.
        mMessageType = 50;
        msgService.sendSMS(mETTerminalNumber.getText().toString().trim(),
                content, 0);
    }


    @Override
    protected void onResume() {

        super.onResume();

    }


    /**
     * 获取验证码
     */
    public void GetCheckCode() {
        if (!Utils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog stays open until a reply path closes it. On the SMS path that happens only
        // when message 1005 arrives.
        showProgressDialog();

        //0.终端设备，1.管理员
        strTerminal = checkboxTerminal.isChecked() ? "0" : "1";

        String masterNumber = mETSupervisorNumber.getText().toString().trim();
        String babyNumber = mETTerminalNumber.getText().toString().trim();

        String jsonString = JsonUtils.getForgetPwdString(this, masterNumber, babyNumber, strTerminal);

        // Passing this as the callback sends the reply to onHttpSuccess below, or to the base
        // onHttpFailure.
        JsonUtils.sendAsyncJsonHttp(this, jsonString, this);

    }


    /**
     * 异步加载返回成功
     *
     * @param result 返回结果
     */
    @Override
    public void onHttpSuccess(int resultCode, String result) {

        // The base class shows a hint for non-200 codes, but parsing below still runs on the body.
        super.onHttpSuccess(resultCode, result);
        // An empty body or the literal "error" (any case) is ignored. The progress dialog then
        // stays open.
        if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("error")) {
            Gson gson = new Gson();
            CommandRspDto commandRspDto = gson.fromJson(result, CommandRspDto.class);
            String cause = commandRspDto.getCause();
            String command = commandRspDto.getCommand();

            // A period of 0 is treated as absent; any other value overwrites the shared poll
            // period in JsonUtils.
            if (commandRspDto.getPeriod() != 0)
                JsonUtils.mJsonPeriod = commandRspDto.getPeriod();

            int status = JsonUtils.convertStatus(commandRspDto.getStatus());

            Log.v("Baby", "command " + command);

            // command must be non-null, or equals throws. Replies to other commands are ignored.
            if (command.equals("GetForgetPasswordCaptchaRsp")) {
                switch (status) {
                    case JsonUtils.COMMAND_SUCCESS:

                        // When sendsms is 1, the progress dialog stays open and the UI changes
                        // wait for message 1005.
                        if(commandRspDto.getSendsms() == 1){
                            // 发送短信
                            sendCTMessageToTerminal(commandRspDto.getContent());
                        }else{
                            closeProgressDailog();
                            setSettingStatus(getString(R.string.msg_hint));
                            mTVSetpStatus.setVisibility(View.VISIBLE);
                            setupFunctionButton(getString(R.string.next), R.string.next);
                        }

                        break;

                    // The server's cause text is the hint body. A status that is neither success
                    // nor fail matches no case, and the progress dialog stays open.
                    case JsonUtils.COMMAND_FAIL: // 获取验证码失败
                        closeProgressDailog();
                        showHintDialog(getString(R.string.set_fail), cause);
                        break;
                }
            }
        }
    }

}
