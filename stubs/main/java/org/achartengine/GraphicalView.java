/* Stand-in for the AChartEngine chart library (no registry serves it): only the members the app calls. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Draws the dataset as a time chart at its measured size: background, grid, the first and last
 * time and the lowest and highest value as labels, each series as a line in its renderer's colour,
 * width and stroke, with X marks where the renderer asks for them.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final SimpleDateFormat mFormat;

    /**
     * AChartEngine's GraphicalView takes a Context and a chart object; this stub takes the
     * dataset, renderer and date pattern directly.
     */
    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mFormat = new SimpleDateFormat(format, Locale.getDefault());
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Unlike AChartEngine, this stub draws no legend or axis titles and only two labels per
        // axis. The margins are left unfilled: mMarginsColor is never used.
        int[] margins = mRenderer.mMargins;
        float left = margins[1], top = margins[0];
        float right = getMeasuredWidth() - margins[3], bottom = getMeasuredHeight() - margins[2];
        if (mRenderer.mApplyBackgroundColor)
            canvas.drawColor(mRenderer.mBackgroundColor);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (mRenderer.mShowGrid) {
            paint.setColor(Color.LTGRAY);
            for (int i = 0; i <= 4; i++) {
                float x = left + (right - left) * i / 4, y = top + (bottom - top) * i / 4;
                canvas.drawLine(x, top, x, bottom, paint);
                canvas.drawLine(left, y, right, y, paint);
            }
        }

        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (minX > maxX)
            return;
        if (minX == maxX) { minX -= 1; maxX += 1; }
        if (minY == maxY) { minY -= 1; maxY += 1; }

        paint.setTextSize(mRenderer.mLabelsTextSize);
        paint.setColor(mRenderer.mXLabelsColor);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(mFormat.format(minX), left, bottom - 2, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mFormat.format(maxX), right, bottom - 2, paint);
        paint.setColor(mRenderer.mYLabelsColor);
        paint.setTextAlign(mRenderer.mYLabelsAlign);
        canvas.drawText(String.valueOf((float) maxY), left - mRenderer.mYLabelsPadding, top + mRenderer.mLabelsTextSize, paint);
        canvas.drawText(String.valueOf((float) minY), left - mRenderer.mYLabelsPadding, bottom - mRenderer.mLabelsTextSize - 4, paint);

        paint.setStyle(Paint.Style.STROKE);
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            XYSeriesRenderer renderer = mRenderer.getSeriesRendererAt(s);
            paint.setColor(renderer.getColor());
            paint.setStrokeWidth(renderer.getLineWidth());
            paint.setPathEffect(renderer.getStroke() == null ? null : new DashPathEffect(renderer.getStroke().getIntervals(), 0));
            float previousX = 0, previousY = 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (left + (series.getX(i) - minX) * (right - left) / (maxX - minX));
                float y = (float) (bottom - (series.getY(i) - minY) * (bottom - top) / (maxY - minY));
                if (i > 0)
                    canvas.drawLine(previousX, previousY, x, y, paint);
                if (renderer.getPointStyle() == PointStyle.X) {
                    Paint mark = new Paint(paint);
                    mark.setPathEffect(null);
                    mark.setStrokeWidth(2);
                    canvas.drawLine(x - 4, y - 4, x + 4, y + 4, mark);
                    canvas.drawLine(x - 4, y + 4, x + 4, y - 4, mark);
                }
                previousX = x;
                previousY = y;
            }
        }
    }
}
