/*
 * Drives the map's interaction menu to reach the pedometer and listen-in screens, then checks what
 * each screen shows and what the platform received or stored for the first watch. Each test logs
 * in through the app first, because openFromMenu clicks on the map held in the map field. The
 * pedometer tests wait for the refresh toast before reading totals, and the switch goes through a
 * confirm dialog. The listen-in test checks number validation, the sleep-period block, the Monitor
 * request of an online watch and the SMS sent for an offline one.
 */
package com.dorroro.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorroro.baby.activity.Map2Activity;
import com.dorroro.baby.activity.setting.GsensorActivity;
import com.dorroro.baby.activity.setting.SettingJT;
import com.dorroro.baby.model.TerminalConfSleep;
import com.dorroro.baby.widget.MySlipSwitch;

/** The pedometer and the listen-in, both from the map's interaction menu. */
public class PedometerTest extends AppTestBase {

	/**
	 * Set by each test from loginThroughApp; openFromMenu clicks through it, and tests compare
	 * phone.top() with it to know the app is back on the map.
	 */
	private Map2Activity map;

	/** Opens the screen behind this item of the map's interaction menu. */
	private <T> T openFromMenu(int item, Class<T> screen) {
		map.findViewById(R.id.btn_hudong).performClick();
		// The menu opens as a popup window, so the item is looked up in the latest popup's content
		// view, not in the activity.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		// waitFor idles the phone and gives false after thirty seconds, so a screen that never
		// opens fails the assert instead of hanging the test.
		assertTrue(phone.waitFor(() -> screen.isInstance(phone.top())));
		return screen.cast(phone.top());
	}

	private GsensorActivity openPedometer() {
		GsensorActivity pedometer = openFromMenu(R.id.btn_gsensor, GsensorActivity.class);
		// Opening returns before the watch data arrives; waiting for the refresh toast makes a
		// total read afterwards show the fetched steps.
		assertTrue(phone.waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast())));
		return pedometer;
	}

	private static String total(GsensorActivity pedometer) {
		return ((TextView) pedometer.findViewById(R.id.tvView)).getText().toString();
	}

	/**
	 * The switch is driven with raw touch events, a down and an up at the same point and time,
	 * instead of performClick.
	 */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void weekStepsComeFromTheWatchAndClearingZeroesThem() {
		map = loginThroughApp();
		GsensorActivity pedometer = openPedometer();
		assertTrue(platform.lastRequest("GetGSensorInfo") != null);
		// The total has a line break between its label and its count; 31340 is the week the
		// platform reports for the watch.
		assertEquals("本周累计\n31340步", total(pedometer));

		pedometer.findViewById(R.id.image_del).performClick();
		assertTrue(phone.waitFor(() -> "本周累计\n0步".equals(total(pedometer))));
		assertEquals("清除计步信息成功", ShadowToast.getTextOfLatestToast());
		// The clear reaches the platform: entry 5 of the first watch's stored steps array is zero
		// afterwards.
		assertEquals(0, platform.watchState(platform.watch(0)).getAsJsonArray("steps").get(5).getAsInt());

		// the cleared week is what the screen shows when opened again today
		pedometer.findViewById(R.id.title_layout).performClick();
		// The title bar click leaves the screen; the wait makes sure the map is on top before the
		// menu is used again.
		assertTrue(phone.waitFor(() -> phone.top() == map));
		GsensorActivity again = openFromMenu(R.id.btn_gsensor, GsensorActivity.class);
		// Read right after opening, without waiting for the refresh toast.
		assertEquals("本周累计\n0步", total(again));
	}

	@Test
	public void theSwitchSendsThePedometerSetting() {
		map = loginThroughApp();
		GsensorActivity pedometer = openPedometer();
		MySlipSwitch on = (MySlipSwitch) pedometer.findViewById(R.id.gsensor_switch);
		assertTrue(on.isShown());
		assertTrue(on.getSwitchState());

		tap(on);
		// Cancel must leave the switch on and send no Setting request at all.
		assertTrue(MoreTest.dialogText().contains("是否关闭儿童机的计步器功能?"));
		MoreTest.clickInDialog(app.getString(R.string.cancel));
		assertTrue(on.getSwitchState());
		assertNull(platform.lastRequest("Setting"));

		tap(on);
		MoreTest.clickInDialog(app.getString(R.string.ok));
		assertTrue(phone.waitFor(() -> platform.lastRequest("Setting") != null));
		// Confirming sends Setting with gSensor 0; after the success toast the switch, the login
		// data and the platform's copy all show it off.
		assertEquals(0, platform.lastRequest("Setting").get("gSensor").getAsInt());
		assertTrue(phone.waitFor(() -> app.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(on.getSwitchState());
		assertEquals(0, app.getLoginData().getConfigs().getgSensor());
		assertEquals(0, platform.watchState(platform.watch(0)).getAsJsonObject("configs").get("gSensor").getAsInt());
	}

	/**
	 * Replaces the login data's sleep periods: none when false, otherwise one everyday ("*")
	 * period from five minutes ago to an hour later, so now lies inside it. At 10:00 this gives
	 * 09:55-10:55; at 23:58 it gives 23:53-00:53.
	 */
	private void sleepsNow(boolean asleep) {
		ArrayList<TerminalConfSleep> sleeps = new ArrayList<TerminalConfSleep>();
		if (asleep) {
			TerminalConfSleep sleep = new TerminalConfSleep();
			Calendar time = Calendar.getInstance();
			time.add(Calendar.MINUTE, -5);
			sleep.setStarttime(new SimpleDateFormat("HH:mm").format(time.getTime()));
			time.add(Calendar.MINUTE, 65);
			sleep.setEndtime(new SimpleDateFormat("HH:mm").format(time.getTime()));
			sleep.setDate("*");
			sleeps.add(sleep);
		}
		app.getLoginData().getConfigs().setSleeps(sleeps);
	}

	@Test
	public void listenInSendsTheNumberEndsByPushOrPollAndKeepsItInTheHistory() {
		map = loginThroughApp();
		// Cleared first so the two input errors below come up before any sleep check.
		sleepsNow(false);
		SettingJT jt = openFromMenu(R.id.btn_jt, SettingJT.class);
		EditText number = (EditText) jt.findViewById(R.id.jt_number);
		assertEquals("", number.getText().toString());
		jt.findViewById(R.id.btn_update).performClick();
		// An empty number gives the invalid-data toast and a five-digit one the format error.
		assertEquals(app.getString(R.string.data_invalidate), ShadowToast.getTextOfLatestToast());
		number.setText("12345");
		jt.findViewById(R.id.btn_update).performClick();
		assertEquals(app.getString(R.string.number_call_fomat_err), ShadowToast.getTextOfLatestToast());
		// A valid number during a sleep period is stopped with the in-sleep toast, and no Monitor
		// request goes out.
		sleepsNow(true);
		number.setText("13912345679");
		jt.findViewById(R.id.btn_update).performClick();
		assertEquals(app.getString(R.string.terminal_in_sleep), ShadowToast.getTextOfLatestToast());
		assertNull(platform.lastRequest("Monitor"));

		sleepsNow(false);
		jt.findViewById(R.id.btn_update).performClick();
		assertTrue(phone.waitFor(() -> platform.lastRequest("Monitor") != null));
		// Out of a sleep period the number is sent as monitornum; after the success toast the
		// screen closes back to the map.
		assertEquals("13912345679", platform.lastRequest("Monitor").get("monitornum").getAsString());
		assertTrue(phone.waitFor(() -> app.getString(R.string.jt_success).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(phone.waitFor(() -> phone.top() == map));

		// the number comes back from this watch's history; an offline watch gets it by SMS and the poll ends it
		platform.setWatchOnline(platform.watch(0), false);
		SettingJT again = openFromMenu(R.id.btn_jt, SettingJT.class);
		assertEquals("13912345679", ((EditText) again.findViewById(R.id.jt_number)).getText().toString());
		// The down arrow shows once this watch has a number in its history.
		assertEquals(View.VISIBLE, again.findViewById(R.id.ib_down_arrow).getVisibility());
		again.findViewById(R.id.btn_update).performClick();
		assertTrue(phone.waitFor(() -> phone.top() == map));
		// Offline, the app texts the watch instead; Robolectric's SmsManager shadow records the
		// "#Monitor#<watch>#" message.
		assertTrue(phone.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
		assertEquals("#Monitor#" + platform.watch(0) + "#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}
}
