/*
 * Exercises the map screen after a login: the position overlay, locating the watch online, by SMS
 * and in power saving, day traces picked from the calendar popup, missed-call reminders, the title
 * bar, zoom, map type and log-out. Tests compare what the views show with the watch state the
 * platform holds, read through positions() and lastPosition(). The static helpers texts, tap,
 * dialog, touch and centre walk or drive views and are also used by FenceTest. Several tests clear
 * the application's static loginData by reflection to reproduce a process restart that lost the
 * login.
 */
package com.dorroro.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.dorroro.baby.activity.CallReminderActivity;
import com.dorroro.baby.activity.ChangeTerminalActivity;
import com.dorroro.baby.activity.Map2Activity;
import com.dorroro.baby.activity.TerminalsListActivity;
import com.dorroro.baby.activity.TraceListActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** The map screen's jobs, from the map against the stand-in platform. */
public class MapTest extends AppTestBase {

	/** Every text shown under the view, one per line. */
	static String texts(View view) {
		// Depth first, parent before children; only TextViews that are shown add their text, each
		// followed by a newline, so an exact comparison such as the overlay check needs the
		// trailing newline.
		StringBuilder all = new StringBuilder();
		if (view instanceof TextView && view.isShown()) {
			all.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}

	/** Taps the view whose text is the given one. */
	static void tap(View root, String text) {
		// Fails with a message naming the text when no view matches, rather than with a
		// NullPointerException on the click.
		View found = find(root, text);
		assertNotNull("a view says " + text, found);
		found.performClick();
	}

	/**
	 * Pre-order search for the first TextView whose whole text equals the given one; unlike texts
	 * it checks no visibility, so a hidden match can be returned.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Decor view of the latest dialog, whether or not it is still showing.
	 */
	static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	View popup() {
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/**
	 * Down and up share one downTime, so the view sees a single press; holdMillis passes on the
	 * test's phone between them, 0 for a tap in pickDay and 1500 for a long press in FenceTest.
	 */
	static void touch(View view, float x, float y, long holdMillis, AppTestBase test) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		test.phone.idle(holdMillis);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	static LatLng centre(Activity screen) {
		// Target of the camera of the map view in the given screen, in degrees.
		return ((MapView) screen.findViewById(R.id.bmapsView)).getMap().getCameraPosition().target;
	}

	private JsonArray positions() {
		return platform.watchState(platform.watch(0)).getAsJsonArray("positions");
	}

	private JsonObject lastPosition() {
		// Throws when the platform holds no positions, since the index is then -1.
		return positions().get(positions().size() - 1).getAsJsonObject();
	}

	private boolean mapShows(Map2Activity map, String text) {
		return texts(map.findViewById(R.id.bmapsView)).contains(text);
	}

	@Test
	public void theMapShowsTheLastPositionAndARestartWithoutLoginCentresThereThenLogsIn() throws Exception {
		Map2Activity map = loginThroughApp();
		JsonObject last = lastPosition();
		assertTrue(phone.waitFor(() -> mapShows(map, last.get("time").getAsString())));
		// The overlay texts in view order: fix type, time, address and accuracy, each ending in a
		// newline.
		assertEquals("GPS定位\n" + last.get("time").getAsString() + "\n上海市浦东新区张江路\n定位精度：10米\n",
				texts(map.findViewById(R.id.bmapsView)));
		assertEquals(R.drawable.ic_marker_battery4,
				shadowOf(map.findViewById(R.id.battery_image).getBackground()).getCreatedFromResId());
		// the camera ends on the watch
		assertTrue(phone.waitFor(() -> Math.abs(centre(map).latitude - last.get("lat").getAsDouble()) < 0.0001
				&& Math.abs(centre(map).longitude - last.get("lon").getAsDouble()) < 0.0001));

		// the app's process restarts on the map, which lost the login: the map centres on the saved
		// position, then the login screen opens
		map.finish();
		phone.step();
		// The field is static, so set(null, null) clears it for the whole application, as a
		// process restart would.
		Field loginData = app.getClass().getDeclaredField("loginData");
		loginData.setAccessible(true);
		loginData.set(null, null);
		Map2Activity again = phone.open(new Intent(app, Map2Activity.class), null);
		// Lets the main looper run 500 ms so the new map can move its camera before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(last.get("lat").getAsDouble(), centre(again).latitude, 0.0001);
		assertEquals(last.get("lon").getAsDouble(), centre(again).longitude, 0.0001);
		assertTrue(phone.waitFor(() -> phone.top() instanceof ChangeTerminalActivity));
	}

	@Test
	public void locateNowMovesTheMarkerToTheWatchsNewFix() {
		Map2Activity map = loginThroughApp();
		phone.idle(500);
		// Counted first so the wait below can tell a new fix from the ones already stored.
		int before = positions().size();
		map.findViewById(R.id.btn_location).performClick();
		popup().findViewById(R.id.btn_shoubiao).performClick();
		assertTrue(phone.waitFor(() -> positions().size() > before && mapShows(map, "GPS定位")
				&& mapShows(map, lastPosition().get("time").getAsString())));
		assertEquals(app.getString(R.string.location_cmd_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locateNowSendsTheCommandBySmsToAnOfflineWatchAndPollsAndRefinesItsFix() {
		// Offline, the app must reach the watch by SMS instead of through the platform.
		platform.setWatchOnline(platform.watch(0), false);
		Map2Activity map = loginThroughApp();
		map.findViewById(R.id.btn_location).performClick();
		popup().findViewById(R.id.btn_shoubiao).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertTrue(phone.waitFor(() -> sms.getLastSentTextMessageParams() != null));
		assertEquals(platform.watch(0), sms.getLastSentTextMessageParams().getDestinationAddress());
		// The text carries the watch number between "#" marks after the command name.
		assertEquals("#GpsLocation#" + platform.watch(0) + "#", sms.getLastSentTextMessageParams().getText());
		// the first fix is a base-station one, which the GPS fix then refines
		assertTrue(phone.waitFor(() -> mapShows(map, "基站定位") && mapShows(map, "上海市浦东新区科苑路")));
		assertTrue(phone.waitFor(() -> mapShows(map, "GPS定位") && mapShows(map, "上海市浦东新区张江路")));
		// the polls leave no timer thread in a message loop
		assertFalse(SettingsTest.timerLoops());
	}

	@Test
	public void aWatchInPowerSavingIsNotLocated() {
		JsonObject customsms = new JsonObject();
		customsms.addProperty("energysaving", 1);
		// Another phone turns on energysaving, so the app refuses to locate and sends no
		// GpsLocation request.
		platform.otherPhoneChangesSetting(platform.watch(0), "customsms", customsms);
		Map2Activity map = loginThroughApp();
		map.findViewById(R.id.btn_location).performClick();
		popup().findViewById(R.id.btn_shoubiao).performClick();
		assertTrue(texts(dialog()).contains(app.getString(R.string.dw_shengdian)));
		assertEquals(null, platform.lastRequest("GpsLocation"));
	}

	private void pickDay(Map2Activity map, Calendar day) {
		map.findViewById(R.id.btn_jianhu).performClick();
		popup().findViewById(R.id.btn_zj).performClick();
		// Lets the calendar popup lay out before its size is used for touch positions.
		phone.idle(100);
		View calendar = popup().findViewById(R.id.calendar);
		Calendar now = Calendar.getInstance();
		// Month distance from now to the target day; Calendar months count from 0, so from
		// December to the next January it is 1*12 + 0 - 11 = 1, one right click.
		int months = (day.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - now.get(Calendar.MONTH);
		for (; months < 0; months++) {
			popup().findViewById(R.id.calendarLeft).performClick();
		}
		for (; months > 0; months--) {
			popup().findViewById(R.id.calendarRight).performClick();
		}
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Cell in a grid of seven columns: the days before the 1st (0 for a Sunday) plus the day
		// minus one; a month starting on Wednesday gives 3, so the 10th is cell 12, column 5, row
		// 1.
		int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
		// x is the middle of the column; y adds 1.5 rows instead of 0.5, skipping the first of
		// seven equal rows, so cell 12 lands at 2.5 sevenths of the height.
		touch(calendar, calendar.getWidth() / 7f * (cell % 7 + 0.5f), calendar.getHeight() / 7f * (cell / 7 + 1.5f), 0, this);
	}

	@Test
	public void dayTraceShowsWalksAndListsThePoints() {
		Map2Activity map = loginThroughApp();
		phone.idle(500);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime());
		pickDay(map, yesterday);
		// The record bar appears once the trace has loaded.
		assertTrue(phone.waitFor(() -> map.findViewById(R.id.record_bar).isShown()));
		// The history request ends at the last second of the chosen day.
		assertEquals(day + " 23:59:59", platform.lastRequest("GetGpsLocationHistory").get("stoptime").getAsString());
		assertEquals("共有5个轨迹记录,相同经纬度的轨迹点会被覆盖", ShadowToast.getTextOfLatestToast());
		assertTrue(mapShows(map, day + " 18:20:55\n上海市浦东新区碧波路"));
		// Previous steps back to the earlier point; next returns to the latest one.
		map.findViewById(R.id.previous).performClick();
		assertTrue(mapShows(map, day + " 16:50:21\n上海市浦东新区世纪公园"));
		phone.idle(600);
		map.findViewById(R.id.next).performClick();
		assertTrue(mapShows(map, day + " 18:20:55\n上海市浦东新区碧波路"));

		map.findViewById(R.id.guijilist).performClick();
		phone.step();
		TraceListActivity list = (TraceListActivity) phone.top();
		ListView rows = (ListView) list.findViewById(R.id.listView);
		assertEquals(5, rows.getCount());
		// A refresh asks again and must keep the same five rows.
		shadowOf(list).clickMenuItem(R.id.menu_refesh);
		assertTrue(phone.waitFor(() -> !list.isShowingProgressDialog()));
		assertEquals(5, rows.getCount());
		// Picking row 1 closes the list and shows that point on the map.
		shadowOf(rows).performItemClick(1);
		phone.step();
		assertTrue(phone.top() == map);
		assertTrue(mapShows(map, day + " 16:50:21\n上海市浦东新区世纪公园"));

		// Back closes the trace
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The guide bar is back and the trace point is gone.
		assertTrue(map.findViewById(R.id.guide_bar).isShown());
		assertFalse(mapShows(map, "世纪公园"));
	}

	@Test
	public void aDayWithoutTraceSaysSoAndBackStillOffersToLogOut() {
		Map2Activity map = loginThroughApp();
		phone.idle(500);
		Calendar nextMonth = Calendar.getInstance();
		nextMonth.add(Calendar.MONTH, 1);
		// A day next month has no trace, so a dialog says so; once it is dismissed, Back still
		// reaches the log-out question.
		pickDay(map, nextMonth);
		assertTrue(phone.waitFor(() -> texts(dialog()).contains("当日没有轨迹数据")));
		ShadowDialog.getLatestDialog().dismiss();
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(texts(dialog()).contains("是否退出该登录账号?"));
	}

	@Test
	public void aMissedCallNotificationOpensWhereTheWatchWas() throws Exception {
		Map2Activity map = loginThroughApp();
		subscribed();
		// The platform reports a missed call, which the subscribed app turns into exactly one
		// notification.
		platform.watchCallReminder(platform.watch(0), false);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(phone.waitFor(() -> shadowOf(notifications).size() == 1));
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// Opens the screen the notification's pending intent would start.
		CallReminderActivity reminder = phone.open(shadowOf(notification.contentIntent).getSavedIntent(), null);
		JsonArray calls = platform.watchState(platform.watch(0)).getAsJsonArray("calls");
		JsonObject call = calls.get(0).getAsJsonObject();
		assertTrue(phone.waitFor(() -> texts(reminder.getWindow().getDecorView()).contains("小明的未接来电")));
		String shown = texts(reminder.getWindow().getDecorView());
		assertTrue(shown, shown.contains(call.get("time").getAsString()));
		assertTrue(shown, shown.contains(call.get("location").getAsString()));
		// The reminder's map is centred where the call was logged.
		assertEquals(call.get("lat").getAsDouble(), centre(reminder).latitude, 0.0001);

		// the platform answers with an error: the wait ends with a hint
		prefs().edit().putString("platform_http_addr", platform.httpUrl().replace("/Server/", "/Gone/")).commit();
		// Reopened against the broken address, the reminder ends its wait with set_fail once the
		// request fails.
		phone.open(shadowOf(notification.contentIntent).getSavedIntent(), null);
		assertTrue(phone.waitFor(() -> texts(dialog()).contains(app.getString(R.string.set_fail))));
		// without the login data it asks to log in again, and asks for no position
		prefs().edit().putString("platform_http_addr", platform.httpUrl()).commit();
		Field loginData = app.getClass().getDeclaredField("loginData");
		loginData.setAccessible(true);
		loginData.set(null, null);
		// With loginData cleared, the reminder asks to log in again; the idle gives any request
		// time to happen before the dialog is checked.
		phone.open(shadowOf(notification.contentIntent).getSavedIntent(), null);
		phone.idle(1000);
		assertTrue(texts(dialog()).contains(app.getString(R.string.relogin_hint)));
	}

	@Test
	public void theTitleShowsTheWatchOpensTheListAndTheMenuCallsTheWatch() throws Exception {
		Map2Activity map = loginThroughApp();
		// The title holds the watch's name and, on a second line, its number in brackets.
		assertEquals("小明\n(" + platform.watch(0) + ")", ((TextView) map.findViewById(R.id.titleNumber)).getText().toString());
		assertNotNull(map.findViewById(R.id.image_icon).getBackground());

		map.findViewById(R.id.btn_hudong).performClick();
		popup().findViewById(R.id.btn_call).performClick();
		// The call is read back as a started intent; nothing is dialled.
		Intent call = shadowOf(app).peekNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + platform.watch(0), call.getDataString());

		float zoom = ((MapView) map.findViewById(R.id.bmapsView)).getMap().getCameraPosition().zoom;
		// Each zoom button changes the camera zoom by one level, so one in and then two out ends
		// one level below the start.
		map.findViewById(R.id.zoominBtn).performClick();
		phone.idle(300);
		assertEquals(zoom + 1, ((MapView) map.findViewById(R.id.bmapsView)).getMap().getCameraPosition().zoom, 0.01);
		map.findViewById(R.id.zoomoutBtn).performClick();
		map.findViewById(R.id.zoomoutBtn).performClick();
		phone.idle(300);
		assertEquals(zoom - 1, ((MapView) map.findViewById(R.id.bmapsView)).getMap().getCameraPosition().zoom, 0.01);

		// the menu key opens the options menu, whose 卫星地图 shows the satellite map
		View decor = map.getWindow().getDecorView();
		// A down and an up of the menu key open the options menu in a window of its own.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		phone.idle(100);
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(map.getWindowManager())).getViews();
		// The newest window in the window manager holds the options menu, whose first child is its
		// ListView.
		ListView menu = (ListView) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0);
		View satellite = find(menu, "卫星地图");
		menu.performItemClick(satellite, menu.getPositionForView(satellite), 0);
		assertEquals(AMap.MAP_TYPE_SATELLITE, ((MapView) map.findViewById(R.id.bmapsView)).getMap().getMapType());

		map.findViewById(R.id.image_icon).performClick();
		phone.step();
		assertTrue(phone.top() instanceof TerminalsListActivity);

		// back on the map without the login data, the icon keeps no recycled bitmap
		Field loginData = app.getClass().getDeclaredField("loginData");
		loginData.setAccessible(true);
		loginData.set(null, null);
		phone.back();
		assertTrue(phone.top() == map);
		Drawable icon = map.findViewById(R.id.image_icon).getBackground();
		// Any background left on the icon is cast to BitmapDrawable and its bitmap must not be
		// recycled.
		assertTrue(icon == null || !((BitmapDrawable) icon).getBitmap().isRecycled());
	}

	@Test
	public void logOutReturnsToTheLoginScreen() {
		Map2Activity map = loginThroughApp();
		// tv_back asks first; confirming returns to the login screen and finishes the map.
		map.findViewById(R.id.tv_back).performClick();
		tap(dialog(), "确定");
		phone.step();
		assertTrue(phone.top() instanceof ChangeTerminalActivity);
		assertTrue(map.isFinishing());
	}
}
