package com.dorroro.baby.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * Stack of the activities that registered themselves, so they can be finished together.
 */
public class ScreenManager {
	private Stack<Activity> activityStack = new Stack<Activity>();

	public void pushActivity(Activity activity) {
		activityStack.push(activity);
	}

	/**
	 * Finishes the activity and forgets it.
	 */
	public void popActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			activity.finish();
		}
	}

	/**
	 * Finishes every held activity whose class is not cls; null finishes them all.
	 */
	public void popAllActivityExceptOne(Class<?> cls) {
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			Activity activity = activityStack.get(i);
			if (cls == null || !cls.equals(activity.getClass())) {
				popActivity(activity);
			}
		}
	}
}
