package com.dorroro.baby;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import standin.Platform;

/**
 * The start command (see README): starts the stand-in platform, points the app's platform setting
 * at it, and opens the launcher screen under Robolectric, with a Phone doing the host's part. It
 * prints each screen that comes to the front and writes a PNG of it under target/screens/, for
 * -Dstart.seconds seconds (20 by default). -Dstart.agreed=true starts as a phone whose user already
 * agreed to the guide (prefs "pre"/"agree").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private int shots;

	@Test
	public void run() throws Exception {
		Platform platform = Platform.start();
		try {
			android.app.Application app = RuntimeEnvironment.getApplication();
			app.getSharedPreferences("pre", 0).edit().putString("platform_http_addr", platform.httpUrl())
					.putBoolean("agree", Boolean.getBoolean("start.agreed")).commit();
			System.out.println("platform at " + platform.hostPort() + ", account " + platform.account() + " / "
					+ platform.password());
			final Phone phone = new Phone(app);
			final File dir = new File("target/screens");
			dir.mkdirs();
			final List<Activity> fronts = new ArrayList<Activity>();
			phone.setFrontListener(new Phone.FrontListener() {
				public void onFront(Activity activity) {
					System.out.println("front: " + activity.getClass().getSimpleName());
					fronts.add(activity);
				}
			});
			phone.launch();
			long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
			while (System.currentTimeMillis() < end) {
				phone.idle(100);
				for (Activity activity : fronts) {
					screenshot(activity, dir);
				}
				fronts.clear();
			}
		} finally {
			platform.stop();
		}
	}

	private void screenshot(Activity activity, File dir) throws Exception {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(dir, ++shots + "-" + activity.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file);
	}
}
