/*
 * Runs the account activation step for a terminal. It reads the terminal and supervisor numbers
 * from the launching intent and sends a reactivation request when the function button is pressed.
 * It then waits for the outcome, which can come from an "activate" broadcast or from the HTTP
 * replies delivered to onHttpSuccess. Either kind of success posts message 100 to the base
 * handler, sets RESULT_OK and finishes. The receiver is registered in onStart and removed in
 * onStop, so push results are handled only while the screen is started.
 */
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
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.utils.JsonUtils;

public class ActiveActivity extends BaseUIActivity {
    
    /**
     * Both numbers come only from the intent extras and stay null when an extra is absent, which
     * makes doPrecheck fail.
     */
    private String mSpervisorNum;
    private String mTerminalNum;
    private PushMessageReceiver mPushMessageReceiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addToMainContainer(R.layout.active_activity);
        setupFunctionButton(getString(R.string.active), null);
        setupCloseButton(getString(R.string.active_later), null);
        setTitle("第二步：激活账号");
        Intent mi = getIntent();
        if (mi != null) {
            if (mi.hasExtra("terminal_number")) {
                mTerminalNum = mi.getStringExtra("terminal_number");
            }
            if (mi.hasExtra("spervisor_number")) {
                mSpervisorNum = mi.getStringExtra("spervisor_number");
            }
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
           case R.id.btn_update:
               // When either number is missing, the click does nothing and no message is shown.
               if (doPrecheck()) {
                   showProgressDialog();
                   // This activity is also passed as the response callback, so the server's reply
                   // comes back through onHttpSuccess below.
                   JsonUtils.sendAsyncJsonHttp(this, JsonUtils.getReActivateString(this, mSpervisorNum, mTerminalNum), this);
               }
               break;
           case R.id.btn_close:
               // Choosing to activate later also returns RESULT_OK, so the caller cannot tell it
               // from a successful activation by the result code alone.
               setResult(RESULT_OK);
               finish();
               break;

        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // A fresh receiver is built on every start, so the instance unregistered in onStop is
        // never registered again.
        mPushMessageReceiver = new PushMessageReceiver();
        IntentFilter pushfilter = new IntentFilter();
        pushfilter.addAction("activate");
        registerReceiver(mPushMessageReceiver, pushfilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that failure is caught and only logged.
        try {
            unregisterReceiver(mPushMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public class PushMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if ("activate".equals(action)) {
                    Log.v("Baby", "ActiveActivity PushMessageReceiver ACT_PUSH");
                    closeProgressDailog();
                    String strExtra = intent.getStringExtra("result");
                    // Any result other than SUCCESS or ERROR closes the progress dialog and shows
                    // nothing.
                    if("SUCCESS".equals(strExtra)){
                        mBaseHandler.obtainMessage(100,"激活成功，请登录").sendToTarget();
                        // If the broadcast is ordered, aborting it keeps lower-priority receivers
                        // from handling a result this screen has already consumed.
                        abortBroadcast();
                        ActiveActivity.this.setResult(RESULT_OK);
                        finish();
                    }else if("ERROR".equals(strExtra)){
                        showHintDialog("激活失败，请重试");
                        abortBroadcast();
                    }
                }
            }
        }

    }
    private boolean doPrecheck() {
        return !TextUtils.isEmpty(mTerminalNum) && !TextUtils.isEmpty(mSpervisorNum);
    }
    /**
     * As ReActiveActivity: ActivationRsp starts the GetActivation poll (and texts the watch when
     * asked); GetActivationRsp success ends the step as the "activate" push does.
     */
    @Override
    public void onHttpSuccess(int index, String responseAsString) {
        super.onHttpSuccess(index, responseAsString);
        // An empty body or the literal "error" is ignored, and any progress dialog stays open.
        if (TextUtils.isEmpty(responseAsString) || responseAsString.equalsIgnoreCase("error")) {
            return;
        }
        CommandRspDto commandRspDto = new Gson().fromJson(responseAsString, CommandRspDto.class);
        String command = commandRspDto.getCommand();
        // A period of 0 keeps the previously stored shared poll interval.
        if (commandRspDto.getPeriod() != 0)
            JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
        int status = JsonUtils.convertStatus(commandRspDto.getStatus());
        if (status == JsonUtils.COMMAND_FAIL) {
            stopPollTimer();
            closeProgressDailog();
            showHintDialog(getString(R.string.set_fail), commandRspDto.getCause());
        } else if (status == JsonUtils.COMMAND_SUCCESS && command.equals("GetActivationRsp")) {
            stopPollTimer();
            closeProgressDailog();
            mBaseHandler.obtainMessage(100, "激活成功，请登录").sendToTarget();
            setResult(RESULT_OK);
            finish();
        } else if (status == JsonUtils.COMMAND_SUCCESS && command.equals("ActivationRsp")) {
            // The poll request is stored in the shared JsonUtils.mJsonContent before the timer is
            // armed with the current period.
            JsonUtils.mJsonContent = JsonUtils.getPollActivateString(this, mSpervisorNum, mTerminalNum);
            setPollTimer(this, JsonUtils.mJsonPeriod);
            if (commandRspDto.getSendsms() == 1) {
                mMessageType = 50;
                msgService.sendSMS(mTerminalNum, commandRspDto.getContent(), 0);
            }
        } else if (status == JsonUtils.COMMAND_WAIT && JsonUtils.mJsonPeriod != 0) {
            setPollTimer(this, JsonUtils.mJsonPeriod);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        // Only message 1005 adds a toast here; every message is reported as handled after the base
        // class has run.
        if(msg.what == 1005){
           Toast.makeText(this, "激活信息已经发出,请等待服务器反馈", Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
