/*
 * Drives the device list screen and the USB and Bluetooth scan screens under Robolectric. Stored
 * devices must show with name, type and serial or MAC and open on a click. Instruments found by a
 * scan must be chosen and stored once, read failures must raise a toast, and a delete must remove
 * a device with its tables. Results between screens are passed by hand: a test takes the intent
 * the list started for a result, builds the scan activity from it, clicks a found row and feeds
 * the scan's result intent back with receiveResult. Each test starts from a fresh simulated
 * instrument.
 */
package ru.taltenor.eksisandroidlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Besides the transport shadows, Instrument.Manager lets
 * usbInstrumentIsListedOnceTheUserGrantsAccess answer the USB permission request through
 * Instrument.Manager.answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Instrument.Connection.class, Instrument.Remote.class, Instrument.Socket.class, Instrument.Manager.class})
public class DevicesActivityTest {
    private Context mContext;
    private Instrument mInstrument;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mInstrument = TestDevices.instrument();
    }

    private static String row(ListView list, int position, int id) {
        // Builds the row afresh from the adapter with no view to reuse and reads the text of the
        // child with the given id.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Chooses the first USB device that UsbScanActivity lists, as DevicesActivity asks it to. */
    private static int addUsb(DevicesActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_usb_device));
        // The scan screen DevicesActivity started for a result; its intent carries whatever the
        // list passes to the scan.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        UsbScanActivity scan = Robolectric.buildActivity(UsbScanActivity.class, request.intent).setup().get();
        ListView found = scan.findViewById(R.id.lvFoundDevices);
        // With nothing found no row is clicked and no result goes back, so a returned 0 means no
        // device was added.
        if (found.getCount() > 0) {
            found.performItemClick(null, 0, 0);
            // The result is delivered under the request's own intent so DevicesActivity handles it
            // as the answer to that request.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        }
        return found.getCount();
    }

    @Test
    public void listShowsStoredDevicesAndOpensOne() {
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        // Built before anything is stored, so only the empty-list hint shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvDevicesListViewEmpty).getVisibility());

        Device usb = DeviceFactory.CreateDevice(mContext, DeviceFactory.IVTM7_R02);
        usb.mSerial = "12345678";
        usb.mExchangeInterface = Device.ExchangeInterface.eiUSB;
        DeviceFactory.SaveDevice(mContext, usb);
        Device bluetooth = DeviceFactory.CreateDevice(mContext, DeviceFactory.IVTM7_M7_1);
        bluetooth.mMAC = "00:11:22:33:44:55";
        bluetooth.mExchangeInterface = Device.ExchangeInterface.eiRFCOMM;
        DeviceFactory.SaveDevice(mContext, bluetooth);

        // Built anew after saving so the list is read with both devices in it.
        activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvDevices);
        assertEquals(2, list.getCount());
        assertEquals(usb.mName, row(list, 0, R.id.tvName));
        assertEquals(usb.getTypeString(mContext), row(list, 0, R.id.tvType));
        // The description column shows the serial for a USB device and the MAC for a Bluetooth
        // one.
        assertEquals("12345678", row(list, 0, R.id.tvDescription));
        assertEquals("00:11:22:33:44:55", row(list, 1, R.id.tvDescription));

        // Clicking the second row must start a screen carrying that device, loaded with its two
        // parameters.
        list.performItemClick(null, 1, 1);
        Device opened = (Device) shadowOf(activity).getNextStartedActivity().getSerializableExtra(Device.class.getName());
        assertEquals(bluetooth.mGUID, opened.mGUID);
        assertEquals(2, opened.getParameters().size());
    }

    @Test
    public void usbInstrumentIsAddedOnceWithItsSerialAndType() {
        // The identity string the instrument reports; from it the device must be stored as
        // IVTM7_R02D with serial 12345678 and three parameters.
        mInstrument.mIdentity = "ИВТМ-7 Р-02 12345678 EAL=0003";
        mInstrument.attachUsb(mContext, true);
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();

        assertEquals(1, addUsb(activity));
        ArrayList<Device> devices = new SQLProvider(mContext).selectDevices();
        assertEquals(1, devices.size());
        Device device = DeviceFactory.LoadDevice(mContext, devices.get(0).mGUID);
        assertEquals(DeviceFactory.IVTM7_R02D, device.mType);
        assertEquals("12345678", device.mSerial);
        assertTrue(device.isUsb());
        assertEquals(3, device.getParameters().size());

        assertEquals(0, addUsb(activity)); // the stored serial is not offered again
    }

    @Test
    public void usbInstrumentIsListedOnceTheUserGrantsAccessAndTheListIsSaved() throws Exception {
        mInstrument.mIdentity = "ИВТМ-7 Р-02 12345678 EAL=0003";
        UsbDevice usbDevice = mInstrument.attachUsb(mContext, false);
        ActivityController<UsbScanActivity> scan = Robolectric.buildActivity(UsbScanActivity.class).setup();
        ListView found = scan.get().findViewById(R.id.lvFoundDevices);
        // Access is not granted yet, so the attached instrument is not listed.
        assertEquals(0, found.getCount());

        // Grants access; idling the main looper delivers the permission answer so the list
        // refreshes with the serial in its second line.
        Instrument.Manager.answer(mContext, usbDevice, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, found.getCount());
        assertEquals("12345678", row(found, 0, android.R.id.text2));

        Bundle state = new Bundle();
        // Passes only if saving the screen's state and flattening it to a Parcel throw nothing.
        scan.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0); // as the host keeps a stopped screen's state
        parcel.recycle();
    }

    @Test
    public void usbReadErrorsAreShown() {
        UsbDevice usbDevice = mInstrument.attachUsb(mContext, true);
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_usb_device));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent chosen = new Intent().putExtra(UsbDevice.class.getName(), usbDevice);

        // An identity whose model is not supported; the instrument is read only when the result
        // reaches the list, so it is set before receiveResult.
        mInstrument.mIdentity = "ИВТМ-7 12345678 EAL=0042";
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, chosen);
        assertEquals(mContext.getString(R.string.unsupported_device_hint), ShadowToast.getTextOfLatestToast());

        mInstrument.mSilent = true;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, chosen);
        assertEquals(mContext.getString(R.string.failed_to_read_serial_usb), ShadowToast.getTextOfLatestToast());
        // Neither failure stores a device.
        assertTrue(new SQLProvider(mContext).selectDevices().isEmpty());
    }

    @Test
    public void bluetoothDeviceIsScannedChosenAndAdded() {
        BluetoothDevice paired = mInstrument.attachBluetooth("00:11:22:33:44:55", true);
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_bluetooth_device));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        BluetoothScanActivity scan = Robolectric.buildActivity(BluetoothScanActivity.class, request.intent).setup().get();

        ListView found = scan.findViewById(R.id.lvFoundDevices);
        // The progress bar shows while discovery runs.
        assertEquals(View.VISIBLE, scan.findViewById(R.id.pbScanInProcess).getVisibility());
        scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
        scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:77")));
        // Idles the main looper so the two found broadcasts reach the list before the count is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, found.getCount());

        found.performItemClick(null, 0, 0);
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(paired, result.getParcelableExtra(BluetoothDevice.class.getName()));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, DeviceFactory.IVTM7_M7_1, 0);

        Device device = new SQLProvider(mContext).selectDevices().get(0);
        assertEquals(DeviceFactory.IVTM7_M7_1, device.mType);
        assertEquals("00:11:22:33:44:55", device.mMAC);
        assertEquals(Device.ExchangeInterface.eiRFCOMM, device.mExchangeInterface);

        // The same scan result is delivered again; choosing the LE model stores a second device,
        // this time on GATT.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, DeviceFactory.IVTM7_M7_1_LE, 0);
        assertEquals(Device.ExchangeInterface.eiGATT, new SQLProvider(mContext).selectDevices().get(1).mExchangeInterface);
    }

    @Test
    public void backFromTheBluetoothScanCancels() {
        // Built with no starting intent; pressing back must end the scan with a cancelled result.
        BluetoothScanActivity scan = Robolectric.buildActivity(BluetoothScanActivity.class).setup().get();
        scan.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
    }

    @Test
    public void deleteRemovesTheDeviceAndItsTables() {
        Device device = DeviceFactory.CreateDevice(mContext, DeviceFactory.IVTM7_M7);
        TestDevices.addPoints(mContext, device, new float[]{10, 20f, 40f});
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvDevices);
        // A long click opens the row's popup menu, whose delete item asks for confirmation before
        // anything is removed.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete_device));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper by the confirmation before checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(0, list.getCount());
        // only the devices table is left: the channel, parameter, threshold and statistic tables are gone
        Cursor cursor = new SQLProvider(mContext).getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name <> 'android_metadata'", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("devices", cursor.getString(0));
        assertEquals(1, cursor.getCount());
        cursor.close();
        assertNull(DeviceFactory.LoadDevice(mContext, device.mGUID));
    }
}
