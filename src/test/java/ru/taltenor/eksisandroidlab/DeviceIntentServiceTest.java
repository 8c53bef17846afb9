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
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Installs the Instrument shadows for connections, remote devices and sockets, so what the service
 * opens reaches the simulated instrument instead of hardware.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Instrument.Connection.class, Instrument.Remote.class, Instrument.Socket.class})
public class DeviceIntentServiceTest {
    // Every Bluetooth device here gets this address and the instrument is paired under it;
    // errorsAreAnswered moves a device to another address to reach the not-paired answer.
    static final String MAC = "00:11:22:33:44:55";
    private Context mContext;
    // The simulated instrument whose memory buffers are filled before a request and inspected
    // after it; it is fetched again before every test.
    private Instrument mInstrument;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mInstrument = TestDevices.instrument();
    }

    // The true passed to attachUsb grants USB access; errorsAreAnswered passes false to get the
    // denial answer.
    private Device usbDevice(int type) {
        Device device = DeviceFactory.CreateDevice(mContext, type);
        device.mExchangeInterface = Device.ExchangeInterface.eiUSB;
        mInstrument.attachUsb(mContext, true);
        return device;
    }

    // Both the device's MAC and the paired instrument use MAC, so requests find a paired device;
    // only the RFCOMM interface is used here, whatever the type.
    private Device bluetoothDevice(int type) {
        Device device = DeviceFactory.CreateDevice(mContext, type);
        device.mExchangeInterface = Device.ExchangeInterface.eiRFCOMM;
        device.mMAC = MAC;
        mInstrument.attachBluetooth(MAC, true);
        return device;
    }

    /** Writes at offset a date marker at 2026-05-04 03:02:01 with a 60 s period, the 4-byte records and the stop marker; returns the size. */
    static int putStatistic(ByteBuffer memoryF, int offset, int... records) {
        // Opens the dump with the date marker word, then six date bytes running from the smallest
        // unit up, the order that makes the marker match START.
        memoryF.putInt(offset, 1162692948);
        memoryF.put(offset + 4, (byte) 1).put(offset + 5, (byte) 2).put(offset + 6, (byte) 3)
                .put(offset + 7, (byte) 4).put(offset + 8, (byte) 5).put(offset + 9, (byte) 26);
        // The period in seconds; 60 here is why assertStoredStatistic expects each point 60000 ms
        // after the one before.
        memoryF.putShort(offset + 10, (short) 60);
        // Records follow the 12-byte header directly, one int each, in the order given.
        for (int i = 0; i < records.length; i++)
            memoryF.putInt(offset + 12 + 4 * i, records[i]);
        // The stop marker goes right after the last record.
        memoryF.putInt(offset + 12 + 4 * records.length, 1415071054);
        // The size counts 4 marker bytes, 6 date bytes, 2 period bytes and 4 stop bytes, plus 4
        // per record; 3 records give 28. It is the size only and does not include offset.
        return 16 + 4 * records.length;
    }

    /** The same at 0 with {tenths, humidity} records, as the IVTM7 M7-1 and R models keep them. */
    static int putStatistic(ByteBuffer memoryF, int[][] records) {
        int[] words = new int[records.length];
        for (int i = 0; i < records.length; i++)
            words[i] = (records[i][0] & 0xFFFF) | (records[i][1] << 16);
        return putStatistic(memoryF, 0, words);
    }

    // Computed once when the class loads, in the default zone of that moment, so a later
    // TimeZone.setDefault does not move it.
    static final long START = new GregorianCalendar(2026, Calendar.MAY, 4, 3, 2, 1).getTimeInMillis();

    private void assertStoredStatistic(Device device, int count) {
        // The full long range and ascending order return every stored point of the device, oldest
        // first, so index i is the i-th record.
        ArrayList<StatisticPoint> points = new SQLProvider(mContext).selectStatisticPoints(device, Long.MIN_VALUE, Long.MAX_VALUE, "ASC");
        assertEquals(count, points.size());
        for (int i = 0; i < count; i++) {
            assertEquals(START + 60000L * i, points.get(i).mTimestamp);
            // A record of {200 + 10 * i, 40 + i} must come back as 20 + i in the first parameter
            // and 40 + i in the second, so the tenths are divided by ten and the humidity is kept
            // as is.
            assertEquals(20f + i, points.get(i).mMeasures.get(device.getParameters().get(0).mGUID), 0.001);
            assertEquals(40f + i, points.get(i).mMeasures.get(device.getParameters().get(1).mGUID), 0.001);
        }
    }

    @Test
    public void usbInformationIsReadAndDecoded() {
        Device device = usbDevice(DeviceFactory.IVTM7_R02);
        ByteBuffer r = mInstrument.buffer(ExchangeRequest.MEMORY_R);
        // The floats at 0 and 4 are the measures; 8188 bytes used at 20 out of 32752 at 36 is a
        // quarter, the 25 % checked below; 3.75 at 16 is expected back as a 50 % battery.
        r.putFloat(0, 21.5f).putFloat(4, 40f).putFloat(16, 3.75f).putInt(20, 8188).putInt(36, 32752);
        r.put(30, (byte) 0x08); // power critical
        // Date bytes at 27 to 29 with the same values as the dump marker's day, month and year;
        // with them in place the answer must flag the clock as out of sync.
        r.put(27, (byte) 4).put(28, (byte) 5).put(29, (byte) 26);

        Intent answer = ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, device);
        DeviceInformation information = (DeviceInformation) answer.getSerializableExtra(DeviceInformation.class.getName());
        // The temperature is shown with one decimal and the humidity whole, each with its unit.
        assertEquals("T 21.5 °C, H 40 %", information.getMeasuresString(device));
        assertEquals(25.0, information.mMemoryUsage, 0.001);
        assertEquals(50.0, information.mBattery, 0.001);
        assertTrue(information.mPowerCritical);
        assertTrue(information.mDatetimeAsync);
    }

    @Test
    public void usbStatisticSettingsAreReadAndWritten() {
        Device device = usbDevice(DeviceFactory.IVTM7_R02);
        // Flag word 0x0101 at 6144 must read as linear statistic and the period sits at 6146; 100
        // of 400 bytes used at 20 and 36 gives the 25 % below.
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
        // Switching to cyclic clears only the 0x0100 bit; the 0x0001 bit read earlier survives, so
        // the write keeps the other flags in the word.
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
        information.mWriteAddr = putStatistic(mInstrument.buffer(ExchangeRequest.MEMORY_F), records); // 176 bytes: 3 blocks

        // The information carries only the write address; the service reads F memory up to it and
        // stores the parsed points under the device.
        Intent answer = ServiceAnswers.request(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, device, information);
        assertEquals(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, answer.getAction());
        assertStoredStatistic(device, 40);

        // Marks 176 bytes as used and sets bit 0x10 of byte 30, so the reset below must zero both
        // to pass.
        mInstrument.buffer(ExchangeRequest.MEMORY_R).putInt(20, 176).put(30, (byte) 0x10);
        answer = ServiceAnswers.request(DeviceIntentService.ACTION_RESET_STATISTIC, device);
        assertEquals(DeviceIntentService.ACTION_RESET_STATISTIC, answer.getAction());
        assertEquals(0, mInstrument.buffer(ExchangeRequest.MEMORY_R).getInt(20));
        assertEquals(0, mInstrument.buffer(ExchangeRequest.MEMORY_R).get(30));
    }

    @Test
    public void bluetoothInformationSettingsAndStatistic() {
        Device device = bluetoothDevice(DeviceFactory.IVTM7_M7_1);
        ByteBuffer r = mInstrument.buffer(ExchangeRequest.MEMORY_R);
        // In this model the used bytes are at 24 and the total at 50, so 1000 of 4000 gives 25 %,
        // and byte 54 holds the battery percentage directly.
        r.putFloat(0, 22.25f).putFloat(4, 55f).putInt(24, 1000).putInt(50, 4000).put(54, (byte) 80);
        r.putShort(28, (short) 0x0004); // humidity failed
        r.put(33, (byte) 4).put(34, (byte) 5).put(35, (byte) 26);
        // Here 0x0400 at 6144 must read as writing in sleep mode, and the period sits at 6148, not
        // at 6146 as in the R-02.
        mInstrument.buffer(ExchangeRequest.MEMORY_I).putShort(6144, (short) 0x0400).putShort(6148, (short) 30);

        Intent answer = ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, device);
        DeviceInformation information = (DeviceInformation) answer.getSerializableExtra(DeviceInformation.class.getName());
        // 22.25 is shown rounded to 22.3, and the failed humidity is left out of the string
        // entirely.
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
        // Clearing sleep mode clears bit 0x0400, leaving the word at 0, and the new period of 90
        // goes to 6148.
        assertEquals(0x0000, mInstrument.buffer(ExchangeRequest.MEMORY_I).getShort(6144));
        assertEquals(90, mInstrument.buffer(ExchangeRequest.MEMORY_I).getShort(6148));

        information = new DeviceInformation();
        information.mWriteAddr = putStatistic(mInstrument.buffer(ExchangeRequest.MEMORY_F),
                new int[][]{{200, 40}, {210, 41}, {220, 42}});
        ServiceAnswers.request(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, device, information);
        assertStoredStatistic(device, 3);

        answer = ServiceAnswers.request(DeviceIntentService.ACTION_RESET_STATISTIC, device);
        assertEquals(DeviceIntentService.ACTION_RESET_STATISTIC, answer.getAction());
        // r still refers to the R buffer filled above, so the reset shows as the used count at 24
        // going back to 0.
        assertEquals(0, r.getInt(24));
    }

    @Test
    public void mUsbSettingsAreWrittenInTheBitsTheyAreReadFrom() {
        Device device = bluetoothDevice(DeviceFactory.IVTM7_M7_mUSB);
        // In this model 0x2000 at 6144 reads as linear. Only the round trip is checked: a value
        // written must read back unchanged, which holds only if read and write use the same bits.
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

        device = usbDevice(DeviceFactory.TTM_2_02_mUSB);
        // TTM-2-02 mUSB reads the memory size from R at 34, so it is filled before the read.
        mInstrument.buffer(ExchangeRequest.MEMORY_R).putInt(34, 0x1000); // the memory size
        mInstrument.buffer(ExchangeRequest.MEMORY_I).putShort(6144, (short) 0x0100).putShort(6146, (short) 10);
        parameters = (StatisticParameters) ServiceAnswers.request(DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS, device)
                .getSerializableExtra(StatisticParameters.class.getName());
        assertEquals(StatisticParameters.StatisticType.LINEAR, parameters.mStatisticType);
        parameters.mStatisticType = StatisticParameters.StatisticType.CYCLIC;
        ServiceAnswers.request(DeviceIntentService.ACTION_WRITE_STATISTIC_PARAMETERS, device, parameters);
        parameters = (StatisticParameters) ServiceAnswers.request(DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS, device)
                .getSerializableExtra(StatisticParameters.class.getName());
        assertEquals(StatisticParameters.StatisticType.CYCLIC, parameters.mStatisticType);
    }

    @Test
    public void statisticOfTheLeModelsIsParsed() {
        // bluetoothDevice sets RFCOMM even for this LE model, so the request goes through the same
        // shadowed socket and only the parsing differs.
        Device device = bluetoothDevice(DeviceFactory.IVTM7_M7_1_LE);
        DeviceInformation information = new DeviceInformation();
        // Two records in the packed layout, with humidity stored whole.
        information.mWriteAddr = putStatistic(mInstrument.buffer(ExchangeRequest.MEMORY_F), new int[][]{{200, 40}, {210, 41}});
        Intent answer = ServiceAnswers.request(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, device, information);
        assertEquals(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, answer.getAction());
        assertStoredStatistic(device, 2);
    }

    @Test
    public void dumpsEndingWithTheStopMarkerKeepTheirPoints() {
        Device device = bluetoothDevice(DeviceFactory.IVTM7_M7);
        DeviceInformation information = new DeviceInformation();
        // Operator precedence makes 200 | 400 << 16 equal 200 | (400 << 16); here the humidity
        // half is 400 and 410, and assertStoredStatistic still expects 40 and 41, so this model
        // keeps humidity in tenths.
        information.mWriteAddr = putStatistic(mInstrument.buffer(ExchangeRequest.MEMORY_F), 0, 200 | 400 << 16, 210 | 410 << 16);
        ServiceAnswers.request(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, device, information);
        assertStoredStatistic(device, 2);

        device = usbDevice(DeviceFactory.TTM_2_02_mUSB); // its area starts at 512, the second value first
        // The same two points with the halves swapped and written at 512; mWriteAddr is again 16 +
        // 4 * 2 = 24, as putStatistic returns only the dump's size.
        information.mWriteAddr = putStatistic(mInstrument.buffer(ExchangeRequest.MEMORY_F), 512, 400 | 200 << 16, 410 | 210 << 16);
        ServiceAnswers.request(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, device, information);
        assertStoredStatistic(device, 2);
    }

    @Test
    public void emptySlotsOfTimedRecordsAreSkippedInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        // A zone with a nonzero offset, so a parse that ignored the offset would give timestamps
        // hours away from START; the finally block restores the original default for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            // getRawOffset is the zone's standard offset without daylight saving; dividing by 1000
            // gives seconds, cut to int for putInt.
            int start = (int) ((START + TimeZone.getDefault().getRawOffset()) / 1000); // the device counts local seconds
            ByteBuffer f = mInstrument.buffer(ExchangeRequest.MEMORY_F);
            // mUSB: seconds, tenths, humidity; an empty slot of zeros at 7
            Device device = bluetoothDevice(DeviceFactory.IVTM7_M7_mUSB);
            // A 7-byte record: int seconds at 0, short tenths at 4 and byte humidity at 6; the
            // zeroed slot at 7 to 13 must be skipped.
            f.putInt(0, start).putShort(4, (short) 200).put(6, (byte) 40);
            f.putInt(14, start + 60).putShort(18, (short) 210).put(20, (byte) 41);
            DeviceInformation information = new DeviceInformation();
            // Three 7-byte slots end at 21, counting the empty one.
            information.mWriteAddr = 21;
            ServiceAnswers.request(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, device, information);
            assertStoredStatistic(device, 2);

            // MSPHID: seconds, tenths, humidity, pressure; an empty slot at 8
            Arrays.fill(mInstrument.mMemoryF, (byte) 0);
            device = usbDevice(DeviceFactory.IVTM7_R02_MSPHID);
            f.putInt(0, start).putShort(4, (short) 200).put(6, (byte) 40);
            f.putInt(16, start + 60).putShort(20, (short) 210).put(22, (byte) 41);
            // Three 8-byte slots end at 24, including the empty slot between the two records.
            information.mWriteAddr = 24;
            ServiceAnswers.request(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, device, information);
            assertStoredStatistic(device, 2);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void memoryUsageOfTtm201M2vAndMag6() {
        Device device = usbDevice(DeviceFactory.TTM_2_01_T);
        // The long at R 12 and the int at I 0 must come out as a full memory, 100 %.
        mInstrument.buffer(ExchangeRequest.MEMORY_R).putLong(12, 1 << 8);
        mInstrument.buffer(ExchangeRequest.MEMORY_I).putInt(0, 100);
        DeviceInformation information = (DeviceInformation) ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, device)
                .getSerializableExtra(DeviceInformation.class.getName());
        assertEquals(100.0, information.mMemoryUsage, 0.001);
        assertEquals(3, new InformationBaseAdapter(mContext, information, device).getCount()); // no battery row

        device = usbDevice(DeviceFactory.IVTM7_M2V);
        // For the M2V the usage comes through the statistic parameters answer; flag 0x0100 at 28
        // with counts 10 and 1000 must read as 100 %.
        mInstrument.buffer(ExchangeRequest.MEMORY_R).putShort(28, (short) 0x0100).putInt(24, 10).putInt(50, 1000);
        StatisticParameters parameters = (StatisticParameters) ServiceAnswers.request(DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS, device)
                .getSerializableExtra(StatisticParameters.class.getName());
        assertEquals(100.0, parameters.mMemoryUsage, 0.001);

        device = usbDevice(DeviceFactory.MAG6_PD);
        // The MAG-6 keeps its values at 76 and above, past the offsets the earlier models used,
        // and must report 50 %.
        mInstrument.buffer(ExchangeRequest.MEMORY_R).putShort(76, (short) 32752).putShort(78, (short) 0x0001) // RAM failed
                .put(84, (byte) 5).put(85, (byte) 26);
        information = (DeviceInformation) ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, device)
                .getSerializableExtra(DeviceInformation.class.getName());
        assertEquals(50.0, information.mMemoryUsage, 0.001);
    }

    @Test
    public void errorsAreAnswered() {
        Device usb = usbDevice(DeviceFactory.IVTM7_R02);
        // Reattaching with access refused makes the service answer with the USB denied action
        // instead of reading.
        mInstrument.attachUsb(mContext, false);
        assertEquals("DEVICE_INTENT_SERVICE_USB_DENIED",
                ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, usb).getAction());

        mInstrument.attachUsb(mContext, true);
        // A silent instrument never answers, which must come back as a connection error.
        mInstrument.mSilent = true;
        assertEquals(DeviceIntentService.ERROR_CONNECTION_DEVICE,
                ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, usb).getAction());

        // mSilent is still set, so the Bluetooth request also fails to connect.
        Device bluetooth = bluetoothDevice(DeviceFactory.IVTM7_M7_1);
        assertEquals(DeviceIntentService.ERROR_CONNECTION_DEVICE,
                ServiceAnswers.request(DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS, bluetooth).getAction());

        // No instrument is paired under this address, so the service answers not paired.
        bluetooth.mMAC = "00:11:22:33:44:66";
        assertEquals("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED",
                ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, bluetooth).getAction());

        // The address is still unpaired, and the disabled adapter is the answer given, so that
        // check comes before pairing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED",
                ServiceAnswers.request(DeviceIntentService.ACTION_READ_INFORMATION, bluetooth).getAction());
    }
}
