/*
 * Help dialog that pages through views added with addLayout in a ViewPager and closes from its
 * close button. Each added view is expected to hold a tv_guide TextView, which addLayout stores in
 * tvViews at the same index as its page, so getTextView(i) gives the text of page i. addLayout
 * must be called before the dialog is shown, because views is created only there and the adapter
 * reads it.
 */
package com.dorroro.baby.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorroro.baby.R;

import java.util.ArrayList;
import java.util.List;

public class HelpDialog extends Dialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
    private Context context;
    private ViewPager userGuide_vp;
    private Button agress_bt;
    private List<View> views;
    private List<View> tvViews;

    public HelpDialog(Context context) {
        super(context);
        this.context = context;
    }

    public HelpDialog(Context context, int themeResId) {
        super(context,themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_dialog);
        userGuide_vp = (ViewPager)findViewById(R.id.userGuide_vp);
        MyPageAdapter adapter = new MyPageAdapter();
        userGuide_vp.setAdapter(adapter);
        // Opens on the first added page.
        userGuide_vp.setCurrentItem(0);

        Button btn = (Button)findViewById(R.id.btn_close);
        btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				HelpDialog.this.dismiss();
			}
		});        
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private List<View> initViewPage(){
        views = new ArrayList<>();
        return views;
    }

    public void addLayout(View view) {
        if (views == null) {
            views = new ArrayList<>();
        } 
        if (tvViews == null) {
        	tvViews = new ArrayList<>();
        }
        views.add(view);
        // A view with no tv_guide child adds null, and getTextView then returns null for that
        // page.
        TextView textView = (TextView)view.findViewById(R.id.tv_guide);
        tvViews.add(textView);
    }
    
    public TextView getTextView(int index) {
    	// The index follows the order of the addLayout calls.
    	return (TextView) tvViews.get(index);
    }

    private class MyPageAdapter extends PagerAdapter{
        @Override
        public int getCount() {
            // The page count comes straight from the views list.
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
             // Each page is its own key, because instantiateItem returns the view itself.
             return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inserted as child 0 of the pager; destroyItem removes the same view object from the
            // pager.
            userGuide_vp.addView(views.get(position),0);
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            userGuide_vp.removeView(views.get(position));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        agress_bt.setEnabled(isChecked);
        return;
    }
}
