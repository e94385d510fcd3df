package com.dorroro.baby.widget;

import android.content.Context;

/**
 * Two-column row for a sleep period: the time span and its days, as the alarm row shows them.
 */
public class RestListItemWidget extends AlarmListItemWidget {
	public RestListItemWidget(Context context) {
		super(context);
	}
}
