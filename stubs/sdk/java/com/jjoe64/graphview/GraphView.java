// Stand-in for GraphView 3.x (not served by any registry); lets the app's code run.
// A small graph drawn on a canvas: the series' points scaled into the view, the horizontal labels
// spread evenly under them, and an optional hint text above each point.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {

	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	/** Series colours, taken in turn. */
	private static final int[] COLORS = { 0xff0077cc, 0xffff8800, 0xff00aa44 };

	private final String title;
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private String[] horLabels = new String[0];
	private boolean showLegend = false;
	private List<Integer> hintDatas = null;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint gridPaint = new Paint();
	protected final float density;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		density = getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		gridPaint.setColor(Color.LTGRAY);
		gridPaint.setStrokeWidth(density);
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	public void removeAllSeries() {
		series.clear();
		invalidate();
	}

	public void setHorizontalLabels(String[] horLabels) {
		this.horLabels = horLabels;
		invalidate();
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
		invalidate();
	}

	/**
	 * Texts shown above the points, the i-th one above the i-th point of each series.
	 */
	public void setHintDatas(List<Integer> hintDatas) {
		this.hintDatas = hintDatas;
		invalidate();
	}

	/**
	 * Draws one series whose points are already in view coordinates; bottom is the x axis.
	 */
	protected abstract void drawSeries(Canvas canvas, float[] xs, float[] ys, float bottom, int color);

	@Override
	protected void onDraw(Canvas canvas) {
		float textSize = textPaint.getTextSize();
		float border = 16 * density;
		float left = border;
		float right = getWidth() - border;
		float top = border + textSize;
		float bottom = getHeight() - border - textSize;
		if (title != null && title.length() > 0) {
			canvas.drawText(title, getWidth() / 2f, border, textPaint);
			top += textSize;
		}

		// the x axis, and a grid line with its label at each horizontal label
		canvas.drawLine(left, bottom, right, bottom, gridPaint);
		int n = horLabels.length;
		for (int i = 0; i < n; i++) {
			float x = n == 1 ? (left + right) / 2 : left + (right - left) * i / (n - 1);
			canvas.drawLine(x, top, x, bottom, gridPaint);
			canvas.drawText(horLabels[i], x, bottom + border / 2 + textSize, textPaint);
		}

		// one scale for every series; the y range always holds 0
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = 0, maxY = 0;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				minX = Math.min(minX, d.valueX);
				maxX = Math.max(maxX, d.valueX);
				minY = Math.min(minY, d.valueY);
				maxY = Math.max(maxY, d.valueY);
			}
		}
		if (maxY == minY)
			maxY = minY + 1;

		for (int k = 0; k < series.size(); k++) {
			GraphViewData[] values = series.get(k).values;
			float[] xs = new float[values.length];
			float[] ys = new float[values.length];
			for (int i = 0; i < values.length; i++) {
				xs[i] = maxX == minX ? (left + right) / 2
						: (float) (left + (right - left) * (values[i].valueX - minX) / (maxX - minX));
				ys[i] = (float) (bottom - (bottom - top) * (values[i].valueY - minY) / (maxY - minY));
			}
			drawSeries(canvas, xs, ys, bottom, COLORS[k % COLORS.length]);
			for (int i = 0; hintDatas != null && i < values.length && i < hintDatas.size(); i++) {
				canvas.drawText(String.valueOf(hintDatas.get(i)), xs[i], ys[i] - textSize / 2, textPaint);
			}
		}

		// the series carry no names, so the legend is a colour swatch per series
		if (showLegend) {
			for (int k = 0; k < series.size(); k++) {
				gridPaint.setColor(COLORS[k % COLORS.length]);
				float y = border + k * textSize;
				canvas.drawLine(right - 2 * border, y, right, y, gridPaint);
			}
			gridPaint.setColor(Color.LTGRAY);
		}
	}
}
