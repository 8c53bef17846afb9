/* Stand-in for the AChartEngine chart library (no registry serves it): only the members the app calls. */
package org.achartengine.renderer;

public class BasicStroke {
    public static final BasicStroke DOTTED = new BasicStroke(new float[]{2, 6});

    private final float[] mIntervals;

    private BasicStroke(float[] intervals) {
        mIntervals = intervals;
    }

    public float[] getIntervals() {
        return mIntervals;
    }
}
