package com.dorroro.baby.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.asyncHttp.AsyncHttpUtil;
import com.dorroro.baby.model.BabyData;
import com.dorroro.baby.model.GpsLocationDto;
import com.dorroro.baby.model.LoginRspDto;
import com.dorroro.baby.model.NumberInfoJson;
import com.dorroro.baby.model.TerminalConfSleep;
import com.dorroro.baby.provider.LocationDB;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared helpers: the saved account and watch (preferences file "pre"), the platform addresses,
 * session data refreshed from the login reply, and small bitmap and text helpers.
 */
public class Utils {
	/** The default platform. */
	public static final String ADDR_REG = "http://www.platform.example:8082/Server/http";
	/** The platform chosen on the login screen. */
	public static String ADDR_OTHER;

	/** Request code of the next notification's PendingIntent. */
	public static int id = 0;

	public static Map<String, String> number_email = new HashMap<String, String>();
	public static Map<String, String> email_number = new HashMap<String, String>();

	private static String httpUrl;
	private static String jsonUrl;
	private static String lastTopic;
	private static long lastClickTime;
	private static String loginPassword = "";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("pre", Context.MODE_PRIVATE);
	}

	private static LoginRspDto getLoginData() {
		return BabyMainApplication.getInstance().getLoginData();
	}

	public static String getLoginAddr(Context context) {
		return getPreferences(context).getString("login_number_default", "");
	}

	/**
	 * The remembered password, else the one this run logged in with (kept only in memory when
	 * the user did not ask to remember it).
	 */
	public static String getLoginPassword(Context context) {
		return getPreferences(context).getString("terminal_number_password", loginPassword);
	}

	public static void setLoginPassword(String password) {
		loginPassword = password;
	}

	/**
	 * The selected watch's number, or def when none is saved.
	 */
	public static String getCurrentBabyAddr(Context context, String def) {
		return getPreferences(context).getString("terminal_number_default", def);
	}

	/**
	 * The watch's main guardian number.
	 */
	public static String getBabyMainMaster(Context context) {
		return getPreferences(context).getString("main_mater_number", "");
	}

	/**
	 * "number;password[;platform]", or "" when auto login is not set.
	 */
	public static String getAutoLogin(Context context) {
		return getPreferences(context).getString("auto_login_num", "");
	}

	/**
	 * The number without a +86, 0086 or 86 country prefix.
	 */
	public static String getBabyAddrWithNoPref(Context context, String number) {
		if (number.startsWith("+86")) {
			return number.substring(3);
		} else if (number.startsWith("0086")) {
			return number.substring(4);
		} else if (number.startsWith("86") && number.length() == 13) {
			return number.substring(2);
		}
		return number;
	}

	// The limits come from the login reply unless the preferences hold one.
	public static int getMaxRestNum(Context context) {
		return getPreferences(context).getInt("rest_range", getLoginData().getRestTimeRange());
	}

	public static int getMaxReportNum(Context context) {
		return getPreferences(context).getInt("report_range", getLoginData().getReportTimeRange());
	}

	public static int getMaxAllowNum(Context context) {
		return getPreferences(context).getInt("allowNumber_range",
				getLoginData().getAllowNumberRange());
	}

	public static int getMaxAlarmNum(Context context) {
		return getPreferences(context).getInt("alarm_range", getLoginData().getAlarmNumberRange());
	}

	/**
	 * The watch's key (family) numbers.
	 */
	public static List<NumberInfoJson> getKeyNum(Context context) {
		return getLoginData().getConfigs().getFamilyInfo();
	}

	public static void setPush(boolean bSetPush) {
		BabyMainApplication.getInstance().getBabyData().setbSetPush(bSetPush);
	}

	public static boolean hasSetPush(Context context) {
		return BabyMainApplication.getInstance().getBabyData().isbSetPush();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The platform's HTTP address: the one chosen in this run, else the saved one, else the
	 * default.
	 */
	public static String getHttpUrl(Context context) {
		if (httpUrl != null)
			return httpUrl;
		return getPreferences(context).getString("platform_http_addr", ADDR_REG);
	}

	public static void setHttpUrl(String url) {
		httpUrl = url;
	}

	/**
	 * Where JSON commands go: ".../Server/jsonhttp" beside getHttpUrl's ".../Server/http".
	 */
	public static String getJsonUrl(Context context) {
		if (jsonUrl != null)
			return jsonUrl;
		String http = getHttpUrl(context);
		return http.substring(0, http.lastIndexOf("/")) + "/jsonhttp";
	}

	public static void setJsonUrl(String url) {
		jsonUrl = url;
	}

	/**
	 * A voice clip's download address: the login reply's voice base, then type ("app" or
	 * "baby") and the file name.
	 */
	public static String spellDownloadUrl(Context context, String type, String filename) {
		return getLoginData().getConfigs().getPpt().getUrl() + type + "/" + filename;
	}

	/**
	 * The MQTT broker, "tcp://ip:port".
	 */
	public static String getMqttAddress(Context context) {
		return getPreferences(context).getString("mqtt_address", null);
	}

	public static void setMqttAddress(Context context, String address) {
		getPreferences(context).edit().putString("mqtt_address", address).commit();
	}

	public static void setLastTopic(String topic) {
		lastTopic = topic;
	}

	public static String getLastTopic() {
		return lastTopic;
	}

	/**
	 * Refreshes the session from the login data: the pending settings start again from the
	 * confirmed ones, and the shared BabyData (held by every screen) is updated in place. Demo
	 * mode has no login data and keeps both as they are.
	 */
	public static void setBabyData(Context context) {
		LoginRspDto loginData = getLoginData();
		if (loginData == null)
			return;
		BabyMainApplication.getInstance().setTempSettingData(loginData.getConfigs());
		BabyData babyData = BabyMainApplication.getInstance().getBabyData();
		babyData.setBabyAddr(getCurrentBabyAddr(context, ""));
		babyData.setBabyPassword(getLoginPassword(context));
		babyData.setVersion(loginData.getTerminalinfo().getSoftedition());
	}

	/**
	 * True when the watch's power saving is on.
	 */
	public static boolean isTerminalInSavePower(Context context) {
		return getLoginData().getConfigs().getCustomsms().getEnergysaving() != 0;
	}

	/**
	 * True when now falls in one of the watch's sleep periods. date holds the weekday digits (1
	 * Monday to 7 Sunday) or "*" for every day; a period may run past midnight.
	 */
	public static boolean isTerminalInSleep(Context context) {
		Calendar now = Calendar.getInstance();
		String today = String.valueOf((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
		int time = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
		for (TerminalConfSleep sleep : getLoginData().getConfigs().getSleeps()) {
			String date = sleep.getDate();
			if (!date.contains("*") && !date.contains(today))
				continue;
			int start = Integer.valueOf(sleep.getStarttime().replace(":", ""));
			int end = Integer.valueOf(sleep.getEndtime().replace(":", ""));
			if (start <= end ? (time >= start && time < end) : (time >= start || time < end))
				return true;
		}
		return false;
	}

	/**
	 * Keeps the position of a GetLastPosition reply as "lat/lon".
	 */
	public static void setLatestBabyDWInfo(Context context, String reply) {
		GpsLocationDto location = new Gson().fromJson(reply, GpsLocationDto.class);
		getPreferences(context).edit()
				.putString("latest_dw_info", location.getLat() + "/" + location.getLon()).commit();
	}

	public static String getLatestBabyDWInfo(Context context) {
		return getPreferences(context).getString("latest_dw_info", null);
	}

	public static void setLatestMapCenterLocation(Context context, double latitude, double longitude) {
		getPreferences(context).edit()
				.putString("center_location_X", String.valueOf(latitude))
				.putString("center_location_Y", String.valueOf(longitude)).commit();
	}

	/**
	 * Adds a number used in the settings to the current watch's frequent contacts, once.
	 */
	public static void writeContactsHistory(Context context, String number, String name) {
		deleteContactsHistory(context, number);
		ContentValues values = new ContentValues();
		values.put(LocationDB.ContactsHistoryColumns.CURRENT_BABY_NUM, getCurrentBabyAddr(context, ""));
		values.put(LocationDB.ContactsHistoryColumns.CONTACT_NAME, name);
		values.put(LocationDB.ContactsHistoryColumns.CONTACT_NUM, number);
		context.getContentResolver().insert(LocationDB.ContactsHistoryColumns.CONTACTS_HISTORY_URI,
				values);
	}

	public static void deleteContactsHistory(Context context, String number) {
		context.getContentResolver().delete(LocationDB.ContactsHistoryColumns.CONTACTS_HISTORY_URI,
				LocationDB.ContactsHistoryColumns.CURRENT_BABY_NUM + "=? and "
						+ LocationDB.ContactsHistoryColumns.CONTACT_NUM + "=?",
				new String[] { getCurrentBabyAddr(context, ""), number });
	}

	/**
	 * Stores the list in the editor as a size and one entry per index; the caller commits.
	 */
	public static void putStringList(SharedPreferences.Editor editor, String key, List<String> list) {
		editor.putInt(key + "_size", list.size());
		for (int i = 0; i < list.size(); i++) {
			editor.putString(key + "_" + i, list.get(i));
		}
	}

	/**
	 * Reads back what putStringList stored, or def when nothing was.
	 */
	public static String[] getStringArray(SharedPreferences sp, String key, String[] def) {
		int size = sp.getInt(key + "_size", -1);
		if (size < 0)
			return def;
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			list.add(sp.getString(key + "_" + i, ""));
		}
		return list.toArray(new String[size]);
	}

	public static boolean isGuided(Context context, String key) {
		return getPreferences(context).getBoolean(key, false);
	}

	public static void setGuided(Context context, String key, boolean guided) {
		getPreferences(context).edit().putBoolean(key, guided).commit();
	}

	/**
	 * True when called again within 500 ms of the last accepted click.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long interval = time - lastClickTime;
		if (0 < interval && interval < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * True if the text holds an emoji or a symbol picture.
	 */
	public static boolean containsEmoji(String str) {
		for (int i = 0; i < str.length();) {
			int codePoint = str.codePointAt(i);
			if ((codePoint >= 0x1F000 && codePoint <= 0x1FFFF)
					|| (codePoint >= 0x2600 && codePoint <= 0x27BF)) {
				return true;
			}
			i += Character.charCount(codePoint);
		}
		return false;
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The application's meta-data value for key, or null.
	 */
	public static String getMetaValue(Context context, String key) {
		String value = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				value = info.metaData.getString(key);
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Cancels the HTTP requests still running for this context.
	 */
	public static void stopAllTask(Context context) {
		AsyncHttpUtil.cancelRequests(context);
	}

	public static Bitmap toRoundCorner(Context context, int resId, int pixels) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		Bitmap output = toRoundCorner(bitmap, pixels);
		bitmap.recycle();
		return output;
	}

	public static Bitmap toRoundCorner(Context context, Drawable drawable, int pixels) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(canvas);
		Bitmap output = toRoundCorner(bitmap, pixels);
		bitmap.recycle();
		return output;
	}

	/**
	 * A new bitmap of the same size with corners of the given radius.
	 */
	private static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * A new square bitmap holding the largest centred circle of the given one.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size),
				new Rect(0, 0, size, size), paint);
		return output;
	}
}
