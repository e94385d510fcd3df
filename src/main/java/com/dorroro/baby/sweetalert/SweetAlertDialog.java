/*
 * Builds an alert dialog entirely in code: a white rounded card with an optional warning mark, a
 * title and a content line that stay hidden until given text, and a row with a hidden cancel
 * button and a confirm button. The setters change texts and visibility after construction and
 * return the dialog, so calls can be chained. Both buttons send clicks to this dialog's onClick,
 * which picks a listener by the pressed button; if that button has no listener the dialog
 * dismisses itself, otherwise the listener decides.
 */
package com.dorroro.baby.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Alert dialog with a title, a content text and a confirm button, plus an optional cancel button.
 * Without a listener a button just closes the dialog; a listener given for it runs instead and
 * closes the dialog itself. The views are built in code.
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {
	/**
	 * Only this type changes the layout: it adds the mark and gives the confirm button its own
	 * colour. Any other value, including the 0 the one-argument constructor passes, builds the
	 * plain dialog.
	 */
	public static final int WARNING_TYPE = 3;

	private TextView mTitleTextView;
	private TextView mContentTextView;
	private Button mConfirmButton;
	private Button mCancelButton;
	private OnSweetClickListener mConfirmClickListener;
	private OnSweetClickListener mCancelClickListener;
	/**
	 * Pixels per dp. It is read first in the constructor because dp() and every size after it
	 * depend on it.
	 */
	private float mDensity;

	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	public SweetAlertDialog(Context context) {
		this(context, 0);
	}

	public SweetAlertDialog(Context context, int alertType) {
		super(context);
		// This must come before any dp() call: with density 0, dp(20) would be (int)(0 + 0.5) = 0,
		// so every size would collapse.
		mDensity = context.getResources().getDisplayMetrics().density;
		// Window features must be requested before setContentView at the end of the constructor,
		// or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets only the rounded card shape show.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// A tap outside the card leaves the dialog open.
		setCanceledOnTouchOutside(false);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		// The card is at least 280 dp wide, which is 560 px at density 2.0.
		root.setMinimumWidth(dp(280));
		root.setPadding(dp(20), dp(20), dp(20), dp(20));
		root.setBackgroundDrawable(shape(Color.WHITE));

		// the warning type shows a "!" mark above the title
		if (alertType == WARNING_TYPE) {
			TextView mark = new TextView(context);
			mark.setText("!");
			mark.setTextSize(36);
			mark.setTypeface(Typeface.DEFAULT_BOLD);
			mark.setTextColor(0xfff0a04b);
			mark.setGravity(Gravity.CENTER);
			root.addView(mark);
		}

		mTitleTextView = new TextView(context);
		mTitleTextView.setTextSize(19);
		mTitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
		mTitleTextView.setTextColor(0xff575757);
		mTitleTextView.setGravity(Gravity.CENTER);
		// The title and content start GONE so an unset one takes no space; setTitleText and
		// setContentText reveal them.
		mTitleTextView.setVisibility(View.GONE);
		root.addView(mTitleTextView);

		mContentTextView = new TextView(context);
		mContentTextView.setTextSize(15);
		mContentTextView.setTextColor(0xff797979);
		mContentTextView.setGravity(Gravity.CENTER);
		mContentTextView.setPadding(0, dp(10), 0, 0);
		mContentTextView.setVisibility(View.GONE);
		root.addView(mContentTextView);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setGravity(Gravity.CENTER);
		buttons.setPadding(0, dp(20), 0, 0);
		// The cancel button stays GONE until showCancelButton(true). It is added first, so it sits
		// to the left of confirm.
		mCancelButton = button(context, "取消", 0xff8a8a8a);
		mCancelButton.setVisibility(View.GONE);
		buttons.addView(mCancelButton);
		// The confirm colour depends on the alert type, so a warning dialog's main button looks
		// different.
		mConfirmButton = button(context, "确定", alertType == WARNING_TYPE ? 0xffd9534f : 0xff2a86c8);
		buttons.addView(mConfirmButton);
		root.addView(buttons);

		setContentView(root);
	}

	/**
	 * Each button gets the same rounded background, a 100 dp minimum width, a 44 dp height with 8
	 * dp side margins, and this dialog as its click listener, which onClick relies on.
	 */
	private Button button(Context context, String text, int color) {
		Button button = new Button(context);
		button.setText(text);
		button.setTextSize(17);
		button.setTextColor(Color.WHITE);
		button.setBackgroundDrawable(shape(color));
		button.setMinWidth(dp(100));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, dp(44));
		lp.setMargins(dp(8), 0, dp(8), 0);
		button.setLayoutParams(lp);
		button.setOnClickListener(this);
		return button;
	}

	private GradientDrawable shape(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(dp(6));
		return drawable;
	}

	/**
	 * Rounds to the nearest pixel. For example, 20 dp at density 1.5 is 30 + 0.5 = 30.5, cast to
	 * 30; at density 2.625 it is 52.5 + 0.5 = 53.
	 */
	private int dp(int value) {
		return (int) (value * mDensity + 0.5f);
	}

	public SweetAlertDialog setTitleText(String text) {
		mTitleTextView.setText(text);
		// Null or empty text hides the title again, so passing null clears it.
		mTitleTextView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		return this;
	}

	public SweetAlertDialog setContentText(String text) {
		mContentTextView.setText(text);
		mContentTextView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		return this;
	}

	public SweetAlertDialog setConfirmText(String text) {
		// Only the label changes; the confirm button is always visible.
		mConfirmButton.setText(text);
		return this;
	}

	public SweetAlertDialog setCancelText(String text) {
		mCancelButton.setText(text);
		return this;
	}

	public SweetAlertDialog showCancelButton(boolean isShow) {
		mCancelButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		mConfirmClickListener = listener;
		return this;
	}

	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		mCancelClickListener = listener;
		return this;
	}

	@Override
	public void onClick(View v) {
		// Any view other than the confirm button is treated as cancel; only these two buttons have
		// this dialog as their listener.
		OnSweetClickListener listener = v == mConfirmButton ? mConfirmClickListener : mCancelClickListener;
		if (listener != null) {
			// A listener replaces the default dismiss, so it must dismiss the dialog itself if the
			// dialog should close.
			listener.onClick(this);
		} else {
			dismiss();
		}
	}
}
