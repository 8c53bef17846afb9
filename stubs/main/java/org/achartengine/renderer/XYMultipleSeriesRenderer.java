/* Stand-in for the AChartEngine chart library (no registry serves it): only the members the app calls. */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

public class XYMultipleSeriesRenderer {
    private final ArrayList<XYSeriesRenderer> mRenderers = new ArrayList<>();
    public int mXLabelsColor = Color.LTGRAY;
    public int mYLabelsColor = Color.LTGRAY;
    public float mYLabelsPadding;
    public Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    /**
     * Stored only: the GraphicalView in these stubs draws no legend, so this size changes nothing
     * on screen.
     */
    public float mLegendTextSize = 12;
    public float mLabelsTextSize = 10;
    public boolean mShowGrid;
    public boolean mApplyBackgroundColor;
    public int mBackgroundColor = Color.BLACK;
    public int mMarginsColor = Color.TRANSPARENT;
    public int[] mMargins = {20, 30, 10, 20};

    public void addSeriesRenderer(XYSeriesRenderer renderer) { mRenderers.add(renderer); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return mRenderers.get(index); }
    public void setXLabelsColor(int color) { mXLabelsColor = color; }
    /**
     * The scale argument is ignored, and one colour serves all Y labels, whereas AChartEngine
     * keeps a colour per scale.
     */
    public void setYLabelsColor(int scale, int color) { mYLabelsColor = color; }
    public void setYLabelsPadding(float padding) { mYLabelsPadding = padding; }
    public void setYLabelsAlign(Paint.Align align) { mYLabelsAlign = align; }
    public void setLegendTextSize(float size) { mLegendTextSize = size; }
    public void setLabelsTextSize(float size) { mLabelsTextSize = size; }
    public void setShowGrid(boolean showGrid) { mShowGrid = showGrid; }
    public void setApplyBackgroundColor(boolean apply) { mApplyBackgroundColor = apply; }
    public void setBackgroundColor(int color) { mBackgroundColor = color; }
    public void setMarginsColor(int color) { mMarginsColor = color; }
    public void setMargins(int[] margins) { mMargins = margins; }
}
