/*
 * Draws the guide step chosen by CustomGuideDialog.curIndex: the element's text below its
 * rectangle, then a transparent hole over that rectangle. setShowParam must supply guideData
 * before the first draw.
 */
package com.dorroro.baby.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.dorroro.baby.model.GuideElement;

import java.util.ArrayList;

public class CustomGuideView extends View {

	private ArrayList<GuideElement> guideData;
	private Context mContext;
	private String showText;
	
	public CustomGuideView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CustomGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		 init();
	}

	
	public void setShowParam(ArrayList<GuideElement> guide) {
		guideData = guide;
	}
	
	
	public void init() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn once the index is past the last element.
		if (CustomGuideDialog.curIndex > guideData.size()-1)
			return;
		
		int windowWidth = getResources().getDisplayMetrics().widthPixels;
		int windowHeight = getResources().getDisplayMetrics().heightPixels;
		
		GuideElement guide = guideData.get(CustomGuideDialog.curIndex);
		
		Rect rect = guide.getRect();
		 
        Paint p = new Paint();
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        // 10 scaled by screen density, so a density of 2.0 gives 20 px text.
        textPaint.setTextSize(10*getResources().getDisplayMetrics().density);
        textPaint.setAntiAlias(true);
        // Text wraps at 500 px with 1.5 line spacing.
        StaticLayout textLayout = new StaticLayout(guide.getShowText(), textPaint, 500, Layout.Alignment.ALIGN_NORMAL, 1.5f, 0.0f, false);  
        
        canvas.save();
        // The text starts at the rectangle's left edge, 40 px below its bottom.
        canvas.translate(rect.left,rect.bottom+40);
        textLayout.draw(canvas);
        canvas.restore();
        // 中间去掉一块矩形作为需要提示的视图
        canvas.save(); 
        canvas.clipRect(0,0,windowWidth, windowHeight);
        // INTERSECT with the full-screen clip leaves only the guide rectangle drawable.
        canvas.clipRect(rect, Region.Op.INTERSECT);
        canvas.drawColor(Color.WHITE);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR over the clipped area wipes the white fill and makes the rectangle fully
        // transparent, so what lies behind the view shows through.
        canvas.drawPaint(p);
        super.onDraw(canvas);
	}

}
