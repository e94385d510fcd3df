/*
 * Background service that watches connectivity broadcasts and brings the push channel online once
 * a network is up. If push has not been set yet, it runs an HTTP chain: sendUUID asks for MQTT
 * parameters, onHttpSuccess stores the returned uuid and broker address and sends a push-setting
 * request, and a successful reply to that calls connectMqttServer. If push is already set, the
 * receiver calls connectMqttServer directly. When the shared BabyMainApplication.client is already
 * connected, connectMqttServer posts SUBSCRIBE so doSubscribe runs through mHandler. mContext is
 * set by the receiver and read by the later steps, so a broadcast must arrive first.
 */
package com.dorroro.baby.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.asyncHttp.AsyncHttpHelperInterface;
import com.dorroro.baby.http.MqttActionListener;
import com.dorroro.baby.http.MqttCallbackHandler;
import com.dorroro.baby.model.BabyData;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.model.MqttRspDto;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.LogUtil;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.android.service.MqttAndroidClient;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class NetworkMonitor extends Service implements AsyncHttpHelperInterface {
	/**
	 * Registered in onCreate; nulled after unregistering so onDestroy unregisters it at most once.
	 */
	private NetworkStateReceiver mNetworkStateReceiver = new NetworkStateReceiver();
	private Timer timer = new Timer();
	private TimerTask timerTaskSubscribe;
	private boolean bFirstStartNetwork = false;
	/**
	 * Counts push-setting requests since the last successful parameter reply. onHttpSuccess resets
	 * it and stops retrying once it exceeds 3.
	 */
	private int retryTimes = 0;
	/**
	 * Context from the latest connectivity broadcast; setPushCommand, doSubscribe and
	 * connectMqttServer's network check read it, so it stays null until a broadcast has arrived.
	 */
	private Context mContext; 
 
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate(); 
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); 
		registerReceiver(mNetworkStateReceiver, filter); 
		bFirstStartNetwork = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mNetworkStateReceiver != null) {
			LogUtil.log("network unregisterReceiver");
			unregisterReceiver(mNetworkStateReceiver);
			mNetworkStateReceiver = null;
		} 
	}

	private class NetworkStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Connected only when wifi or mobile reports CONNECTED; any other state, such as
			// CONNECTING, counts as disconnected.
			boolean bConnecting = false;
			mContext = context;
			// Any exception while handling the broadcast is logged by the catch below.
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) NetworkMonitor.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				// devices without wifi or mobile radio return no info for that type
				NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifiInfo != null && NetworkInfo.State.CONNECTED == wifiInfo.getState()) {
					bConnecting = true;
				}

				NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobileInfo != null && NetworkInfo.State.CONNECTED == mobileInfo.getState()) {
					bConnecting = true;
				}

				if (!bConnecting) {
					LogUtil.log("network disconnected");
					// The toast and the clearing of channel and user ids happen only while one of
					// this app's activities is on top.
					boolean bRuningFrontGround = isRunningForeground();
					if (bRuningFrontGround) {
						Toast.makeText(context, "您的网络连接已中断", Toast.LENGTH_LONG).show();
						BabyData data = BabyMainApplication.getInstance().getBabyData();
						data.setChannelId(null);
						data.setUserId(null);
					}
				} else {
					//need to send uuid to server firstly
					boolean bHasSetPush = Utils.hasSetPush(context);
					// Push not set: start with the uuid/parameter request, which reaches
					// connectMqttServer through onHttpSuccess.
					if (!bHasSetPush) {
						sendUUID();
					} else {
						connectMqttServer(context);
					}
				}
			} catch (Exception e) {
				LogUtil.log(e);
			}
		}

	}

	public String getTopActivityName(Context context) {
		String topActivityClassName = null;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for only the top task; a null or empty list leaves the result null.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			ComponentName topActivity = runningTaskInfos.get(0).topActivity;
			topActivityClassName = topActivity.getClassName();
		}
		return topActivityClassName;
	}

	public String getPackageName(Context context) {
		return context.getPackageName();
	}

	public boolean isRunningForeground() {
		String packageName = getPackageName(this);
		String topActivityClassName = getTopActivityName(this);
		// Foreground means the top activity's class name starts with this package name, e.g.
		// "com.dorroro.baby" matches "com.dorroro.baby.activity.X".
		if (packageName != null && topActivityClassName != null && topActivityClassName.startsWith(packageName)) {
			return true;
		} else {
			return false;
		}
	}



	/**
	 * Creates the shared client on first use with the address from Utils.getMqttAddress; that
	 * address is read only when the client is created.
	 */
	private void connectMqttServer(Context context) {
		if (!Utils.isNetworkAvailable(mContext)) {
			Toast.makeText(mContext, R.string.network_err, Toast.LENGTH_SHORT).show();
		} else {
			String clientId = JsonUtils.getClientId(context);
			if (BabyMainApplication.client == null) {
				BabyMainApplication.client = new MqttAndroidClient(context,
						Utils.getMqttAddress(context), clientId);
			}
			// Already connected: skip connecting and go straight to subscribing through the
			// handler.
			if (BabyMainApplication.client.isConnected()) {
				LogUtil.log("network already connected");
				mHandler.obtainMessage(SUBSCRIBE).sendToTarget();
			} else {
				MqttActionListener conListener = new MqttActionListener(context, mHandler,
                        MqttActionListener.Action.CONNECT, clientId, null);
				// Clean session, credentials, 60-second keep-alive and 60-second connection
				// timeout; the callback is set before connect is called.
				MqttConnectOptions conOpt = new MqttConnectOptions();
				// clean up
				conOpt.setCleanSession(true);
				// username
				conOpt.setUserName("MQTT_USERNAME");
				// password
				conOpt.setPassword("MQTT_PASSWORD".toCharArray());
				// keep alive
				conOpt.setKeepAliveInterval(60);
				// set the timeout
				conOpt.setConnectionTimeout(60);
				// set call back
				BabyMainApplication.client.setCallback(new MqttCallbackHandler(context));
				LogUtil.log("network connectMqttServer");
				// A synchronous MqttException goes to conListener, as asynchronous results do.
				try {
				// connect to server
				BabyMainApplication.client.connect(conOpt, null, conListener);
				}  catch (MqttException e) {
					conListener.onFailure(null, e);
				}
			}
		}
	}

	public void sendUUID() {
		String strUuid = JsonUtils.getSavedUuid(this);
		// Tells the request builder whether a uuid is saved: 0 when it is null or empty, 1
		// otherwise. The reply comes back in onHttpSuccess.
		int bNeedPre = 0;
		if (TextUtils.isEmpty(strUuid)) {
			bNeedPre = 0;
		} else {
			bNeedPre = 1;
		}
		String jsonString = JsonUtils.getUuidString(this, strUuid, bNeedPre);
		JsonUtils.sendAsyncJsonHttp(this, jsonString, this);
	}
	
	
	/**
	 * SUBSCRIBE runs doSubscribe; SUBSCRIBE_FAILURE only logs and does not retry.
	 */
	private static final int SUBSCRIBE = 25;
	private static final int SUBSCRIBE_FAILURE = 26;
	/**
	 * Created with no looper argument, so it runs on the thread that constructs the service. Each
	 * MqttActionListener is given it.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SUBSCRIBE: {
				doSubscribe();
				break;
			}
			case SUBSCRIBE_FAILURE: {
				LogUtil.log("MQTT_SUBSCRIBE_FAILURE：NO RETRY");
				break;
			}
			}
		}
	};
	
	
	
	/**
	 * Counts the request in retryTimes and records the client id as the last topic before sending.
	 * The reply is handled under SetPushRsp in onHttpSuccess.
	 */
	private void setPushCommand() {
		retryTimes++;
		Utils.setLastTopic(JsonUtils.getClientId(mContext));;
		String content = "";
		String jsonString = JsonUtils.getPushString(mContext, "", content);
		JsonUtils.sendAsyncJsonHttp(mContext, jsonString, this); 
	}
	
	private void doSubscribe() {
	    if (!Utils.isNetworkAvailable(this)) {
	        Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
	    } else {
	        try {
	            // The topic is the client id itself.
	            String topics = JsonUtils.getClientId(mContext); 
	            String clientId = JsonUtils.getClientId(this);
	            LogUtil.log("network doSubscribe");
	                MqttActionListener subListener = new MqttActionListener(this, mHandler,
	                        MqttActionListener.Action.SUBSCRIBE, clientId, topics);
	                // QoS 2 requests exactly-once delivery. A synchronous MqttException posts
	                // SUBSCRIBE_FAILURE instead of going through the listener.
	                BabyMainApplication.client.subscribe(topics,
	                        2, null, subListener);
	        } catch (MqttException e) {
				LogUtil.log(e);
	        	mHandler.obtainMessage(SUBSCRIBE_FAILURE).sendToTarget();
	        }
	        
	    }
	}
	
	
	@Override
	public void onHttpStart() {

	}

	@Override
	public void onHttpFinish() { 
	}

	@Override
	public void onHttpSuccess(int resultCode, String result) {
		Gson gson = new Gson(); 
		// Parsed once to read the command name, then again below into the type that command needs.
		CommandRspDto commandRspDto = gson.fromJson(result, CommandRspDto.class);
		String command = commandRspDto.getCommand();
		if (command.equals("GetMqttParameterRsp")) {
			MqttRspDto mqttRspDto = gson.fromJson(result, MqttRspDto.class);
			// A period of 0 keeps the previous JsonUtils.mJsonPeriod.
			if (mqttRspDto.getPeriod() != 0) {
				JsonUtils.mJsonPeriod = mqttRspDto.getPeriod();
			}
			int res = JsonUtils.convertStatus(mqttRspDto.getStatus());
			// Only COMMAND_SUCCESS is acted on; other statuses send nothing further.
			switch (res) {
			case JsonUtils.COMMAND_SUCCESS: {
				final String UUID_PRE_VALUE = "pre";
				// The uuid is saved under key "uuid" in the private "pre" file; commit writes it
				// synchronously.
				SharedPreferences sp = NetworkMonitor.this.getSharedPreferences(UUID_PRE_VALUE, MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				String uuid = mqttRspDto.getUUID();
				editor.putString("uuid", uuid);
				editor.commit();  

				
				String mqttAddress = "tcp://" + mqttRspDto.getIp() + ":"
						+ mqttRspDto.getPort();
				Log.v("Baby", "mqttAddress " + mqttAddress);
				Utils.setMqttAddress(this, mqttAddress);
				// Reset so this request counts as 1.
				retryTimes = 0;
				setPushCommand();
				
				break;
			}
			}
		} else if (command.equals("SetPushRsp")) {
			CommandRspDto response = gson.fromJson(result, CommandRspDto.class);
			int res = JsonUtils.convertStatus(response.getStatus());
			switch (res) {
			case JsonUtils.COMMAND_SUCCESS: {
				LogUtil.log("Baby", "push set ok");
				Utils.setPush(true);
				connectMqttServer(mContext);
				break;
			}
			case JsonUtils.COMMAND_FAIL: {
				//retry 3 times.
				if (retryTimes > 3) {
					Utils.setPush(false);
				} else {
					setPushCommand();
				}
				break;
			}   
			}
		} 
	 
		
		
	}

	@Override
	public void onHttpFailure(String reason, String throwable) {
	}

	@Override
	public void onHttpSuccess(int resultCode, File file) {
	}

}
