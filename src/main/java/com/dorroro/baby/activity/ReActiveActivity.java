/*
 * Activity that reactivates an account from a terminal number and a supervisor number, both
 * delivered in the launching intent and locked against editing. A button click validates the pair
 * and posts a reactivation request asynchronously. A successful "ActivationRsp" stores a poll
 * request in JsonUtils.mJsonContent and starts the poll timer. The flow ends on a
 * "GetActivationRsp" result or on an "activate" broadcast, and the next screen depends on
 * start_mode. The state shared across these callbacks is start_mode, the lazily registered
 * receiver and the static JsonUtils.mJsonPeriod.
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
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseUIActivity;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.StringUtil;

public class ReActiveActivity extends BaseUIActivity{
	private EditText mETSpervisorNum;
	private EditText mETTerminalNum;
	private PushMessageReceiver mPushMessageReceiver;
	private String intentAction = null;
    /**
     * Selects the screen opened after success; it stays START_MODE_LOGIN unless the intent action
     * is exactly "switch".
     */
    private int start_mode = 0;
    private final int START_MODE_LOGIN = 0;
    private final int START_MODE_SWITCH = 1;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.reactive_activity);
		setupFunctionButton(getString(R.string.active), null);
		setTitle("激活账号");
		
		mETTerminalNum = (EditText) findViewById(R.id.et_terminal_number);
		mETSpervisorNum = (EditText) findViewById(R.id.et_supervisor_number);
		
		Intent mi = getIntent();
		if(mi==null)
			Toast.makeText(this, "服务器没有返回激活信息，无法激活账号", Toast.LENGTH_LONG).show();
		// A null or unrecognised action leaves start_mode at its START_MODE_LOGIN default, so for
		// example action "other" behaves like "login".
		if(mi.getAction()!=null){
			intentAction = mi.getAction();
			if("login".equals(intentAction))
				start_mode = START_MODE_LOGIN;
			else if ("switch".equals(intentAction))
				start_mode = START_MODE_SWITCH;
		}
		
		// body has the form "terminal:supervisor"
		if(mi.hasExtra("body"))
		{
			// For a body of "111:222", the terminal field gets "111" and the supervisor field gets
			// "222".
			String body = mi.getStringExtra("body");
			mETTerminalNum.setText(body.split(":")[0]);
			mETSpervisorNum.setText(body.split(":")[1]);
		}
		
		// The fields are disabled after filling, so the only values that can be sent are the ones
		// from the intent.
		mETTerminalNum.setEnabled(false);
		mETSpervisorNum.setEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The null check lets both this method and message 1005 register the receiver, whichever
		// runs first, while registering it only once.
		if (mPushMessageReceiver == null) {
			mPushMessageReceiver = new PushMessageReceiver();
			IntentFilter pushfilter = new IntentFilter();
			pushfilter.addAction("activate");	
			this.registerReceiver(mPushMessageReceiver, pushfilter);
		}
	}

	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
		if (v.getId() == R.id.btn_update)
		{
			startActiveThread();
		}
	}
	
	private void startActiveThread() {
		// doPrecheck already shows a specific toast when it fails, so the generic one in the else
		// branch is shown after it.
		if (doPrecheck()) {
			showProgressDialog();
			String mTerminalNum = mETTerminalNum.getText().toString().trim();
			String mSpervisorNum = mETSpervisorNum.getText().toString().trim();
			String reactivateJsonString = JsonUtils.getReActivateString(this, mSpervisorNum, mTerminalNum);
			JsonUtils.sendAsyncJsonHttp(this, reactivateJsonString, this);
		} else {
			Toast.makeText(this, "数据错误", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The checks run in a fixed order and stop at the first failure: terminal empty, supervisor
	 * empty, supervisor format, then terminal format. Each failure shows its own message and
	 * focuses its field. The method returns true only when all four checks pass.
	 */
	private boolean doPrecheck() {
		if (TextUtils.isEmpty(mETTerminalNum.getText().toString().trim())) {
			Toast.makeText(this, getString(R.string.pls_input_terminal), Toast.LENGTH_SHORT).show();
			mETTerminalNum.requestFocus();
		} else if (TextUtils.isEmpty(mETSpervisorNum.getText().toString().trim())) {
			Toast.makeText(this, getString(R.string.pls_input_main_master), Toast.LENGTH_SHORT).show();
			mETSpervisorNum.requestFocus();
		} else if (!StringUtil.isPhoneNumberValid(mETSpervisorNum.getText().toString().trim())) {
			Toast.makeText(this, getString(R.string.master_invalid), Toast.LENGTH_SHORT).show();
			mETSpervisorNum.requestFocus();
		} else if (!StringUtil.isPhoneNumberValid(mETTerminalNum.getText().toString().trim())) {
			Toast.makeText(this, getString(R.string.terminal_invalid), Toast.LENGTH_SHORT).show();;
			mETTerminalNum.requestFocus();
		} else {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean handleMessage(Message msg) {

		super.handleMessage(msg);
		// Only message 1005 is handled; true is returned for every message, including unhandled
		// ones.
		switch (msg.what) {
		case 1005:
			Toast.makeText(this, "激活信息已经发出,请等待服务器反馈",
					Toast.LENGTH_SHORT).show();
			if (mPushMessageReceiver == null) {
				mPushMessageReceiver = new PushMessageReceiver();
				IntentFilter pushfilter = new IntentFilter();
				pushfilter.addAction("activate");
				this.registerReceiver(mPushMessageReceiver, pushfilter);
			}
			showProgressDialog(R.string.activate_wait);
			break;

		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPushMessageReceiver != null) {
			unregisterReceiver(mPushMessageReceiver);
		}
	}
	
	@Override
	public void onHttpSuccess(int index, String responseAsString) {
		super.onHttpSuccess(index, responseAsString);
		// An empty body or a body of "error" is dropped with no feedback, and the progress dialog
		// stays on screen.
		if (TextUtils.isEmpty(responseAsString)
				|| responseAsString.equalsIgnoreCase("error")) {
			return;
		}
		
		Gson gson = new Gson();
		CommandRspDto commandRspDto = gson.fromJson(responseAsString,
				CommandRspDto.class);
		String cause = commandRspDto.getCause();
		String command = commandRspDto.getCommand();
		// A period of 0 keeps the previous JsonUtils.mJsonPeriod, so for example a stored 5 stays
		// in effect for later poll timers.
		if(commandRspDto.getPeriod()!=0)
			JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
		
		int status = JsonUtils.convertStatus(commandRspDto.getStatus());	
		Log.v("Baby", "command " + command);
		// "ActivationRsp" answers the initial request, and "GetActivationRsp" answers each poll
		// started by the timer.
		if (command.equals("ActivationRsp")) 
		{
			switch (status) 
			{
			case JsonUtils.COMMAND_SUCCESS:
				int sendsms = commandRspDto.getSendsms();
				String mTerminalNum = mETTerminalNum.getText().toString()
						.trim();
				String mSpervisorNum = mETSpervisorNum.getText().toString()
						.trim();
				// The poll request reads the numbers again from the locked fields, so it carries
				// the same pair as the original request.
				JsonUtils.mJsonContent = JsonUtils.getPollActivateString(
						this, mSpervisorNum, mTerminalNum);
				setPollTimer(this, JsonUtils.mJsonPeriod);
				// When the server sets sendsms to 1, its content is also sent as an SMS through
				// msgService.
				if(sendsms == 1) {
					mMessageType = 50;
					msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""), commandRspDto.getContent(), 0);
				}
				break;
			case JsonUtils.COMMAND_FAIL:
				closeProgressDailog();
				showHintDialog(getString(R.string.set_fail), cause);
				break;
			case JsonUtils.COMMAND_WAIT:
				// A wait status re-arms the timer only when a nonzero period has been set at some
				// point.
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this, JsonUtils.mJsonPeriod);
				}
				break;
			}
		} 
		else if (command.equals("GetActivationRsp")) 
		{
			switch (status) 
			{
			case JsonUtils.COMMAND_SUCCESS:
				stopPollTimer();
				closeProgressDailog();
				
				// A start_mode other than the two known values closes the dialog but opens no new
				// screen.
				if(start_mode == START_MODE_LOGIN)
				{
					Toast.makeText(this, getString(R.string.activate_success),
							Toast.LENGTH_LONG).show();
					Intent intent = new Intent(this,ChangeTerminalActivity.class);
					// NEW_TASK together with CLEAR_TASK empties the current task, so
					// ChangeTerminalActivity becomes its root and Back cannot return here.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
				else if(start_mode == START_MODE_SWITCH)
				{
					Toast.makeText(this, getString(R.string.activate_success_notlogin),
							Toast.LENGTH_LONG).show();
	                // overridePendingTransition is called right after startActivity so that the
	                // slide animation applies to this transition.
	                finish();
	                FunctionMask.setbNeedToGetUnreadVoice(true);
	                startActivity(new Intent().setClass(this, Map2Activity.class).setAction("switch"));
	                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				
				break;
			case JsonUtils.COMMAND_FAIL:
				closeProgressDailog();
				Toast.makeText(this, cause,
						Toast.LENGTH_LONG).show();
				// On failure the server's cause is shown, and the user is then sent to
				// ChangeTerminalActivity with a cleared task, the same as after a login-mode
				// success.
				Intent intent = new Intent(this,ChangeTerminalActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				break;
			case JsonUtils.COMMAND_WAIT:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this, JsonUtils.mJsonPeriod);
				}
				break;
			}
		}
	}

	/**
	 * The receiver is a non-static inner class so that it can close dialogs, stop the timer and
	 * start activities on this instance.
	 */
	public class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				// An "activate" broadcast completes the flow in the same way as a successful poll,
				// whatever poll is still pending.
				if ("activate".equals(action)) {
					closeProgressDailog();
					stopPollTimer();
					
					if(start_mode == START_MODE_LOGIN)
					{
						Toast.makeText(context, getString(R.string.activate_success),
								Toast.LENGTH_LONG).show();
						Intent intent2 = new Intent(context,ChangeTerminalActivity.class);
						intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent2);
					}
					else if(start_mode == START_MODE_SWITCH)
					{
						Toast.makeText(context, getString(R.string.activate_success_notlogin),
								Toast.LENGTH_LONG).show();
		                finish();
		                FunctionMask.setbNeedToGetUnreadVoice(true);
		                startActivity(new Intent().setClass(context, Map2Activity.class).setAction("switch"));
		                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				}
			}
		}
	}


}
