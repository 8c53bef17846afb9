/* Stand-in for the AChartEngine chart library (no registry serves it): only the members the app calls. */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private float mLineWidth = 1;
    private BasicStroke mStroke;
    private PointStyle mPointStyle;
    /**
     * Stored only: the chart in these stubs draws no legend, whereas in AChartEngine this flag
     * hides the series from the legend.
     */
    private boolean mShowLegendItem = true;

    public int getColor() { return mColor; }
    public void setColor(int color) { mColor = color; }
    public float getLineWidth() { return mLineWidth; }
    public void setLineWidth(float lineWidth) { mLineWidth = lineWidth; }
    public BasicStroke getStroke() { return mStroke; }
    public void setStroke(BasicStroke stroke) { mStroke = stroke; }
    public PointStyle getPointStyle() { return mPointStyle; }
    public void setPointStyle(PointStyle pointStyle) { mPointStyle = pointStyle; }
    public boolean isShowLegendItem() { return mShowLegendItem; }
    public void setShowLegendItem(boolean showLegendItem) { mShowLegendItem = showLegendItem; }
}
