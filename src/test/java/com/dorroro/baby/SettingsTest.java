/*
 * Drives the app's settings screens through a Phone and checks what they send by reading the first
 * watch's configs back from the platform's state. The helpers at the top share one pattern: they
 * walk view trees for TextViews, read the dialog in front and the latest toast, and press dialog
 * buttons by label. They also click or type by view id on the top activity and tap switches with
 * raw touch events. Each click idles the phone 50 ms so handlers and replies run before the next
 * assertion. A test opens a screen from the settings grid, edits fields, presses update, waits in
 * sent() for the success dialog and then compares configs().
 */
package com.dorroro.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorroro.baby.activity.ChangeTerminalActivity;
import com.dorroro.baby.activity.ContactActivity;
import com.dorroro.baby.activity.Map2Activity;
import com.dorroro.baby.activity.setting.ModifyPasswordActivity;
import com.dorroro.baby.activity.setting.SettingAlarm;
import com.dorroro.baby.activity.setting.SettingAlarmSMS;
import com.dorroro.baby.activity.setting.SettingAnJianHaoMaActivity;
import com.dorroro.baby.activity.setting.SettingAnswer;
import com.dorroro.baby.activity.setting.SettingMainGridActivity;
import com.dorroro.baby.activity.setting.SettingMqtt;
import com.dorroro.baby.activity.setting.SettingOptions;
import com.dorroro.baby.activity.setting.SettingRestTime;
import com.dorroro.baby.activity.setting.SettingSOSNumber;
import com.dorroro.baby.activity.setting.SettingSavePower;
import com.dorroro.baby.activity.setting.SettingWhiteList;
import com.dorroro.baby.activity.setting.TempSettingRestTime;
import com.dorroro.baby.widget.CustomDropDownList;
import com.dorroro.baby.widget.MySlipSwitch;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The settings grid and the settings screens it opens, against the stand-in platform. */
public class SettingsTest extends AppTestBase {

	/**
	 * Depth-first pre-order walk. The view itself is added first when it is a TextView, which also
	 * takes in Buttons and EditTexts because they extend TextView. Then every child of a ViewGroup
	 * is visited in index order. For a view that is not a group, the loop condition fails at once
	 * and nothing more is visited.
	 */
	private static void views(View view, List<TextView> found) {
		if (view instanceof TextView) {
			found.add((TextView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			views(((ViewGroup) view).getChildAt(i), found);
		}
	}

	/** The texts a view shows, one a line. */
	static String text(View view) {
		// Appends a newline after each text in tree order, so a test can use contains() to check
		// for any label anywhere in the tree; a tree with no TextViews gives "".
		List<TextView> texts = new ArrayList<TextView>();
		views(view, texts);
		StringBuilder text = new StringBuilder();
		for (TextView t : texts) {
			text.append(t.getText()).append("\n");
		}
		return text.toString();
	}

	/** The text of the dialog in front, or "" when none shows. */
	static String dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog can still be the latest one, so isShowing is checked too; returning
		// "" instead of null lets callers call contains() directly, which then fails for any
		// non-empty text.
		return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
	}

	/** The latest toast's text; each toast is read once. */
	static String toast() {
		// String.valueOf gives the text "null" when there is no toast text, so equals checks fail
		// instead of throwing; the reset means the next call sees only toasts shown after this
		// one.
		String text = String.valueOf(ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		return text;
	}

	/** Presses the button with this label on the dialog in front. */
	static void press(Phone phone, String label) {
		// Only Buttons count, so a message line that happens to read like a label is never
		// clicked; the first match in tree order wins, and if nothing matches the test fails with
		// the label as its message.
		List<TextView> texts = new ArrayList<TextView>();
		views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
		for (TextView t : texts) {
			if (t instanceof Button && label.equals(t.getText().toString())) {
				t.performClick();
				phone.idle(50);
				return;
			}
		}
		fail(label);
	}

	/**
	 * Looks the id up on whatever activity is on top now, so after a screen change the id must
	 * belong to the new screen.
	 */
	static void click(Phone phone, int id) {
		phone.top().findViewById(id).performClick();
		phone.idle(50);
	}

	/**
	 * Sets the text directly, without focus or key events; text-change listeners still fire, but
	 * nothing that waits for the field to lose focus does.
	 */
	static void type(Phone phone, int id, String text) {
		((TextView) phone.top().findViewById(id)).setText(text);
	}

	static String shown(Phone phone, int id) {
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	/** A finger's tap on a view, as on a switch. */
	static void tap(View view) {
		// Down and up at the same point, 50 ms apart, form a full tap for views that read raw
		// touch events, such as the slip switch; performClick would not send these events.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Taps a row of a list; with a button id, taps that button on the row instead. */
	static void row(Phone phone, ListView list, int position, int button) {
		// Builds a fresh row from the adapter rather than using an attached child, so rows that
		// are not laid out can still be clicked; button 0 means a click on the whole item, which
		// passes the adapter's item id to the listener.
		View row = list.getAdapter().getView(position, null, list);
		if (button == 0) {
			list.performItemClick(row, position, list.getAdapter().getItemId(position));
		} else {
			row.findViewById(button).performClick();
		}
		phone.idle(50);
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Phone phone, int id, Class<T> screen) {
		click(phone, id);
		// The cast below is only reached once the waited-for screen is on top, so it cannot fail.
		assertTrue(phone.waitFor(() -> screen.isInstance(phone.top())));
		return (T) phone.top();
	}

	static boolean sent(Phone phone) {
		// Waits for the settings-saved dialog that each screen shows once the platform accepts the
		// change.
		return phone.waitFor(() -> dialog().contains("设置成功"));
	}

	private void grid() {
		// Skips the app's own login screens and the map: the session comes from the base class,
		// and the grid is opened on top of it directly.
		loggedIn();
		phone.open(new Intent(app, SettingMainGridActivity.class), null);
	}

	private JsonObject configs() {
		// What a screen sends ends up here, so a test compares against this object after sent()
		// has returned true.
		return platform.watchState(platform.watch(0)).getAsJsonObject("configs");
	}

	@Test
	public void gridOpensEachScreenAndLeavingSendsWhatWasNotSent() {
		loginThroughApp();
		open(phone, R.id.btn_setting, SettingMainGridActivity.class);
		// The two arrays pair by index, so a grid button and the screen it must open have to stay
		// at the same position in both.
		int[] entries = { R.id.btn_jianhu, R.id.btn_baimingdan, R.id.btn_huanxing, R.id.btn_xiumian,
				R.id.btn_naozhong, R.id.btn_mima, R.id.btn_sos, R.id.btn_mqtt, R.id.btn_options };
		Class<?>[] screens = { SettingAnJianHaoMaActivity.class, SettingWhiteList.class,
				TempSettingRestTime.class, SettingRestTime.class, SettingAlarm.class, ModifyPasswordActivity.class,
				SettingSOSNumber.class, SettingMqtt.class, SettingOptions.class };
		for (int i = 0; i < entries.length; i++) {
			// asSubclass checks the type at runtime and gives open a Class<? extends Activity>, so
			// the generic bound holds.
			open(phone, entries[i], screens[i].asSubclass(Activity.class));
			phone.top().finish();
			assertTrue(phone.waitFor(() -> phone.top() instanceof SettingMainGridActivity));
		}
		// "allow all" saved on its screen but not sent: leaving the grid offers to send it
		open(phone, R.id.btn_baimingdan, SettingWhiteList.class);
		// btn_add opens the mode choice, allow_all plus ok stores it on the screen, and close
		// leaves without syncing, so the change is still unsent.
		click(phone, R.id.btn_add);
		click(phone, R.id.allow_all);
		click(phone, R.id.btn_ok);
		click(phone, R.id.btn_close);
		phone.back();
		assertTrue(dialog().contains("来电白名单"));
		press(phone, "同步!");
		assertTrue(sent(phone));
		// The allow-all mode reaches the platform as type 0.
		assertEquals(0, configs().getAsJsonObject("allowcalls").get("type").getAsInt());
		// sent, so leaving now asks no more
		phone.back();
		// With nothing left unsent, back goes straight to the map instead of showing the dialog.
		assertTrue(phone.waitFor(() -> phone.top() instanceof Map2Activity));
	}

	private static void pick(CustomDropDownList select, int position) {
		select.performClick();
		// The drop-down keeps its PopupWindow in a private field named "window", read by
		// reflection; the popup's content is the ListView of choices.
		ListView list = (ListView) ((PopupWindow) ReflectionHelpers.getField(select, "window")).getContentView();
		// Passes the position as the item id as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void sosNumberIsAGuardianNumberAndTheCycleRefusesNoChangeAndShowsTheCause() {
		grid();
		open(phone, R.id.btn_sos, SettingSOSNumber.class);
		CustomDropDownList select = phone.top().findViewById(R.id.selectSos);
		// The selector starts on the first guardian number, so pressing update unchanged must be
		// refused.
		assertEquals("13912345678", select.getText());
		click(phone, R.id.btn_update);
		assertTrue(dialog().contains("数据没有变化哦~"));
		// with the watch's SMS delivery on, the platform's text for the watch goes by SMS too
		platform.otherPhoneChangesSetting(platform.watch(0), "push", JsonParser.parseString("0"));
		// Index 1 selects the second guardian number, which configs must then hold.
		pick(select, 1);
		click(phone, R.id.btn_update);
		assertTrue(sent(phone));
		assertEquals("13912345679", configs().get("sosnumber").getAsString());
		assertTrue(phone.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
		// The full SMS body sent to the watch is compared exactly, so any change to its format
		// breaks this line.
		assertEquals("#Setting#13800138001#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// With the sessions expired, the next update is refused with the login-expired dialog, and
		// the platform keeps the previous number.
		platform.expireSessions();
		pick(select, 0);
		click(phone, R.id.btn_update);
		assertTrue(phone.waitFor(() -> dialog().contains("登录已失效,请重新登录")));
		assertEquals("13912345679", configs().get("sosnumber").getAsString());
		// refused: the screen shows the number the watch still has
		assertTrue(phone.waitFor(() -> "13912345679".equals(
				((CustomDropDownList) phone.top().findViewById(R.id.selectSos)).getText())));
	}

	/** The phone's contacts as its contacts app answers them: name and number rows. */
	private static void phoneContacts(String... nameNumber) {
		// The column names are the ones the contacts provider uses for name and number. Arguments
		// are read in pairs, so an odd count throws. Registering again for the same authority
		// replaces the earlier provider, which is how a test swaps the contact list. The query
		// ignores its uri, projection, selection and order, so every query answers these rows.
		MatrixCursor rows = new MatrixCursor(new String[] { "display_name", "data1" });
		for (int i = 0; i < nameNumber.length; i += 2) {
			rows.addRow(new Object[] { nameNumber[i], nameNumber[i + 1] });
		}
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return rows;
			}

			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
	}

	@Test
	public void guardianNumbersTakePhoneContactsAndFrequentContacts() {
		phoneContacts("奶奶", "+86 139-1234-5671");
		grid();
		SettingAnJianHaoMaActivity screen = open(phone, R.id.btn_jianhu, SettingAnJianHaoMaActivity.class);
		assertEquals("13912345679", shown(phone, R.id.key2));
		assertEquals("妈妈", shown(phone, R.id.key2_name));
		ContactActivity contacts = open(phone, R.id.image_select3, ContactActivity.class);
		row(phone, (ListView) contacts.findViewById(R.id.listView), 0, 0);
		assertTrue(phone.waitFor(() -> phone.top() == screen));
		assertEquals("13912345671", shown(phone, R.id.key3));
		click(phone, R.id.btn_update);
		assertTrue(sent(phone));
		JsonArray family = configs().getAsJsonArray("familyInfo");
		assertEquals("奶奶", family.get(2).getAsJsonObject().get("name").getAsString());
		// The fourth entry's number reaches the platform as eleven zeros.
		assertEquals("00000000000", family.get(3).getAsJsonObject().get("number").getAsString());
		// the numbers just saved are the frequent contacts; one is deleted, one picked
		contacts = open(phone, R.id.image_select4, ContactActivity.class);
		click(phone, R.id.btn_often_contact);
		ListView list = (ListView) contacts.findViewById(R.id.listView);
		// The frequent-contact list holds the three numbers saved just before.
		assertEquals(3, list.getAdapter().getCount());
		row(phone, list, 0, R.id.imageDel);
		press(phone, "确定");
		// The row disappears only after the confirm dialog's button is pressed.
		assertEquals(2, list.getAdapter().getCount());
		// After the deletion, row 1 gives the same contact as key3, so the update must be refused
		// because the name repeats.
		row(phone, list, 1, 0);
		assertTrue(phone.waitFor(() -> phone.top() == screen));
		assertEquals("13912345671", shown(phone, R.id.key4));
		click(phone, R.id.btn_update);
		assertEquals("名称不能重复", toast());
		// a contact without a name is searched by its number only
		phoneContacts("奶奶", "+86 139-1234-5671", null, "13700000000");
		// Opened directly on top, with the replaced provider whose second row has a null name.
		contacts = phone.open(new Intent(app, ContactActivity.class), null);
		type(phone, R.id.search_name, "奶");
		// The nameless row neither matches the typed name nor breaks the filter, so only one row
		// is left.
		assertEquals(1, ((ListView) contacts.findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void guardianNumbersAreChecked() {
		grid();
		open(phone, R.id.btn_jianhu, SettingAnJianHaoMaActivity.class);
		// Each row holds key1, key2 and the toast expected. Each row sets both fields, so an
		// earlier case leaves nothing behind. Because toast() resets on every read, each assertion
		// sees only that update's toast.
		String[][] cases = { { "", "", "管理员号码不能为空" }, { "12345", "", "管理员号码必须是手机号码" },
				{ "13800138001", "", "管理员号码不能是儿童机号码" }, { "13912345678", "12ab", "亲情号码格式不正确" },
				{ "13912345678", "13912345678", "号码不能重复" }, { "13912345678", "6601", "短号只能设置为第一个号码" } };
		for (String[] c : cases) {
			type(phone, R.id.key1, c[0]);
			type(phone, R.id.key2, c[1]);
			click(phone, R.id.btn_update);
			assertEquals(c[2], toast());
		}
		type(phone, R.id.key2, "13912345679");
		// A "#" in a name is refused as a special character before any duplicate check.
		type(phone, R.id.key2_name, "妈#");
		click(phone, R.id.btn_update);
		assertEquals("名称不能包含表情或特殊字符", toast());
		// The name given here is already used by another guardian, so it is refused as a
		// duplicate.
		type(phone, R.id.key2_name, "爸爸");
		click(phone, R.id.btn_update);
		assertEquals("名称不能重复", toast());
		// a new main guardian number is asked about first
		type(phone, R.id.key2_name, "妈妈");
		type(phone, R.id.key1, "13912345670");
		click(phone, R.id.btn_update);
		// A changed first number asks for confirmation first, since the user has to log in again
		// afterwards; only pressing the button sends it.
		assertTrue(dialog().contains("修改管理员号码后需要重新登录"));
		press(phone, "确定");
		assertTrue(sent(phone));
		assertEquals("13912345670", configs().getAsJsonArray("familyInfo").get(0).getAsJsonObject().get("number").getAsString());
		// the poll that brought the result leaves no timer thread in a message loop
		assertFalse(timerLoops());
	}

	/** True while a timer's thread runs a message loop. */
	static boolean timerLoops() {
		// Checks every live thread's stack as a single string. A thread counts only when its
		// frames show both a java.util.Timer thread and Looper.loop, that is, a Looper started
		// inside a timer task.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			String frames = java.util.Arrays.toString(stack);
			if (frames.contains("TimerThread") && frames.contains("Looper.loop")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aSecondGuardianSeesTheGuardianNumbersLocked() {
		// Marks the agreement and the guide as done so that the login screen opens without the
		// guide in the way.
		prefs().edit().putBoolean("agree", true).putBoolean("login_is_guided", true).commit();
		phone.open(new Intent(app, ChangeTerminalActivity.class), null);
		// Logs in with the second guardian number, so the app treats this phone as a secondary
		// guardian.
		type(phone, R.id.number, "13912345679");
		type(phone, R.id.password, "654321");
		click(phone, R.id.log_in);
		assertTrue(phone.waitFor(() -> phone.top() instanceof Map2Activity));
		open(phone, R.id.btn_setting, SettingMainGridActivity.class);
		open(phone, R.id.btn_jianhu, SettingAnJianHaoMaActivity.class);
		assertEquals("13912345678", shown(phone, R.id.key1));
		// For a secondary guardian, the number and name fields are disabled and update is not
		// clickable, and the status line says why.
		assertFalse(phone.top().findViewById(R.id.key1).isEnabled());
		assertFalse(phone.top().findViewById(R.id.key2_name).isEnabled());
		assertFalse(phone.top().findViewById(R.id.btn_update).isClickable());
		assertEquals("当前是副监护人登录，不能修改监护成员", shown(phone, R.id.status));
	}

	@Test
	public void allowedCallsAreAllNoneOrAListUpToTheLimit() {
		grid();
		SettingWhiteList screen = open(phone, R.id.btn_baimingdan, SettingWhiteList.class);
		ListView list = (ListView) screen.findViewById(R.id.listview);
		// The seed watch starts with incoming calls blocked.
		assertEquals("禁止所有号码呼入", shown(phone, R.id.status_normal));
		click(phone, R.id.btn_add);
		click(phone, R.id.allow_define);
		click(phone, R.id.btn_add_number);
		type(phone, R.id.editText, "13712345670");
		click(phone, R.id.btn_ok);
		// The seed's allow list already holds this number, so adding it again is refused before
		// the format check.
		assertEquals("该号码已存在", toast());
		type(phone, R.id.editText, "12ab");
		click(phone, R.id.btn_ok);
		assertEquals("号码格式不正确", toast());
		type(phone, R.id.editText, "13712345671");
		type(phone, R.id.editName, "奶奶");
		click(phone, R.id.btn_ok);
		assertEquals(2, list.getAdapter().getCount());
		// the first row edited, the second deleted
		row(phone, list, 0, 0);
		assertEquals("13712345670", shown(phone, R.id.editText));
		type(phone, R.id.editText, "");
		click(phone, R.id.btn_ok);
		assertEquals("号码不能为空", toast());
		// A landline-style 11-digit number passes the format check.
		type(phone, R.id.editText, "02112345678");
		click(phone, R.id.btn_ok);
		row(phone, list, 1, R.id.btn_del);
		press(phone, "确定");
		assertEquals(1, list.getAdapter().getCount());
		click(phone, R.id.btn_sync);
		assertTrue(sent(phone));
		JsonObject allow = configs().getAsJsonObject("allowcalls");
		// A custom list is sent as type 2, together with only the one row that is left.
		assertEquals(2, allow.get("type").getAsInt());
		assertEquals(1, allow.getAsJsonArray("allowInfo").size());
		assertEquals("02112345678", allow.getAsJsonArray("allowInfo").get(0).getAsJsonObject().get("number").getAsString());
		// i from 10 to 19 gives ten 11-digit numbers. The list already has 1 row, so nine adds
		// bring it to the limit of 10, and the tenth add is refused with the over-limit toast.
		for (int i = 10; i < 20; i++) {
			click(phone, R.id.btn_add);
			click(phone, R.id.btn_add_number);
			type(phone, R.id.editText, "137123456" + i);
			click(phone, R.id.btn_ok);
		}
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("数据超过最大限制！", toast());
	}

	@Test
	public void smsSwitchTurnsTheWatchsSmsDeliveryOn() {
		loginThroughApp();
		open(phone, R.id.btn_setting, SettingMainGridActivity.class);
		SettingMqtt screen = open(phone, R.id.btn_mqtt, SettingMqtt.class);
		View sms = screen.findViewById(R.id.mqtt);
		// Before any tap, update shows the no-change dialog.
		click(phone, R.id.btn_update);
		assertTrue(dialog().contains("您的设置没有变化，请检查下哦。"));
		tap(sms);
		click(phone, R.id.btn_update);
		assertTrue(phone.waitFor(() -> toast().equals("连接设置成功")));
		// The tap turns push to 0 both on the platform and in the app's login data.
		assertEquals(0, platform.watchState(platform.watch(0)).getAsJsonObject("terminalinfo").get("push").getAsInt());
		assertEquals(0, app.getLoginData().getTerminalinfo().getPush());
		// from now on the watch also gets its commands by SMS
		assertTrue(phone.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
		assertEquals(platform.watch(0), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// The saved state now matches the screen, so update is refused as unchanged again.
		click(phone, R.id.btn_update);
		assertTrue(dialog().contains("您的设置没有变化，请检查下哦。"));
	}

	@Test
	public void optionsAndTheThreeScreensHoldingPartsOfThem() {
		grid();
		SettingOptions screen = open(phone, R.id.btn_options, SettingOptions.class);
		// The answer-time row only shows while auto-answer is on.
		assertEquals(View.GONE, screen.findViewById(R.id.time_layout).getVisibility());
		tap(screen.findViewById(R.id.auto_answer));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_layout).getVisibility());
		((NumberPicker) screen.findViewById(R.id.time_picker)).setValue(15);
		tap(screen.findViewById(R.id.feel_answer));
		tap(screen.findViewById(R.id.position_switch));
		tap(screen.findViewById(R.id.savepower_sms));
		click(phone, R.id.btn_update);
		assertTrue(sent(phone));
		JsonObject configs = configs();
		// The whole JSON is compared as text, so the key order matters too.
		assertEquals("{\"type\":1,\"time\":15}", configs.get("autoAnswer").toString());
		assertEquals(1, configs.get("gSensorAnswerCall").getAsInt());
		assertEquals(0, configs.get("callReminder").getAsInt());
		// After the tap, all three SMS flags are 1.
		assertEquals("{\"poweronoff\":1,\"lowpower\":1,\"energysaving\":1}", configs.get("customsms").toString());
		screen.finish();
		// nothing opens these three, but each shows and sends its part when started
		phone.open(new Intent(app, SettingAnswer.class), null);
		// The separate answer screen reads back the time the options screen stored.
		assertEquals(15, ((NumberPicker) phone.top().findViewById(R.id.time_picker)).getValue());
		tap(phone.top().findViewById(R.id.auto_answer));
		click(phone, R.id.btn_update);
		assertTrue(sent(phone));
		// The tap turns auto-answer off, which is sent as type 0.
		assertEquals(0, configs().getAsJsonObject("autoAnswer").get("type").getAsInt());
		phone.top().finish();
		phone.open(new Intent(app, SettingSavePower.class), null);
		tap(phone.top().findViewById(R.id.savepower_sms));
		click(phone, R.id.btn_update);
		assertTrue(sent(phone));
		assertEquals(0, configs().getAsJsonObject("customsms").get("energysaving").getAsInt());
		phone.top().finish();
		phone.open(new Intent(app, SettingAlarmSMS.class), null);
		tap(phone.top().findViewById(R.id.lowpower_sms));
		click(phone, R.id.btn_update);
		assertTrue(sent(phone));
		assertEquals(0, configs().getAsJsonObject("customsms").get("lowpower").getAsInt());
	}

	@Test
	public void aChangeFromAnotherPhoneUpdatesTheOpenScreen() {
		loginThroughApp();
		open(phone, R.id.btn_setting, SettingMainGridActivity.class);
		open(phone, R.id.btn_jianhu, SettingAnJianHaoMaActivity.class);
		// Waits for the app's push subscription, without which the change from the other phone
		// would not reach the open screen.
		subscribed();
		platform.otherPhoneChangesSetting(platform.watch(0), "familyInfo", JsonParser.parseString(
				"[{\"name\":\"爸爸\",\"number\":\"13912345678\"},{\"name\":\"妈妈\",\"number\":\"13912345679\"},{\"name\":\"爷爷\",\"number\":\"13712345670\"}]"));
		// The pushed list updates the open screen's third number, and a dialog tells the user why.
		assertTrue(phone.waitFor(() -> shown(phone, R.id.key3).equals("13712345670")));
		assertTrue(dialog().contains("其他监护人修改了设置，数据已更新"));
		// still the main guardian after the resync
		click(phone, R.id.btn_close);
		open(phone, R.id.btn_jianhu, SettingAnJianHaoMaActivity.class);
		assertTrue(phone.top().findViewById(R.id.key1).isEnabled());
		click(phone, R.id.btn_close);
		SettingMqtt mqtt = open(phone, R.id.btn_mqtt, SettingMqtt.class);
		platform.otherPhoneChangesSetting(platform.watch(0), "push", JsonParser.parseString("0"));
		// A push value of 0 from another phone shows as the switch turned on, and the login data
		// is updated too.
		assertTrue(phone.waitFor(() -> ((MySlipSwitch) mqtt.findViewById(R.id.mqtt)).getSwitchState()));
		assertEquals(0, app.getLoginData().getTerminalinfo().getPush());
		click(phone, R.id.btn_close);
		SettingOptions options = open(phone, R.id.btn_options, SettingOptions.class);
		platform.otherPhoneChangesSetting(platform.watch(0), "autoAnswer", JsonParser.parseString("{\"type\":1,\"time\":20}"));
		// The pushed time of 20 sets the picker, and type 1 makes the time row visible.
		assertTrue(phone.waitFor(() -> ((NumberPicker) options.findViewById(R.id.time_picker)).getValue() == 20));
		assertEquals(View.VISIBLE, options.findViewById(R.id.time_layout).getVisibility());
	}

	@Test
	public void aRefusedAllowListShowsTheListTheWatchKeeps() {
		grid();
		SettingWhiteList screen = open(phone, R.id.btn_baimingdan, SettingWhiteList.class);
		ListView list = (ListView) screen.findViewById(R.id.listview);
		click(phone, R.id.btn_add);
		click(phone, R.id.allow_define);
		click(phone, R.id.btn_add_number);
		type(phone, R.id.editText, "13712345671");
		click(phone, R.id.btn_ok);
		assertEquals(2, list.getAdapter().getCount());
		// Sessions are expired after the local add, so sync is refused, and the list reverts to
		// the single row the watch still has.
		platform.expireSessions();
		click(phone, R.id.btn_sync);
		assertTrue(phone.waitFor(() -> dialog().contains("登录已失效,请重新登录")));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void guardianNumbersAreSentWithNoFieldFocused() {
		grid();
		open(phone, R.id.btn_jianhu, SettingAnJianHaoMaActivity.class);
		type(phone, R.id.key3, "13712345671");
		// Clearing the focus checks that the update reads the fields itself rather than relying on
		// a field losing focus.
		shadowOf(phone.top()).setCurrentFocus(null);
		click(phone, R.id.btn_update);
		assertTrue(sent(phone));
	}
}
