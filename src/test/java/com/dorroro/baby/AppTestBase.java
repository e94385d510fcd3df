package com.dorroro.baby;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.SharedPreferences;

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
	}

	@After
	public void stopPlatform() {
		platform.stop();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("pre", 0);
	}
}
