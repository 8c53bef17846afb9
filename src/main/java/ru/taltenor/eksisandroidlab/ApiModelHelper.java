/*
 * Forwards receiver registrations and runtime-permission requests to the given activity, with one
 * static overload per activity type. Each method only calls the same-named method on that activity
 * and hands back its result unchanged. The outcome of a permission request arrives later in that
 * activity's own onRequestPermissionsResult, matched by the request code passed here, as
 * TableActivity does with its two storage codes.
 */
package ru.taltenor.eksisandroidlab;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class ApiModelHelper {
    /**
     * The flags go straight to the three-argument registerReceiver; the returned Intent is
     * whatever that call yields, such as a current sticky broadcast matching the filter, or null.
     */
    public static Intent registerReceiver(DevicesActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags)
    {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(DeviceActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags)
    {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(UsbScanActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags)
    {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(StatisticActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags)
    {
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * Returns at once; the grant or denial is delivered asynchronously to the activity.
     */
    public static void requestPermissions(BluetoothScanActivity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void requestPermissions(SummaryActivity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void requestPermissions(GraphicActivity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void requestPermissions(TableActivity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void requestPermissions(StatisticActivity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void requestPermissions(DeviceActivity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }
}
