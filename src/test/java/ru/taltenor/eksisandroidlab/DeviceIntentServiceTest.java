package ru.taltenor.eksisandroidlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Instrument.Connection.class, Instrument.Remote.class, Instrument.Socket.class})
public class DeviceIntentServiceTest {
    static final String MAC = "00:11:22:33:44:55";
    private Context mContext;
    private Instrument mInstrument;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mInstrument = TestDevices.instrument();
    }

    private Device usbDevice(int type) {
        Device device = DeviceFactory.CreateDevice(mContext, type);
        device.mExchangeInterface = Device.ExchangeInterface.eiUSB;
        mInstrument.attachUsb(mContext, true);
        return device;
    }

    private Device bluetoothDevice(int type) {
        Device device = DeviceFactory.CreateDevice(mContext, type);
        device.mExchangeInterface = Device.ExchangeInterface.eiRFCOMM;
        device.mMAC = MAC;
        mInstrument.attachBluetooth(MAC, true);
        return device;
    }

    /** Writes a date marker at 2026-05-04 03:02:01 with a 60 s period, then {tenths, humidity} records; returns the size. */
    static int putStatistic(ByteBuffer memoryF, int[][] records) {
        memoryF.putInt(0, 1162692948);
        memoryF.put(4, (byte) 1).put(5, (byte) 2).put(6, (byte) 3).put(7, (byte) 4).put(8, (byte) 5).put(9, (byte) 26);
        memoryF.putShort(10, (short) 60);
        for (int i = 0; i < records.length; i++) {
            memoryF.putShort(12 + 4 * i, (short) records[i][0]);
            memoryF.put(14 + 4 * i, (byte) records[i][1]);
        }
        return 12 + 4 * records.length;
    }

    static final long START = new GregorianCalendar(2026, Calendar.MAY, 4, 3, 2, 1).getTimeInMillis();

    private void assertStoredStatistic(Device device, int count) {
        ArrayList<StatisticPoint> points = new SQLProvider(mContext).selectStatisticPoints(device, 0, Long.MAX_VALUE, "ASC");
        assertEquals(count, points.size());
        for (int i = 0; i < count; i++) {
            assertEquals(START + 60000L * i, points.get(i).mTimestamp);
            assertEquals(20f + i, points.get(i).mMeasures.get(device.getParameters().get(0).mGUID), 0.001);
            assertEquals(40f + i, points.get(i).mMeasures.get(device.getParameters().get(1).mGUID), 0.001);
        }
    }

    @Test
    public void usbInformationIsReadAndDecoded() {
        Device device = usbDevice(DeviceFactory.IVTM7_R02);
        ByteBuffer r = mInstrument.buffer(ExchangeRequest.MEMORY_R);
        r.putFloat(0, 21.5f).putFloat(4, 40f).putFloat(16, 3.75f).putInt(20, 8188).putInt(36, 32752);
        r.put(30, (byte) 0x08); // power critical
        r.put(27, (byte) 4).put(28, (byte) 5).put(29, (byte) 26);

        Intent answer = ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, device);
        DeviceInformation information = (DeviceInformation) answer.getSerializableExtra(DeviceInformation.class.getName());
        assertEquals("T 21.5 °C, H 40 %", information.getMeasuresString(device));
        assertEquals(25.0, information.mMemoryUsage, 0.001);
        assertEquals(50.0, information.mBattery, 0.001);
        assertTrue(information.mPowerCritical);
        assertTrue(information.mDatetimeAsync);
    }

    @Test
    public void usbStatisticSettingsAreReadAndWritten() {
        Device device = usbDevice(DeviceFactory.IVTM7_R02);
        mInstrument.buffer(ExchangeRequest.MEMORY_I).putShort(6144, (short) 0x0101).putShort(6146, (short) 60);
        mInstrument.buffer(ExchangeRequest.MEMORY_R).putInt(20, 100).putInt(36, 400);

        Intent answer = ServiceAnswers.request(DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS, device);
        StatisticParameters parameters = (StatisticParameters) answer.getSerializableExtra(StatisticParameters.class.getName());
        assertEquals(60, parameters.mPeriod.intValue());
        assertEquals(StatisticParameters.StatisticType.LINEAR, parameters.mStatisticType);
        assertEquals(25.0, parameters.mMemoryUsage, 0.001);

        parameters.mStatisticType = StatisticParameters.StatisticType.CYCLIC;
        parameters.mPeriod = 120;
        answer = ServiceAnswers.request(DeviceIntentService.ACTION_WRITE_STATISTIC_PARAMETERS, device, parameters);
        assertEquals(DeviceIntentService.ACTION_WRITE_STATISTIC_PARAMETERS, answer.getAction());
        assertEquals(0x0001, mInstrument.buffer(ExchangeRequest.MEMORY_I).getShort(6144));
        assertEquals(120, mInstrument.buffer(ExchangeRequest.MEMORY_I).getShort(6146));
    }

    @Test
    public void usbStatisticIsDownloadedParsedAndReset() {
        Device device = usbDevice(DeviceFactory.IVTM7_R02);
        int[][] records = new int[40][];
        for (int i = 0; i < records.length; i++)
            records[i] = new int[]{200 + 10 * i, 40 + i};
        DeviceInformation information = new DeviceInformation();
        information.mWriteAddr = putStatistic(mInstrument.buffer(ExchangeRequest.MEMORY_F), records); // 172 bytes: 3 blocks

        Intent answer = ServiceAnswers.request(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, device, information);
        assertEquals(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, answer.getAction());
        assertStoredStatistic(device, 40);

        mInstrument.buffer(ExchangeRequest.MEMORY_R).putInt(20, 172).put(30, (byte) 0x10);
        answer = ServiceAnswers.request(DeviceIntentService.ACTION_RESET_STATISTIC, device);
        assertEquals(DeviceIntentService.ACTION_RESET_STATISTIC, answer.getAction());
        assertEquals(0, mInstrument.buffer(ExchangeRequest.MEMORY_R).getInt(20));
        assertEquals(0, mInstrument.buffer(ExchangeRequest.MEMORY_R).get(30));
    }

    @Test
    public void bluetoothInformationSettingsAndStatistic() {
        Device device = bluetoothDevice(DeviceFactory.IVTM7_M7_1);
        ByteBuffer r = mInstrument.buffer(ExchangeRequest.MEMORY_R);
        r.putFloat(0, 22.25f).putFloat(4, 55f).putInt(24, 1000).putInt(50, 4000).put(54, (byte) 80);
        r.putShort(28, (short) 0x0004); // humidity failed
        r.put(33, (byte) 4).put(34, (byte) 5).put(35, (byte) 26);
        mInstrument.buffer(ExchangeRequest.MEMORY_I).putShort(6144, (short) 0x0400).putShort(6148, (short) 30);

        Intent answer = ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, device);
        DeviceInformation information = (DeviceInformation) answer.getSerializableExtra(DeviceInformation.class.getName());
        assertEquals("T 22.3 °C", information.getMeasuresString(device));
        assertTrue(information.mHumidityFail);
        assertEquals(25.0, information.mMemoryUsage, 0.001);
        assertEquals(80.0, information.mBattery, 0.001);

        answer = ServiceAnswers.request(DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS, device);
        StatisticParameters parameters = (StatisticParameters) answer.getSerializableExtra(StatisticParameters.class.getName());
        assertEquals(30, parameters.mPeriod.intValue());
        assertTrue(parameters.mWriteInSleepMode);
        parameters.mWriteInSleepMode = false;
        parameters.mPeriod = 90;
        ServiceAnswers.request(DeviceIntentService.ACTION_WRITE_STATISTIC_PARAMETERS, device, parameters);
        assertEquals(0x0000, mInstrument.buffer(ExchangeRequest.MEMORY_I).getShort(6144));
        assertEquals(90, mInstrument.buffer(ExchangeRequest.MEMORY_I).getShort(6148));

        information = new DeviceInformation();
        information.mWriteAddr = putStatistic(mInstrument.buffer(ExchangeRequest.MEMORY_F),
                new int[][]{{200, 40}, {210, 41}, {220, 42}});
        ServiceAnswers.request(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, device, information);
        assertStoredStatistic(device, 3);

        answer = ServiceAnswers.request(DeviceIntentService.ACTION_RESET_STATISTIC, device);
        assertEquals(DeviceIntentService.ACTION_RESET_STATISTIC, answer.getAction());
        assertEquals(0, r.getInt(24));
    }

    @Test
    public void mUsbSettingsAreWrittenInTheBitsTheyAreReadFrom() {
        Device device = bluetoothDevice(DeviceFactory.IVTM7_M7_mUSB);
        mInstrument.buffer(ExchangeRequest.MEMORY_I).putShort(6144, (short) 0x2000).putShort(6146, (short) 10);
        StatisticParameters parameters = (StatisticParameters) ServiceAnswers.request(DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS, device)
                .getSerializableExtra(StatisticParameters.class.getName());
        assertEquals(StatisticParameters.StatisticType.LINEAR, parameters.mStatisticType);
        parameters.mStatisticType = StatisticParameters.StatisticType.CYCLIC;
        parameters.mWriteInSleepMode = true;
        ServiceAnswers.request(DeviceIntentService.ACTION_WRITE_STATISTIC_PARAMETERS, device, parameters);

        parameters = (StatisticParameters) ServiceAnswers.request(DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS, device)
                .getSerializableExtra(StatisticParameters.class.getName());
        assertEquals(StatisticParameters.StatisticType.CYCLIC, parameters.mStatisticType);
        assertTrue(parameters.mWriteInSleepMode);
    }

    @Test
    public void statisticOfTheLeModelsIsParsed() {
        Device device = bluetoothDevice(DeviceFactory.IVTM7_M7_1_LE);
        DeviceInformation information = new DeviceInformation();
        information.mWriteAddr = putStatistic(mInstrument.buffer(ExchangeRequest.MEMORY_F), new int[][]{{200, 40}, {210, 41}});
        Intent answer = ServiceAnswers.request(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, device, information);
        assertEquals(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, answer.getAction());
        assertStoredStatistic(device, 2);
    }

    @Test
    public void memoryFullFlagsOfTtm201AndM2v() {
        Device device = usbDevice(DeviceFactory.TTM_2_01_T);
        mInstrument.buffer(ExchangeRequest.MEMORY_R).putLong(12, 1 << 8);
        mInstrument.buffer(ExchangeRequest.MEMORY_I).putInt(0, 100);
        DeviceInformation information = (DeviceInformation) ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, device)
                .getSerializableExtra(DeviceInformation.class.getName());
        assertEquals(100.0, information.mMemoryUsage, 0.001);
        assertEquals(3, new InformationBaseAdapter(mContext, information, device).getCount()); // no battery row

        device = usbDevice(DeviceFactory.IVTM7_M2V);
        mInstrument.buffer(ExchangeRequest.MEMORY_R).putShort(28, (short) 0x0100).putInt(24, 10).putInt(50, 1000);
        StatisticParameters parameters = (StatisticParameters) ServiceAnswers.request(DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS, device)
                .getSerializableExtra(StatisticParameters.class.getName());
        assertEquals(100.0, parameters.mMemoryUsage, 0.001);
    }

    @Test
    public void errorsAreAnswered() {
        Device usb = usbDevice(DeviceFactory.IVTM7_R02);
        mInstrument.attachUsb(mContext, false);
        assertEquals("DEVICE_INTENT_SERVICE_USB_DENIED",
                ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, usb).getAction());

        mInstrument.attachUsb(mContext, true);
        mInstrument.mSilent = true;
        assertEquals(DeviceIntentService.ERROR_CONNECTION_DEVICE,
                ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, usb).getAction());

        Device bluetooth = bluetoothDevice(DeviceFactory.IVTM7_M7_1);
        assertEquals(DeviceIntentService.ERROR_CONNECTION_DEVICE,
                ServiceAnswers.request(DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS, bluetooth).getAction());

        bluetooth.mMAC = "00:11:22:33:44:66";
        assertEquals("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED",
                ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, bluetooth).getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED",
                ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, bluetooth).getAction());
    }
}
