/*
 * Row widget that shows a label and a value. Only the AttributeSet constructor inflates
 * allow_item_widget into the base row's text area and hides the divider, so the setters here work
 * only on instances built that way.
 */
package com.dorroro.baby.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorroro.baby.R;

public class AllowListItemWidget extends BaseListItemWidget {
    private TextView mTVValue;
    private TextView mTvLabel;

    public AllowListItemWidget(Context context) {
        super(context);
    }

    public AllowListItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.allow_item_widget, null);
        mTVValue = (TextView) view.findViewById(R.id.tv_value);
        mTvLabel = (TextView) view.findViewById(R.id.tv_label);
        // setDataLayout appends into the base textLayout, and the divider is turned off for this
        // row.
        setDataLayout(view);
        setDivideLine(false);
    }

    @Override
    public void setItemData(String[] dataArray) {
        // Only the first entry is used, and it goes to the value; setItemName puts its first entry
        // into the label instead.
        mTVValue.setText(dataArray[0]);
    }

    public void setItemName(String[] dataArray){
        mTvLabel.setText(dataArray[0]);
    }

    public void setNum(String num){
        mTVValue.setText(num);
    }

    public void setName(String name){
        mTvLabel.setText(name);
    }

}
