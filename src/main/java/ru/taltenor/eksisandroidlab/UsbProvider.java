/*
 * Finds USB devices through the Android UsbManager and gates access to them. Devices are picked
 * out of the system device list either by vendor ID or by device name. Permission is checked with
 * hasPermission or requested asynchronously through a broadcast. Each helper that needs the
 * UsbManager returns false or null, or does nothing, when the service is unavailable.
 */
package ru.taltenor.eksisandroidlab;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class UsbProvider {

    /**
     * This PID list is not consulted by IsTaltenorDevice, which matches on the vendor ID alone.
     */
    private static final Integer[] mTaltenorPIDArray = new Integer[] { 0x1003, 0x100A, 0x101D };
    private static final List<Integer> mTaltenorPIDList = Arrays.asList(mTaltenorPIDArray);

    public static boolean IsTaltenorDevice(UsbDevice device){

        if (device.getVendorId() == 0x3412)
            return true;
        return false;
    }

    /**
     * Checks only the platform's USB host feature flag, not whether any device is attached.
     */
    public static boolean CheckUsbPresent(Context context){

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    public static boolean CheckUsbPermission(Context context, UsbDevice device){

        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        if (usbManager == null)
            return false;
        // A null device is refused before hasPermission is ever called.
        if (device == null)
            return false;
        return usbManager.hasPermission(device);
    }

    public static void RequestUsbPermission(Context context, UsbDevice device){

        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        if (usbManager == null)
            return;

        // The action string must match the receiver registered for the permission result, or the
        // answer is never delivered.
        // The system fills in the device and grant extras, so the intent is mutable and kept to
        // this package.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
        new Intent("com.android.example.USB_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        // requestPermission returns at once; the user's answer arrives later as the broadcast
        // above, so callers must wait for it rather than call CheckUsbPermission right after this.
        usbManager.requestPermission(device, permissionIntent);
    }

    public static UsbDevice GetFirstTaltenorDevice(Context context){

        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        if (usbManager == null)
            return null;

        // The device list is a map keyed by device name whose iteration order is not defined, so
        // with several matching devices which one comes back is not fixed.
        Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();

        while (deviceIterator.hasNext()){

            UsbDevice device = deviceIterator.next();
            if (IsTaltenorDevice(device))
                return device;
        }
        return null;
    }

    public static UsbDevice GetDeviceByName(Context context, String name){

        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        if (usbManager == null)
            return null;

        Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();

        while (deviceIterator.hasNext()){

            UsbDevice device = deviceIterator.next();
            // This is an exact, case-sensitive match on the system device name; a null name
            // matches no device and the method returns null.
            if (device.getDeviceName().equals(name))
                return device;
        }
        return null;
    }
}
