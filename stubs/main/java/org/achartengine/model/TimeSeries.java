/* Stand-in for the AChartEngine chart library (no registry serves it): only the members the app calls. */
package org.achartengine.model;

/** A series whose X values are times in milliseconds. */
public class TimeSeries extends XYSeries {
    public TimeSeries(String title) {
        super(title);
    }
}
