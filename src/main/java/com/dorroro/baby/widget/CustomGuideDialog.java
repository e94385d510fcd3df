/*
 * Full-window dialog that steps through a list of GuideElement highlights drawn by
 * CustomGuideView. The shared static curIndex picks the element the view draws. The next arrow
 * advances it, asks for a redraw, and hides itself when the last element is reached. A tap on the
 * transparent background closes the dialog and records through Utils.setGuided that this guideItem
 * has been shown.
 */
package com.dorroro.baby.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.model.GuideElement;

import java.util.ArrayList;

public class CustomGuideDialog extends Dialog {
	private ArrayList<GuideElement> guideData;
	private ImageView ivNext;
	private Context mContext;
    private String showText;
    private String guideItem;
    /**
     * Static and read by CustomGuideView when it draws. Each new dialog sets it back to 0, so
     * every guide starts at its first element.
     */
    public static int curIndex = 0;

    private CustomGuideView guideView;
	private Rect rect;
	
    public interface OnOKButtonClickListener {
        public abstract void onClick();
    }

    public interface OnCancelButtonClickListener {
        public abstract void onClick();
    }

    /**
     * style goes to Dialog as the theme. guideData must be non-null, because onCreate reads its
     * size.
     */
    public CustomGuideDialog(Context context,int style,String guideItem ,  ArrayList<GuideElement> guideData) {
        super(context, style);
        this.mContext = context;
        this.guideItem = guideItem;
        this.guideData = guideData;
        curIndex = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_guide);
        // The dialog covers the whole window.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        guideView = (CustomGuideView)findViewById(R.id.guide);
        guideView.setShowParam(guideData);
        ivNext = (ImageView)findViewById(R.id.guide_next);
        // With only one element, the arrow's visibility is left as the layout defines it and it
        // gets no listener.
        if (guideData.size() > 1 && curIndex < guideData.size()-1) {
        	ivNext.setVisibility(View.VISIBLE);
        	ivNext.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View arg0) {
        			// For 3 elements, clicks at index 0 and 1 advance to 1 and 2. The click at
        			// index 1 (size-2) hides the arrow, so the index never passes the last
        			// element.
        			if (curIndex == guideData.size()-2) {
        				ivNext.setVisibility(View.GONE);
        			}
        			// invalidate only schedules a redraw, so the increment on the next line is
        			// done by the time onDraw reads curIndex.
        			guideView.invalidate();
        			curIndex++;
        		}
        	});
        }
        
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.bg_transparent);
        rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CustomGuideDialog.this.dismiss();
				// The guide is marked as shown on any background tap, even one before the last
				// element.
				Utils.setGuided(mContext, guideItem, true);
			}
		});
        
    }

  

}
