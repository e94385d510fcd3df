package com.dorroro.baby.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorroro.baby.R;

/**
 * Two-column row for a sleep period: the time span and its days, inflated into the base
 * widget's textLayout at full width.
 */
public class RestListItemWidget extends BaseListItemWidget {
	private TextView dataColumn1;
	private TextView dataColumn2;
	public RestListItemWidget(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.alarm_item_widget, null);
		dataColumn1 = (TextView) view.findViewById(R.id.dataColumn1);
		dataColumn2 = (TextView) view.findViewById(R.id.dataColumn2);
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textLayout.addView(view,ll);
	}

	@Override
	public void setItemData(String[] dataArray) {
		dataColumn1.setText(dataArray[0]);
		dataColumn2.setText(dataArray[1]);
	}
}
