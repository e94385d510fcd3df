/*
 * Drives the login, registration, activation, password and platform-address screens by clicking
 * and typing into the app's views. It then checks the requests and pushes the platform object
 * recorded, the shared preferences and the account table. phone, app, platform and prefs() come
 * from the base class; the small helpers act on whatever activity is on top, so each call targets
 * the screen the previous step led to. SMS sends are completed by hand in smsSent, and dialogs are
 * read by walking their view tree.
 */
package com.dorroro.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorroro.baby.activity.ActiveActivity;
import com.dorroro.baby.activity.ChangeTerminalActivity;
import com.dorroro.baby.activity.DeclareActivity;
import com.dorroro.baby.activity.Map2Activity;
import com.dorroro.baby.activity.ReActiveActivity;
import com.dorroro.baby.activity.Regist2Activity;
import com.dorroro.baby.activity.UserGuide;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.activity.setting.ForgetPasswordActivity;
import com.dorroro.baby.activity.setting.ForgetPasswordStep2Activity;
import com.dorroro.baby.activity.setting.ModifyPasswordActivity;
import com.dorroro.baby.activity.setting.SettingMainGridActivity;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.provider.LocationDB.AccountColumns;
import com.dorroro.baby.widget.CustomGuideDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import standin.Platform;

/** The account jobs, from the screen the user starts on, against the stand-in platform. */
public class AccountTest extends AppTestBase {

	/**
	 * The login activity from openLogin. Tests compare the top activity with it to tell a return
	 * to this same instance from a newly started login screen.
	 */
	private ChangeTerminalActivity login;

	private ChangeTerminalActivity openLogin() {
		// Marks the disclaimer as agreed and the login guide as seen, so the login screen opens
		// directly without the overlay covered in firstRunGuideDisclaimerAndLoginGuide. commit
		// writes synchronously, before the activity reads the values.
		prefs().edit().putBoolean("agree", true).putBoolean("login_is_guided", true).commit();
		login = phone.open(new Intent(app, ChangeTerminalActivity.class), null);
		return login;
	}

	/**
	 * This works on the current top activity, so the id must exist on the screen the last step
	 * reached.
	 */
	private void type(int id, String text) {
		((EditText) phone.top().findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	private void click(int id) {
		phone.top().findViewById(id).performClick();
		phone.idle(50);
	}

	private <T extends Activity> T waitTop(Class<T> screen) {
		// Fails with both the expected screen and the actual top in the message, and returns the
		// top already cast for the caller.
		assertTrue("waiting for " + screen.getSimpleName() + ", top is " + phone.top(),
				phone.waitFor(() -> screen.isInstance(phone.top())));
		return screen.cast(phone.top());
	}

	private void logIn(String number, String password) {
		type(R.id.number, number);
		type(R.id.password, password);
		click(R.id.log_in);
	}

	private boolean toast(String text) {
		// Waits until the latest toast has this text. A matching toast that was replaced by
		// another does not count, unlike ShadowToast.showedToast used elsewhere.
		return phone.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The SMS the app sent last (the radio's part: it reports the send as done). */
	private ShadowSmsManager.TextSmsParams smsSent() {
		// Waits for a send, then rebroadcasts the sent PendingIntent's saved intent with
		// RESULT_OK, so any receiver registered for it sees a successful send.
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertTrue("an SMS goes out", phone.waitFor(() -> sms.getLastSentTextMessageParams() != null));
		ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
		app.sendOrderedBroadcast(shadowOf(params.getSentIntent()).getSavedIntent(), null, null, null,
				Activity.RESULT_OK, null, null);
		phone.idle(50);
		return params;
	}

	private List<String> accountRows(String column) {
		List<String> rows = new ArrayList<String>();
		// Reads every row of the account table through the content resolver; callers use get(0)
		// for the first row the provider returns.
		Cursor cursor = app.getContentResolver().query(AccountColumns.ACCOUNT_CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(cursor.getColumnIndex(column)));
		}
		cursor.close();
		return rows;
	}

	@Test
	public void firstRunGuideDisclaimerAndLoginGuide() {
		// Launching with fresh preferences shows the user guide first.
		phone.launch();
		UserGuide guide = waitTop(UserGuide.class);
		((ViewPager) guide.findViewById(R.id.userGuide_vp)).setCurrentItem(2);
		phone.idle(50);
		View agree = guide.findViewById(R.id.agress_bt);
		// The agree button follows the checkbox: it is disabled until checked and disabled again
		// after unchecking.
		assertFalse(agree.isEnabled());
		click(R.id.declare_cb);
		assertTrue(agree.isEnabled());
		click(R.id.declare_cb);
		assertFalse(agree.isEnabled());

		click(R.id.declare_bt);
		waitTop(DeclareActivity.class);
		click(R.id.disagree);
		waitTop(UserGuide.class);
		// Disagreeing returns to the guide and stores agree as false. The default of true makes
		// this check fail if nothing was stored.
		assertFalse(prefs().getBoolean("agree", true));
		click(R.id.declare_bt);
		waitTop(DeclareActivity.class);
		click(R.id.agree);
		waitTop(ChangeTerminalActivity.class);
		// The default of false here means agreeing must really write true.
		assertTrue(prefs().getBoolean("agree", false));

		// The first login screen after agreeing shows the guide overlay; tapping its background
		// closes it and marks it as seen.
		assertTrue(phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomGuideDialog));
		Dialog overlay = ShadowDialog.getLatestDialog();
		overlay.findViewById(R.id.bg_transparent).performClick();
		assertFalse(overlay.isShowing());
		assertTrue(prefs().getBoolean("login_is_guided", false));
	}

	@Test
	public void loginGetsPushThenOpensTheMapAndRemembersTheAccount() {
		openLogin();
		((CheckBox) login.findViewById(R.id.remember_pwd)).setChecked(true);
		// Remember is checked before logging in, so the account row keeps the password, as the
		// last assertion checks.
		logIn(platform.account(), platform.password());
		waitTop(Map2Activity.class);
		JsonObject mqtt = platform.lastRequest("GetMqttParameter");
		// The app asks for push parameters with FirstGetUUID 0; the uuid it stores must then match
		// the ones sent with SetPush and Login.
		assertEquals(0, mqtt.get("FirstGetUUID").getAsInt());
		String uuid = prefs().getString("uuid", "");
		assertFalse(uuid.isEmpty());
		assertTrue(phone.waitFor(() -> platform.lastRequest("SetPush") != null));
		assertEquals(uuid, platform.lastRequest("SetPush").get("uuid").getAsString());
		assertEquals(uuid, platform.lastRequest("Login").get("uuid").getAsString());
		// the subscription to "Android/<uuid>" carries the platform's pushes
		assertTrue(phone.waitFor(() -> platform.subscriptions().contains("Android/" + uuid)));
		// A setting changed from another phone should arrive through that subscription and make
		// the app request a backend sync.
		platform.otherPhoneChangesSetting(platform.watch(0), "callReminder", new JsonPrimitive(0));
		assertTrue(phone.waitFor(() -> platform.lastRequest("ReqSyncBackend") != null));

		// A successful login stores the number and the first watch as defaults.
		assertEquals(platform.account(), prefs().getString("login_number_default", ""));
		assertEquals(platform.watch(0), prefs().getString("terminal_number_default", ""));
		assertEquals(platform.account(), accountRows("baby_num").get(0));
		assertEquals(platform.password(), accountRows("password").get(0));
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsThePlatformsCause() {
		openLogin();
		// A number of spaces only counts as missing.
		logIn("  ", "x");
		assertTrue(toast(app.getString(R.string.please_input_number)));
		logIn(platform.account(), "");
		assertTrue(toast(app.getString(R.string.please_input_password)));
		// For a wrong password, the platform's refusal text appears as a toast and the login
		// screen stays on top.
		logIn(platform.account(), "000000");
		assertTrue(toast("密码错误"));
		assertTrue(phone.top() == login);
		// not remembered: the row keeps no password
		logIn(platform.account(), platform.password());
		waitTop(Map2Activity.class);
		// Without remember, the row keeps an empty password and no terminal password preference is
		// written.
		assertEquals("", accountRows("password").get(0));
		assertFalse(prefs().contains("terminal_number_password"));
	}

	@Test
	public void rememberedAccountsDropDownFillAndDelete() {
		// The second account has no saved password; it is the one that fills the fields on open.
		String[][] accounts = { { "13911110001", "111111" }, { "13911110002", "" } };
		for (String[] account : accounts) {
			ContentValues row = new ContentValues();
			row.put("baby_num", account[0]);
			row.put("password", account[1]);
			app.getContentResolver().insert(AccountColumns.ACCOUNT_CONTENT_URI, row);
		}
		openLogin();
		assertEquals("13911110002", text(R.id.number));
		assertEquals("", text(R.id.password));

		// on a phone the number field has the focus (Robolectric keeps its own)
		shadowOf(login).setCurrentFocus(login.findViewById(R.id.number));
		click(R.id.numberSelect);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView();
		// Position 1 holds 13911110001 here. Picking it fills the number and its saved password,
		// and the popup then closes.
		list.performItemClick(null, 1, 1);
		assertEquals("13911110001", text(R.id.number));
		assertEquals("111111", text(R.id.password));
		PopupWindow picked = popup;
		assertTrue(phone.waitFor(() -> !picked.isShowing()));

		click(R.id.numberSelect);
		popup = shadowOf(app).getLatestPopupWindow();
		list = (ListView) popup.getContentView();
		// Builds the row view for position 1 and clicks its second child, which deletes that
		// account. The number field then shows the one account left.
		View row = list.getAdapter().getView(1, null, list);
		((ViewGroup) row).getChildAt(1).performClick();
		assertEquals(1, accountRows("baby_num").size());
		assertEquals("13911110002", accountRows("baby_num").get(0));
		assertEquals("13911110002", text(R.id.number));
	}

	@Test
	public void demoOpensTheMapWithoutLoggingIn() {
		openLogin();
		click(R.id.function_demo);
		waitTop(Map2Activity.class);
		assertTrue(app.isDemo());
		// Demo mode never sends a Login request.
		assertNull(platform.lastRequest("Login"));
	}

	/**
	 * Fills the registration form with a fixed 15-digit IMEI and submits it; a successful
	 * registration leads to the activation screen.
	 */
	private void register(String parent, String watch) {
		click(R.id.register);
		waitTop(Regist2Activity.class);
		type(R.id.et_supervisor_number, parent);
		type(R.id.et_terminal_number, watch);
		type(R.id.et_imei, "861234567890123");
		click(R.id.btn_update);
		waitTop(ActiveActivity.class);
	}

	@Test
	public void registerThenTheActivationPushReturnsToLogin() {
		openLogin();
		register("13911112222", "13811112222");
		assertEquals("13911112222", platform.lastRequest("Register").get("masterPhoneNum").getAsString());
		subscribed();
		// The platform's activation push for this watch takes the app back to the same login
		// instance, filled with the new master number.
		platform.watchActivates("13811112222");
		waitTop(ChangeTerminalActivity.class);
		assertTrue(phone.top() == login);
		assertEquals("13911112222", text(R.id.number));
		assertEquals("", text(R.id.password));
	}

	@Test
	public void registerThenActivateTextsAnOfflineWatchAndThePollReturnsToLogin() {
		openLogin();
		register("13911114444", "13811114444");
		// With the watch offline, activating texts the watch number and then polls GetActivation
		// until the app returns to login.
		platform.setWatchOnline("13811114444", false);
		click(R.id.btn_update);
		ShadowSmsManager.TextSmsParams sms = smsSent();
		assertEquals("13811114444", sms.getDestinationAddress());
		assertEquals("#Activation#13811114444#", sms.getText());
		assertTrue(phone.waitFor(() -> ShadowToast.showedToast("激活信息已经发出,请等待服务器反馈")));
		waitTop(ChangeTerminalActivity.class);
		assertNotNull(platform.lastRequest("GetActivation"));
		assertEquals("13911114444", text(R.id.number));
	}

	@Test
	public void registerLaterThenLoginReactivatesAnOfflineWatchBySmsAndPoll() {
		openLogin();
		register("13911113333", "13811113333");
		click(R.id.btn_close); // activate later
		waitTop(ChangeTerminalActivity.class);
		assertEquals("13911113333", text(R.id.number));
		platform.setWatchOnline("13811113333", false);
		// Logging in to a registered but inactive watch opens the reactivation screen, filled with
		// both numbers.
		logIn("13911113333", "123456");
		waitTop(ReActiveActivity.class);
		assertEquals("13811113333", text(R.id.et_terminal_number));
		assertEquals("13911113333", text(R.id.et_supervisor_number));
		click(R.id.btn_update);
		ShadowSmsManager.TextSmsParams sms = smsSent();
		assertEquals("13811113333", sms.getDestinationAddress());
		assertEquals("#Activation#13811113333#", sms.getText());
		assertTrue(phone.waitFor(() -> ShadowToast.showedToast("激活信息已经发出,请等待服务器反馈")));
		assertTrue(toast(app.getString(R.string.activate_success)));
		assertNotNull(platform.lastRequest("GetActivation"));
		// This must be a new login activity instance, not the one openLogin opened.
		assertTrue(waitTop(ChangeTerminalActivity.class) != login);
		logIn("13911113333", "123456");
		waitTop(Map2Activity.class);
	}

	@Test
	public void reactivationEndsOnTheActivatePush() {
		// Another phone switching to watch 1 makes this account need reactivation at its next
		// login.
		platform.otherPhoneSwitchesTo(platform.watch(1));
		openLogin();
		logIn(platform.account(), platform.password());
		waitTop(ReActiveActivity.class);
		click(R.id.btn_update);
		assertTrue(toast(app.getString(R.string.activate_success)));
		// The activation result also went out as a push from the platform.
		assertTrue(platform.pushesSent().contains("激活成功"));
		waitTop(ChangeTerminalActivity.class);
	}

	@Test
	public void forgottenPasswordIsResetWithTheTextedCode() {
		openLogin();
		click(R.id.forgetPassword);
		waitTop(ForgetPasswordActivity.class);
		click(R.id.btn_update);
		assertTrue(toast(app.getString(R.string.pls_input_terminal)));
		type(R.id.et_terminal_number, platform.watch(0));
		click(R.id.btn_update);
		assertTrue(toast(app.getString(R.string.pls_input_master)));
		// 1391234 is too short for an 11-digit mobile number, so it is refused before any request.
		type(R.id.et_supervisor_number, "1391234");
		click(R.id.btn_update);
		assertTrue(toast(app.getString(R.string.master_invalid)));
		// A valid number that is not this watch's master gets the platform's mismatch text in a
		// dialog.
		type(R.id.et_supervisor_number, "13900000000");
		click(R.id.btn_update);
		assertTrue(phone.waitFor(() -> dialogText().contains("主控号码与手表号码不匹配")));
		type(R.id.et_supervisor_number, platform.account());
		// Checking the terminal box clears the master box, and the captcha request goes out with
		// resetMaster 0.
		click(R.id.checkbox_terminal);
		assertFalse(((CheckBox) phone.top().findViewById(R.id.checkbox_master)).isChecked());
		click(R.id.btn_update);
		ShadowSmsManager.TextSmsParams sms = smsSent();
		assertEquals(platform.watch(0), sms.getDestinationAddress());
		assertEquals("0", platform.lastRequest("GetForgetPasswordCaptcha").get("resetMaster").getAsString());
		// Once the code is texted, the button label becomes Next.
		assertTrue(phone.waitFor(() -> app.getString(R.string.next).equals(text(R.id.btn_update))));
		click(R.id.btn_update);
		waitTop(ForgetPasswordStep2Activity.class);
		click(R.id.btn_update);
		assertTrue(toast("请输入验证码"));
		type(R.id.et_code, "x");
		click(R.id.btn_update);
		assertTrue(toast("请输入新密码"));
		type(R.id.et_password1, "777777");
		click(R.id.btn_update);
		assertTrue(toast("请再次输入密码"));
		type(R.id.et_password2, "777778");
		click(R.id.btn_update);
		assertTrue(toast("两次输入的新密码不一致，请检查"));
		type(R.id.et_password2, "777777");
		click(R.id.btn_update);
		assertTrue(phone.waitFor(() -> dialogText().contains("验证码错误")));
		// The code is the SMS text after its first colon.
		type(R.id.et_code, sms.getText().substring(sms.getText().indexOf(':') + 1));
		click(R.id.btn_update);
		assertTrue(toast(app.getString(R.string.password_forget_set_success)));
		waitTop(ChangeTerminalActivity.class);
		assertEquals(platform.account(), text(R.id.number));
		assertEquals("", text(R.id.password));
		// platform.password() reflects the reset, proving it reached the platform.
		assertEquals("777777", platform.password());
		logIn(platform.account(), "777777");
		waitTop(Map2Activity.class);
	}

	@Test
	public void changedPasswordLogsInFromTheLoginScreen() {
		loginThroughApp();
		click(R.id.btn_setting);
		waitTop(SettingMainGridActivity.class);
		click(R.id.btn_mima);
		waitTop(ModifyPasswordActivity.class);
		assertEquals(platform.account(), text(R.id.et_login_number));
		click(R.id.btn_update);
		assertTrue(toast(app.getString(R.string.input_login_old_pwd)));
		// An old password equal to the new one is refused before the platform is asked.
		type(R.id.et_old_password, "000000");
		click(R.id.btn_update);
		assertTrue(toast(app.getString(R.string.input_login_new_pwd)));
		type(R.id.et_new_password, "000000");
		click(R.id.btn_update);
		assertTrue(toast(app.getString(R.string.pwd_old_equals_new)));
		type(R.id.et_new_password, "888888");
		click(R.id.btn_update);
		// A wrong old password gets the platform's refusal in a dialog.
		assertTrue(phone.waitFor(() -> dialogText().contains("原密码错误")));
		type(R.id.et_old_password, platform.password());
		click(R.id.btn_update);
		// On success the app returns to login with the number filled and the password empty.
		waitTop(ChangeTerminalActivity.class);
		assertTrue(toast(app.getString(R.string.modify_pwd_success)));
		assertEquals("888888", platform.password());
		assertEquals(platform.account(), text(R.id.number));
		assertEquals("", text(R.id.password));
		logIn(platform.account(), "888888");
		waitTop(Map2Activity.class);
	}

	@Test
	public void registrationChecksItsFieldsAndShowsThePlatformsCause() {
		openLogin();
		click(R.id.register);
		waitTop(Regist2Activity.class);
		click(R.id.btn_update);
		assertTrue(toast(app.getString(R.string.pls_input_main_master)));
		type(R.id.et_supervisor_number, platform.account());
		type(R.id.et_terminal_number, "13811114444");
		// A 5-digit IMEI fails the check. With 15 digits, the platform refuses because the master
		// number is already registered.
		type(R.id.et_imei, "86123");
		click(R.id.btn_update);
		assertTrue(toast(app.getString(R.string.reg2_imei_invalid)));
		type(R.id.et_imei, "861234567890123");
		click(R.id.btn_update);
		assertTrue(phone.waitFor(() -> dialogText().contains("该号码已注册")));
		assertTrue(phone.top() instanceof Regist2Activity);
	}

	/**
	 * Depth-first: collects every TextView's text, one per line, including buttons since Button
	 * extends TextView; other leaves add nothing.
	 */
	private static String allText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text.append(allText(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	private String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives "" when no dialog is showing, so a waitFor on a dialog's text keeps polling.
		return dialog == null || !dialog.isShowing() ? "" : allText(dialog.getWindow().getDecorView());
	}

	@Test
	public void platformRowSavesTheAddressThatLaterRequestsUse() throws Exception {
		// A second platform instance, so the test can show that requests move to the address saved
		// in the app.
		Platform other = Platform.start();
		try {
			openLogin();
			// Ten taps on the head view open the password dialog that guards the platform row.
			for (int i = 0; i < 10; i++) {
				click(R.id.head);
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.edPassword)).setText("1234");
			dialog.findViewById(R.id.btn_ok).performClick();
			// A wrong password shows a toast and keeps the platform row hidden; the same dialog
			// takes the second try.
			assertTrue(toast("密码错误"));
			assertEquals(View.GONE, login.findViewById(R.id.platform_item).getVisibility());
			((EditText) dialog.findViewById(R.id.edPassword)).setText("<DEV_PASSWORD>");
			dialog.findViewById(R.id.btn_ok).performClick();
			assertEquals(View.VISIBLE, login.findViewById(R.id.platform_item).getVisibility());

			click(R.id.platformSelect);
			dialog = ShadowDialog.getLatestDialog();
			// hostPort() is "host:port"; its two parts go into separate fields.
			String[] hostPort = other.hostPort().split(":");
			((EditText) dialog.findViewById(R.id.addr_id)).setText(hostPort[0]);
			((EditText) dialog.findViewById(R.id.port_id)).setText(hostPort[1]);
			dialog.findViewById(R.id.btn_port_ok).performClick();
			assertEquals(other.hostPort(), text(R.id.platform));
			// Saving stores the HTTP URL in the preferences; Login then reaches only the other
			// instance.
			assertEquals(other.httpUrl(), prefs().getString("platform_http_addr", ""));
			logIn(platform.account(), platform.password());
			waitTop(Map2Activity.class);
			assertNotNull(other.lastRequest("Login"));
			assertNull(platform.lastRequest("Login"));
		} finally {
			other.stop();
			// Sets the URLs held in Utils back to null so the other address does not carry into
			// later tests.
			Utils.setJsonUrl(null);
			Utils.setHttpUrl(null);
		}
	}

	/** Presses the button that shows this label. */
	private boolean press(View view, String label) {
		// Depth-first: clicks the first Button whose text equals the label, then stops searching.
		if (view instanceof Button && label.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (press(((ViewGroup) view).getChildAt(i), label)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void backAsksThenExitEndsTheApp() {
		openLogin();
		// Waits until the static client exists and is connected before pressing back.
		assertTrue(phone.waitFor(() -> BabyMainApplication.client != null && BabyMainApplication.client.isConnected()));
		// Only ACTION_DOWN is sent, and the exit question already appears on it.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(dialogText().contains(app.getString(R.string.exit_info)));
		press(ask.getWindow().getDecorView(), "取消");
		assertFalse(ask.isShowing());
		assertFalse(login.isFinishing());

		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		final int[] exit = { -1 };
		// Catches System.exit: checkExit records the status and throws, so the test JVM keeps
		// running. checkPermission allows everything else, and finally removes the manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			press(ask.getWindow().getDecorView(), "确定");
		} catch (SecurityException e) {
			// the process ends here
		} finally {
			System.setSecurityManager(null);
		}
		// The app exits with status 0 and finishes the login activity.
		assertEquals(0, exit[0]);
		assertTrue(login.isFinishing());
	}

	@Test
	public void backOnlyAsksAndAnAddressWithoutPortOpensTheAddressEditor() {
		openLogin();
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A full back press, down and then up, still only asks; nothing finishes.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialogText().contains(app.getString(R.string.exit_info)));
		assertFalse(login.isFinishing());
		press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消");

		// An address without a colon opens the editor with the host filled in and the port empty.
		type(R.id.platform, "127.0.0.1");
		click(R.id.platformSelect);
		Dialog editor = ShadowDialog.getLatestDialog();
		assertEquals("127.0.0.1", ((EditText) editor.findViewById(R.id.addr_id)).getText().toString());
		assertEquals("", ((EditText) editor.findViewById(R.id.port_id)).getText().toString());
	}
}
