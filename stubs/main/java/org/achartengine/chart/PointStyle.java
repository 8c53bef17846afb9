/* Stand-in for the AChartEngine chart library (no registry serves it): only the members the app calls. */
package org.achartengine.chart;

public enum PointStyle {
    X
}
