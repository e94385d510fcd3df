// Stand-in for GraphView 3.x (not served by any registry); lets the app's code run.
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

/**
 * One line of points, drawn in the order given.
 */
public class GraphViewSeries {
	final GraphViewData[] values;

	public GraphViewSeries(GraphViewData[] values) {
		this.values = values;
	}
}
