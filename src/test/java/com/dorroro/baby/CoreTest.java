/*
 * Drives the app's JSON-over-HTTP client, its login-data parsing, the function mask, the
 * temp-setting copy and the LocationDB content provider against the platform set up by the base
 * class. send blocks the test until the async callback fills reply, so each test gets the
 * platform's answer as a string and feeds it, often edited with org.json, into the application
 * object. The provider test uses only the content resolver.
 */
package com.dorroro.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dorroro.baby.asyncHttp.AsyncHttpHelperInterface;
import com.dorroro.baby.model.LoginRspDto;
import com.dorroro.baby.model.TerminalConfInfoJson;
import com.dorroro.baby.provider.LocationDB;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.utils.JsonUtils;

/** The app's non-screen core against the stand-in platform. */
public class CoreTest extends AppTestBase {

	/**
	 * Last callback result: send resets it before each request so an earlier reply cannot end the
	 * wait, and a failure is stored as "failure " plus the error so the wait also ends on an HTTP
	 * error.
	 */
	private String reply;

	private String send(String json) {
		reply = null;
		JsonUtils.sendAsyncJsonHttp(app, json, new AsyncHttpHelperInterface() {
			public void onHttpStart() {
			}

			public void onHttpFinish() {
			}

			public void onHttpSuccess(int statusCode, String result) {
				reply = result;
			}

			public void onHttpFailure(String body, String error) {
				reply = "failure " + error;
			}

			public void onHttpSuccess(int statusCode, File file) {
			}
		});
		assertTrue(phone.waitFor(() -> reply != null));
		return reply;
	}

	private String login() {
		// Unlike loggedIn in the base class, passes the first watch's number as the fourth login
		// argument.
		return send(JsonUtils.getLoginString(app, platform.account(), platform.password(), platform.watch(0)));
	}

	@Test
	public void loginReachesThePlatformAndTheAppHoldsTheAnswer() throws Exception {
		// The parsed answer is expected to carry LoginRsp, a status that converts to 0, the first
		// watch as first terminal, a name on the second family entry and one allowed call, while
		// the platform has recorded a Login request.
		app.setLoginData(login());
		LoginRspDto data = app.getLoginData();
		assertEquals("LoginRsp", data.getCommand());
		assertEquals(0, JsonUtils.convertStatus(data.getStatus()));
		assertEquals(platform.watch(0), data.getTerminals().get(0).getPhonenum());
		assertEquals("妈妈", data.getConfigs().getFamilyInfo().get(1).getName());
		assertEquals(1, data.getConfigs().getAllowcalls().getAllowInfo().size());
		assertNotNull(platform.lastRequest("Login"));
	}

	@Test
	public void plainNumberListsFillFamilyAndAllowedCalls() throws Exception {
		// Rewrites the reply into the plain-list form, numbers only under familys and allows;
		// parsing must still fill familyInfo and allowInfo, so the second family entry has number
		// 13900000002 and a null name.
		JSONObject json = new JSONObject(login());
		JSONObject configs = json.getJSONObject("configs");
		configs.remove("familyInfo");
		configs.put("familys", new JSONArray().put("13900000001").put("13900000002"));
		JSONObject allowcalls = configs.getJSONObject("allowcalls");
		allowcalls.remove("allowInfo");
		allowcalls.put("allows", new JSONArray().put("13700000009"));
		app.setLoginData(json.toString());
		LoginRspDto data = app.getLoginData();
		assertEquals("13900000002", data.getConfigs().getFamilyInfo().get(1).getNumber());
		assertNull(data.getConfigs().getFamilyInfo().get(1).getName());
		assertEquals("13700000009", data.getConfigs().getAllowcalls().getAllowInfo().get(0).getNumber());
	}

	@Test
	public void functionMaskReadsTheLoginMask() throws Exception {
		// The account is stored as the default login number before the mask is set. Under mask
		// "12" location and record are supported while setting name, gsensor and answer option are
		// not; once another number is the default, gsensor reports supported, so the mask's effect
		// depends on that stored number.
		prefs().edit().putString("login_number_default", platform.account()).commit();
		JSONObject json = new JSONObject(login());
		json.put("mask", "12");
		app.setLoginData(json.toString());
		assertTrue(FunctionMask.isSupportLocation(app));
		assertTrue(FunctionMask.isSupportRecord(app));
		assertFalse(FunctionMask.isSupportSettingName(app));
		assertFalse(FunctionMask.isSupportGsensor(app));
		assertFalse(FunctionMask.isSupportAnswerOption(app));
		prefs().edit().putString("login_number_default", "13000000000").commit();
		assertTrue(FunctionMask.isSupportGsensor(app));
	}

	@Test
	public void tempSettingsCopyGatedFieldsOnlyWhenTheMaskAllows() throws Exception {
		// Under mask "04" a first setting with SOS 110 and gSensor 1 is stored. A second one with
		// only gSensor 0, stored under "00", leaves a null SOS number and gSensor still 1; stored
		// again under "04", gSensor becomes 0.
		prefs().edit().putString("login_number_default", platform.account()).commit();
		JSONObject json = new JSONObject(login());
		json.put("mask", "04");
		app.setLoginData(json.toString());
		TerminalConfInfoJson first = new TerminalConfInfoJson();
		first.setSosnumber("110");
		first.setgSensor(1);
		app.setTempSettingData(first);
		json.put("mask", "00");
		app.setLoginData(json.toString());
		TerminalConfInfoJson second = new TerminalConfInfoJson();
		second.setgSensor(0);
		app.setTempSettingData(second);
		assertNull(app.getTempSettingData().getSosnumber());
		assertEquals(1, app.getTempSettingData().getgSensor());
		json.put("mask", "04");
		app.setLoginData(json.toString());
		app.setTempSettingData(second);
		assertEquals(0, app.getTempSettingData().getgSensor());
	}

	/**
	 * Counts the rows a query matches and closes the cursor; with no args the varargs array is
	 * empty.
	 */
	private int count(Uri uri, String selection, String... args) {
		Cursor cursor = app.getContentResolver().query(uri, null, selection, args, null);
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	@Test
	public void providerTablesInsertQueryAndDelete() {
		// Each table in turn gets a row inserted, counted by column values, deleted and shown
		// empty; the selections use raw column names, which must match those behind the LocationDB
		// constants.
		ContentResolver resolver = app.getContentResolver();
		ContentValues account = new ContentValues();
		account.put(LocationDB.AccountColumns.USRENUM, "13912345678");
		account.put(LocationDB.AccountColumns.PASSWORD, "654321");
		Uri row = resolver.insert(LocationDB.AccountColumns.ACCOUNT_CONTENT_URI, account);
		assertEquals(1, count(LocationDB.AccountColumns.ACCOUNT_CONTENT_URI, "baby_num=?", "13912345678"));
		assertEquals(1, resolver.delete(row, null, null));
		assertEquals(0, count(LocationDB.AccountColumns.ACCOUNT_CONTENT_URI, null));

		ContentValues contact = new ContentValues();
		contact.put(LocationDB.ContactsHistoryColumns.CURRENT_BABY_NUM, "13800138001");
		contact.put(LocationDB.ContactsHistoryColumns.CONTACT_NUM, "13912345679");
		contact.put(LocationDB.ContactsHistoryColumns.CONTACT_NAME, "妈妈");
		resolver.insert(LocationDB.ContactsHistoryColumns.CONTACTS_HISTORY_URI, contact);
		assertEquals(1, count(LocationDB.ContactsHistoryColumns.CONTACTS_HISTORY_URI,
				"current_num=? and history_num=?", "13800138001", "13912345679"));
		assertEquals(1, resolver.delete(LocationDB.ContactsHistoryColumns.CONTACTS_HISTORY_URI, "history_num=?",
				new String[] { "13912345679" }));
		assertEquals(0, count(LocationDB.ContactsHistoryColumns.CONTACTS_HISTORY_URI, null));

		ContentValues image = new ContentValues();
		image.put(LocationDB.ImageUriColumns.CURRENT_BABY_NUM, "13800138001");
		image.put(LocationDB.ImageUriColumns.CUSTOM_IMAGE_URI, "file:///sdcard/DCIM/a.png");
		image.put(LocationDB.ImageUriColumns.CUSTOM_IMAGE_SELECTED, 1);
		resolver.insert(LocationDB.ImageUriColumns.BABY_IMAGE_URI, image);
		assertEquals(1, count(LocationDB.ImageUriColumns.BABY_IMAGE_URI, "current_num=? and image_selected=1",
				"13800138001"));
		assertEquals(1, resolver.delete(LocationDB.ImageUriColumns.BABY_IMAGE_URI, "current_num=?",
				new String[] { "13800138001" }));
		assertEquals(0, count(LocationDB.ImageUriColumns.BABY_IMAGE_URI, null));

		// one row by its URI: read, changed and deleted alone
		ContentValues call = new ContentValues();
		call.put(LocationDB.CallHistoryColumns.CURRENTNUM, "13800138001");
		call.put(LocationDB.CallHistoryColumns.CURRENTNUM_CALL_HISTORY, "13912345679");
		// Two identical rows: the first row's URI matches only it, so updating through it changes
		// 1 row, updating through the table URI changes 2, and deleting the first leaves 1.
		Uri first = resolver.insert(LocationDB.CallHistoryColumns.CallHistory_URI, call);
		resolver.insert(LocationDB.CallHistoryColumns.CallHistory_URI, call);
		assertEquals(1, count(first, null));
		call.put(LocationDB.CallHistoryColumns.CURRENTNUM_CALL_HISTORY, "13912345670");
		assertEquals(1, resolver.update(first, call, null, null));
		assertEquals(1, count(LocationDB.CallHistoryColumns.CallHistory_URI, "history_num=?", "13912345670"));
		assertEquals(2, resolver.update(LocationDB.CallHistoryColumns.CallHistory_URI, call, null, null));
		assertEquals(1, resolver.delete(first, null, null));
		assertEquals(1, count(LocationDB.CallHistoryColumns.CallHistory_URI, null));
	}
}
