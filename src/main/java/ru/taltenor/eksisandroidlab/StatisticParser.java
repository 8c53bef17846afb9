/*
 * Turns a downloaded statistics dump into timestamped measurement points and stores them through
 * SQLProvider. parseStatistic reads the Device and DeviceInformation from the intent, keeps the
 * bytes in mBytes, and picks one format-specific parser by device type. The binary parsers walk
 * mBytes with a ByteArrayInputStream and build one StatisticPoint per record, keyed by parameter
 * GUIDs of the first channel; every parser then hands its whole list to
 * SQLProvider.InsertStatisticPoints. Insert progress comes back through mSQLCallback to
 * onProgress. Afterwards the subclass gets onSuccess, or onFail for an unknown type or any
 * exception.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply the three callbacks; all parsing state lives in the fields below and is
 * replaced on each parseStatistic call.
 */
public abstract class StatisticParser {

    /**
     * Passed to the parsers that take a withPressure argument, so each switch case shows which
     * variant it decodes.
     */
    private static final boolean WITH_PRESSURE = true;
    private static final boolean WITHOUT_PRESSURE = false;
    
    // region Members
    // =============================================================================================
    private Context mContext;
    /**
     * Supplies the device type for dispatch and the parameter GUIDs that become the keys of each
     * measures map.
     */
    private Device mDevice;
    /**
     * Only some parsers read it, for bits of mConfigWord that change the record layout or the set
     * of values.
     */
    private DeviceInformation mDeviceInformation;

    /**
     * Raw dump shared by all parsers; set by parseStatistic before dispatch, so the parsers must
     * not be called on their own.
     */
    private byte[] mBytes;

    /**
     * Forwards database insert progress to the subclass's onProgress.
     */
    private SQLCallback mSQLCallback = new SQLCallback() {
        @Override
        public void onProgress(double percent) {
            StatisticParser.this.onProgress(percent);
        }
    };
    // =============================================================================================
    // endregion


    // region Class methods
    // =============================================================================================
    public StatisticParser(Context context) { mContext = context; }
    // =============================================================================================
    // endregion


    // region Parsing methods
    // =============================================================================================
    public void parseStatistic(Intent intent, byte[] bytes) {
        // Both extras are keyed by the class's full name. A missing extra leaves the field null: a
        // null mDevice throws at the switch, and a null mDeviceInformation throws in the parsers
        // that read it. Either exception is caught below and reported as onFail.
        mDevice = (Device) intent.getSerializableExtra(Device.class.getName());
        mDeviceInformation = (DeviceInformation) intent.getSerializableExtra(DeviceInformation.class.getName());

        mBytes = bytes;
        try {
            switch (mDevice.mType) {
                case DeviceFactory.IVTM7_M7_1:
                case DeviceFactory.IVTM7_M7_1_LE: parseStatisticIVTM7M71(WITHOUT_PRESSURE); break;
                case DeviceFactory.IVTM7_M7D_1:
                case DeviceFactory.IVTM7_M7D_1_LE: parseStatisticIVTM7M71(WITH_PRESSURE); break;
                case DeviceFactory.IVTM7_M7:
                case DeviceFactory.IVTM7_M7D: parseStatisticIVTM7M7(); break;
                case DeviceFactory.IVTM7_M7_mUSB:
                case DeviceFactory.IVTM7_M7D_mUSB:
                case DeviceFactory.IVTM7_M7_mUSB_LE:
                case DeviceFactory.IVTM7_M7D_mUSB_LE: parseStatisticIVTM7M7mUSB(); break;
                case DeviceFactory.IVTM7_R02:
                case DeviceFactory.IVTM7_R03: parseStatisticIVTM7R(WITHOUT_PRESSURE); break;
                case DeviceFactory.IVTM7_R02D:
                case DeviceFactory.IVTM7_R03D: parseStatisticIVTM7R(WITH_PRESSURE); break;
                case DeviceFactory.IVTM7_R02_MSPHID:
                case DeviceFactory.IVTM7_R02D_MSPHID:
                case DeviceFactory.IVTM7_R03_MSPHID:
                case DeviceFactory.IVTM7_R03D_MSPHID: parseStatisticIVTM7R_MSPHID(); break;
                case DeviceFactory.IVTM7_M2V: parseStatisticIVTM7M2V(WITHOUT_PRESSURE); break;
                case DeviceFactory.IVTM7_M2DV: parseStatisticIVTM7M2V(WITH_PRESSURE); break;
                case DeviceFactory.MAG6_PD: parseStatisticMAG6PD(); break;
                case DeviceFactory.TTM_2_02_mUSB: parseStatisticTTM_2_02_mUSB(); break;
                case DeviceFactory.TTM_2_01_T: parseStatisticTTM_2_01_T(); break;
                // An unknown type stores nothing and returns before onSuccess.
                default: onFail(); return;
            }
            // Reached only when the chosen parser returned normally.
            onSuccess();
        }
        catch (Exception e) {
            // Any exception during parsing, such as a channel with too few parameters, ends in
            // onFail. A parser that throws before its insert call stores no points.
            onFail();
        }
    }

    /**
     * Reads 4-byte words. Two marker values are handled specially; every other word is a record of
     * temperature tenths (int16, bytes 0-1), humidity (signed byte 2) and, with pressure, signed
     * byte 3 plus 700. Each record is stamped with the time from the last date marker, which then
     * advances by one interval.
     */
    private void parseStatisticIVTM7M71(boolean withPressure) {
        ByteArrayInputStream bais = new ByteArrayInputStream(mBytes);

        ArrayList<StatisticPoint> statisticPoints = new ArrayList<>();

        // Until the first date marker, datetime and dt stay -1, so records before it get times -1,
        // -1001, -2001 and so on.
        long datetime = -1, timestamp;
        short dt = -1;
        HashMap<String, Float> measures;
        StatisticPoint statisticPoint;

        byte[] buffer = new byte[6];

        float measure;
        // The loop checks only that bytes remain. Once the stream is exhausted, read() returns -1,
        // which the cast stores as 0xFF, so a truncated last word is still decoded.
        while (bais.available() != 0) {
            buffer[0] = (byte) bais.read();
            buffer[1] = (byte) bais.read();
            buffer[2] = (byte) bais.read();
            buffer[3] = (byte) bais.read();

            // Only bytes 0-3 form the word, read as a signed int; both marker values are positive,
            // so the comparisons work without masking.
            timestamp = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Stop marker
            if (timestamp == 1415071054L) break;
            // Date-time marker: start date-time followed by the record interval in seconds
            if (timestamp == 1162692948L) {
                buffer[0] = (byte) bais.read();
                buffer[1] = (byte) bais.read();
                buffer[2] = (byte) bais.read();
                buffer[3] = (byte) bais.read();
                buffer[4] = (byte) bais.read();
                buffer[5] = (byte) bais.read();
                // The six bytes run from second up to year: byte 5 is years after 2000, and byte 4
                // is a 1-based month turned into the calendar's 0-based month. Bytes
                // 30,15,10,25,12,21 give 21 Dec 25? No: they give day 25 of month 12 in year 2021
                // at 10:15:30, in the default time zone.
                datetime = new GregorianCalendar(
                        2000 + buffer[5],
                        buffer[4] - 1,
                        buffer[3],
                        buffer[2],
                        buffer[1],
                        buffer[0]
                ).getTimeInMillis();
                buffer[0] = (byte) bais.read();
                buffer[1] = (byte) bais.read();
                // Only bytes 0-1 form the interval; the stale date bytes left in 2-5 are ignored
                // by getShort(0).
                dt = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
                continue;
            }

            measures = new HashMap<>();
            // Signed tenths: bytes E7 00 give 231, so 23.1; bytes 9C FF give -100, so -10.0.
            measure = (float) ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0) / 10;
            measures.put(mDevice.mChannels.get(0).mParameters.get(0).mGUID, measure);
            // Byte 2 is signed, so 0x2D gives 45 and any value above 0x7F reads as negative.
            measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).get(2);
            measures.put(mDevice.mChannels.get(0).mParameters.get(1).mGUID, measure);
            if (withPressure) {
                // Byte 3 is signed before adding 700: 0x40 gives 764, while 0xC0 gives -64 + 700 =
                // 636.
                measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).get(3) + 700;
                measures.put(mDevice.mChannels.get(0).mParameters.get(2).mGUID, measure);
            }

            statisticPoint = new StatisticPoint(datetime, measures);
            statisticPoints.add(statisticPoint);
            // dt * 1000 is int arithmetic; the largest short, 32767, gives 32,767,000, which still
            // fits. An interval of 600 moves each later record by 600,000 ms.
            datetime += dt * 1000;
        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, statisticPoints, mSQLCallback);
    }

    /**
     * Uses the same markers and time stepping as parseStatisticIVTM7M71, but with different value
     * widths and a record length that varies with the pressure bit.
     */
    private void parseStatisticIVTM7M7() {
        // Bit 11 of the configuration word selects pressure here; this record grows from 4 to 6
        // bytes when it is set.
        boolean withPressure = mDeviceInformation.mConfigWord.testBit(11);
        ByteArrayInputStream bais = new ByteArrayInputStream(mBytes);

        ArrayList<StatisticPoint> statisticPoints = new ArrayList<>();

        long datetime = -1, timestamp;
        short dt = -1;
        HashMap<String, Float> measures;
        StatisticPoint statisticPoint;

        byte[] buffer = new byte[6];

        float measure;
        while (bais.available() != 0) {
            buffer[0] = (byte) bais.read();
            buffer[1] = (byte) bais.read();
            buffer[2] = (byte) bais.read();
            buffer[3] = (byte) bais.read();

            timestamp = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Stop marker
            if (timestamp == 1415071054L) break;
            // Date-time marker: start date-time followed by the record interval in seconds
            if (timestamp == 1162692948L) {
                buffer[0] = (byte) bais.read();
                buffer[1] = (byte) bais.read();
                buffer[2] = (byte) bais.read();
                buffer[3] = (byte) bais.read();
                buffer[4] = (byte) bais.read();
                buffer[5] = (byte) bais.read();
                datetime = new GregorianCalendar(
                        2000 + buffer[5],
                        buffer[4] - 1,
                        buffer[3],
                        buffer[2],
                        buffer[1],
                        buffer[0]
                ).getTimeInMillis();
                buffer[0] = (byte) bais.read();
                buffer[1] = (byte) bais.read();
                dt = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
                continue;
            }

            measures = new HashMap<>();
            measure = (float) ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0) / 10;
            measures.put(mDevice.mChannels.get(0).mParameters.get(0).mGUID, measure);
            // Humidity here is an int16 in tenths taken from bytes 2-3, not a single byte.
            measure = (float) ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(2) / 10;
            measures.put(mDevice.mChannels.get(0).mParameters.get(1).mGUID, measure);
            if (withPressure) {
                // The pressure bytes follow the 4-byte word and are read only when the bit is set.
                // A bit that does not match the data shifts every later record by two bytes.
                buffer[4] = (byte) bais.read();
                buffer[5] = (byte) bais.read();
                // Pressure is stored as a raw int16, with no scaling or offset.
                measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(4);
                measures.put(mDevice.mChannels.get(0).mParameters.get(2).mGUID, measure);
            }

            statisticPoint = new StatisticPoint(datetime, measures);
            statisticPoints.add(statisticPoint);
            datetime += dt * 1000;
        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, statisticPoints, mSQLCallback);
    }

    /**
     * Each record carries its own time, so there are no markers. A record is a 4-byte time, int16
     * temperature tenths and a humidity byte, plus a pressure byte when bit 11 is set: 7 or 8
     * bytes in all.
     */
    private void parseStatisticIVTM7M7mUSB() {
        boolean withPressure = mDeviceInformation.mConfigWord.testBit(11);
        ByteArrayInputStream bais = new ByteArrayInputStream(mBytes);

        ArrayList<StatisticPoint> statisticPoints = new ArrayList<>();

        long datetime;
        HashMap<String, Float> measures;
        StatisticPoint statisticPoint;

        byte[] buffer = new byte[4];

        float measure;
        while (bais.available() != 0) {
            buffer[0] = (byte) bais.read();
            buffer[1] = (byte) bais.read();
            buffer[2] = (byte) bais.read();
            buffer[3] = (byte) bais.read();

            // The mask reads the time as unsigned, so bytes FF FF FF FF give 4294967295 rather
            // than -1.
            datetime = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xFFFFFFFFL;
            // A zero time marks an empty slot: its measurement bytes are skipped with it.
            if (datetime == 0) { bais.skip(withPressure ? 4 : 3); continue; }
            // Seconds become milliseconds. The default zone's raw offset is then subtracted; this
            // offset leaves out daylight saving. In a zone three hours ahead, 10,800,000 ms is
            // taken off.
            datetime *= 1000;
            datetime -= TimeZone.getDefault().getRawOffset();

            measures = new HashMap<>();
            // Only bytes 0-1 are refreshed; the stale bytes 2-3 are not read by getShort(0).
            buffer[0] = (byte) bais.read();
            buffer[1] = (byte) bais.read();
            measure = (float) ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0) / 10;
            measures.put(mDevice.mChannels.get(0).mParameters.get(0).mGUID, measure);
            buffer[0] = (byte) bais.read();
            // The humidity byte is signed, as in parseStatisticIVTM7M71.
            measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).get(0);
            measures.put(mDevice.mChannels.get(0).mParameters.get(1).mGUID, measure);
            if (withPressure) {
                buffer[0] = (byte) bais.read();
                // The pressure byte is signed, with 700 added, as in parseStatisticIVTM7M71.
                measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).get(0) + 700;
                measures.put(mDevice.mChannels.get(0).mParameters.get(2).mGUID, measure);
            }

            statisticPoint = new StatisticPoint(datetime, measures);
            statisticPoints.add(statisticPoint);
        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, statisticPoints, mSQLCallback);
    }

    /**
     * Same layout as IVTM7M71: the stop marker breaks out of the loop, so points read so far are
     * still inserted.
     */
    private void parseStatisticIVTM7R(boolean withPressure) {
        ByteArrayInputStream bais = new ByteArrayInputStream(mBytes);

        ArrayList<StatisticPoint> statisticPoints = new ArrayList<>();

        long datetime = -1, timestamp;
        short dt = -1;
        HashMap<String, Float> measures;
        StatisticPoint statisticPoint;

        byte[] buffer = new byte[6];

        float measure;
        while (bais.available() != 0) {
            buffer[0] = (byte) bais.read();
            buffer[1] = (byte) bais.read();
            buffer[2] = (byte) bais.read();
            buffer[3] = (byte) bais.read();

            timestamp = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Stop marker
            if (timestamp == 1415071054L) break;
            // Date-time marker: start date-time followed by the record interval in seconds
            if (timestamp == 1162692948L) {
                buffer[0] = (byte) bais.read();
                buffer[1] = (byte) bais.read();
                buffer[2] = (byte) bais.read();
                buffer[3] = (byte) bais.read();
                buffer[4] = (byte) bais.read();
                buffer[5] = (byte) bais.read();
                datetime = new GregorianCalendar(
                        2000 + buffer[5],
                        buffer[4] - 1,
                        buffer[3],
                        buffer[2],
                        buffer[1],
                        buffer[0]
                ).getTimeInMillis();
                buffer[0] = (byte) bais.read();
                buffer[1] = (byte) bais.read();
                dt = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
                continue;
            }

            measures = new HashMap<>();
            measure = (float) ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0) / 10;
            measures.put(mDevice.mChannels.get(0).mParameters.get(0).mGUID, measure);
            measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).get(2);
            measures.put(mDevice.mChannels.get(0).mParameters.get(1).mGUID, measure);
            if (withPressure) {
                measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).get(3) + 700;
                measures.put(mDevice.mChannels.get(0).mParameters.get(2).mGUID, measure);
            }

            statisticPoint = new StatisticPoint(datetime, measures);
            statisticPoints.add(statisticPoint);
            datetime += dt * 1000;
        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, statisticPoints, mSQLCallback);
    }

    /**
     * Decodes timed 8-byte records: a 4-byte time, int16 temperature tenths, a humidity byte and a
     * pressure byte. Values set to all ones are left out of the point.
     */
    private void parseStatisticIVTM7R_MSPHID() {
        // This format uses bit 12, not bit 11, for the pressure variant.
        boolean withPressure = mDeviceInformation.mConfigWord.testBit(12);
        ArrayList<StatisticPoint> statisticPoints = new ArrayList<>();

        long datetime;
        HashMap<String, Float> measures;
        StatisticPoint statisticPoint;

        byte[] buffer = new byte[4];

        float measure;
        ByteArrayInputStream bais = new ByteArrayInputStream(mBytes);
        while (bais.available() != 0) {
            buffer[0] = (byte) bais.read();
            buffer[1] = (byte) bais.read();
            buffer[2] = (byte) bais.read();
            buffer[3] = (byte) bais.read();

            datetime = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xFFFFFFFFL;
            // The record is always 8 bytes, so an empty slot skips 4 whatever the pressure bit.
            if (datetime == 0) { bais.skip(4); continue; }
            datetime *= 1000;
            datetime -= TimeZone.getDefault().getRawOffset();

            measures = new HashMap<>();
            buffer[0] = (byte) bais.read();
            buffer[1] = (byte) bais.read();
            // FF FF means no temperature, so its key is left out. Points from this format may
            // therefore hold fewer measures than parameters.
            if ((buffer[0] != -1) || (buffer[1] != -1)) {
                measure = (float) ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0) / 10;
                measures.put(mDevice.mChannels.get(0).mParameters.get(0).mGUID, measure);
            }
            buffer[0] = (byte) bais.read();
            // Only byte 0 is read by get(0). A humidity byte of 0xFF is treated as absent, so a
            // true -1 cannot be stored.
            if (buffer[0] != -1) {
                measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).get(0);
                measures.put(mDevice.mChannels.get(0).mParameters.get(1).mGUID, measure);
            }
            // The pressure byte is consumed even without pressure, so the next record starts on
            // its 8-byte boundary.
            buffer[0] = (byte) bais.read();
            if (withPressure && buffer[0] != -1) {
                measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).get(0) + 700;
                measures.put(mDevice.mChannels.get(0).mParameters.get(2).mGUID, measure);
            }

            statisticPoint = new StatisticPoint(datetime, measures);
            statisticPoints.add(statisticPoint);
        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, statisticPoints, mSQLCallback);
    }

    /**
     * Decodes exactly the records and markers of parseStatisticIVTM7M71; the three copies must
     * change together if the format changes.
     */
    private void parseStatisticIVTM7M2V(boolean withPressure) {
        ByteArrayInputStream bais = new ByteArrayInputStream(mBytes);

        ArrayList<StatisticPoint> statisticPoints = new ArrayList<>();

        long datetime = -1, timestamp;
        short dt = -1;
        HashMap<String, Float> measures;
        StatisticPoint statisticPoint;

        byte[] buffer = new byte[6];

        float measure;
        while (bais.available() != 0) {
            buffer[0] = (byte) bais.read();
            buffer[1] = (byte) bais.read();
            buffer[2] = (byte) bais.read();
            buffer[3] = (byte) bais.read();

            timestamp = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Stop marker
            if (timestamp == 1415071054L) break;
            // Date-time marker: start date-time followed by the record interval in seconds
            if (timestamp == 1162692948L) {
                buffer[0] = (byte) bais.read();
                buffer[1] = (byte) bais.read();
                buffer[2] = (byte) bais.read();
                buffer[3] = (byte) bais.read();
                buffer[4] = (byte) bais.read();
                buffer[5] = (byte) bais.read();
                datetime = new GregorianCalendar(
                        2000 + buffer[5],
                        buffer[4] - 1,
                        buffer[3],
                        buffer[2],
                        buffer[1],
                        buffer[0]
                ).getTimeInMillis();
                buffer[0] = (byte) bais.read();
                buffer[1] = (byte) bais.read();
                dt = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
                continue;
            }

            measures = new HashMap<>();
            measure = (float) ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0) / 10;
            measures.put(mDevice.mChannels.get(0).mParameters.get(0).mGUID, measure);
            measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).get(2);
            measures.put(mDevice.mChannels.get(0).mParameters.get(1).mGUID, measure);
            if (withPressure) {
                measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).get(3) + 700;
                measures.put(mDevice.mChannels.get(0).mParameters.get(2).mGUID, measure);
            }

            statisticPoint = new StatisticPoint(datetime, measures);
            statisticPoints.add(statisticPoint);
            datetime += dt * 1000;
        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, statisticPoints, mSQLCallback);
    }

    /**
     * Uses the same markers and 4-byte records as parseStatisticIVTM7M71. The record holds up to
     * two int16 values, and configuration bits 8-15 choose which are present and how each is
     * scaled.
     */
    private void parseStatisticMAG6PD() {
        // Bits 8-10 mark values stored in hundredths; bits 11-15 mark values stored in tenths.
        List<Integer> shortParams = Arrays.asList(8, 9, 10);
        List<Integer> longParams = Arrays.asList(11, 12, 13, 14, 15);
        ByteArrayInputStream bais = new ByteArrayInputStream(mBytes);

        ArrayList<StatisticPoint> statisticPoints = new ArrayList<>();

        long datetime = -1, timestamp;
        short dt = -1;
        HashMap<String, Float> measures;
        StatisticPoint statisticPoint;

        byte[] buffer = new byte[6];

        float measure;
        while (bais.available() != 0) {
            buffer[0] = (byte) bais.read();
            buffer[1] = (byte) bais.read();
            buffer[2] = (byte) bais.read();
            buffer[3] = (byte) bais.read();

            timestamp = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Stop marker
            if (timestamp == 1415071054L) break;
            // Date-time marker: start date-time followed by the record interval in seconds
            if (timestamp == 1162692948L) {
                buffer[0] = (byte) bais.read();
                buffer[1] = (byte) bais.read();
                buffer[2] = (byte) bais.read();
                buffer[3] = (byte) bais.read();
                buffer[4] = (byte) bais.read();
                buffer[5] = (byte) bais.read();
                datetime = new GregorianCalendar(
                        2000 + buffer[5],
                        buffer[4] - 1,
                        buffer[3],
                        buffer[2],
                        buffer[1],
                        buffer[0]
                ).getTimeInMillis();
                buffer[0] = (byte) bais.read();
                buffer[1] = (byte) bais.read();
                dt = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
                continue;
            }

            measures = new HashMap<>();
            // Bits are scanned from low to high, and each set bit takes the next free slot until
            // two values are filled; any later set bits are ignored. Each bit is in at most one
            // list, so each pass adds at most one value.
            for (int i = 8; i < 16; i++) {
                if (mDeviceInformation.mConfigWord.testBit(i) && (measures.size() < 2)) {
                    if (shortParams.contains(i)) {
                        // measures.size() is read before put runs, so it gives both the byte
                        // offset and the parameter index. With bits 9 and 12 set, bytes 0-1
                        // divided by 100 go to parameter 0, and bytes 2-3 divided by 10 go to
                        // parameter 1.
                        measure = (float) ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(measures.size() * 2) / 100;
                        measures.put(mDevice.mChannels.get(0).mParameters.get(measures.size()).mGUID, measure);
                    }
                    if (longParams.contains(i)) {
                        measure = (float) ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(measures.size() * 2) / 10;
                        measures.put(mDevice.mChannels.get(0).mParameters.get(measures.size()).mGUID, measure);
                    }
                }
            }

            statisticPoint = new StatisticPoint(datetime, measures);
            statisticPoints.add(statisticPoint);
            datetime += dt * 1000;
        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, statisticPoints, mSQLCallback);
    }

    /**
     * The two int16 tenths values are stored in reverse order: bytes 2-3 map to parameter 0, bytes
     * 0-1 to parameter 1. A stop marker ends the records, as in IVTM7M71.
     */
    private void parseStatisticTTM_2_02_mUSB() {
        ByteArrayInputStream bais = new ByteArrayInputStream(mBytes);

        ArrayList<StatisticPoint> statisticPoints = new ArrayList<>();

        long datetime = -1, timestamp;
        short dt = -1;
        HashMap<String, Float> measures;
        StatisticPoint statisticPoint;

        byte[] buffer = new byte[6];

        float measure;
        while (bais.available() != 0) {
            buffer[0] = (byte) bais.read();
            buffer[1] = (byte) bais.read();
            buffer[2] = (byte) bais.read();
            buffer[3] = (byte) bais.read();

            timestamp = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Stop marker
            if (timestamp == 1415071054L) break;
            // Date-time marker: start date-time followed by the record interval in seconds
            if (timestamp == 1162692948L) {
                buffer[0] = (byte) bais.read();
                buffer[1] = (byte) bais.read();
                buffer[2] = (byte) bais.read();
                buffer[3] = (byte) bais.read();
                buffer[4] = (byte) bais.read();
                buffer[5] = (byte) bais.read();
                datetime = new GregorianCalendar(
                        2000 + buffer[5],
                        buffer[4] - 1,
                        buffer[3],
                        buffer[2],
                        buffer[1],
                        buffer[0]
                ).getTimeInMillis();
                buffer[0] = (byte) bais.read();
                buffer[1] = (byte) bais.read();
                dt = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
                continue;
            }

            // Only two values per record; no configuration bits or pressure variant apply. The
            // channel needs at least two parameters or the lookup throws.
            measures = new HashMap<>();
            measure = (float) ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(2) / 10;
            measures.put(mDevice.mChannels.get(0).mParameters.get(0).mGUID, measure);
            measure = (float) ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0) / 10;
            measures.put(mDevice.mChannels.get(0).mParameters.get(1).mGUID, measure);

            statisticPoint = new StatisticPoint(datetime, measures);
            statisticPoints.add(statisticPoint);
            datetime += dt * 1000;
        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, statisticPoints, mSQLCallback);
    }

    /**
     * Decodes fixed 20-byte records with no markers: a signed int32 time in seconds, three
     * little-endian floats, and 4 unused bytes.
     */
    private void parseStatisticTTM_2_01_T() {
        ByteArrayInputStream bais = new ByteArrayInputStream(mBytes);

        ArrayList<StatisticPoint> statisticPoints = new ArrayList<>();

        long datetime;
        HashMap<String, Float> measures;
        StatisticPoint statisticPoint;

        byte[] buffer;
        float measure;
        // Unlike the other loops, this one tests for more than zero; available() on this stream
        // never returns a negative value, so the two tests agree.
        while (bais.available() > 0) {
            // A fresh buffer per record means a short read at the end fills the remainder with
            // zeros, not with the previous record's bytes. Later reads in the same record,
            // however, leave old bytes in place.
            buffer = new byte[4];
            // The count returned by read is not checked. A final partial record is still turned
            // into a point from whatever bytes arrived.
            bais.read(buffer, 0, 4);
            // Multiplying by 1000L makes the product a long, so large second counts cannot
            // overflow int. A fixed millisecond offset is then added; a stored 100 gives 100,000
            // plus that offset.
            datetime = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L + 946674000000L;

            measures = new HashMap<>();
            bais.read(buffer, 0, 4);
            measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            // The floats are stored in the order parameter 1, parameter 2, parameter 0.
            measures.put(mDevice.mChannels.get(0).mParameters.get(1).mGUID, measure);
            bais.read(buffer, 0, 4);
            measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            measures.put(mDevice.mChannels.get(0).mParameters.get(2).mGUID, measure);
            bais.read(buffer, 0, 4);
            measure = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            measures.put(mDevice.mChannels.get(0).mParameters.get(0).mGUID, measure);
            // Trailing 4-byte field of the record is skipped
            bais.read(buffer, 0, 4);

            statisticPoint = new StatisticPoint(datetime, measures);
            statisticPoints.add(statisticPoint);
        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, statisticPoints, mSQLCallback);
    }

    /**
     * Parses a text export instead of binary data. Each line that contains a date-time becomes one
     * point, and its tab-separated columns are matched in order to the device's parameters.
     */
    private void parseStatisticUniversalEALDevice() {
        ArrayList<StatisticPoint> statisticPoints = new ArrayList<>();

        Date date;
        HashMap<String, Float> measures;
        StatisticPoint statisticPoint;

        // Lines are split only on \n, so any \r stays at the end of the last column.
        String[] lines = new String(mBytes, StandardCharsets.UTF_8).split("\n");
        // Matches a two-digit day and month, a four-digit year, and a time with seconds, as in
        // 31.12.2020 23:59:59; only the first match on a line is used.
        Pattern datetimePattern =       Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}:\\d{2}");
        // Each match starts at a tab and may hold only spaces when the column is empty. The whole
        // match, tab included, goes to Utility.ParseFloat; decimals are written with a comma.
        Pattern measurePattern =        Pattern.compile("\\t[ ]*(-?\\d+(,\\d+)?)?");
        Matcher datetimeMatcher;
        Matcher measureMatcher;
        int parametersCount;
        for (String line : lines) {
            datetimeMatcher = datetimePattern.matcher(line);
            if (datetimeMatcher.find()) {
                date = Utility.ParseUniversalEALDateTime(datetimeMatcher.group());
                // Lines with no date-time or with one that will not parse are skipped and add no
                // point.
                if (date == null) continue;
            } else continue;

            measures = new HashMap<>();
            parametersCount = mDevice.getParameters().size();
            measureMatcher = measurePattern.matcher(line);
            // i counts column matches, not stored values. An empty column that ParseFloat rejects
            // still uses up its parameter, so the columns after it stay aligned. Extra columns
            // beyond the parameter count are ignored.
            for (int i = 0; i < parametersCount && measureMatcher.find(); i++) {
                Float number = Utility.ParseFloat(measureMatcher.group());
                if (number != null) {
                    measures.put(mDevice.getParameter(i).mGUID, number);
                }
            }

            // Date.getTime gives milliseconds, the same unit the binary parsers store.
            statisticPoint = new StatisticPoint(date.getTime(), measures);
            statisticPoints.add(statisticPoint);
        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, statisticPoints, mSQLCallback);
    }
    // =============================================================================================
    // endregion


    // region Callback methods
    // =============================================================================================
    public abstract void onProgress(double percent);
    /**
     * Called after the chosen parser, including its database insert, has returned. It runs inside
     * the same try block, so an exception thrown from onSuccess also leads to onFail.
     */
    public abstract void onSuccess();
    /**
     * Called for an unknown device type or any exception during parsing.
     */
    public abstract void onFail();
    // =============================================================================================
    // endregion

}
