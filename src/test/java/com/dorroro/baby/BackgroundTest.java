/*
 * Exercises the app's background work against the platform that the base class starts:
 * connectivity broadcasts that drive push setup, MQTT pushes turned into notifications and
 * broadcasts, the SMS service's send and result paths, and the update service's version check
 * through to the installer. Helpers fake the network state, collect the actions of the broadcasts
 * the app has sent, search view trees for text and read UpdateService's private fields by
 * reflection. Most steps poll with phone.waitFor until the platform or the app reaches the awaited
 * state, and call phone.idle where a broadcast or pending intent must run first.
 */
package com.dorroro.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorroro.baby.activity.CallReminderActivity;
import com.dorroro.baby.activity.ChangeTerminalActivity;
import com.dorroro.baby.activity.ShowSysMessageActivity;
import com.dorroro.baby.activity.setting.TempSettingRestTime;
import com.dorroro.baby.http.MqttCallbackHandler;
import com.dorroro.baby.http.SmsService;
import com.dorroro.baby.http.UpdateService;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** The background parts: network monitor, MQTT push handling, SMS service, update service. */
public class BackgroundTest extends AppTestBase {

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Returns the action of every broadcast Robolectric recorded for the app, in send order, so a
	 * test can check the latest one at the last index; the record keeps growing over a test unless
	 * clearBroadcastIntents is called, as checkVersion does.
	 */
	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	/** A returning user opens the app: the login screen starts the monitor, which sets up push. */
	private String pushReady() {
		// loggedIn leaves the session and prefs of a login, so the launch lands on the login
		// screen as for a returning user.
		loggedIn();
		prefs().edit().putBoolean("agree", true).commit();
		phone.launch();
		assertTrue(phone.waitFor(() -> phone.top() instanceof ChangeTerminalActivity));
		// Exactly one subscription marks the end of the first push setup; the uuid is read only
		// after that wait, so it is the one that setup saved.
		assertTrue(phone.waitFor(() -> platform.subscriptions().size() == 1));
		return prefs().getString("uuid", null);
	}

	/**
	 * Replaces what Robolectric reports with one mobile network, connected or not, and clears the
	 * active network when it is down, then sends CONNECTIVITY_ACTION so the app's receiver reacts;
	 * the 100 ms idle lets that receiver run before the caller asserts.
	 */
	private void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(
				up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(up ? mobile : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		phone.idle(100);
	}

	@Test
	public void networkMonitorSetsUpPushAndRenewsItWhenTheNetworkReturns() {
		String uuid = pushReady();
		// The first setup asked for MQTT parameters with FirstGetUUID 0 and registered push for
		// the first watch under the saved uuid, on topic Android/ plus that uuid.
		JsonObject ask = platform.lastRequest("GetMqttParameter");
		assertEquals(0, ask.get("FirstGetUUID").getAsInt());
		assertEquals(uuid, platform.lastRequest("SetPush").get("uuid").getAsString());
		assertEquals(platform.watch(0), platform.lastRequest("SetPush").get("terminalphonenum").getAsString());
		assertEquals("Android/" + uuid, platform.subscriptions().get(0));

		// A lost network shows the toast; its return makes the app subscribe a second time, while
		// the last GetMqttParameter request stays equal to the one captured above.
		network(false);
		assertEquals("您的网络连接已中断", ShadowToast.getTextOfLatestToast());
		network(true);
		assertTrue(phone.waitFor(() -> platform.subscriptions().size() == 2));
		assertEquals("push is set: no new ask", ask, platform.lastRequest("GetMqttParameter"));
	}

	@Test
	public void pushesReachTheirScreensAndALostConnectionComesBack() throws Exception {
		// Waits for both SetPush and a subscription, then idles 500 ms more before the platform
		// sends its first push.
		loginThroughApp();
		assertTrue(phone.waitFor(() -> platform.lastRequest("SetPush") != null && !platform.subscriptions().isEmpty()));
		phone.idle(500);
		// A call reminder push is expected to yield one notification whose tap opens
		// CallReminderActivity, with reminder text that begins with a fixed prefix followed by the
		// account number.
		platform.watchCallReminder(platform.watch(0), false);
		assertTrue(phone.waitFor(() -> shadowOf(notifications()).size() == 1));
		Notification call = shadowOf(notifications()).getAllNotifications().get(0);
		Intent tap = shadowOf(call.contentIntent).getSavedIntent();
		assertEquals(CallReminderActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getStringExtra("call_reminder").startsWith("未接来电号码" + platform.account()));

		// another phone changes the SOS number: the app resyncs and tells the SOS screen
		platform.otherPhoneChangesSetting(platform.watch(0), "sosnumber", new JsonPrimitive("13600000000"));
		// The resync shows up as the new SOS number in the app's login data, plus a "sos"
		// broadcast.
		assertTrue(phone.waitFor(() -> "13600000000".equals(app.getLoginData().getConfigs().getSosnumber())));
		assertTrue(broadcasts().contains("sos"));

		// The count taken before the drop is the index of the first new subscription, so the topic
		// read there belongs to the reconnect.
		int subscribed = platform.subscriptions().size();
		platform.dropPushConnections();
		assertTrue("it connects and subscribes again", phone.waitFor(() -> platform.subscriptions().size() > subscribed));
		String topic = platform.subscriptions().get(subscribed);
		assertEquals("Android/" + prefs().getString("uuid", null), topic);

		// A handler built directly takes each push text; every row pairs a text with the broadcast
		// action it must cause, checked at once against the latest broadcast.
		MqttCallbackHandler handler = new MqttCallbackHandler(app);
		String[][] table = { { "定位成功", "DW_NEW" }, { "GPS定位成功", "DW_NEW_GPS" }, { "倾听成功", "JT" },
				{ "休眠唤醒成功", "SLEEP_NOW" }, { "设置成功", "setting" }, { "同步成功", "sync" }, { "注册成功", "reg" },
				{ "激活成功", "activate" }, { "设置及时送达成功", "MQTT" }, { "清除计步信息成功", "clear_gsensor" } };
		for (String[] row : table) {
			handler.messageArrived(topic, new MqttMessage(row[0].getBytes(StandardCharsets.UTF_8)));
			List<String> sent = broadcasts();
			assertEquals(row[1], sent.get(sent.size() - 1));
		}

		// in demo mode (the login screen's demo button) pushes are dropped
		app.setDemo(true);
		// With demo mode on, a push that would broadcast above adds nothing, seen as an unchanged
		// count.
		int count = broadcasts().size();
		handler.messageArrived(topic, new MqttMessage("设置成功".getBytes(StandardCharsets.UTF_8)));
		assertEquals(count, broadcasts().size());
	}

	/**
	 * Depth-first search of a view tree for a TextView whose whole text equals the given one,
	 * stopping at the first match; a leaf that is neither a matching TextView nor a group gives
	 * false. Example: a dialog's decor view holding a frame that holds the message TextView is
	 * matched two levels down.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void smsServiceTextsTheWatchAndTheScreenHearsTheResult() throws Exception {
		loggedIn();
		// With the watch set offline, pressing the rest-time screen's update button is expected to
		// send an SMS to the watch number with the text #XM#, the number and #.
		platform.setWatchOnline(platform.watch(0), false);
		TempSettingRestTime screen = phone.open(new Intent(app, TempSettingRestTime.class), null);
		screen.findViewById(R.id.btn_update).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertTrue(phone.waitFor(() -> sms.getLastSentTextMessageParams() != null));
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		assertEquals(platform.watch(0), sent.getDestinationAddress());
		assertEquals("#XM#" + platform.watch(0) + "#", sent.getText());

		// Firing the sent intent with a generic failure shows a dialog holding sms_send_fail;
		// firing the delivery intent with no service shows the same text as a toast.
		sent.getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		phone.idle(200);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() && shows(dialog.getWindow().getDecorView(), app.getString(R.string.sms_send_fail)));
		sent.getDeliveryIntent().send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
		phone.idle(200);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.sms_send_fail)));

		// An empty destination or empty text makes sendSMS return false; clearing the last message
		// first is what lets the final null check prove nothing was sent.
		SmsService service = phone.service(SmsService.class.getName());
		sms.clearLastSentTextMessageParams();
		assertFalse(service.sendSMS("", "#XM#", 0));
		assertFalse(service.sendSMS(platform.watch(0), "", 0));
		phone.idle(200);
		assertNull(sms.getLastSentTextMessageParams());
	}

	/**
	 * Starts UpdateService with the checkversion action, waits for the given result broadcast,
	 * then clears the record so the next call cannot be satisfied at once by an older action.
	 */
	private void checkVersion(String action) {
		app.startService(new Intent(app, UpdateService.class).setAction("checkversion"));
		assertTrue(action, phone.waitFor(() -> broadcasts().contains(action)));
		shadowOf(app).clearBroadcastIntents();
	}

	/**
	 * Reads a private field declared on UpdateService itself, so the test can build the XML with
	 * the service's own root tag and find its download id and APK name; an undeclared name throws
	 * NoSuchFieldException.
	 */
	private static Object field(UpdateService service, String name) throws Exception {
		Field field = UpdateService.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(service);
	}

	@Test
	public void updateCheckReadsTheAppInfoAndOffersTheDownload() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UpdateService service = phone.service(UpdateService.class.getName());
		String head = (String) field(service, "XML_HEAD");
		String xml = "/filefactory/info/appinfo.xml";
		// With no app info file on the platform yet, the check ends in checkversion_error.
		checkVersion("checkversion_error");

		// the app is V1.0 (its manifest)
		platform.putFile(xml, ("<" + head + ">V1.0<hint>明天维护</hint></" + head + ">").getBytes(StandardCharsets.UTF_8));
		checkVersion("no_update");
		Notification note = shadowOf(notifications()).getNotification(R.layout.sys_msg_notification);
		assertNull(shadowOf(note.contentIntent).getSavedIntent().getComponent());

		String news = "系统将于本周六凌晨两点至六点升级维护，期间定位、设置和语音留言暂停使用，升级完成后自动恢复，给您带来不便敬请谅解。";
		// A higher version gives update_soft; the notification then opens ShowSysMessageActivity
		// showing the hint text.
		platform.putFile(xml, ("<" + head + ">V1.1<hint>" + news + "</hint></" + head + ">").getBytes(StandardCharsets.UTF_8));
		checkVersion("update_soft");
		note = shadowOf(notifications()).getNotification(R.layout.sys_msg_notification);
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(ShowSysMessageActivity.class.getName(), tap.getComponent().getClassName());
		ShowSysMessageActivity shown = phone.open(tap, null);
		assertEquals(news, ((TextView) shown.findViewById(R.id.show_msg)).getText().toString());
		phone.back();

		// After going back, the latest dialog offers the soft update; its OK button enqueues one
		// download from /filefactory/info/ plus APK_NAME on the platform's host and port to
		// Download/ plus APK_NAME, typed as an APK.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(shows(dialog.getWindow().getDecorView(), app.getString(R.string.soft_update)));
		dialog.findViewById(R.id.btn_ok).performClick();
		phone.idle(200);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request request = shadowOf(dm).getRequest((Long) field(service, "downloadId"));
		String apk = (String) field(service, "APK_NAME");
		assertEquals("http://" + platform.hostPort() + "/filefactory/info/" + apk, shadowOf(request).getUri().toString());
		assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/" + apk));
		assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());

		// the phone's download manager finishes: the installer opens on the file
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
				(Long) field(service, "downloadId")));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(shadowOf(request).getDestination(), install.getData());
	}
}
