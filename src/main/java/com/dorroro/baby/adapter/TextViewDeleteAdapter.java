package com.dorroro.baby.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of a string and a delete mark. The mark is clickable but not focusable, so a tap on the
 * rest of the row still reaches the list's item click listener.
 */
public class TextViewDeleteAdapter extends BaseAdapter {

	public interface DelButtonClickListener {
		void delete(int position);
	}

	private Context context;
	private List<String> mList;
	private DelButtonClickListener mDelButtonClickListener;

	public TextViewDeleteAdapter(Context c, List<String> list) {
		context = c;
		mList = list;
	}

	public void setDelButtonClickListener(DelButtonClickListener listener) {
		mDelButtonClickListener = listener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (null == convertView) {
			int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			viewHolder = new ViewHolder();
			viewHolder.text = new TextView(context);
			viewHolder.text.setTextSize(16);
			viewHolder.text.setTextColor(0xff333333);
			viewHolder.text.setPadding(padding, padding, padding, padding);
			row.addView(viewHolder.text, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			viewHolder.del = new TextView(context);
			viewHolder.del.setText("×");
			viewHolder.del.setTextSize(20);
			viewHolder.del.setTextColor(Color.GRAY);
			viewHolder.del.setPadding(padding, 0, padding, 0);
			viewHolder.del.setFocusable(false);
			row.addView(viewHolder.del);
			convertView = row;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.text.setText(mList.get(position));
		viewHolder.del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelButtonClickListener != null) {
					mDelButtonClickListener.delete(position);
				}
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView text;
		TextView del;
	}
}
