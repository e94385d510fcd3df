/*
 * Horizontal list row that inflates base_item_widget into itself. It gives subclasses a textLayout
 * for their own columns, plus a serial number, a serial background image, a divider line and a
 * delete button. A click on the delete button is passed to the registered onClickCallback with the
 * whole row as the view, so the callback can read getMyIndex. adjustSerialBg picks one of four
 * background drawables from the row's place in the list and records that index.
 */
package com.dorroro.baby.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorroro.baby.R;

public class BaseListItemWidget extends LinearLayout implements
		View.OnClickListener {
    protected Context mContext;
	private TextView tvSerial;
	private Button btnDel;
    private ImageView serialBg;
    private View divideLine;
	protected LinearLayout textLayout;

	/**
	 * Set only by adjustSerialBg, and stays 0 until that is called.
	 */
	private int mMyIndex;
    public onClickCallback mDelCallback;

    public interface onClickCallback
    {
    	void onDelClick(View view);
    }
	@Override
	public void onClick(View v) {
		int resId = v.getId();
		// The row itself is passed, not the button, so the callback gets the widget and its stored
		// index.
		if(resId==R.id.btn_del && mDelCallback!=null)
			mDelCallback.onDelClick(this);        
		
	}
	
	protected BaseListItemWidget(Context context) {
		super(context);
		mContext = context;
		setOrientation(LinearLayout.HORIZONTAL);
		initView();
	}
	
	public BaseListItemWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setOrientation(LinearLayout.HORIZONTAL);
		initView();
	}
	
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the result is this row, so the lookups below search its inflated
		// children.
		View view = inflater.inflate(R.layout.base_item_widget, this, true);
		textLayout = (LinearLayout) view.findViewById(R.id.textLayout);
		
		tvSerial = (TextView) view.findViewById(R.id.serial_num);

		btnDel = (Button) view.findViewById(R.id.btn_del);
		serialBg = (ImageView) view.findViewById(R.id.serial);
		divideLine = view.findViewById(R.id.divide_line);
		
		// The row is the button's listener, and onClick filters by id.
		btnDel.setOnClickListener(this);
	}

	public void setDataLayout(View v) {
		textLayout.addView(v);
	}

	/**
	 * Empty here; each subclass maps its own array layout onto its columns.
	 */
	public void setItemData(String[] values) {
	}
		
	public void setSerial(String serial) {
		tvSerial.setText(serial);
	}	
	
	public View getButtonView () {
		return btnDel;
	}
	
	public void setSerialBg(int resId) {
		serialBg.setBackgroundResource(resId);
	}
	
	public void adjustSerialBg(int index,int size) {
		mMyIndex = index;
    	// A one-item list gets serial4. Otherwise index 0 gets serial1, the last index gets
    	// serial3, and the rest get serial2. For size 3, indexes 0, 1 and 2 give serial1, serial2
    	// and serial3.
    	if(size==1) {
    		serialBg.setBackgroundResource(R.drawable.serial4);
    	}
    	else {
    		if(index==0) {
    			serialBg.setBackgroundResource(R.drawable.serial1);
    		}
    		else if(index==size-1) {
    			serialBg.setBackgroundResource(R.drawable.serial3);
    		}
    		else {
    			serialBg.setBackgroundResource(R.drawable.serial2);
    		}
    	}
	}
	
	/**
	 * Shows the divider for true and hides it for false, so a reused row can show it again.
	 */
	public void setDivideLine(boolean bShow) {
		divideLine.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}
	
	protected void showDelButton(boolean bshow) {
		btnDel.setVisibility(bshow ? View.VISIBLE : View.GONE);
	}
	
	public void setDelButtonListnter(onClickCallback onClickListener) {
		mDelCallback = onClickListener;
	}

	public int getMyIndex() {
		return mMyIndex;
	}

}
