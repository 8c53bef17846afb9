/* Stand-in for the AChartEngine chart library (no registry serves it): only the members the app calls. */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    /** A line chart whose X labels are times shown with the SimpleDateFormat pattern format. */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer, String format) {
        // Unlike AChartEngine, which throws IllegalArgumentException when dataset and renderer
        // differ in series count, this stub checks nothing.
        return new GraphicalView(context, dataset, renderer, format);
    }
}
