/*
 * Lists the connected USB devices and returns the one the user taps to the activity that started
 * it, with RESULT_OK, or RESULT_CANCELED on back. scan() walks UsbManager's device list. Devices
 * already permitted are turned into rows at once by proceedTaltenorDevice or
 * proceedNonTaltenorDevice. For the rest, permission is requested, and the answer reaches
 * mBroadcastReceiver, which sends granted devices through the same two methods. The receiver is
 * registered in onResume and removed in onPause, so attach, detach and permission events are
 * handled only while the activity is in the foreground.
 */
package ru.taltenor.eksisandroidlab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Displays the list of currently connected USB devices and asks permissions to use them. Returns the chosen
 * device to the calling activity.
 */
public class UsbScanActivity extends AppCompatActivity {

    /**
     * Row contract for the list adapter: getText1 and getText2 fill the two lines of
     * simple_list_item_2, and getUsbDevice is what a tap returns to the caller.
     */
    interface UsbScannable {
        public UsbDevice getUsbDevice();

        public String getText1();

        public String getText2();
    }

    /**
     * Row for a device that UsbProvider.IsTaltenorDevice accepts; its text comes from the serial
     * number and type read from the device.
     */
    private static class TaltenorUsbDevice implements UsbScannable, Serializable {
        /**
         * Transient, so a list restored from the saved state has null here; onCreate's scan()
         * rebuilds the list before any row can be tapped.
         */
        public transient UsbDevice mUsbDevice = null;
        public String mSerialNumber = "";
        public String mDeviceType = "";
        public String mDeviceName = "";

        @Override
        public UsbDevice getUsbDevice() {
            return mUsbDevice;
        }

        @Override
        public String getText1() {
            return mDeviceName;
        }

        @Override
        public String getText2() {
            return mSerialNumber;
        }
    }

    /**
     * Row for a device IsTaltenorDevice refuses, created only when mTaltenorDevicesOnly is false;
     * both texts are read from the live UsbDevice, so mUsbDevice must be set before the row is
     * drawn.
     */
    private static class NonTaltenorUsbDevice implements UsbScannable, Serializable {
        public transient UsbDevice mUsbDevice = null;

        @Override
        public UsbDevice getUsbDevice() {
            return mUsbDevice;
        }

        @Override
        public String getText1() {
            return mUsbDevice.getDeviceName();
        }

        @Override
        public String getText2() {
            // Ids print as four lowercase hex digits, so a vendor id of 171 shows as "VID: 00ab".
            return String.format("VID: %04x, PID: %04x", mUsbDevice.getVendorId(), mUsbDevice.getProductId());
        }
    }

    /**
     * One Toast reused for every message; setText then show replaces the visible text instead of
     * queueing a new toast.
     */
    private Toast mToast;
    /**
     * The same list object is handed to the adapter, so it is cleared and filled in place and
     * followed by notifyDataSetChanged; assigning a new list after onCreate would detach it from
     * the view.
     */
    private ArrayList<UsbScannable> mUsbScannable;
    private ArrayAdapter mArrayAdapter;
    /**
     * When set, only devices whose serial number (Taltenor rows) or device name (other rows)
     * contains this text are listed.
     */
    private String mFilter;
    /**
     * Checked only when mFilter is null: a device whose serial or name contains any of these
     * strings is left out of the list.
     */
    private String[] mEnlisted;
    private boolean mTaltenorDevicesOnly;

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_scan);

        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        // After a configuration change the saved list is restored without its UsbDevices, but
        // onCreate still calls scan(), which clears it and reads the devices again.
        if (savedInstanceState == null)
            mUsbScannable = new ArrayList<>();
        else
            mUsbScannable = (ArrayList<UsbScannable>) savedInstanceState.getSerializable("mUsbScannable");

        mFilter = getIntent().getStringExtra("mFilter");
        mEnlisted = getIntent().getStringArrayExtra("mEnlisted");
        // Without the extra, only devices accepted by IsTaltenorDevice are listed.
        mTaltenorDevicesOnly = getIntent().getBooleanExtra("mTaltenorDevicesOnly", true);

        ListView lvDeviceList = (ListView) findViewById(R.id.lvFoundDevices);
        // The text1 id lets the base adapter inflate and recycle rows; getView then overwrites
        // both lines from the UsbScannable at that position, instead of the toString the base
        // class would put in text1.
        mArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, mUsbScannable) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                text1.setText(mUsbScannable.get(position).getText1());
                text2.setText(mUsbScannable.get(position).getText2());
                return view;
            }
        };
        lvDeviceList.setAdapter(mArrayAdapter);
        lvDeviceList.setOnItemClickListener(onItemClickListener);

        scan();
    }

    /**
     * One receiver handles all three registered actions: attach and detach both trigger a full
     * rescan, and the permission answer adds a single device.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // new device connected, start scan to find it
                scan();
            }

            if (action.equals("com.android.example.USB_PERMISSION")) {
                // check user grant
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A granted device goes through the same split as in scan(); a device refused by
                // IsTaltenorDevice is dropped silently when mTaltenorDevicesOnly is true.
                if (usbDevice != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // working with granted usb device
                    if (UsbProvider.IsTaltenorDevice(usbDevice))
                        proceedTaltenorDevice(usbDevice);
                    else if (!mTaltenorDevicesOnly)
                        proceedNonTaltenorDevice(usbDevice);
                } else {
                    // permission denied or no device in the answer, show message
                    mToast.setText(getString(R.string.request_usb_permissions));
                    mToast.show();
                }
            }

            if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // device disconnected, rescan to remove from the list
                scan();
            }
        }
    };

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            UsbDevice usbDevice = mUsbScannable.get(position).getUsbDevice();
            // return to parent and pass the chosen device as an extra
            Intent data = getIntent();
            data.putExtra(UsbDevice.class.getName(), usbDevice);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // From TIRAMISU on, the overload with an export flag is used, and RECEIVER_EXPORTED lets
        // broadcasts sent from outside this app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED), RECEIVER_EXPORTED);
            registerReceiver(mBroadcastReceiver, new IntentFilter("com.android.example.USB_PERMISSION"), RECEIVER_EXPORTED);
            registerReceiver(mBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), RECEIVER_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            registerReceiver(mBroadcastReceiver, new IntentFilter("com.android.example.USB_PERMISSION"));
            registerReceiver(mBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A single unregister removes the receiver from all three filters it was registered with
        // in onResume.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the serializable fields survive here, because each row's UsbDevice is transient.
        outState.putSerializable("mUsbScannable", mUsbScannable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_devices_scan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_rescan) {
            scan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ProgressBar pbScanInProcess = (ProgressBar) findViewById(R.id.pbScanInProcess);
        MenuItem rescan = menu.findItem(R.id.action_rescan);
        // Rescan is enabled only while the progress bar is hidden; scan() runs synchronously and
        // hides the bar again before it returns.
        rescan.setEnabled(pbScanInProcess.getVisibility() == View.INVISIBLE);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs on the main thread and rebuilds the list from scratch. Rows for unpermitted devices
     * show up later, through the receiver, once the user grants access.
     */
    private void scan() {
        ProgressBar pbScanInProcess = (ProgressBar) findViewById(R.id.pbScanInProcess);
        pbScanInProcess.setVisibility(View.VISIBLE);

        // clear and rescan
        mUsbScannable.clear();
        // Notify right after clearing so no stale rows stay on screen, even when UsbManager is
        // missing and nothing is added.
        mArrayAdapter.notifyDataSetChanged();

        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        if (usbManager != null) {
            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                // Permitted devices are classified now; the others get a permission prompt, and a
                // later grant arrives as the permission broadcast.
                if (UsbProvider.CheckUsbPermission(this, usbDevice)) {
                    // granted usb device connected. proceed with it
                    if (UsbProvider.IsTaltenorDevice(usbDevice))
                        proceedTaltenorDevice(usbDevice);
                    else if (!mTaltenorDevicesOnly)
                        proceedNonTaltenorDevice(usbDevice);
                } else {
                    // usb device connected. show prompt to ask user to grant separate usb device. it will return to onReceive
                    UsbProvider.RequestUsbPermission(this, usbDevice);
                }
            }
        } else {
            mToast.setText(getString(R.string.usb_manager_null));
            mToast.show();
        }

        pbScanInProcess.setVisibility(View.INVISIBLE);
    }

    private void proceedTaltenorDevice(UsbDevice usbDevice) {
        // Element 0 is the serial number and element 1 the type code; null means the read failed,
        // and then only a toast is shown and no row is added.
        String[] serialAndType = UsbTaltenorExchangeThread.ReadSerialNumberAndType(this, usbDevice);
        if (serialAndType != null) {
            // Example: with mFilter "123", serial "A12345" is listed and "B999" returns early.
            if (mFilter != null && !serialAndType[0].contains(mFilter)) return;
            // Example: with mEnlisted {"A1"} and no filter, serial "A12345" is skipped.
            if (mEnlisted != null && mFilter == null) {
                for (String sn : mEnlisted)
                    if (serialAndType[0].contains(sn)) return;
            }

            TaltenorUsbDevice device = new TaltenorUsbDevice();
            device.mUsbDevice = usbDevice;
            device.mSerialNumber = serialAndType[0];
            device.mDeviceType = serialAndType[1];
            // Each type code selects a display name resource, and some pairs of codes share a
            // name; any other code falls back to the system device name.
            switch (device.mDeviceType) {
                case "0000":
                case "0100":
                    device.mDeviceName = getString(R.string.ivtm7r03);
                    break;
                case "0001":
                case "0101":
                    device.mDeviceName = getString(R.string.ivtm7r03d);
                    break;
                case "0002":
                case "0102":
                    device.mDeviceName = getString(R.string.ivtm7r02);
                    break;
                case "0003":
                case "0103":
                    device.mDeviceName = getString(R.string.ivtm7r02d);
                    break;
                case "0004":
                    device.mDeviceName = getString(R.string.ivtm7m2v);
                    break;
                case "0005":
                    device.mDeviceName = getString(R.string.ivtm7m2dv);
                    break;
                case "000E":
                    device.mDeviceName = getString(R.string.mag6pd);
                    break;
                case "0012":
                    device.mDeviceName = getString(R.string.ttm2_02_mUSB);
                    break;
                case "1011":
                    device.mDeviceName = getString(R.string.ttm2_01_T);
                    break;
                default:
                    device.mDeviceName = usbDevice.getDeviceName();
                    break;
            }

            mUsbScannable.add(device);
            mArrayAdapter.notifyDataSetChanged();
        } else {
            mToast.setText(getString(R.string.failed_to_read_serial_usb));
            mToast.show();
        }
    }

    /**
     * Applies the same mFilter and mEnlisted rules as proceedTaltenorDevice, but matches them
     * against the system device name because no serial number is read.
     */
    private void proceedNonTaltenorDevice(UsbDevice usbDevice) {
        NonTaltenorUsbDevice device = new NonTaltenorUsbDevice();
        device.mUsbDevice = usbDevice;
        if (mFilter != null
                && !usbDevice.getDeviceName().contains(mFilter)) return;
        if (mEnlisted != null && mFilter == null) {
            for (String sn : mEnlisted)
                if (usbDevice.getDeviceName().contains(sn)) return;
        }
        mUsbScannable.add(device);
        mArrayAdapter.notifyDataSetChanged();
    }
}
