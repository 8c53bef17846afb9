package ru.taltenor.eksisandroidlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Instrument.Connection.class, Instrument.Remote.class, Instrument.Socket.class})
public class DeviceActivityTest {
    private Context mContext;
    private Instrument mInstrument;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mInstrument = TestDevices.instrument();
    }

    /** Stores a USB device of the type and opens it from the device list. */
    private DeviceActivity open(int type) {
        Device device = DeviceFactory.CreateDevice(mContext, type);
        device.mExchangeInterface = Device.ExchangeInterface.eiUSB;
        DeviceFactory.SaveDevice(mContext, device);
        mInstrument.attachUsb(mContext, true);
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        ((ListView) devices.findViewById(R.id.lvDevices)).performItemClick(null, 0, 0);
        return Robolectric.buildActivity(DeviceActivity.class, shadowOf(devices).getNextStartedActivity()).setup().get();
    }

    /** Runs the request that the app has just sent to the service, and delivers its answer. */
    private void serve() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ArrayList<Intent> received = ServiceAnswers.listen();
        Robolectric.buildService(DeviceIntentService.class, request).create().startCommand(0, 1);
        assertNotNull(ServiceAnswers.await(received));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String value(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvValue)).getText().toString();
    }

    private void fillR02() {
        ByteBuffer r = mInstrument.buffer(ExchangeRequest.MEMORY_R);
        r.putFloat(0, 21.5f).putFloat(4, 40f).putFloat(16, 4.2f).putInt(20, 12).putInt(36, 48);
        r.put(27, (byte) 4).put(28, (byte) 5).put(29, (byte) 26);
        mInstrument.buffer(ExchangeRequest.MEMORY_I).putShort(6144, (short) 0x0100).putShort(6146, (short) 60);
    }

    @Test
    public void informationIsReadAndShown() {
        fillR02();
        mInstrument.buffer(ExchangeRequest.MEMORY_R).put(30, (byte) 0x08); // power critical
        DeviceActivity activity = open(DeviceFactory.IVTM7_R02);
        activity.findViewById(R.id.btReadInformation).performClick();
        assertTrue(!activity.findViewById(R.id.btDownloadStatistic).isEnabled());
        serve();
        ListView information = activity.findViewById(R.id.lvInformation);
        assertEquals(4, information.getCount());
        assertEquals("T 21.5 °C, H 40 %", value(information, InformationBaseAdapter.INDEX_MEASURES));
        assertEquals("25.0 %", value(information, InformationBaseAdapter.INDEX_MEMORY_USAGE));
        assertTrue(activity.findViewById(R.id.btDownloadStatistic).isEnabled());
        // the red status row, recycled for the measures, shows them in the plain colour
        View row = information.getAdapter().getView(InformationBaseAdapter.INDEX_STATUS, null, information);
        TextView name = row.findViewById(R.id.tvName), status = row.findViewById(R.id.tvValue);
        assertEquals(Color.RED, status.getCurrentTextColor());
        information.getAdapter().getView(InformationBaseAdapter.INDEX_MEASURES, row, information);
        assertEquals(name.getCurrentTextColor(), status.getCurrentTextColor());
    }

    @Test
    public void mag6IsInitializedFromItsConfigWord() {
        mInstrument.buffer(ExchangeRequest.MEMORY_R).putFloat(0, 1.25f).putFloat(4, 20.5f).put(84, (byte) 5).put(85, (byte) 26);
        mInstrument.buffer(ExchangeRequest.MEMORY_I).putShort(6144, (short) 0x0300); // methane and oxygen
        DeviceActivity activity = open(DeviceFactory.MAG6_PD);
        ExpandableListView structure = activity.findViewById(R.id.elvStructure);
        assertEquals(0, structure.getExpandableListAdapter().getGroupCount());

        activity.findViewById(R.id.btReadInformation).performClick();
        serve();
        structure = activity.findViewById(R.id.elvStructure);
        assertEquals(1, structure.getExpandableListAdapter().getGroupCount());
        assertEquals(2, structure.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("CH4 1.25 %, O2 20.5 %", value((ListView) activity.findViewById(R.id.lvInformation), 0));
        Device stored = new SQLProvider(mContext).selectDevices().get(0);
        assertTrue(stored.mInitialized);
        assertEquals(2, DeviceFactory.LoadDevice(mContext, stored.mGUID).getParameters().size());
    }

    private void popup(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void structureOpensChartTableAndThresholds() {
        DeviceActivity activity = open(DeviceFactory.IVTM7_R02);
        ExpandableListView structure = activity.findViewById(R.id.elvStructure);
        View group = structure.getExpandableListAdapter().getGroupView(0, false, null, structure);
        structure.getOnItemLongClickListener().onItemLongClick(structure, group, 0, 0);
        popup(R.id.graphic);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GraphicActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getSerializableExtra(Statisticable.class.getName()) instanceof Channel);

        structure.expandGroup(0);
        View child = structure.getExpandableListAdapter().getChildView(0, 1, false, null, structure);
        structure.performItemClick(child, 2, 0); // the second parameter
        popup(R.id.table);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mContext.getString(R.string.humidity_name),
                ((Parameter) started.getSerializableExtra(Statisticable.class.getName())).mName);

        structure.performItemClick(child, 1, 0);
        popup(R.id.thresholds);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult threshold = shadowOf(activity).getNextStartedActivityForResult();
        Threshold chosen = (Threshold) threshold.intent.getSerializableExtra(Threshold.class.getName());
        assertEquals(Threshold.Type.HIGH, chosen.mType);
        assertEquals(mContext.getString(R.string.temperature_name), chosen.mOwner.mName);
    }

    @Test
    public void statisticSettingsAreReadShownAndWritten() {
        fillR02();
        DeviceActivity activity = open(DeviceFactory.IVTM7_R02);
        activity.findViewById(R.id.btReadStatisticParameters).performClick();
        serve();
        ListView settings = activity.findViewById(R.id.lvStatisticParameters);
        assertEquals(StatisticBaseAdapter.MAX_ITEMS_COUNT, settings.getCount());
        assertEquals("60", value(settings, StatisticBaseAdapter.INDEX_WRITE_PERIOD));
        assertEquals(mContext.getString(R.string.linear), value(settings, StatisticBaseAdapter.INDEX_STATISTIC_TYPE));
        View unreported = settings.getAdapter().getView(StatisticBaseAdapter.INDEX_WRITE_ON, null, settings); // a placeholder
        View period = settings.getAdapter().getView(StatisticBaseAdapter.INDEX_WRITE_PERIOD, unreported, settings);
        assertEquals("60", ((TextView) period.findViewById(R.id.tvValue)).getText().toString());

        activity.findViewById(R.id.btWriteStatisticParameters).performClick();
        StatisticActivity statistic = Robolectric.buildActivity(StatisticActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        statistic.findViewById(R.id.btRead).performClick();
        serve();
        assertEquals("60", ((EditText) statistic.findViewById(R.id.etPeriod)).getText().toString());
        statistic.findViewById(R.id.etStatisticType).performClick();
        ((EditText) statistic.findViewById(R.id.etPeriod)).setText("300");
        statistic.findViewById(R.id.btWrite).performClick();
        serve();
        assertEquals(mContext.getString(R.string.statistic_settings_written), ShadowToast.getTextOfLatestToast());
        assertEquals(0x0000, mInstrument.buffer(ExchangeRequest.MEMORY_I).getShort(6144));
        assertEquals(300, mInstrument.buffer(ExchangeRequest.MEMORY_I).getShort(6146));
    }

    @Test
    public void statisticIsDownloadedAndResetOnConfirmation() {
        fillR02();
        DeviceActivity activity = open(DeviceFactory.IVTM7_R02);
        activity.findViewById(R.id.btDownloadStatistic).performClick();
        assertEquals(mContext.getString(R.string.read_information_hint), ShadowToast.getTextOfLatestToast());

        int size = DeviceIntentServiceTest.putStatistic(mInstrument.buffer(ExchangeRequest.MEMORY_F), new int[][]{{200, 40}, {210, 41}});
        mInstrument.buffer(ExchangeRequest.MEMORY_R).putInt(20, size);
        activity.findViewById(R.id.btReadInformation).performClick();
        serve();
        activity.findViewById(R.id.btDownloadStatistic).performClick();
        serve();
        assertEquals(mContext.getString(R.string.statistic_parse_success), ShadowToast.getTextOfLatestToast());
        Device device = new SQLProvider(mContext).selectDevices().get(0);
        assertEquals(2, DeviceFactory.LoadDevice(mContext, device.mGUID).getPoints(mContext, 0, Long.MAX_VALUE, "ASC").size());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        serve();
        assertEquals(mContext.getString(R.string.statistic_reset_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mInstrument.buffer(ExchangeRequest.MEMORY_R).getInt(20));
    }

    @Test
    public void errorAnswersBecomeTheirMessages() {
        DeviceActivity activity = open(DeviceFactory.IVTM7_R02);
        mInstrument.mSilent = true;
        activity.findViewById(R.id.btReadInformation).performClick();
        serve();
        assertEquals(mContext.getString(R.string.device_connection_error), ShadowToast.getTextOfLatestToast());

        mInstrument.attachUsb(mContext, false);
        activity.findViewById(R.id.btReadInformation).performClick();
        serve();
        assertEquals(mContext.getString(R.string.request_usb_permissions), ShadowToast.getTextOfLatestToast());

        activity.sendBroadcast(new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED").setPackage(mContext.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mContext.getString(R.string.not_paired_hint), ShadowToast.getTextOfLatestToast());
        activity.sendBroadcast(new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED").setPackage(mContext.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.sendBroadcast(new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED").setPackage(mContext.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void statisticScreenKeepsAnUnreportedSleepModeAndChecksEveryPermission() {
        StatisticParameters parameters = new StatisticParameters();
        parameters.mDatetime = new java.util.Date();
        parameters.mPeriod = 60;
        parameters.mMemoryUsage = 0.0;
        parameters.mStatisticType = StatisticParameters.StatisticType.CYCLIC;
        Intent intent = new Intent(mContext, StatisticActivity.class)
                .putExtra(Device.class.getName(), DeviceFactory.CreateDevice(mContext, DeviceFactory.IVTM7_R02))
                .putExtra(StatisticParameters.class.getName(), parameters);
        org.robolectric.android.controller.ActivityController<StatisticActivity> controller =
                Robolectric.buildActivity(StatisticActivity.class, intent).setup();
        controller.recreate();
        StatisticActivity activity = controller.get();
        activity.findViewById(R.id.etWriteInSleepMode).performClick(); // not reported: nothing to toggle
        assertEquals("", ((EditText) activity.findViewById(R.id.etWriteInSleepMode)).getText().toString());

        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_DENIED});
        TextView message = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
        assertEquals(mContext.getString(R.string.request_bt_permissions), message.getText().toString());
    }
}
