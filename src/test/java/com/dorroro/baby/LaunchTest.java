package com.dorroro.baby;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorroro.baby.activity.ChangeTerminalActivity;
import com.dorroro.baby.activity.UserGuide;

/** The launch path: splash, then the guide on a first run, or the login screen once agreed. */
public class LaunchTest extends AppTestBase {

	@Test
	public void firstRunShowsTheGuide() {
		phone.launch();
		assertTrue(phone.waitFor(() -> phone.top() instanceof UserGuide));
	}

	@Test
	public void afterAgreeingSplashOpensTheLoginScreenWhichReachesThePlatform() {
		prefs().edit().putBoolean("agree", true).commit();
		phone.launch();
		assertTrue(phone.waitFor(() -> phone.top() instanceof ChangeTerminalActivity));
		assertTrue(phone.waitFor(() -> platform.lastRequest("GetMqttParameter") != null));
	}
}
