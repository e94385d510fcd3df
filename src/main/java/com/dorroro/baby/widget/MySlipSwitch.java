package com.dorroro.baby.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * On/off switch drawn from a background and a slider image. The slider sits right when on and
 * left when off, and the background is tinted green or grey. A tap toggles it; a slide sets it by
 * where the finger is let go. The listener hears of each change the user makes.
 */
public class MySlipSwitch extends View {
	private static final int TINT_ON = 0x8000b050;
	private static final int TINT_OFF = 0x80909090;

	private Drawable switchOnBkg;
	private Drawable switchOffBkg;
	private Drawable slipBtn;
	private boolean isSwitchOn = false;
	private boolean isSlipping = false;
	private float downX;
	private float currentX;
	private float density;
	private OnSwitchListener onSwitchListener;

	public interface OnSwitchListener {
		void onSwitched(boolean isSwitchOn);
	}

	public MySlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setImageResource(int switchOnBkg, int switchOffBkg, int slipBtn) {
		// mutated copies, so the two tints stay apart when both are the same image
		this.switchOnBkg = getResources().getDrawable(switchOnBkg).mutate();
		this.switchOnBkg.setColorFilter(new PorterDuffColorFilter(TINT_ON, PorterDuff.Mode.SRC_ATOP));
		this.switchOffBkg = getResources().getDrawable(switchOffBkg).mutate();
		this.switchOffBkg.setColorFilter(new PorterDuffColorFilter(TINT_OFF, PorterDuff.Mode.SRC_ATOP));
		this.slipBtn = getResources().getDrawable(slipBtn);
		requestLayout();
		invalidate();
	}

	/**
	 * Safe from any thread: it only stores the state and asks for a redraw.
	 */
	public void setSwitchState(boolean switchState) {
		isSwitchOn = switchState;
		postInvalidate();
	}

	public boolean getSwitchState() {
		return isSwitchOn;
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		onSwitchListener = listener;
	}

	// images without a size of their own (shapes, colours) get 56 x 28 dp
	private int bkgWidth() {
		int width = switchOnBkg == null ? -1 : switchOnBkg.getIntrinsicWidth();
		return width > 0 ? width : (int) (56 * density);
	}

	private int bkgHeight() {
		int height = switchOnBkg == null ? -1 : switchOnBkg.getIntrinsicHeight();
		return height > 0 ? height : (int) (28 * density);
	}

	private int btnWidth() {
		int width = slipBtn == null ? -1 : slipBtn.getIntrinsicWidth();
		return width > 0 ? width : getHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(bkgWidth(), widthMeasureSpec),
				resolveSize(bkgHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (switchOnBkg == null)
			return;
		int width = getWidth();
		int height = getHeight();
		Drawable bkg = isSwitchOn ? switchOnBkg : switchOffBkg;
		bkg.setBounds(0, 0, width, height);
		bkg.draw(canvas);

		int btnWidth = btnWidth();
		int left;
		if (isSlipping) {
			left = (int) Math.max(0, Math.min(width - btnWidth, currentX - btnWidth / 2));
		} else {
			left = isSwitchOn ? width - btnWidth : 0;
		}
		slipBtn.setBounds(left, 0, left + btnWidth, height);
		slipBtn.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isSlipping = true;
			downX = currentX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			currentX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			isSlipping = false;
			boolean newState;
			if (Math.abs(event.getX() - downX) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				newState = !isSwitchOn;
			} else {
				newState = event.getX() >= getWidth() / 2;
			}
			if (newState != isSwitchOn) {
				isSwitchOn = newState;
				if (onSwitchListener != null)
					onSwitchListener.onSwitched(isSwitchOn);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			isSlipping = false;
			break;
		}
		invalidate();
		return true;
	}
}
