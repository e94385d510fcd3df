/*
 * Row widget that adds three text columns from report_item_widget into the base row's textLayout.
 */
package com.dorroro.baby.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorroro.baby.R;

public class ReportListItemWidget extends BaseListItemWidget {
	private TextView dataColumn1;
	private TextView dataColumn2;
	private TextView dataColumn3;
	public ReportListItemWidget(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent, then appended to textLayout with default params.
		View view = inflater.inflate(
				R.layout.report_item_widget, null);
		dataColumn1 = (TextView) view.findViewById(R.id.dataColumn1);
		dataColumn2 = (TextView) view.findViewById(R.id.dataColumn2);
		dataColumn3 = (TextView) view.findViewById(R.id.dataColumn3);
		textLayout.addView(view);
	}	
	@Override
	public void setItemData(String[] text) {
		// Arrays of any other length are ignored and the columns keep their text; a two-entry
		// array, for example, changes nothing.
		if(text.length==3) {
			dataColumn1.setText(text[0]);
			dataColumn2.setText(text[1]);
			dataColumn3.setText(text[2]);
		}
	}
}
