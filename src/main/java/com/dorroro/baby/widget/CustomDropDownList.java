/*
 * Text field that opens a popup list of strings below itself when tapped and shows the chosen
 * entry. The AttributeSet constructor inflates edit_text_drop and makes that layout clickable.
 * Each click builds a new PopupWindow around a ListView over mListContent and keeps it in window.
 * Choosing an entry copies its text into the field, records its position, notifies the listener
 * from setOnItemSelectListener, and then dismisses window after 30 ms.
 */
package com.dorroro.baby.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorroro.baby.R;

import java.util.ArrayList;
import java.util.List;

public class CustomDropDownList extends LinearLayout implements View.OnClickListener,AdapterView.OnItemClickListener {
	List<String> mListContent = null;
	/**
	 * Zero-based index into mListContent; getSelectedPosition reports it one-based.
	 */
	int mSelectedItem = 0;
	TextView textView;
	
	public AdapterView.OnItemClickListener mOnclickListener; 
	

	public CustomDropDownList(Context context, int size) {
		super(context);
		// Starts with an empty list; no layout is inflated on this path.
		mListContent = new ArrayList<String>();
	}

	public CustomDropDownList(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(HORIZONTAL);
	
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.edit_text_drop, this, true);
		textView = (TextView)layout.findViewById(R.id.tvDrop);
		layout.setOnClickListener(this);
	}

	public void setData(List<String> str) {
		// The list is stored by reference, and the adapter of the next popup reads it as it is at
		// that time.
		mListContent = str;
	}
	
	public String getText() {
		return textView.getText().toString();
	}
	
	public void setText(String str) {
		textView.setText(str);
	}
	
	public void setSelectedData(String str) {
		textView.setText(str);
		// With no match, mSelectedItem keeps its old value; with duplicate entries, the last match
		// wins.
		for (int i = 0; i < mListContent.size(); i++) {
			if (mListContent.get(i).equals(str))
				mSelectedItem = i;
		}
	}
	
	public int getSelectedPosition() {
		// One-based, so the first entry gives 1.
		return mSelectedItem + 1;
	}

	
	@Override
	public void onClick(View v) {
		// A new popup is built on every tap and replaces the reference held in window.
		PopupWindow popup = makePopupWindow(v.getContext(), v);
		popup.showAsDropDown(v, 0, 0);
	}
	
	public void setOnItemSelectListener(AdapterView.OnItemClickListener onItemClicklistener) {
		mOnclickListener = onItemClicklistener;
	}

	PopupWindow window =null;
	/**
	 * Make a PopupWindow with a ListView holding the list entries.
	 * 
	 * @return the PopupWindow.
	 */
	private PopupWindow makePopupWindow(Context context, View v) {
		window = new PopupWindow(this);
		ListView list = new ListView(context);

		list.setSelector(context.getResources().getDrawable(R.drawable.setting_title_bg));
		// Keeps the adapter from getting a list that setData never set.
		if(mListContent==null)
			mListContent = new ArrayList<String>();
		ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.popup_list_item, mListContent);
		list.setAdapter(adapter);
		list.setDividerHeight(1);
		
		// The popup list uses this listener, which also forwards the click to mOnclickListener.
		list.setOnItemClickListener(dropDownItemClickListener);

		window.setContentView(list);
		window.setWidth(v.getWidth());
		// One field height per entry plus one extra. A 40 px field with 3 entries gives a popup
		// 160 px tall.
		window.setHeight((textView.getHeight())*(mListContent.size()+1));
		window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.edit_bg));
		window.setFocusable(true);
		window.setTouchable(true);
		// Focusable and outside-touchable with a background set, so a touch outside the popup
		// dismisses it.
		window.setOutsideTouchable(true);
		return window;
	}
	
	AdapterView.OnItemClickListener dropDownItemClickListener = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    	// The cast holds because an ArrayAdapter built from a layout id needs each
	    	// popup_list_item row to be a TextView.
	    	String strContent= ((TextView)v).getText().toString();
	    	textView.setText(strContent);
	    	mSelectedItem = position;
	    	if (mOnclickListener != null)
	    		mOnclickListener.onItemClick(parent, v, position, id);
	    	
	    	// The dismiss runs on a Handler of the current thread's looper about 30 ms after the
	    	// pick, not inside the click callback.
	    	new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					if (window != null)
						window.dismiss();
				}
			}.sendEmptyMessageDelayed(1, 30);
	    }
	};


	/**
	 * Same handling as dropDownItemClickListener, less the call to mOnclickListener. The popup's
	 * ListView uses that listener, not this one.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {	
		String strContent= ((TextView)v).getText().toString();
    	textView.setText(strContent);
    	mSelectedItem = position;
		new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				if (window != null)
					window.dismiss();
			}
		}.sendEmptyMessageDelayed(1, 30);
		
	}
}
