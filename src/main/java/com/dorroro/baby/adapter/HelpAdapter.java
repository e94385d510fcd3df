/*
 * Shows a numbered list of strings, one row per string, each row pairing the text with its 1-based
 * position. The one-argument constructor starts with an empty list, so the list shows no rows
 * until setData supplies one. Rows are inflated once and their two text views are cached in a
 * holder stored as the view's tag.
 */
package com.dorroro.baby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorroro.baby.R;

import java.util.ArrayList;

public class HelpAdapter extends BaseAdapter {

	/**
	 * Starts empty rather than null, so getCount returns 0 before any data is set.
	 */
	private ArrayList<String> questionInfo = new ArrayList<String>();
	private LayoutInflater mInflater;
	private Context context;

	public HelpAdapter(Context context) {
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public HelpAdapter(Context context, ArrayList<String> questionInfo,
			ArrayList<String> anwserInfo) {
		this.context = context;
		this.questionInfo = questionInfo;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only the first list is stored. No change notification is sent here, so the rows shown update
	 * only when the list view next asks for them.
	 */
	public void setData(ArrayList<String> questionInfo,
			ArrayList<String> anwserInfo) {
		this.questionInfo = questionInfo;
	}

	@Override
	public int getCount() {
		return questionInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return questionInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			// Passing the parent with attachToRoot false applies the parent's layout params
			// without adding the row, which the list view adds itself.
			convertView = mInflater.inflate(R.layout.help_list_item, parent,
					false);
			holder.name = (TextView) convertView
					.findViewById(R.id.help_item_tv);
			holder.serial = (TextView) convertView.findViewById(R.id.help_serial);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String name = (String) getItem(position);
		holder.name.setText(name);
		// The serial is 1-based: position 0 shows "1", position 4 shows "5".
		holder.serial.setText("" + (position + 1));
		return convertView;
	}

	static class ViewHolder {
		public TextView name;
		public TextView serial;

	}

	static class ChildHolder {
		public TextView name;

	}

}
