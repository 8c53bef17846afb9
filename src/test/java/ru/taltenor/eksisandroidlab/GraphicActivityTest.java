/*
 * Stores a device with three points and a humidity low threshold, then opens the chart screen for
 * the device's first channel. The chart's dataset is read by reflection to count its series and
 * items. The view is then drawn into a bitmap to check that red marks and other lines appear.
 * Native graphics mode makes the drawing produce real pixels.
 */
package ru.taltenor.eksisandroidlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicActivityTest {

    @Test
    public void chartOfAChannelHoldsParametersAndActiveThresholds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device created = DeviceFactory.CreateDevice(context, DeviceFactory.IVTM7_M7);
        TestDevices.activate(context, created.getParameters().get(1), 0, 42f); // humidity LOW at 42
        // Humidity values 40, 50 and 45 against the low threshold of 42 leave exactly one
        // violating point.
        TestDevices.addPoints(context, created, new float[]{9, 20f, 40f}, new float[]{10, 22f, 50f}, new float[]{11, 21f, 45f});
        // Loaded back by GUID, so the channel handed to the screen is built from what was stored.
        Device device = DeviceFactory.LoadDevice(context, created.mGUID);

        Intent intent = new Intent(context, GraphicActivity.class);
        intent.putExtra(Statisticable.class.getName(), device.mChannels.get(0));
        GraphicActivity activity = Robolectric.buildActivity(GraphicActivity.class, intent).setup().get();

        LinearLayout chart = activity.findViewById(R.id.chart);
        GraphicalView view = (GraphicalView) chart.getChildAt(0);
        // The dataset is a private field of the chart library's view, read with setAccessible; a
        // rename in the library breaks this lookup.
        Field field = GraphicalView.class.getDeclaredField("mDataset");
        field.setAccessible(true);
        XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) field.get(view);
        // Two parameter series plus one for the active threshold; the first series holds all three
        // points and the third only the violation.
        assertEquals(3, dataset.getSeriesCount());
        assertEquals(3, dataset.getSeriesAt(0).getItemCount());
        assertEquals(1, dataset.getSeriesAt(2).getItemCount()); // the one humidity below 42

        // Measured to exactly 400 by 200, the bitmap's size, before drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int red = 0, other = 0;
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 200; y++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts as red with red above 200 and green and blue below 90; every
                // other pixel that is not pure white counts as a line.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 90 && Color.blue(pixel) < 90) red++;
                else if (pixel != Color.WHITE) other++;
            }
        assertTrue("violation marks drawn", red > 0);
        assertTrue("lines drawn", other > 100);
    }
}
