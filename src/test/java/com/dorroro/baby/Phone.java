package com.dorroro.baby;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.provider.MediaStore;

import com.dorroro.baby.http.SmsService;

/**
 * The part of a phone that Robolectric leaves to the test: it grants the permissions the manifest
 * asks for (target SDK 22), creates each service the app starts or binds (one instance each),
 * opens the screens the app starts, closes the ones it finishes (handing results back), lists
 * the app's task as running, and parses XML as Android does. Used by the tests and by the start
 * command.
 */
public class Phone {
	public interface FrontListener {
		void onFront(Activity activity);
	}

	private final Application app;
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Activity, Object[]> callers = new HashMap<Activity, Object[]>();
	private FrontListener frontListener;
	private Activity front;

	public Phone(Application app) throws Exception {
		this.app = app;
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		bindable(SmsService.class);
		bindable(MqttService.class);
		// A phone keeps the last connectivity change as a sticky broadcast.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/**
	 * The media provider's file scan, which a camera intent's file:// output goes through: the
	 * content uri it gives has the file's path.
	 */
	public static class MediaScanner extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).path(arg).build());
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A phone's SAX parser processes namespaces unless told not to, so handlers get local names. */
	public static class AndroidSaxParserFactory extends SAXParserFactory {
		private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

		public AndroidSaxParserFactory() {
			jdk.setNamespaceAware(true);
		}

		public SAXParser newSAXParser() throws ParserConfigurationException, org.xml.sax.SAXException {
			return jdk.newSAXParser();
		}

		public void setFeature(String name, boolean value) throws ParserConfigurationException,
				org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
			jdk.setFeature(name, value);
		}

		public boolean getFeature(String name) throws ParserConfigurationException,
				org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
			return jdk.getFeature(name);
		}
	}

	public void setFrontListener(FrontListener listener) {
		frontListener = listener;
	}

	private void bindable(Class<? extends Service> cls) {
		Intent intent = new Intent(app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
				service(cls.getName()).onBind(intent));
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(String name) {
		Service service = services.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			services.put(name, service);
		}
		return (T) service;
	}

	/** Opens the launcher screen, as a tap on the app's icon does. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return open(intent, null);
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T open(Intent intent, Activity caller) {
		try {
			String name = intent.getComponent().getClassName();
			ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity old = stack.get(i).get();
				boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
						|| info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
				if (clearTop && old.getClass().getName().equals(name) && !old.isFinishing()) {
					while (stack.size() > i + 1) {
						stack.get(stack.size() - 1).get().finish();
						closeFinished();
					}
					ActivityController<? extends Activity> controller = stack.get(i);
					controller.pause().newIntent(intent).resume();
					toFront();
					return (T) old;
				}
			}
			if (!stack.isEmpty() && !top().isFinishing()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			ActivityController<? extends Activity> controller = Robolectric
					.buildActivity((Class<? extends Activity>) Class.forName(name), intent);
			stack.add(controller);
			if (caller != null) {
				callers.put(controller.get(), new Object[] { caller, intent });
			}
			running(intent.getComponent());
			controller.setup();
			toFront();
			return (T) controller.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Presses Back on the screen in front. */
	public void back() {
		top().onBackPressed();
		step();
	}

	/** Does what the phone would have done by now: services, screens, the running task. */
	public void step() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Service service = service(intent.getComponent().getClassName());
			service.onStartCommand(intent, 0, 1);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			Service service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.onDestroy();
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			Activity caller = top();
			ShadowActivity.IntentForResult forResult = caller == null ? null
					: shadowOf(caller).getNextStartedActivityForResult();
			boolean wantsResult = forResult != null && forResult.requestCode >= 0;
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
				if (wantsResult) {
					pendingOutside.add(new Object[] { caller, intent });
				}
				continue;
			}
			open(intent, wantsResult ? caller : null);
		}
		closeFinished();
	}

	private final List<Object[]> pendingOutside = new ArrayList<Object[]>();

	/** Intents the app sent outside itself (camera, crop, dialer ...), oldest first. */
	public Intent nextOutsideIntentForResult() {
		return pendingOutside.isEmpty() ? null : (Intent) pendingOutside.get(0)[1];
	}

	/** Answers the oldest outside intent that wanted a result, as the other app would. */
	public void answerOutside(int resultCode, Intent data) {
		Object[] pending = pendingOutside.remove(0);
		shadowOf((Activity) pending[0]).receiveResult((Intent) pending[1], resultCode, data);
		step();
	}

	private void closeFinished() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			Activity activity = controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			stack.remove(i);
			changed = true;
			if (i == stack.size()) {
				controller.pause();
			}
			controller.stop().destroy();
			Object[] caller = callers.remove(activity);
			if (caller != null) {
				ShadowActivity shadow = shadowOf(activity);
				shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadow.getResultCode(),
						shadow.getResultIntent());
			}
		}
		if (changed && !stack.isEmpty() && top() != front) {
			ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
			controller.restart().resume();
			toFront();
		}
		if (changed && stack.isEmpty()) {
			front = null;
		}
	}

	/** A screen is the task's top from its creation on. */
	private void running(ComponentName top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		task.baseActivity = stack.size() > 1 ? stack.get(0).get().getComponentName() : top;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	private void toFront() {
		Activity activity = top();
		running(activity.getComponentName());
		// a phone's window gives its first text field the focus (Robolectric keeps its own)
		if (activity.getCurrentFocus() == null) {
			View field = firstField(activity.getWindow().getDecorView());
			if (field != null) {
				shadowOf(activity).setCurrentFocus(field);
			}
		}
		if (activity != front) {
			front = activity;
			if (frontListener != null) {
				frontListener.onFront(activity);
			}
		}
	}

	private static View firstField(View view) {
		if (view instanceof EditText && view.isShown() && view.isEnabled()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View field = firstField(((ViewGroup) view).getChildAt(i));
			if (field != null) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Lets time pass for the app: its threads, its timers and its main looper, whose clock keeps
	 * up with the real one.
	 */
	public void idle(long millis) {
		long now = System.currentTimeMillis();
		long end = now + millis;
		do {
			step();
			long last = now;
			now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(20, now - last)));
			step();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Lets time pass until the condition holds; false when it still does not after thirty seconds. */
	public boolean waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					return false;
				}
				idle(20);
			}
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
