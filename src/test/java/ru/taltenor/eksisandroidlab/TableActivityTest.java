/*
 * Tests TableActivity under Robolectric with a stored device that has one active threshold and two
 * statistic points. The table is opened twice: once for a single parameter and once for the whole
 * device. open passes the object as the Statisticable extra and runs the activity through setup,
 * and cell reads the tvText of a freshly built adapter view.
 */
package ru.taltenor.eksisandroidlab;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TableActivityTest {

    /**
     * A null convertView makes the adapter build a new view on each call. Positions run row by
     * row: with 2 columns, position 1 is the second header and position 3 is the first data row's
     * value.
     */
    private static String cell(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tvText)).getText().toString();
    }

    private static GridView open(Context context, Statisticable statisticable) {
        Intent intent = new Intent(context, TableActivity.class);
        intent.putExtra(Statisticable.class.getName(), statisticable);
        TableActivity activity = Robolectric.buildActivity(TableActivity.class, intent).setup().get();
        return activity.findViewById(R.id.table);
    }

    @Test
    public void tableShowsTheValuesOfAParameterAndOfTheDevice() {
        Context context = RuntimeEnvironment.getApplication();
        Device created = DeviceFactory.CreateDevice(context, DeviceFactory.IVTM7_M7);
        Parameter temperature = created.getParameters().get(0);
        TestDevices.activate(context, temperature, 1, 30f); // HIGH at 30
        // Adds points at 10:00 and 11:00 today, each with one value per parameter in the device's
        // order.
        TestDevices.addPoints(context, created, new float[]{10, 23.14f, 40f}, new float[]{11, 31.26f, 45f});
        // The device is reloaded after the threshold and the points were written.
        Device device = DeviceFactory.LoadDevice(context, created.mGUID);

        GridView grid = open(context, device.getParameters().get(0));
        assertEquals(2, grid.getNumColumns());
        // 2 columns times 3 rows gives 6 cells: one header row plus one row per point.
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("[1] T, °C", cell(grid, 1));
        // newest first, one decimal for temperature, the violation marked
        assertEquals("* 31.3 *", cell(grid, 3));
        // 23.14 from 10:00 is below the HIGH threshold of 30, so it is shown without marks.
        assertEquals("23.1", cell(grid, 5));

        grid = open(context, device);
        // The device table has a date-time column plus one column per parameter. Position 5 is the
        // 11:00 row's humidity, 45.
        assertEquals(3, grid.getNumColumns());
        assertEquals(context.getString(R.string.table_datetime), cell(grid, 0));
        assertEquals("[1] H, %", cell(grid, 2));
        assertEquals("45", cell(grid, 5));
    }
}
