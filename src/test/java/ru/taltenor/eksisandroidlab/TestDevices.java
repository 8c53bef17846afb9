package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/** Builds stored devices with statistic points for the tests. */
final class TestDevices {
    private TestDevices() {}

    /** A new instrument stand-in, with Bluetooth on and its permissions granted. */
    static Instrument instrument() {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(BluetoothProvider.BluetoothPermissionsStringArray());
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return new Instrument();
    }

    /** Today at the given hour, in milliseconds. */
    static long today(int hour) {
        // Default time zone and today's date; Calendar is lenient by default, so an hour outside 0
        // to 23 rolls into another day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Stores one point per {hour, value, value, ...} row, values in the device's parameter order. */
    static void addPoints(Context context, Device device, float[]... rows) {
        ArrayList<StatisticPoint> points = new ArrayList<>();
        ArrayList<Parameter> parameters = device.getParameters();
        for (float[] row : rows) {
            HashMap<String, Float> measures = new HashMap<>();
            // row[0] is the hour, so each row needs parameters.size() + 1 values, such as {10,
            // 23.14f, 40f} for two parameters.
            for (int i = 0; i < parameters.size(); i++)
                measures.put(parameters.get(i).mGUID, row[i + 1]);
            points.add(new StatisticPoint(today((int) row[0]), measures));
        }
        SQLProvider.InsertStatisticPoints(context, device, points, null);
    }

    /** Makes threshold index of parameter active with the value and saves it. */
    static void activate(Context context, Parameter parameter, int index, float value) {
        // The parameter's own threshold is changed in place, so the caller's object sees the new
        // state as well.
        Threshold threshold = parameter.mThresholds.get(index);
        threshold.mActive = true;
        threshold.mValue = value;
        ThresholdFactory.SaveThreshold(context, threshold);
    }
}
