// Stand-in for GraphView 3.x (not served by any registry); lets the app's code run.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Joins the points of each series with lines and marks each point with a dot; with a background
 * the area under the line is filled too.
 */
public class LineGraphView extends GraphView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean drawBackground = false;

	public LineGraphView(Context context, String title) {
		super(context, title);
		paint.setStrokeWidth(3 * density);
	}

	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
		invalidate();
	}

	@Override
	protected void drawSeries(Canvas canvas, float[] xs, float[] ys, float bottom, int color) {
		if (xs.length == 0)
			return;
		Path line = new Path();
		line.moveTo(xs[0], ys[0]);
		for (int i = 1; i < xs.length; i++) {
			line.lineTo(xs[i], ys[i]);
		}
		if (drawBackground) {
			Path area = new Path(line);
			area.lineTo(xs[xs.length - 1], bottom);
			area.lineTo(xs[0], bottom);
			area.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color & 0x40ffffff);
			canvas.drawPath(area, paint);
		}
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(line, paint);
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < xs.length; i++) {
			canvas.drawCircle(xs[i], ys[i], 4 * density, paint);
		}
	}
}
