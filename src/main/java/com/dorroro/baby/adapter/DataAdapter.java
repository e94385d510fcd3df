/*
 * Fills list rows from a list of string maps, inflating each new row from the layout id given to
 * the constructor and caching its text views in a holder kept as the row's tag, so recycled rows
 * skip the lookups. setData swaps in a new list and asks the list view to redraw.
 */
package com.dorroro.baby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorroro.baby.R;

import java.util.List;
import java.util.Map;

public class DataAdapter extends BaseAdapter {

	/**
	 * How many of the ids in itemID a newly inflated row looks up; the holder has room for five.
	 */
	private int mItemNum = 0;
	private int mLayoutID = 0;
	private Context context = null;
	private List<Map<String, String>> mArraylist = null;
	/**
	 * Slot i of the holder is filled from itemID[i], and getView binds slots 0 to 2 from the keys
	 * "item0" to "item2".
	 */
	private static final int[] itemID = new int[] { R.id.item0, R.id.item1,
			R.id.item2, R.id.item3, R.id.item4 };

	public DataAdapter(Context c, List<Map<String, String>> list, int itemNUm,
			int layoutId) {
		context = c;
		mArraylist = list;
		mItemNum = itemNUm;
		mLayoutID = layoutId;
	}

	@Override
	public int getCount() {
		return mArraylist.size();
	}

	@Override
	public Object getItem(int position) {
		return mArraylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setData(List<Map<String, String>> list){
		mArraylist = list;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(mLayoutID, null);
			viewHolder = new ViewHolder();
			// A slot stays null when the layout has no view with that id, and the null checks
			// below depend on this.
			for (int i = 0; i < mItemNum; i++) {
				viewHolder.items[i] = (TextView) convertView
						.findViewById(itemID[i]);
			}

			// The tag lets a recycled convertView reuse its looked-up views instead of searching
			// again.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Map<String, String> value = mArraylist.get(position);

		// A null map skips binding, so a recycled row keeps the text of the row it last showed.
		if (value != null) {
			if (viewHolder.items[0] != null) {
				viewHolder.items[0].setText(value.get("item0"));
			}
			if (viewHolder.items[1] != null) {
				viewHolder.items[1].setText(value.get("item1"));
			}
			if (viewHolder.items[2] != null) {
				viewHolder.items[2].setText(value.get("item2"));
			}
		}

		return convertView;

	}

	static class ViewHolder {
		public TextView[] items = new TextView[5];
	}
}
