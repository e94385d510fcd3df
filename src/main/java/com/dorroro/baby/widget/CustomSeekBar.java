package com.dorroro.baby.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar for a fence radius: the radius is progress + 100 m, and SetFenceActivity accepts
 * at most 100000 m, so the progress runs from 0 to 99900.
 */
public class CustomSeekBar extends SeekBar {

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMax(100000 - 100);
	}
}
