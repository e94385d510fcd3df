package com.dorroro.baby;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

import java.io.File;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.dorroro.baby.activity.ChangeTerminalActivity;
import com.dorroro.baby.activity.Map2Activity;
import com.dorroro.baby.asyncHttp.AsyncHttpHelperInterface;
import com.dorroro.baby.model.LoginRspDto;
import com.dorroro.baby.model.RequestLoginUserInfoJson;
import com.dorroro.baby.utils.JsonUtils;

import com.dorroro.baby.application.BabyMainApplication;

import standin.Platform;

/**
 * Each test gets a fresh stand-in platform, the app's platform setting pointing at it, and a
 * phone that does the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Platform platform;
	protected BabyMainApplication app;
	protected Phone phone;

	@Before
	public void startPlatform() throws Exception {
		platform = Platform.start();
		app = (BabyMainApplication) RuntimeEnvironment.getApplication();
		prefs().edit().putString("platform_http_addr", platform.httpUrl()).commit();
		phone = new Phone(app);
		// Robolectric keeps the SMS manager's last message from an earlier test
		org.robolectric.Shadows.shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	@After
	public void stopPlatform() {
		// the process ends: its MQTT client hears nothing more, and the next one starts without
		if (BabyMainApplication.client != null) {
			BabyMainApplication.client.unregisterResources();
			BabyMainApplication.client = null;
		}
		platform.stop();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("pre", 0);
	}

	/** Waits until the app listens for the platform's pushes on "Android/<uuid>". */
	protected void subscribed() {
		assertTrue("the app subscribes to its pushes", phone.waitFor(() -> platform.subscriptions()
				.contains("Android/" + JsonUtils.getSavedUuid(app))));
	}

	/**
	 * Logs the seed account in on the login screen, as a user does after agreeing to the guide,
	 * and returns the map screen that the login opens.
	 */
	protected Map2Activity loginThroughApp() {
		prefs().edit().putBoolean("agree", true).putBoolean("login_is_guided", true).commit();
		ChangeTerminalActivity login = phone.open(new Intent(app, ChangeTerminalActivity.class), null);
		((EditText) login.findViewById(R.id.number)).setText(platform.account());
		((EditText) login.findViewById(R.id.password)).setText(platform.password());
		// as a user who types for a while: the push setup that the screen starts is done before the
		// login, since the HTTP client's shared context lets two requests at once fail each other
		subscribed();
		login.findViewById(R.id.log_in).performClick();
		assertTrue("the login opens the map", phone.waitFor(() -> phone.top() instanceof Map2Activity));
		return (Map2Activity) phone.top();
	}

	/**
	 * The state a login leaves, without the login screen: the platform session, the login data
	 * and the prefs that ChangeTerminalActivity writes on LoginRsp.
	 */
	protected void loggedIn() {
		final String[] reply = new String[1];
		JsonUtils.sendAsyncJsonHttp(app, JsonUtils.getLoginString(app, platform.account(), platform.password(), ""),
				new AsyncHttpHelperInterface() {
					public void onHttpStart() {
					}

					public void onHttpFinish() {
					}

					public void onHttpSuccess(int statusCode, String result) {
						reply[0] = result;
					}

					public void onHttpFailure(String body, String error) {
					}

					public void onHttpSuccess(int statusCode, File file) {
					}
				});
		assertTrue("the platform answers the login", phone.waitFor(() -> reply[0] != null));
		app.setLoginData(reply[0]);
		LoginRspDto data = app.getLoginData();
		SharedPreferences.Editor edit = prefs().edit().putString("login_number_default", platform.account())
				.putString("terminal_number_password", platform.password()).putBoolean("login", true);
		for (RequestLoginUserInfoJson terminal : data.getTerminals()) {
			if ("terminal".equals(terminal.getDescription())) {
				edit.putString("terminal_number_default", terminal.getPhonenum());
			}
		}
		for (RequestLoginUserInfoJson master : data.getMasters()) {
			if ("master".equals(master.getDescription())) {
				edit.putString("main_mater_number", master.getPhonenum());
			}
		}
		edit.commit();
	}
}
