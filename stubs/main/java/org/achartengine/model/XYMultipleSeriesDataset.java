/* Stand-in for the AChartEngine chart library (no registry serves it): only the members the app calls. */
package org.achartengine.model;

import java.util.ArrayList;

public class XYMultipleSeriesDataset {
    private final ArrayList<XYSeries> mSeries = new ArrayList<>();

    public void addSeries(XYSeries series) { mSeries.add(series); }

    public int getSeriesCount() { return mSeries.size(); }

    public XYSeries getSeriesAt(int index) { return mSeries.get(index); }
}
