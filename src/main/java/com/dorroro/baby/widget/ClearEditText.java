/*
 * Draws a clear icon into a bitmap once, then keeps it as the right compound drawable only while
 * the box has focus and holds text. Focus and text changes both call updateClearIcon, which
 * rewrites only the right slot. A touch released over the right padding, where the icon sits,
 * empties the box; onTextChanged then hides the icon.
 */
package com.dorroro.baby.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Edit box with a clear mark at its right end, shown while it has focus and text. Tapping the
 * mark empties the box.
 */
public class ClearEditText extends EditText {
	private Drawable mClearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// a grey circle with a white cross
		int size = (int) (20 * getResources().getDisplayMetrics().density);
		// The icon is a 20 dp square, 60 px at density 3. The cross runs from 30% to 70% of the
		// side, with a stroke one tenth of the side.
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GRAY);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(size / 10f);
		canvas.drawLine(size * 0.3f, size * 0.3f, size * 0.7f, size * 0.7f, paint);
		canvas.drawLine(size * 0.7f, size * 0.3f, size * 0.3f, size * 0.7f, paint);
		mClearDrawable = new BitmapDrawable(getResources(), bitmap);
		// setCompoundDrawables draws with the bounds a drawable already has, so they are fixed
		// here.
		mClearDrawable.setBounds(0, 0, size, size);
		updateClearIcon();
	}

	/**
	 * The left, top and bottom drawables are passed back unchanged, so any set from XML survive
	 * each update.
	 */
	private void updateClearIcon() {
		Drawable[] drawables = getCompoundDrawables();
		boolean visible = isFocused() && getText().length() > 0;
		setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// also called by the super constructor, before the icon exists
		if (mClearDrawable != null)
			updateClearIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This only acts while the icon shows. getTotalPaddingRight includes the icon's width, so
		// the hit area is the strip to the right of the text.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			setText("");
		}
		// The event still reaches EditText, so cursor and focus handling go on as usual.
		return super.onTouchEvent(event);
	}
}
