/*
 * Exercises the watch's timed settings screens, opened from the settings grid or the map, using
 * SettingsTest's static helpers to click, type, open list rows and press dialog buttons. Each test
 * edits entries on screen, checks the validation toasts in the order the screen raises them, then
 * syncs and reads the first watch's configs back from the platform. The lists start with what the
 * platform already holds: one everyday 12:00-13:30 sleep period, one alarm and two report windows,
 * so row indexes, counts and limits here depend on that data.
 */
package com.dorroro.baby;

import static com.dorroro.baby.SettingsTest.click;
import static com.dorroro.baby.SettingsTest.dialog;
import static com.dorroro.baby.SettingsTest.open;
import static com.dorroro.baby.SettingsTest.press;
import static com.dorroro.baby.SettingsTest.row;
import static com.dorroro.baby.SettingsTest.sent;
import static com.dorroro.baby.SettingsTest.shown;
import static com.dorroro.baby.SettingsTest.text;
import static com.dorroro.baby.SettingsTest.toast;
import static com.dorroro.baby.SettingsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dorroro.baby.activity.Map2Activity;
import com.dorroro.baby.activity.setting.SettingAlarm;
import com.dorroro.baby.activity.setting.SettingMainGridActivity;
import com.dorroro.baby.activity.setting.SettingReportLocation;
import com.dorroro.baby.activity.setting.SettingRestTime;
import com.dorroro.baby.activity.setting.TempSettingRestTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

/** Waking the watch and its timed settings: sleep periods, alarms and timed location reports. */
public class ScheduleTest extends AppTestBase {

	/**
	 * Logs in without going through the map and opens the settings grid directly.
	 */
	private void grid() {
		loggedIn();
		phone.open(new Intent(app, SettingMainGridActivity.class), null);
	}

	/**
	 * The named array of the first watch's configs as the platform has stored it after a sync.
	 */
	private JsonArray kept(String key) {
		return platform.watchState(platform.watch(0)).getAsJsonObject("configs").getAsJsonArray(key);
	}

	private static String field(JsonArray list, int i, String key) {
		return list.get(i).getAsJsonObject().get(key).getAsString();
	}

	/** Sets a time with the picker that the icon opens. */
	private void pickTime(int icon, int hour, int minute) {
		click(phone, icon);
		// The time icon opens the picker as the latest dialog; setting the time and pressing OK
		// fills the field, and the short idle lets the screen update.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.idle(50);
	}

	/**
	 * Clicks each day cell in turn; a second click on the same cell changes the selection again,
	 * as the alarm checks below rely on.
	 */
	private void days(int... cells) {
		for (int cell : cells) {
			click(phone, cell);
		}
	}

	private ListView list(int id) {
		return (ListView) phone.top().findViewById(id);
	}

	@Test
	public void wakeNowWakesTheWatch() {
		grid();
		open(phone, R.id.btn_huanxing, TempSettingRestTime.class);
		click(phone, R.id.btn_update);
		assertTrue(phone.waitFor(() -> toast().equals("休眠唤醒成功")));
		// Waking sends an XM request whose type is "0".
		assertEquals("0", platform.lastRequest("XM").get("type").getAsString());
		// a reply with an empty body ends the wait as a failure
		TempSettingRestTime screen = (TempSettingRestTime) phone.top();
		// The reply callback is called directly: with the progress dialog up, a 200 reply with an
		// empty body must close it and show the failure dialog.
		screen.showProgressDialog();
		screen.onHttpSuccess(200, "");
		assertFalse(screen.isShowingProgressDialog());
		assertTrue(dialog().contains("操作失败"));
	}

	@Test
	public void sleepPeriodsAreAddedEditedDeletedAndSent() {
		grid();
		open(phone, R.id.btn_xiumian, SettingRestTime.class);
		ListView list = list(R.id.listview);
		assertTrue(text(list.getAdapter().getView(0, null, list)).contains("12:00-13:30\n每天"));
		click(phone, R.id.btn_add);
		pickTime(R.id.time_start, 21, 0);
		pickTime(R.id.time_end, 23, 30);
		days(R.id.tv_1, R.id.tv_3);
		click(phone, R.id.btn_ok);
		// The new period lands in row 1, its days shown as 1/3.
		assertTrue(text(list.getAdapter().getView(1, null, list)).contains("21:00-23:30\n1/3"));
		// Opens row 1 for editing; its start shows 21:00 from the picker.
		row(phone, list, 1, 0);
		assertEquals("21:00", shown(phone, R.id.ed_start));
		type(phone, R.id.ed_end, "22:00");
		days(R.id.tv_0);
		click(phone, R.id.btn_ok);
		// Deletes row 0, the everyday period, leaving only the edited one.
		row(phone, list, 0, R.id.btn_del);
		press(phone, "确定");
		assertEquals(1, list.getAdapter().getCount());
		click(phone, R.id.btn_sync);
		assertTrue(sent(phone));
		JsonArray sleeps = kept("sleeps");
		assertEquals(1, sleeps.size());
		// Adding cell tv_0 to days 1 and 3 gives the stored date "137", with tv_0 stored as 7.
		assertEquals("21:00 22:00 137", field(sleeps, 0, "starttime") + " " + field(sleeps, 0, "endtime") + " "
				+ field(sleeps, 0, "date"));
	}

	@Test
	public void sleepPeriodsAreChecked() {
		grid();
		open(phone, R.id.btn_xiumian, SettingRestTime.class);
		click(phone, R.id.btn_add);
		// Either time missing gives the same toast, and 08:00-07:00 passes the presence check but
		// stops at the missing day, so times are ordered only after a day is picked.
		String[][] cases = { { "", "", "请输入休眠时间！" }, { "08:00", "", "请输入休眠时间！" }, { "08:00", "07:00", "请选择星期" } };
		for (String[] c : cases) {
			type(phone, R.id.ed_start, c[0]);
			type(phone, R.id.ed_end, c[1]);
			click(phone, R.id.btn_ok);
			assertEquals(c[2], toast());
		}
		days(R.id.tv_1);
		click(phone, R.id.btn_ok);
		assertEquals("输入时间有错误，请检查！", toast());
		// the everyday period runs 12:00-13:30: an overlap is refused, a touching period is not
		type(phone, R.id.ed_end, "12:30");
		click(phone, R.id.btn_ok);
		assertEquals("该时间已存在", toast());
		// 08:00-12:00 only touches the everyday period and is saved.
		type(phone, R.id.ed_end, "12:00");
		click(phone, R.id.btn_ok);
		click(phone, R.id.btn_add);
		type(phone, R.id.ed_start, "14:00");
		type(phone, R.id.ed_end, "15:00");
		days(R.id.tv_2);
		click(phone, R.id.btn_ok);
		// The initial period plus the two saved here make three; a fourth is refused with the
		// limit toast before any field is checked.
		assertEquals(3, list(R.id.listview).getAdapter().getCount());
		click(phone, R.id.btn_add);
		click(phone, R.id.btn_ok);
		assertEquals("数据超过最大限制！", toast());
	}

	@Test
	public void alarmsAreAddedEditedDeletedAndSent() {
		grid();
		open(phone, R.id.btn_naozhong, SettingAlarm.class);
		ListView list = list(R.id.listLayout_alarm);
		row(phone, list, 0, R.id.btn_del);
		press(phone, "确定");
		// Deleting the only alarm shows the empty-list text.
		assertEquals("暂无闹钟", shown(phone, R.id.status_normal));
		click(phone, R.id.btn_add);
		pickTime(R.id.time_select, 7, 0);
		days(R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5);
		click(phone, R.id.btn_ok);
		// The empty-list panel is hidden once the list has an alarm.
		assertEquals(View.GONE, phone.top().findViewById(R.id.part_status_normal).getVisibility());
		row(phone, list, 0, 0);
		assertEquals("07:00", shown(phone, R.id.ed_time));
		type(phone, R.id.ed_time, "07:10");
		click(phone, R.id.btn_ok);
		assertTrue(text(list.getAdapter().getView(0, null, list)).contains("07:10\n1/2/3/4/5"));
		click(phone, R.id.btn_sync);
		assertTrue(sent(phone));
		JsonArray alarms = kept("alarms");
		assertEquals(1, alarms.size());
		// Days 1 to 5 are stored as "12345".
		assertEquals("07:10 12345", field(alarms, 0, "alarmtime") + " " + field(alarms, 0, "date"));
	}

	@Test
	public void alarmsAreChecked() {
		grid();
		open(phone, R.id.btn_naozhong, SettingAlarm.class);
		click(phone, R.id.btn_add);
		click(phone, R.id.btn_ok);
		assertEquals("请输入时间", toast());
		// "7:5" is refused as badly formatted, while "06:50" gets past the format check.
		type(phone, R.id.ed_time, "7:5");
		click(phone, R.id.btn_ok);
		assertEquals("时间格式不正确", toast());
		type(phone, R.id.ed_time, "06:50");
		click(phone, R.id.btn_ok);
		assertEquals("请选择星期", toast());
		days(R.id.tv_1);
		click(phone, R.id.btn_ok);
		// 06:50 on day 1 is refused as a duplicate of the stored alarm.
		assertEquals("该时间已存在", toast());
		// Another tap on tv_1 together with tv_6 changes the selection so the save passes.
		days(R.id.tv_1, R.id.tv_6);
		click(phone, R.id.btn_ok);
		click(phone, R.id.btn_add);
		type(phone, R.id.ed_time, "08:00");
		days(R.id.tv_0);
		click(phone, R.id.btn_ok);
		assertEquals(3, list(R.id.listLayout_alarm).getAdapter().getCount());
		click(phone, R.id.btn_add);
		click(phone, R.id.btn_ok);
		// The stored alarm plus the two saved here reach the limit of three.
		assertEquals("闹钟数量已达上限", toast());
	}

	/**
	 * Sends key down and up through dispatchKeyEvent, so the activity's key handling runs, unlike
	 * phone.back, which calls onBackPressed.
	 */
	private void backKey() {
		phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		phone.idle(50);
	}

	@Test
	public void timedReportsFromTheMapAreCheckedAndSentBeforeLeaving() {
		Map2Activity map = loginThroughApp();
		click(phone, R.id.btn_location);
		// The location popup is held in the map's private mPopupWindow field, read by reflection.
		PopupWindow popup = ReflectionHelpers.getField(map, "mPopupWindow");
		popup.getContentView().findViewById(R.id.btn_dingshidw).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof SettingReportLocation));
		ListView list = list(R.id.listview);
		// A report row shows the time range, the interval in minutes and the days.
		assertTrue(text(list.getAdapter().getView(1, null, list)).contains("16:00-18:00\n15\n1/2/3/4/5"));
		click(phone, R.id.btn_add);
		click(phone, R.id.btn_ok);
		assertEquals("请输入开始时间", toast());
		pickTime(R.id.start_select, 19, 0);
		click(phone, R.id.btn_ok);
		assertEquals("请输入结束时间", toast());
		// With a 19:00 start: "20:0" is badly formatted, 5 and 300 fall outside 10 to 250, 90 is
		// longer than the 60-minute window, and 30 passes, leaving only the day.
		String[][] cases = { { "20:0", "10", "时间格式不正确" }, { "20:00", "5", "上报间隔不能小于10分钟" },
				{ "20:00", "300", "上报间隔不能大于250分钟" }, { "20:00", "90", "上报间隔不能超过时段长度" },
				{ "20:00", "30", "请选择星期" } };
		for (String[] c : cases) {
			type(phone, R.id.time_end, c[0]);
			type(phone, R.id.edit_interval, c[1]);
			click(phone, R.id.btn_ok);
			assertEquals(c[2], toast());
		}
		days(R.id.tv_6);
		click(phone, R.id.btn_ok);
		assertTrue(text(list.getAdapter().getView(2, null, list)).contains("19:00-20:00\n30\n6"));
		click(phone, R.id.btn_sync);
		assertTrue(sent(phone));
		// the new window edited: an overlap and an empty window are refused, "stop reporting" kept
		row(phone, list, 2, 0);
		type(phone, R.id.time_start, "08:00");
		type(phone, R.id.time_end, "09:30");
		days(R.id.tv_1);
		// 08:00-09:30 on day 1 overlaps a stored window and is refused.
		click(phone, R.id.btn_ok);
		assertEquals("该时间已存在", toast());
		// Switches the window to stop reporting, kept below as period 0.
		click(phone, R.id.btn_stop);
		type(phone, R.id.time_start, "20:00");
		type(phone, R.id.time_end, "20:00");
		click(phone, R.id.btn_ok);
		// Equal start and end times are refused.
		assertEquals("开始时间必须早于结束时间", toast());
		type(phone, R.id.time_start, "19:00");
		click(phone, R.id.btn_ok);
		assertTrue(text(list.getAdapter().getView(2, null, list)).contains("19:00-20:00\n停止上报\n1/6"));
		click(phone, R.id.btn_add);
		click(phone, R.id.btn_ok);
		assertEquals("数据超过最大限制！", toast());
		// Cancel closes the editor without adding anything.
		click(phone, R.id.btn_cancel);
		// leaving with the Back key offers to send the change first
		backKey();
		assertTrue(phone.top() instanceof SettingReportLocation);
		// Back with an unsent change stays on the screen and asks whether to sync first.
		assertTrue(dialog().contains("定时定位间隔设置"));
		press(phone, "同步!");
		assertTrue(sent(phone));
		JsonArray reports = kept("reports");
		assertEquals(3, reports.size());
		// The third window is stored with period 0 and days 1 and 6 as "16".
		assertEquals("0 16", field(reports, 2, "period") + " " + field(reports, 2, "date"));
		backKey();
		// Once everything is sent, Back returns to the map.
		assertTrue(phone.waitFor(() -> phone.top() instanceof Map2Activity));
	}

	@Test
	public void storedTimesWithoutDaysOpenForEditing() {
		// Each stored entry has an empty date string.
		String[][] stored = { { "reports", "{\"starttime\":\"07:00\",\"endtime\":\"09:00\",\"period\":10,\"date\":\"\"}" },
				{ "sleeps", "{\"starttime\":\"12:00\",\"endtime\":\"13:30\",\"date\":\"\"}" },
				{ "alarms", "{\"alarmtime\":\"06:50\",\"date\":\"\"}" } };
		for (String[] s : stored) {
			// Each array is replaced on the platform as another phone would, before the app logs
			// in and loads it.
			platform.otherPhoneChangesSetting(platform.watch(0), s[0], JsonParser.parseString("[" + s[1] + "]"));
		}
		grid();
		open(phone, R.id.btn_xiumian, SettingRestTime.class);
		row(phone, list(R.id.listview), 0, 0);
		assertEquals("12:00", shown(phone, R.id.ed_start));
		// Finishing the screen lets the phone pop it on its next step, back to the grid.
		phone.top().finish();
		assertTrue(phone.waitFor(() -> phone.top() instanceof SettingMainGridActivity));
		open(phone, R.id.btn_naozhong, SettingAlarm.class);
		row(phone, list(R.id.listLayout_alarm), 0, 0);
		assertEquals("06:50", shown(phone, R.id.ed_time));
		// The report screen is opened straight from an intent, on top of the alarm screen.
		phone.open(new Intent(app, SettingReportLocation.class), null);
		row(phone, list(R.id.listview), 0, 0);
		assertEquals("07:00", shown(phone, R.id.time_start));
	}
}
