/*
 * Base activity that sends a setting command to the server and then polls until the server reports
 * that the setting succeeded or failed. sendSettingData posts the request, and onHttpSuccess
 * handles both the "SettingRsp" reply and the "GetSettingRsp" poll replies. A one-shot Timer posts
 * each new poll request back onto the main handler. The bGetResult flag is cleared by startCommand
 * and set by stopCommand, so each command shows at most one result dialog. The activity also keeps
 * one progress dialog and one hint dialog, and each new show replaces the old one. onResume
 * returns to terminal selection when the saved login flag is set but the login data is gone.
 */
package com.dorroro.baby.activity.Base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.ChangeTerminalActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.activity.setting.SettingMoreActivity;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.asyncHttp.AsyncHttpHelperInterface;
import com.dorroro.baby.http.SmsService;
import com.dorroro.baby.model.BabyData;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.model.LoginRspDto;
import com.dorroro.baby.model.TerminalConfInfoJson;
import com.dorroro.baby.sweetalert.SweetAlertDialog;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.LogUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpStatus;
import org.eclipse.paho.client.mqttv3.MqttException;

public class BaseActivity extends ActionBarActivity implements
		Handler.Callback, AsyncHttpHelperInterface {

	/**
	 * Created in onCreate with this activity as its callback, so messages sent to it reach
	 * handleMessage on the main thread.
	 */
	protected Handler mBaseHandler;
	/** 加载等待对话框 */
	private ProgressDialog mBaseProgressDialog = null;
	public BabyData babyData = null;
	private Dialog hintDialog = null; /* 提示对话框 */	
	public static int dWGetResult = 0;//获取结果标记
	private SettingMoreActivity.PushMessageReceiver mPushMessageReceiver;//推送消息接收器
	private Context mContext;
	/**
	 * Set to true once a command's outcome has been reported; settingSuccess and settingFailure
	 * only show their dialog while it is still false.
	 */
	private boolean bGetResult = false;//命令是否已结束
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaseHandler = new Handler(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); //显示返回按钮
		getSupportActionBar().setHomeButtonEnabled(true);
		// Read once at creation from the application singleton; subclasses read and write the
		// shared baby data through this reference.
		babyData=BabyMainApplication.getInstance().getBabyData();/*宝贝主数据*/
		mBaseProgressDialog = new ProgressDialog(this);
		mContext = this;
        Intent intent = new Intent(this,SmsService.class);  
        // Binding is asynchronous, so msgService stays null until conn.onServiceConnected runs;
        // onDestroy undoes this binding.
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();	 	
	}
	
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
        int id = item.getItemId();  
        // The action bar home arrow acts as back and simply closes this screen.
        if (id == android.R.id.home) {  
        	finish();
        }  
        return super.onOptionsItemSelected(item);  
    }  

	public void startCommand()
	{
		bGetResult = false;		
	}
	
	public void stopCommand()
	{
		Log.v("Baby", "stopCommand bGetResult" + bGetResult);
		bGetResult = true; 
	}
	
	public boolean isCommandStopped()
	{
		return bGetResult;
	}
	
	
	public class ExitReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Closes this activity when it receives the app-wide exit action; the null check
			// avoids calling equals on an intent that has no action.
			if(action != null && action.equals("com.hi2.baby.action.exit")){
				finish();
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);/*友盟统计*/
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.hi2.baby.action.exit");
		/*已登录但登录数据丢失时，返回终端选择界面*/
		SharedPreferences sharedPre=this.getSharedPreferences("pre",Context.MODE_PRIVATE);
		Boolean bLogin =sharedPre.getBoolean("login", false);
		// A true "login" flag in the "pre" preferences with no login data means the session was
		// lost. Push is turned off, the MQTT client is unregistered, disconnected and cleared, and
		// the user is sent to ChangeTerminalActivity.
		if (getLoginData() == null && bLogin) {   
			Utils.setPush(false);
			if(BabyMainApplication.client != null){
				try {
					BabyMainApplication.client.unregisterResources(); // 注销资源
					BabyMainApplication.client.disconnect();
					BabyMainApplication.client = null;
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
			finish();			
			Intent intent = new Intent(this, ChangeTerminalActivity.class);
			// NEW_TASK together with CLEAR_TASK empties the existing back stack, so the user
			// cannot return to screens that need the lost login data.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			 startActivity(intent);
		}
	}	  
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);/*友盟统计*/
	}
	
	/**
	 * 检查网络状况
	 */
	private void checkNetwork(){
		// Finishes the activity when neither the Wi-Fi nor the mobile network reports the
		// CONNECTED state; one connected network is enough to stay.
		ConnectivityManager connManager =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connect = false;
		NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State state = wifiNetworkInfo.getState();
		if(NetworkInfo.State.CONNECTED ==  state)
			connect = true;
		NetworkInfo mobileNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		state = mobileNetworkInfo.getState();
		if(NetworkInfo.State.CONNECTED == state)
			connect = true;
		if(!connect)
			finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses any waiting dialog when the screen leaves view, so it does not reappear over
		// the screen when the user comes back.
		closeProgressDailog();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopPollTimer(); // 撤销定时器
		try {
			// unbindService throws when the connection is not registered, and that exception is
			// swallowed here so destruction always completes.
			unbindService(conn);/*解绑服务*/
		} catch (Exception e) {
		}
	}
	
	public void showProgressDialog() {
		if (!isFinishing())
			showProgressDialog(getString(R.string.wait_pls));
	}
	
	/**
	 * The steps run in order: a network check, then the subclass hook settingCheck, then
	 * startCommand, which resets the result flag before the request goes out so that a later reply
	 * can report its outcome.
	 */
	public void sendSettingData() {
		String strNetWork;
		if (!Utils.isNetworkAvailable(mContext)) {
			strNetWork = getString(R.string.network_err);
			Toast.makeText(mContext, strNetWork, Toast.LENGTH_SHORT).show();
		} else {
			if(!settingCheck())
			{
				showHintDialog("数据没有变化哦~");
				return;
			}
			startCommand(); // 启动发送
			showProgressDialog(); // 显示对话框
			String jsonString = JsonUtils.getSettingString(mContext);/*获取设置内容*/
			JsonUtils.sendAsyncJsonHttp(mContext, jsonString, this);
		}		
	}
	
	/**
	 * Stops polling, but shows the failure dialog with the server's cause only for the first
	 * outcome of the current command.
	 */
	public void settingFailure(String cause) {
		stopPollTimer();
		if(!isCommandStopped()){
			stopCommand();
			showHintDialog(getString(R.string.set_fail),cause);
		}
	}
	
	public void settingSuccess() {
		Log.v("Baby", "settingSuccess " + bGetResult);
		closeProgressDailog();
		stopPollTimer();
		if(!isCommandStopped()){
			stopCommand();
			showHintDialog("设置成功");
		}
		
	}
	
	public boolean settingCheck()
	{
		Log.v("Baby", "settingCheck ");
		return true;
	}
	
	/**
	 * 显示进度对话框
	 * 
	 * @param hint
	 *            消息字符串
	 */
	public void showProgressDialog(String hint) {
		// The previous dialog is dismissed before it is replaced, so only one progress dialog is
		// ever referenced. For example, calling showProgressDialog twice leaves just the second
		// dialog on screen.
		closeProgressDailog();
		mBaseProgressDialog = null;
		mBaseProgressDialog = new ProgressDialog(this);
		mBaseProgressDialog.setMessage(hint);
		mBaseProgressDialog.setIndeterminate(true);
		mBaseProgressDialog.setCancelable(true);
		mBaseProgressDialog.setCanceledOnTouchOutside(false);
		mBaseProgressDialog.show();
		mBaseProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// A first (non-repeated) back press closes the dialog; returning false keeps the
				// default key handling as well.
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getRepeatCount() == 0)) {
					closeProgressDailog();
				}
				return false;
			}
		});
	}
	
	/**
	 * 显示进度对话框
	 * @param hintId 消息字符串资源ID
	 */
	public void showProgressDialog(int hintId){
		if (!isFinishing())
			showProgressDialog(getString(hintId));
	}
	
	
	/**
	 * 设定进度条可取消
	 */
	public void setProgressDialogCancel(boolean bCancel){
		if(mBaseProgressDialog != null)
			mBaseProgressDialog.setCancelable(bCancel);
	}
	
	/**
	 * Replaces the back-key listener installed by showProgressDialog, but only on the dialog that
	 * currently exists; the next showProgressDialog builds a new dialog with the default listener.
	 */
	public void setProgressDialogBackListener(DialogInterface.OnKeyListener keylistener){
		mBaseProgressDialog.setOnKeyListener(keylistener);
	}
	
	/**
	 * 判断进度对话框是否显示
	 */
	public boolean isShowingProgressDialog(){
		return (mBaseProgressDialog != null &&  mBaseProgressDialog.isShowing());
	}

	/**
	 * 关闭进度对话框
	 */
	public void closeProgressDailog() {
		// Does nothing while the activity is finishing, which avoids dismissing a dialog whose
		// window is being torn down.
		if (mBaseProgressDialog != null && mBaseProgressDialog.isShowing()
				&& !isFinishing()) {
			mBaseProgressDialog.dismiss();
		}
	}
	
	/**
	 * 显示提示对话框
	 * 
	 * @param textId
	 *            消息字符串资源ID
	 */
	public void showHintDialog(int textId) {
		if (!isFinishing())
			showHintDialog(getString(textId));
	}

	/**
	 * 显示提示对话框
	 * 
	 * @param string
	 *            消息字符串
	 */
	public void showHintDialog(String string) {
		// Any hint dialog already showing is closed first, so a new message replaces an old one
		// instead of stacking on top of it.
		if (!isFinishing()) {
	        closeHintDailog();		
		        hintDialog = new SweetAlertDialog(this).setTitleText("提示")
				.setConfirmText("确定")
				.setContentText(string);
				hintDialog.show();
		}
	}
	
	/**
	 * 显示提示对话框
	 * @param title 标题
	 * @param string 消息字符串
	 */
	public void showHintDialog(String title, String string) {
		if (!isFinishing()) {
		       closeHintDailog();
				hintDialog = new SweetAlertDialog(this).setTitleText(title)
				.setConfirmText(getString(R.string.ok))
				.setContentText(string);
				hintDialog.show();
		}
	}
	
	/**
	 * 显示退出对话框
	 * @param string 消息字符串
	 */
	public void showExitHintDialog(String string) {
		// Confirming dismisses the dialog and restarts at ChangeTerminalActivity with a cleared
		// task. Any exception while building or showing the dialog is ignored.
		if (!isFinishing()) {
		       closeHintDailog();
		       try {
		    	   hintDialog = new SweetAlertDialog(this).setTitleText("提示")
					.setConfirmText("确定")
					.setContentText(string)
					  .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sDialog) {
							if (hintDialog != null && hintDialog.isShowing()) {
								hintDialog.dismiss();	
								}
							Intent intent = new Intent(BaseActivity.this, ChangeTerminalActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
							 startActivity(intent);							
						}
					});
		    	   hintDialog.show();
		      } catch (Exception e) {
		    	  
		       }
			}
	}
	
	/**
	 * 关闭提示对话框
	 */
	public void closeHintDailog() {
		if (hintDialog != null && hintDialog.isShowing() && !isFinishing()) {
			hintDialog.dismiss();
		}
	}


	@Override
	public boolean handleMessage(Message msg) {
		// Message code 100 carries a text in obj that is shown as a short toast. Returning false
		// lets the Handler's own handleMessage run too, and subclasses call this first before
		// handling their own codes.
		switch (msg.what) {
		case 100:
			String hint = msg.obj.toString();/*取提示信息*/
			Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();/*显示信息*/
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * 获取消息处理器
	 * @return 消息处理器
	 */
	public Handler getBaseHandler(){
		return mBaseHandler;
	}

	/*轮询开始*/
	private Timer mPollTimer = null;/*轮询定时器*/
	public boolean bJsonLock = false;/*Json锁,防止多次设置*/
	 private SmsService msgService;
	 
		ServiceConnection conn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Keeps the bound SmsService so onHttpSuccess can send the follow-up SMS.
				msgService = ((SmsService.MsgBinder) service).getService();
			}
		};
	 
	/**
	 * 获取锁
	 */
	public static boolean getLock(){
		return bLock;
	}
	
	private static boolean bLock = false;//透传锁

	
	/**
	 *启动轮询定时器，如果有原定时器则先取消原定时器 
	 * @param context
	 * @param period 间隔时间
	 */
	public void setPollTimer(final Context context, int period) {
		// Schedules a single run after period seconds (period 3 gives a delay of 3000 ms), not a
		// repeating one. Polling continues only because each "waiting" reply calls setPollTimer
		// again.
		stopPollTimer(); // 撤销原定时器
		mPollTimer = new Timer();
		mPollTimer.schedule(new TimerTask() {
			public void run() {
				// The request goes out from the main thread, which also gets its reply, so the
				// timer's thread keeps no message loop and ends when the timer is cancelled.
				mBaseHandler.post(new Runnable() {
					public void run() {
						JsonUtils.sendAsyncJsonHttp(context,JsonUtils.mJsonContent, BaseActivity.this);
					}
				});
			}
		}, period*1000);
	}
	

	/**
	 * 撤销定时器
	 */
	public void stopPollTimer() {
		// Cancelling and clearing the field makes repeated calls harmless and lets setPollTimer
		// start fresh.
		if (mPollTimer != null) {
			mPollTimer.cancel();
			mPollTimer = null;
		}
	}
	/*轮询结束*/
	

	/**
	 * 是否可更新进度条
	 */
	public boolean bUpdateProgressBar() {
		// Returns true only while lockBTime is 0.
		if (lockBTime == 0)
			return true;
		else
			return false;

	}
	

	private int lockBTime = 0;

	@Override
	public void onHttpStart() {
		
	}


	@Override
	public void onHttpFinish() {
	}
	
	@Override
	public void onHttpSuccess(int resultCode, String result) {
		LogUtil.log("onHttpSuccess " + "resultCode " + resultCode + " result " + result);
		// Any HTTP status other than 200 shows a generic failure hint and skips parsing. An empty
		// body or the literal "error" is ignored without any message.
		if (resultCode != HttpStatus.SC_OK) {
			showHintDialog("操作失败");
		} else {
			if(TextUtils.isEmpty(result) || result.equalsIgnoreCase("error")) 
		           return ;
			Gson gson =new Gson();
			CommandRspDto commandRspDto = gson.fromJson(result, CommandRspDto.class);
			String cause = commandRspDto.getCause();
			String command = commandRspDto.getCommand();
			// A non-zero period from the server replaces the interval used for the next poll; a
			// zero period keeps the previous interval.
			if(commandRspDto.getPeriod() != 0)/*更新后面轮询间隔时间*/
				JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
			int status =JsonUtils.convertStatus(commandRspDto.getStatus());
			if (command.equals("SettingRsp")) {
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:
					//成功
					int sendsms = commandRspDto.getSendsms();//是否需要发短信	
					//开始轮询
					JsonUtils.mJsonContent = JsonUtils.getPollSettingString();
		    		// After the setting is accepted, the poll request replaces the stored request
		    		// content, so each timer run asks for the setting result instead of resending
		    		// the setting. Polling starts only when an interval is known.
		    		if (JsonUtils.mJsonPeriod != 0)
		    			setPollTimer(this, JsonUtils.mJsonPeriod);
		    		/*设置成功，需要时发送短信*/
		    		if(sendsms == 1)
		    		   if(msgService.sendSMS(Utils.getCurrentBabyAddr(this,""), commandRspDto.getContent(), 0)){
		    		   }
					break;				
				// A rejected setting ends the command at once: the progress dialog closes, polling
				// stops and the server's cause is shown.
				case JsonUtils.COMMAND_FAIL:
					//失败
					closeProgressDailog();
			    	stopPollTimer();//停止发送
					settingFailure(cause);//回滚并显示对话框
					break;
				default:
					break;
				}	
				
			} else if (command.equals("GetSettingRsp")) {
				switch (status) {
				// Poll status 0 means the terminal applied the setting and 1 means it failed; both
				// end polling and report through the one-time result methods.
				case 0:
					//成功
					stopPollTimer();//停止发送
					closeProgressDailog();
					settingSuccess();//设置成功,同时显示
					break;				
				case 1:
					//失败
					stopPollTimer();//停止发送
					closeProgressDailog();//关闭进度设置框
					settingFailure(cause);//回滚并显示设置失败信息
					break;
				// Status 2 means the result is still pending: another single poll is scheduled and
				// the progress dialog stays open.
				case 2:
					//等待
					if (JsonUtils.mJsonPeriod != 0)
						setPollTimer(this, JsonUtils.mJsonPeriod);
					break;
				default:
					break;
				}	
			}
		}
		
	}


	@Override
	public void onHttpSuccess(int resultCode, File file) {
		LogUtil.log("onHttpSuccess "  + " ");
		// File downloads only report a non-200 status; a successful file is left to subclasses.
		if(resultCode != HttpStatus.SC_OK){
				showHintDialog("操作失败");
		}
	}

	@Override
	public void onHttpFailure(String reason, String throwString) {
		// The progress dialog always closes. A message appears only when there is no network (a
		// hint dialog) or when the error text mentions UnknownHostException (a toast sent through
		// handler code 100); other failures stay silent.
		LogUtil.log("onHttpFailure reason " + throwString);
		closeProgressDailog();
		if (!Utils.isNetworkAvailable(this)) {
			showHintDialog(R.string.network_err);
		}else if(throwString.contains("UnknownHostException")){
			mBaseHandler.obtainMessage(100, "服务器连不上").sendToTarget();
		} 		
	}
	
	/**
	 * Both getters read the current values from the application singleton on every call.
	 */
	public TerminalConfInfoJson getTempSettingData()
	{
		 return BabyMainApplication.getInstance().getTempSettingData();
	}
	
	public LoginRspDto getLoginData()
	{
		 return BabyMainApplication.getInstance().getLoginData();
	}
}
