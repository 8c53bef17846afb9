package ru.taltenor.eksisandroidlab;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class BluetoothProvider {

    public static boolean CheckBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter != null) && adapter.isEnabled();
    }

    /**
     * Android 12+ asks for BLUETOOTH_CONNECT and BLUETOOTH_SCAN, older versions for the legacy
     * permissions and the location that discovery needs.
     */
    public static String[] BluetoothPermissionsStringArray() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        return new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static boolean CheckBluetoothPermissions(Context context) {
        for (String permission : BluetoothPermissionsStringArray()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Returns the paired device with this MAC, or null when there is none.
     */
    public static BluetoothDevice SearchForBondedDevice(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mac == null)
            return null;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (mac.equalsIgnoreCase(device.getAddress()))
                return device;
        }
        return null;
    }

    public static BluetoothDevice GetRemoteDevice(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mac == null)
            return null;
        return adapter.getRemoteDevice(mac);
    }
}
