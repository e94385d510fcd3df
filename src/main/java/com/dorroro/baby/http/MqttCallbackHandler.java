/*
 * Keeps the shared MQTT client connected and subscribed, and turns incoming pass-through text
 * messages into broadcasts, notifications or a sync request. Connecting goes through
 * connectMqttServer, which registers an MqttActionListener bound to mHandler; a connect success
 * posts 25, and mHandler then calls doSubscribe, whose own listener reports back 26 or 27.
 * messageArrived decodes each payload, and outside demo mode handReceiverMsg picks a broadcast
 * action from the message's leading text. One prefix triggers an HTTP sync request whose reply
 * comes back in onHttpSuccess, which compares the new settings with the stored ones, broadcasts an
 * action for a change and stores the new data.
 */
package com.dorroro.baby.http;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorroro.baby.R;
import com.dorroro.baby.activity.CallReminderActivity;
import com.dorroro.baby.activity.ChangeTerminalActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.activity.VoiceActivity;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.asyncHttp.AsyncHttpHelperInterface;
import com.dorroro.baby.model.CommandRspDto;
import com.dorroro.baby.model.LoginRspDto;
import com.dorroro.baby.model.LoginTerminalConfJson;
import com.dorroro.baby.model.LoginTerminalInfoJson;
import com.dorroro.baby.model.NumberInfoJson;
import com.dorroro.baby.model.RequestLoginUserInfoJson;
import com.dorroro.baby.model.TerminalAutoAnswerCall;
import com.dorroro.baby.model.TerminalConfAlarm;
import com.dorroro.baby.model.TerminalConfCall;
import com.dorroro.baby.model.TerminalConfCustomSMS;
import com.dorroro.baby.model.TerminalConfReport;
import com.dorroro.baby.model.TerminalConfSleep;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.JsonUtils;
import com.dorroro.baby.utils.LogUtil;
import com.dorroro.baby.utils.StringUtil;

import java.io.File;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 透传信息接收、MQTT状态相关处理
 */
public class MqttCallbackHandler implements MqttCallback,AsyncHttpHelperInterface {

	private Context mContext;
	/**
	 * Number parsed from the most recent voice message; shownotification reads it, so
	 * handReceiverMsg must set it before calling that method.
	 */
	private String babyNum;

	public MqttCallbackHandler(Context context) {
		this.mContext = context;
	}

	/**
	 * Created with no Looper argument, so it is bound to the looper of the thread that constructs
	 * this object. 25 leads to subscribing, 26 and 28 are only logged, and 27 falls through to
	 * default.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 25:
				// connect success
				doSubscribe();
				break;

			case 28:
				Log.v("Baby", "mqttcallbackhandler HANDLER_WHAT_MQTT_CONNECT_FAILURE");
				break;
			case 26:
				Log.v("Baby", "mqttcallbackhandler HANDLER_WHAT_MQTT_SUBSCRIBE_FAILURE");
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void connectionLost(Throwable e) {
		// A reconnect is tried only when a cause is given and a network is available; otherwise
		// the loss is left alone.
		if (e != null) {
			LogUtil.log("mqtt connectionLost:" + e.toString());
			if (Utils.isNetworkAvailable(mContext)) {
				connectMqttServer(mContext);
			}
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken arg0) {

	}

	// 需要等待connect成功之后
	private void doSubscribe() {
		// Without a network only a toast is shown; no retry is scheduled, so the client stays
		// unsubscribed until the next connect success.
		if (!Utils.isNetworkAvailable(mContext)) {
			Toast.makeText(mContext, R.string.network_err, Toast.LENGTH_SHORT)
					.show();
		} else {
			// 订阅主题
			try {
				// Topic and client ID both come from getClientId, so the client subscribes to a
				// topic named after its own ID.
				String topics = JsonUtils.getClientId(mContext);
				String clientId = JsonUtils.getClientId(mContext);
				LogUtil.log("network doSubscribe");
				MqttActionListener subListener = new MqttActionListener(
						mContext, mHandler, MqttActionListener.Action.SUBSCRIBE, clientId, topics);
				// QoS 2 is MQTT's exactly-once level. The result arrives later on subListener,
				// which posts 27 or 26 to mHandler.
				BabyMainApplication.client
						.subscribe(topics, 2, null, subListener);
			} catch (MqttException e) {
				LogUtil.log(e);
				// A synchronous failure posts the same 26 as an asynchronous one, so both reach
				// the same handler branch.
				mHandler.obtainMessage(26)
						.sendToTarget();
			}
		}
	}

	private void connectMqttServer(Context context) {
		if (!Utils.isNetworkAvailable(mContext)) {
			Toast.makeText(mContext, R.string.network_err, Toast.LENGTH_SHORT)
					.show();
		} else {
			String clientId = JsonUtils.getClientId(context);

			// The client is created lazily and kept in a static field, so later calls reuse it,
			// and its server address and client ID are fixed at first creation.
			if (BabyMainApplication.client == null) {
				BabyMainApplication.client = new MqttAndroidClient(context,
						Utils.getMqttAddress(context), clientId);
			}
			// 已经连接了
			if (BabyMainApplication.client.isConnected()) {
				LogUtil.log("network already connected");
				// Posting 25 takes the same path as a fresh connect success, so an already
				// connected client is simply subscribed again.
				mHandler.obtainMessage(25).sendToTarget();
				return;
			}
			// This listener posts 25 on success and 28 on failure back to this object's mHandler.
			MqttActionListener mActionListener = new MqttActionListener(
					context, mHandler, MqttActionListener.Action.CONNECT, clientId, null);

			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(true);// true，表示服务器不保留客户
											// 端的连接记录，false时，表示会保留客户端的连接记录。
			options.setUserName("MQTT_USERNAME");// 用户名
			options.setPassword("MQTT_PASSWORD".toCharArray());// 密码
			options.setKeepAliveInterval(60);// 心跳包发送时间间隔
			// 设置超时时间 单位为秒
			options.setConnectionTimeout(60);

			// Each connect installs a new MqttCallbackHandler built from the same context in place
			// of the previous callback. Later messages and connection losses are then handled by
			// that instance, with its own Handler and babyNum.
			BabyMainApplication.client.setCallback(new MqttCallbackHandler(context));
			LogUtil.log("network connectMqttServer");

			try {
				BabyMainApplication.client
						.connect(options, null, mActionListener);
			} catch (MqttException e) {
				// Only a synchronous exception lands here; an asynchronous failure arrives through
				// mActionListener, which also posts 28.
				mHandler.obtainMessage(28).sendToTarget();
			}
		}
	}

	@Override
	public void messageArrived(String topicBack, MqttMessage message)
			throws Exception {
		// The payload bytes are decoded with the platform default charset, which on Android is
		// UTF-8.
		String msg = new String(message.getPayload());
		String msgString = "透传消息 message=" + msg;
		LogUtil.log(msgString);
		// In demo mode messages are only logged and never acted on.
		if (!BabyMainApplication.getInstance().isDemo()) {
			handReceiverMsg(msg);
		}
	}

	/**
	 * ntfId is always 0, so each new call reminder replaces the previous call reminder in the
	 * status bar.
	 */
	public void showCallRemindernotification(String text) {
		int ntfId = 0;// 同一个通知ID
		NotificationManager notifyMgr = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher, "",
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.notify_icon;
		String sound = "android.resource://" + mContext.getPackageName() + "/" + R.raw.a0;
		notification.sound = Uri.parse(sound);
		PendingIntent pendingIntent;
		Intent call_intent = new Intent();
		LoginRspDto loginData = BabyMainApplication.getInstance().getLoginData();

		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// The top activity of the foreground task decides where tapping the notification leads.
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(2);
		ComponentName topActivity = taskList.get(0).topActivity;
		// When logged in and the terminal-switching screen is not on top, a tap opens the call
		// reminder with the message text; otherwise it opens ChangeTerminalActivity.
		if ((loginData != null) && !topActivity.getClassName().contains("ChangeTerminalActivity")) {
			call_intent.setClass(mContext, CallReminderActivity.class);
			call_intent.setAction("CALL_REMINDER");
			call_intent.putExtra("call_reminder", text);
		} else {
			call_intent.setClass(mContext, ChangeTerminalActivity.class);
		}
		// Utils.id serves as the request code and is raised after each notification, so each
		// PendingIntent is distinct and FLAG_UPDATE_CURRENT does not rewrite the extras of an
		// earlier one.
		pendingIntent = PendingIntent.getActivity(mContext, Utils.id,
				call_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(mContext, "ss", text, pendingIntent);
		notifyMgr.notify(ntfId, notification);
		Utils.id++;
	}
	
	/**
	 * The notification ID is the matching terminal's position in the login terminal list, so each
	 * child's voice notification replaces only that child's earlier one; a number at index 2 gets
	 * ID 2. With no login data or no matching number, the ID stays 0 and the title stays null.
	 */
	public void shownotification(String text) {
		int ntfId = 0;// 同一个通知ID
		String nick_name = null;
		NotificationManager notifyMgr = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher,
				"有新留言", System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.notify_icon;
		String sound = "android.resource://" + mContext.getPackageName() + "/" + R.raw.a0;
		notification.sound = Uri.parse(sound);
		PendingIntent pendingIntent;
		Intent call_intent = new Intent();
		LoginRspDto loginData = BabyMainApplication.getInstance().getLoginData();
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(2);
		ComponentName topActivity = taskList.get(0).topActivity;
		if ((loginData != null) && !topActivity.getClassName().contains("ChangeTerminalActivity")) {
			call_intent.setClass(mContext, VoiceActivity.class);
			call_intent.setAction("RECORD");
			call_intent.putExtra("baby", babyNum);
		} else {
			call_intent.setClass(mContext, ChangeTerminalActivity.class);
		}
		pendingIntent = PendingIntent.getActivity(mContext, Utils.id,
				call_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (loginData != null) {
			List<RequestLoginUserInfoJson> terminals = loginData.getTerminals();
			for (RequestLoginUserInfoJson terminal : terminals) {
				// babyNum must be non-null here. The loop does not break, so if several entries
				// share the number the last one sets the ID and title.
				if (babyNum.equals(terminal.getPhonenum())) {

					ntfId = terminals.indexOf(terminal);
					nick_name = terminal.getNickName();
					// An empty nickname, or one equal to the default nickname string, is replaced
					// by the number itself as the title.
					if (TextUtils.isEmpty(nick_name) || nick_name.equals(mContext.getString(R.string.nick_name))) {
						nick_name = babyNum;
					}
					Log.v("Baby", "notifyNum " + ntfId);
				}
			}
		}
		notification.setLatestEventInfo(mContext, nick_name, text,
				pendingIntent);
		notifyMgr.notify(ntfId, notification);
		Utils.id++;
	}

	private void handReceiverMsg(String data) {
		Intent intent = new Intent();

		// Call reminders only show a notification; the intent keeps no action and is still
		// broadcast at the end.
		if (data.startsWith("未接来电号码") || data.startsWith("已接来电号码")) {
			showCallRemindernotification(data);
		} else if (data.startsWith(mContext.getString(R.string.receive_voice))
				&& FunctionMask.isSupportRecord(mContext)) {
			// The number is the second colon-separated field: for "a:b:c" it is "b". A message
			// without a colon throws ArrayIndexOutOfBoundsException here.
			babyNum = data.split(":")[1];
			ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(2);
			ComponentName topActivity = taskList.get(0).topActivity;
			Log.v("Baby", topActivity.getClassName());
			// When VoiceActivity is not on top, a notification is shown with the text before the
			// first comma. Either way RECORD is broadcast with the full message, which the voice
			// list and the map's unread count listen for.
			if (!topActivity.getClassName().contains("VoiceActivity")) {
				shownotification(data.split(",")[0]);
			}
			intent.setAction("RECORD");
			intent.putExtra("message", data);
			intent.putExtra("baby_number", babyNum);
		} else if (data.startsWith("定位成功")) {
			intent.setAction("DW_NEW");
		} else if (data.startsWith("GPS定位成功")) {
			intent.setAction("DW_NEW_GPS");
		} else if (data.startsWith("倾听成功")) {
			intent.setAction("JT");
		} else if (data.startsWith("休眠唤醒成功")) {
			intent.setAction("SLEEP_NOW");
		} else if (data.startsWith("设置成功")) {
			intent.setAction("setting");
		} else if (data.startsWith("请求同步,其他用户改变设置")) {
			// Without the stored login flag the method returns before any broadcast, so nothing at
			// all happens for this message.
			Boolean bLogin = mContext.getSharedPreferences("pre", Context.MODE_PRIVATE).getBoolean("login", false);
			if (bLogin == false) {
				return;
			}
			// 已登录时向服务器请求同步数据
			String reqsyncString = JsonUtils.getReqsyncString(mContext);
			// The reply arrives in this object's onHttpSuccess as a ReqSyncBackendRsp. This branch
			// sets no action, so the broadcast at the end carries an empty intent.
			JsonUtils.sendAsyncJsonHttp(mContext, reqsyncString, this);
		} else if (data.startsWith("同步成功")) {
			intent.setAction("sync");
		} else if (data.startsWith("注册成功")) {
			intent.setAction("reg");
		} else if (data.startsWith("激活成功")) {
			intent.setAction("activate");
			intent.putExtra("result", "SUCCESS");
		} else if (data.startsWith("设置及时送达成功")) {
			intent.setAction("MQTT");
		} else if (data.startsWith("清除计步信息成功")) {
			intent.setAction("clear_gsensor");
		}
		// Sent for every message that gets here, including ones that match no prefix, in which
		// case the intent has no action.
		mContext.sendBroadcast(intent);
	}

	/**
	 * http 回调 同步数据
	 */

	@Override
	public void onHttpStart() {
	}

	@Override
	public void onHttpFinish() {
	}

	@Override
	public void onHttpSuccess(int statusCode, String result) {

		// Empty results are ignored. The reply's command field decides whether it is parsed as a
		// sync reply or a push-setting reply.
		if (!TextUtils.isEmpty(result)) {
			Gson gson = new Gson();
			Log.v("Baby", "result " + result);
			CommandRspDto commandRspDto = gson.fromJson(result,
					CommandRspDto.class);
			String command = commandRspDto.getCommand();
			if (command.equals("ReqSyncBackendRsp")) {// 判断是否为同步

				LoginRspDto loginRspDto = gson
						.fromJson(result, LoginRspDto.class);
				loginRspDto.getCommand();
				// 如果status为1：转化成字串cause说明失败的原因
				int status = JsonUtils.convertStatus(loginRspDto.getStatus());
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:
					// 同步成功后应该通知新增加的号码
					// 同步成功后应该通知改变的配置
					LoginTerminalInfoJson terminalinfo = loginRspDto
							.getTerminalinfo();
					terminalinfo.getSoftedition();
					BabyMainApplication.getInstance()
							.getBabyData();
					SharedPreferences pre = mContext.getSharedPreferences(
							"pre", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = pre.edit();

					List<RequestLoginUserInfoJson> terminals = loginRspDto
							.getTerminals();
					// If several entries carry the description, the last one's number is the one
					// stored.
					for (RequestLoginUserInfoJson requestLoginUserInfoJson : terminals) {
						if ("terminal".equals(requestLoginUserInfoJson
								.getDescription())) {
							edit.putString("terminal_number_default",
									requestLoginUserInfoJson.getPhonenum());
						}
					}
					List<RequestLoginUserInfoJson> masters = loginRspDto.getMasters();
					for (RequestLoginUserInfoJson requestLoginUserInfoJson : masters) {
						if ("master".equals(requestLoginUserInfoJson
								.getDescription())) {
							edit.putString("main_mater_number",
									requestLoginUserInfoJson.getPhonenum());

						}
					}
					// commit writes synchronously, so both stored numbers are saved before the
					// comparison below.
					edit.commit();
					LoginRspDto oldLoginData = BabyMainApplication.getInstance()
							.getLoginData();
					// With no earlier login data, nothing is compared, broadcast or stored, so the
					// new result is not kept.
					if (oldLoginData != null) {
						LoginTerminalConfJson tempConfigs = oldLoginData
								.getConfigs();
						List<NumberInfoJson> familyInfo = tempConfigs
								.getFamilyInfo();
						List<TerminalConfReport> reports = tempConfigs
								.getReports();
						List<TerminalConfSleep> sleeps = tempConfigs
								.getSleeps();
						String sosnumber = tempConfigs.getSosnumber();
						TerminalConfCall allowcalls = tempConfigs
								.getAllowcalls();
						List<TerminalConfAlarm> alarms = tempConfigs
								.getAlarms();
						TerminalConfCustomSMS customsms = tempConfigs
								.getCustomsms();
						int gSensorAnswerCall = tempConfigs
								.getgSensorAnswerCall();
						TerminalAutoAnswerCall autoAnswer = tempConfigs
								.getAutoAnswer();

						// One intent is reused, and each detected change overwrites its action, so
						// only the last matching change is broadcast: if both reports and alarms
						// differ, only "alarm" is sent.
						Intent broadcastintent = new Intent();
						LoginTerminalConfJson newConfigs = loginRspDto
								.getConfigs();
						if (!newConfigs.getFamilyInfo().equals(familyInfo)) {
							broadcastintent.setAction("key_num");
						}
						if (!StringUtil.equals(newConfigs.getReports(), reports)) {
							broadcastintent.setAction("report");
						}
						if (!StringUtil.equals(newConfigs.getSleeps(), sleeps)) {
							broadcastintent.setAction("rest_time");
						}
						// A new SOS number counts as a change only when it is non-empty, so
						// clearing it sends no "sos".
						if (!TextUtils.isEmpty(newConfigs.getSosnumber())
								&& !newConfigs.getSosnumber().equals(sosnumber)) {
							broadcastintent.setAction("sos");
						}
						if (newConfigs.getAllowcalls().getType() != allowcalls
								.getType()
								|| !StringUtil.equals(newConfigs.getAllowcalls()
										.getAllowInfo(), allowcalls
										.getAllowInfo())) {
							broadcastintent.setAction("allow");
						}
						if (!StringUtil.equals(newConfigs.getAlarms(), alarms)) {
							broadcastintent.setAction("alarm");
						}
						// Custom SMS changes split into "saving_power" for energy saving and
						// "custom_sms" for low power or power on/off; "custom_sms" is set second,
						// so it wins when both differ.
						if (!StringUtil.equals(newConfigs.getCustomsms(),
								customsms)) {
							if (newConfigs.getCustomsms().getEnergysaving() != customsms
									.getEnergysaving()) {
								broadcastintent.setAction("saving_power");
							}
							if (newConfigs.getCustomsms().getLowpower() != customsms
									.getLowpower()
									|| newConfigs.getCustomsms().getPoweronoff() != customsms
											.getPoweronoff()) {
								broadcastintent.setAction("custom_sms");
							}
						}
						// Answer options are compared only when the function mask reports support
						// for them.
						if (FunctionMask.isSupportAnswerOption(mContext)) {
							if (newConfigs.getgSensorAnswerCall() != gSensorAnswerCall
									|| !StringUtil.equals(
											newConfigs.getAutoAnswer(),
											autoAnswer)) {
								broadcastintent.setAction("answer_option");
							}
						}
						// 服务器和终端配置是否一直
						if (oldLoginData.getTerminalinfo().getPush() != loginRspDto
								.getTerminalinfo().getPush()) {
							broadcastintent.setAction("sync_mqtt");
						}
						// Sent even when nothing changed, in which case the intent has no action.
						mContext.sendBroadcast(broadcastintent);
						// The raw JSON replaces the stored login data only after the comparison,
						// since the comparison reads the old data.
						BabyMainApplication.getInstance().setLoginData(result);
						Utils.setBabyData(mContext);
					}
					break;
				case JsonUtils.COMMAND_FAIL:
					// 同步失败的原因
					loginRspDto.getCause();
					break;
				}
			} else if (command.equals("SetPushRsp")) {
				CommandRspDto pushRspDto = gson.fromJson(result,
						CommandRspDto.class);
				pushRspDto.getCommand();
				// 如果status为1：转化成字串cause说明失败的原因
				int status = JsonUtils.convertStatus(pushRspDto.getStatus());
				switch (status) {
				case JsonUtils.COMMAND_SUCCESS:
					Log.v("Baby", "push set ok");
					// The push flag follows the server's status: true on success, false on
					// failure.
					Utils.setPush(true);
					break;
				case JsonUtils.COMMAND_FAIL:
					Utils.setPush(false);

					break;
				}
			}
		}
	}

	@Override
	public void onHttpSuccess(int statusCode, File file) {

	}

	@Override
	public void onHttpFailure(String result, String content) {

	}

}
