/*
 * Lists NumberInfoJson entries as allow-list rows, each inflated from whitelist_list_item with its
 * AllowListItemWidget cached in a holder. Before binding, it reads the application's temporary
 * setting data: an allow-call type of 0 or 1 hides the delete button and greys the text, and any
 * other type shows the button with black text. The name label is shown only when FunctionMask
 * reports name setting as supported and the entry has a non-empty name. Delete clicks are routed
 * to the hosting context.
 */
package com.dorroro.baby.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorroro.baby.R;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.NumberInfoJson;
import com.dorroro.baby.model.TerminalConfCall;
import com.dorroro.baby.model.TerminalConfInfoJson;
import com.dorroro.baby.utils.FunctionMask;
import com.dorroro.baby.widget.AllowListItemWidget;
import com.dorroro.baby.widget.BaseListItemWidget;

import java.util.List;

public class WhiteListAdapter extends BaseAdapter {

	private Context context = null;
	private List<NumberInfoJson> mArraylist = null;

	public WhiteListAdapter(Context c, List<NumberInfoJson> list) {
		context = c;
		mArraylist = list;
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.whitelist_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mItem = (AllowListItemWidget) convertView.findViewById(R.id.item);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Only the widget is cached, so these views are looked up again on every call.
		TextView tvName = (TextView) viewHolder.mItem.findViewById(R.id.tv_label);
		TextView tvNumber = (TextView) viewHolder.mItem.findViewById(R.id.tv_value);
		Button btnDel = (Button) convertView.findViewById(R.id.btn_del);
		NumberInfoJson value = mArraylist.get(position);
		// When no temporary setting data exists, the button visibility and text colors stay as the
		// recycled row last had them.
		TerminalConfInfoJson tempSettingData = BabyMainApplication.getInstance().getTempSettingData();
		if (tempSettingData != null) {
			TerminalConfCall allowcalls = tempSettingData.getAllowcalls();
			if (allowcalls.getType() == 0 || allowcalls.getType() == 1) {
				btnDel.setVisibility(View.GONE);
				tvName.setTextColor(context.getResources().getColor(R.color.dark_grey));
				tvNumber.setTextColor(context.getResources().getColor(R.color.dark_grey));
			} else {
				btnDel.setVisibility(View.VISIBLE);
				tvName.setTextColor(context.getResources().getColor(R.color.black));
				tvNumber.setTextColor(context.getResources().getColor(R.color.black));
			}
		}

		// A null entry leaves the recycled row's previous name, number and serial in place.
		if (mArraylist.size() != 0 && viewHolder != null && value != null) {
			if (FunctionMask.isSupportSettingName(context) && !TextUtils.isEmpty(value.getName())) {
				tvName.setVisibility(View.VISIBLE);
			} else {
				tvName.setVisibility(View.GONE);
			}

			viewHolder.mItem.setName(value.getName());
			viewHolder.mItem.setNum(value.getNumber());
			// The serial is 1-based, so position 0 shows "1".
			viewHolder.mItem.setSerial(String.valueOf(position + 1));
			viewHolder.mItem.adjustSerialBg(position, mArraylist.size());
			// The context passed to the constructor must implement
			// BaseListItemWidget.onClickCallback, or this cast throws ClassCastException.
			viewHolder.mItem.setDelButtonListnter((BaseListItemWidget.onClickCallback) context);
		}
		return convertView;
	}

	static class ViewHolder {
		public AllowListItemWidget mItem;
	}
}
