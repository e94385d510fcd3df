/*
 * Keeps one Calendar pinned to the first day of a month at 00:00; the month buttons move it,
 * redraw, and return the new "yyyy-MM" label. The view is a 7 x 7 grid of equal cells: row 0 holds
 * weekday names and rows 1 to 6 hold days, each at index offset() + day - 1, so day 1 falls under
 * its weekday. onDraw and dayAt use the same arithmetic in opposite directions, so a tap maps back
 * to the drawn day. A tap counts only when the press and the release land on the same day.
 */
package com.dorroro.baby.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One month as a grid: a row of weekday names (Sunday first) and up to six rows of days, today
 * marked with a circle. Tapping a day reports that day (at 00:00) to the listener.
 */
public class CustomCalendarView extends View {
	/**
	 * Sunday comes first to match offset(), which counts from Calendar.SUNDAY.
	 */
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

	/** First day of the month shown, at 00:00. */
	private Calendar month = Calendar.getInstance();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The day under the last ACTION_DOWN, or 0 for none; ACTION_UP compares against it.
	 */
	private int downDay = 0;
	private OnItemClickListener onItemClickListener;

	public interface OnItemClickListener {
		void OnItemClick(Date date);
	}

	public CustomCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Day 1 is set so offset() reads the weekday of the month's first day. The time is cleared
		// so that reported dates come out at 00:00.
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.set(Calendar.HOUR_OF_DAY, 0);
		month.set(Calendar.MINUTE, 0);
		month.set(Calendar.SECOND, 0);
		month.set(Calendar.MILLISECOND, 0);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * The month shown, e.g. "2015-03".
	 */
	public String getYearAndmonth() {
		return new SimpleDateFormat("yyyy-MM").format(month.getTime());
	}

	public String clickLeftMonth() {
		month.add(Calendar.MONTH, -1);
		invalidate();
		return getYearAndmonth();
	}

	public String clickRightMonth() {
		month.add(Calendar.MONTH, 1);
		invalidate();
		return getYearAndmonth();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	/** Grid cells before day 1. */
	private int offset() {
		// Example: a month starting on a Wednesday gives DAY_OF_WEEK 4 minus SUNDAY 1 = 3 empty
		// leading cells.
		return month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	/** The day under a point, or 0 outside the days. */
	private int dayAt(float x, float y) {
		// Cells are width/7 by height/7. On a 700 x 700 view, a tap at (250, 120) is column 2, row
		// 1.
		int col = (int) (x / (getWidth() / 7f));
		int row = (int) (y / (getHeight() / 7f));
		if (row < 1 || row > 6 || col < 0 || col > 6)
			return 0;
		// This inverts onDraw's index. Row 1, column 2 with offset 3 gives 0*7 + 2 - 3 + 1 = 0, an
		// empty leading cell.
		int day = (row - 1) * 7 + col - offset() + 1;
		// Cells after the last day also give 0, so they never report a date.
		return day >= 1 && day <= month.getActualMaximum(Calendar.DAY_OF_MONTH) ? day : 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / 7f;
		float cellHeight = getHeight() / 7f;
		// Centres the text vertically in a cell; ascent is negative, so the text's middle lands at
		// half the cell height.
		float baseline = (cellHeight - paint.ascent() - paint.descent()) / 2;

		paint.setColor(Color.GRAY);
		for (int i = 0; i < 7; i++) {
			canvas.drawText(WEEK[i], cellWidth * (i + 0.5f), baseline, paint);
		}

		Calendar today = Calendar.getInstance();
		// Today is circled only when the shown month and year are the current ones.
		boolean thisMonth = today.get(Calendar.YEAR) == month.get(Calendar.YEAR)
				&& today.get(Calendar.MONTH) == month.get(Calendar.MONTH);
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++) {
			int index = offset() + day - 1;
			// Example: with offset 3, day 10 has index 12, so it goes in column 12 % 7 = 5 and
			// grid row 12 / 7 + 1 = 2; the +1 skips the weekday header.
			float x = cellWidth * (index % 7 + 0.5f);
			float top = cellHeight * (index / 7 + 1);
			if (thisMonth && day == today.get(Calendar.DAY_OF_MONTH)) {
				paint.setColor(0xff33aa55);
				canvas.drawCircle(x, top + cellHeight / 2, Math.min(cellWidth, cellHeight) * 0.45f, paint);
				// White text sits on the circle; the else branch restores the colour for the other
				// days.
				paint.setColor(Color.WHITE);
			} else {
				paint.setColor(0xff333333);
			}
			canvas.drawText(String.valueOf(day), x, top + baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downDay = dayAt(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			int day = dayAt(event.getX(), event.getY());
			if (day != 0 && day == downDay && onItemClickListener != null) {
				// The month is cloned so the shown month stays at day 1.
				Calendar date = (Calendar) month.clone();
				date.set(Calendar.DAY_OF_MONTH, day);
				onItemClickListener.OnItemClick(date.getTime());
			}
			// Reset after every release, so a later release without a new press reports nothing.
			downDay = 0;
			break;
		}
		// Returning true for every event keeps the view receiving the MOVE and UP events that
		// follow a DOWN.
		return true;
	}
}
