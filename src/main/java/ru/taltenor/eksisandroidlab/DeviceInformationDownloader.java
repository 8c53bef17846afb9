/*
 * Reads status and current measurements from several families of measuring instruments and turns
 * raw memory bytes into a DeviceInformation object. getDeviceInformation takes a Device and an
 * optional UsbDevice from an Intent and picks a model-specific routine by device type. The
 * routines first check transport preconditions: USB permission, or Bluetooth enabled, permitted
 * and a device found. If a check fails, the routine broadcasts an error intent to its own package
 * and returns. Otherwise it starts a USB or Bluetooth exchange thread with fixed memory reads. The
 * thread's success callback decodes the little-endian responses by offset and hands the result to
 * the abstract onSuccess, while exchange failures and unknown types go to onFail.
 */
package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Subclasses receive results only through onSuccess and onFail. Progress reported by the exchange
 * threads is never forwarded, because every onProgress override below is empty.
 */
public abstract class DeviceInformationDownloader {
    /**
     * Readability names for the boolean passed to some IVTM7 routines. True makes them append a
     * third, pressure measure to mMeasures; false leaves only temperature and humidity.
     */
    private final static boolean WITH_PRESSURE = true;
    private final static boolean WITHOUT_PRESSURE = false;

    /**
     * Used both to send the package-scoped error broadcasts and as the context handed to every
     * exchange thread. It is set once, in the constructor.
     */
    private Context mContext;
    /**
     * Replaced on every call to getDeviceInformation and read by the routine that call selects, so
     * each call works on the values from its own intent.
     */
    private Device mDevice;
    /**
     * Taken from the intent's parcelable extra and used only by the USB paths. An intent without
     * that extra leaves it null.
     */
    private UsbDevice mUsbDevice;

    /**
     * Only stores the context; no device is known until getDeviceInformation is called.
     */
    public DeviceInformationDownloader(Context context) {
        mContext = context;
    }

    /**
     * Entry point. It reads the Device stored under its own class name as key and the UsbDevice
     * under UsbDevice's class name, then dispatches on mDevice.mType. The intent must carry the
     * Device extra, since mType is read from it without a null check. Several type constants share
     * a routine and differ only in the pressure flag: IVTM7_M7D_1 runs the same reads as
     * IVTM7_M7_1 but also adds a pressure measure.
     */
    public void getDeviceInformation(Intent intent) {
        mDevice = (Device)intent.getSerializableExtra(Device.class.getName());
        mUsbDevice = intent.getParcelableExtra(UsbDevice.class.getName());

        switch (mDevice.mType) {
            case DeviceFactory.IVTM7_M7_1: case DeviceFactory.IVTM7_M7_1_LE:
                getDeviceInformationIVTM7M71(WITHOUT_PRESSURE); break;
            case DeviceFactory.IVTM7_M7D_1: case DeviceFactory.IVTM7_M7D_1_LE:
                getDeviceInformationIVTM7M71(WITH_PRESSURE); break;
            case DeviceFactory.IVTM7_M7: case DeviceFactory.IVTM7_M7D:
                getDeviceInformationIVTM7M7(); break;
            case DeviceFactory.IVTM7_R02: case DeviceFactory.IVTM7_R03:
                getDeviceInformationIVTM7R(WITHOUT_PRESSURE); break;
            case DeviceFactory.IVTM7_R02D: case DeviceFactory.IVTM7_R03D:
                getDeviceInformationIVTM7R(WITH_PRESSURE); break;
            case DeviceFactory.IVTM7_M2V:
                getDeviceInformationIVTM7M2V(WITHOUT_PRESSURE); break;
            case DeviceFactory.IVTM7_M2DV:
                getDeviceInformationIVTM7M2V(WITH_PRESSURE); break;
            case DeviceFactory.MAG6_PD:
                getDeviceInformationMAG6PD(); break;
            case DeviceFactory.IVTM7_M7_mUSB:
            case DeviceFactory.IVTM7_M7D_mUSB:
            case DeviceFactory.IVTM7_M7_mUSB_LE:
            case DeviceFactory.IVTM7_M7D_mUSB_LE:
                getDeviceInformationIVTM7M7mUSB(); break;
            case DeviceFactory.IVTM7_R02_MSPHID:
            case DeviceFactory.IVTM7_R02D_MSPHID:
            case DeviceFactory.IVTM7_R03_MSPHID:
            case DeviceFactory.IVTM7_R03D_MSPHID:
                getDeviceInformationIVTM7R_MSPHID(); break;
            case DeviceFactory.TTM_2_02_mUSB:
                getDeviceInformationTTM_2_02_mUSB(); break;
            case DeviceFactory.TTM_2_01_T:
                getDeviceInformationTTM_2_01_T(); break;
            // An unlisted type calls onFail directly on the caller's thread, with no broadcast.
            // Every other branch reports either through an exchange callback or through an error
            // broadcast.
            default:
                onFail();
        }
    }

    /**
     * Bluetooth routine that issues seven small reads instead of one block. The decoder treats
     * responses[i] as the answer to requests[i]: [0] holds the three floats, [1] the six-byte
     * date, [2] the config word, [3] the write address, [4] the error word, [5] the statistic size
     * and [6] the battery byte.
     */
    private void getDeviceInformationIVTM7M71(final boolean pressureFlag) {
        // Precondition failures are reported only as a broadcast limited to this app's package,
        // and they end the method. Neither onSuccess nor onFail is called, so a listener waiting
        // for a callback must also watch these broadcasts.
        if (!BluetoothProvider.CheckBluetoothEnabled()) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        // The device lookup runs only after both checks pass. A null result is reported as not
        // paired.
        BluetoothDevice bluetoothDevice = mDevice.getBluetoothDevice();
        if (bluetoothDevice == null) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        // The decoder below depends on these lengths. For example, responses[0] needs 12 bytes
        // because getFloat(8) reads bytes 8..11, and responses[6] needs at least one byte.
        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 12),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 30, 6),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6144, 2),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 24, 4),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 28, 2),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 50, 4),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 54, 1)
        };

        // The anonymous subclass routes the thread's callbacks back to this downloader.
        // DeviceInformationDownloader.this is required because the thread class declares its own
        // onFail and onSuccess; an unqualified call inside the override would call the override
        // itself again.
        new BluetoothTaltenorExchangeThread(mContext, bluetoothDevice, requests) {
            @Override
            public void onFail() {
                DeviceInformationDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responses) {
                DeviceInformation deviceInformation = new DeviceInformation();

                // The 16-bit word becomes a BigInteger so bits can be checked with testBit. A
                // negative short keeps its two's-complement bits, so little-endian bytes 00 80
                // give -32768 and testBit(15) still reports true.
                deviceInformation.mConfigWord = BigInteger.valueOf(
                        ByteBuffer.wrap(responses[2]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                deviceInformation.mErrorWord = BigInteger.valueOf(
                        ByteBuffer.wrap(responses[4]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));

                // In this layout, error bits 1, 2, 9, 10 and 3 feed the temperature, humidity,
                // pressure, RAM and power flags. Other routines use different bit numbers, so each
                // routine's bit numbers must match its own read layout.
                deviceInformation.mTemperatureFail = deviceInformation.mErrorWord.testBit(1);
                deviceInformation.mHumidityFail = deviceInformation.mErrorWord.testBit(2);
                deviceInformation.mPressureFail = deviceInformation.mErrorWord.testBit(9);
                deviceInformation.mRAMFail = deviceInformation.mErrorWord.testBit(10);
                deviceInformation.mPowerCritical = deviceInformation.mErrorWord.testBit(3);

                // A failed channel still adds an element, but as null. That keeps index 0 as
                // temperature and index 1 as humidity, and, with the pressure flag, index 2 as
                // pressure, whatever fails.
                deviceInformation.mMeasures.add(deviceInformation.mTemperatureFail ?
                    null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(0));
                deviceInformation.mMeasures.add(deviceInformation.mHumidityFail ?
                        null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(4));
                if (pressureFlag)
                    deviceInformation.mMeasures.add(deviceInformation.mPressureFail ?
                        null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(8));

                // responses[1] is a six-byte read, the same size the other routines copy out of a
                // larger block before calling this parser.
                deviceInformation.mDatetime = Utility.ParseTaltenor6DateTime(responses[1]);
                // True when the device clock differs from the phone clock by more than 300000 ms
                // (five minutes) in either direction. A difference of exactly 300000 ms still
                // counts as in sync.
                deviceInformation.mDatetimeAsync = Math.abs(deviceInformation.mDatetime.getTime() -
                    Calendar.getInstance().getTime().getTime()) > 300000L;
                // getInt sign-extends, so masking with 0xFFFFFFFFL keeps the unsigned 32-bit
                // value: bytes FF FF FF FF give 4294967295 rather than -1.
                deviceInformation.mWriteAddr = ByteBuffer.wrap(responses[3]).
                    order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xFFFFFFFFL;
                deviceInformation.mStatisticSize = ByteBuffer.wrap(responses[5]).
                    order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xFFFFFFFFL;
                // Error bit 8 forces usage to 100. Otherwise usage is the write address as a
                // percentage of the statistic size, e.g. 4096 of 16384 gives 25.0. The division is
                // done in double, so a statistic size of 0 yields Infinity, or NaN when the write
                // address is also 0, rather than throwing.
                deviceInformation.mMemoryUsage = deviceInformation.mErrorWord.testBit(8) ?
                    100 : ((double)deviceInformation.mWriteAddr * 100.0 / deviceInformation.mStatisticSize);
                // The single battery byte is stored as a signed Java byte, so raw values above
                // 0x7F come out negative.
                deviceInformation.mBattery = responses[6][0];

                DeviceInformationDownloader.this.onSuccess(deviceInformation);
            }

            @Override
            public void onProgress(double progress) {

            }
        }.start();
    }

    /**
     * Bluetooth routine for the older M7 layout, using two block reads. The first is 37 bytes from
     * MEMORY_R at 0, decoded by offset; the second is 20 bytes from MEMORY_I at 4096, whose first
     * two bytes form the config word.
     */
    private void getDeviceInformationIVTM7M7() {
        if (!BluetoothProvider.CheckBluetoothEnabled()) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        // Unlike the M7-1 routine, this one finds the device by searching bonded devices for
        // mDevice.mMAC rather than asking the Device object.
        BluetoothDevice bluetoothDevice = BluetoothProvider.SearchForBondedDevice(mDevice.mMAC);
        if (bluetoothDevice == null) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 37),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 4096, 20),
        };

        new BluetoothTaltenorExchangeThread(mContext, bluetoothDevice, requests) {
            @Override
            public void onFail() {
                DeviceInformationDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responses) {
                DeviceInformation deviceInformation = new DeviceInformation();

                deviceInformation.mConfigWord = BigInteger.valueOf(
                    ByteBuffer.wrap(responses[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                // Here the error word sits inside the main block, at bytes 14..15.
                deviceInformation.mErrorWord = BigInteger.valueOf(
                    ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getShort(14));

                deviceInformation.mTemperatureFail = deviceInformation.mErrorWord.testBit(1);
                deviceInformation.mHumidityFail = deviceInformation.mErrorWord.testBit(2);
                // Pressure support comes from config bit 11 rather than from the device type, so
                // IVTM7_M7 and IVTM7_M7D share this path. When the bit is clear, mPressureFail is
                // not assigned and no third measure is added.
                boolean pressureFlag = deviceInformation.mConfigWord.testBit(11);
                if (pressureFlag)
                    deviceInformation.mPressureFail = deviceInformation.mErrorWord.testBit(9);
                // RAM failure is raised by either bit 0 or bit 10.
                deviceInformation.mRAMFail = deviceInformation.mErrorWord.testBit(0) ||
                    deviceInformation.mErrorWord.testBit(10);
                deviceInformation.mPowerCritical = deviceInformation.mErrorWord.testBit(3);

                deviceInformation.mMeasures.add(deviceInformation.mTemperatureFail ?
                    null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(0));
                deviceInformation.mMeasures.add(deviceInformation.mHumidityFail ?
                    null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(4));
                // Pressure here is an unsigned 16-bit integer at bytes 12..13. The 0xFFFF mask
                // makes raw FF FF read as 65535 instead of -1.
                if (pressureFlag)
                    deviceInformation.mMeasures.add(deviceInformation.mPressureFail ?
                    null : (double) (ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getShort(12) & 0xFFFF));

                // The date bytes are copied into their own array for the parser. Positioning the
                // wrapper at 20 makes the relative get copy bytes 20..25. The cast to ByteBuffer
                // is needed where Buffer.position returns a plain Buffer.
                byte[] dateTimeBuffer = new byte[6];
                ((ByteBuffer) ByteBuffer.wrap(responses[0]).position(20)).get(dateTimeBuffer, 0, 6);

                deviceInformation.mDatetime = Utility.ParseTaltenor6DateTime(dateTimeBuffer);
                deviceInformation.mDatetimeAsync = Math.abs(deviceInformation.mDatetime.
                    getTime() - Calendar.getInstance().getTime().getTime()) > 300000L;
                // The write address is a 16-bit field at bytes 16..17, read with getShort and
                // widened to long before the mask.
                deviceInformation.mWriteAddr = ByteBuffer.wrap(responses[0]).
                    order(ByteOrder.LITTLE_ENDIAN).getShort(16) & 0xFFFFFFFFL;
                // This layout stores no capacity, so a fixed 32752 is used. A write address of
                // 8188 then gives 25% usage.
                deviceInformation.mStatisticSize = 32752L;
                deviceInformation.mMemoryUsage = deviceInformation.mErrorWord.testBit(8) ?
                    100 : ((double)deviceInformation.mWriteAddr * 100.0 / deviceInformation.mStatisticSize);
                // The battery is the last byte of the 37-byte block, at offset 36.
                deviceInformation.mBattery = ByteBuffer.wrap(responses[0]).
                    order(ByteOrder.LITTLE_ENDIAN).get(36);

                DeviceInformationDownloader.this.onSuccess(deviceInformation);
            }

            @Override
            public void onProgress(double progress) {

            }
        }.start();
    }

    /**
     * USB routine for the R02/R03 families: one 40-byte block, plus 8 bytes from MEMORY_I at 6144
     * for the config word. The pressure flag comes from the device type, not from the config word.
     */
    private void getDeviceInformationIVTM7R(final boolean pressureFlag) {
        // Without USB permission it broadcasts and returns, so no exchange starts and no callback
        // follows.
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 40),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6144, 8)
        };

        // The USB thread is given the UsbDevice taken from the intent; no Bluetooth checks apply
        // on this path.
        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onFail() {
                DeviceInformationDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responses) {
                DeviceInformation deviceInformation = new DeviceInformation();

                deviceInformation.mConfigWord = BigInteger.valueOf(
                        ByteBuffer.wrap(responses[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                // The error state is a single signed byte at offset 30. BigInteger.valueOf keeps
                // its bits, so testBit(7) is true for any negative byte such as 0x80.
                deviceInformation.mErrorWord = BigInteger.valueOf(ByteBuffer.wrap(responses[0]).get(30));

                // Bit assignments differ from the M7 routines: 7 is temperature, 6 humidity, 2
                // pressure and 0 RAM, and power is critical on bit 3 or bit 5.
                deviceInformation.mTemperatureFail = deviceInformation.mErrorWord.testBit(7);
                deviceInformation.mHumidityFail = deviceInformation.mErrorWord.testBit(6);
                deviceInformation.mPressureFail = deviceInformation.mErrorWord.testBit(2);
                deviceInformation.mRAMFail = deviceInformation.mErrorWord.testBit(0);
                deviceInformation.mPowerCritical = deviceInformation.mErrorWord.testBit(3) ||
                        deviceInformation.mErrorWord.testBit(5);

                deviceInformation.mMeasures.add(deviceInformation.mTemperatureFail ? null :
                        (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(0));
                deviceInformation.mMeasures.add(deviceInformation.mHumidityFail ? null :
                        (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(4));
                // Pressure is a signed byte at offset 31 plus 700, so byte values -128..127 map to
                // 572..827. A raw 0x3C (60) gives 760.
                if (pressureFlag)
                    deviceInformation.mMeasures.add(deviceInformation.mPressureFail ? null :
                            (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).get(31) + 700);

                // Bytes 24..29 hold the six-byte date in this layout.
                byte[] dateTimeBuffer = new byte[6];
                ((ByteBuffer) ByteBuffer.wrap(responses[0]).position(24)).get(dateTimeBuffer, 0, 6);
                deviceInformation.mDatetime = Utility.ParseTaltenor6DateTime(dateTimeBuffer);
                deviceInformation.mDatetimeAsync = Math.abs(deviceInformation.mDatetime.getTime() -
                        Calendar.getInstance().getTime().getTime()) > 300000L;
                // Write address and statistic size are unsigned 32-bit fields at offsets 20 and
                // 36. Error bit 4, not bit 8, forces usage to 100 here.
                deviceInformation.mWriteAddr = ByteBuffer.wrap(responses[0]).
                        order(ByteOrder.LITTLE_ENDIAN).getInt(20) & 0xFFFFFFFFL;
                deviceInformation.mStatisticSize = ByteBuffer.wrap(responses[0]).
                        order(ByteOrder.LITTLE_ENDIAN).getInt(36) & 0xFFFFFFFFL;
                deviceInformation.mMemoryUsage = deviceInformation.mErrorWord.testBit(4) ? 100 :
                        ((double)deviceInformation.mWriteAddr * 100.0 / deviceInformation.mStatisticSize);
                // The battery percentage is derived from a voltage float at offset 16. Below 3.3
                // it is 0; otherwise it is (voltage - 3.3) * 100 divided by about 0.9, so 3.75
                // gives about 50 and 4.2 about 100.
                double voltage = ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(16);
                deviceInformation.mBattery = voltage < 3.3 ? 0 : (voltage - 3.3) * 100.0 / 0.9000000000000004;

                DeviceInformationDownloader.this.onSuccess(deviceInformation);
            }

            @Override
            public void onProgress(double progress) {
            }
        }.start();
    }

    /**
     * USB routine for the MSPHID variants of R02/R03: 44 bytes from MEMORY_R and 6 from MEMORY_I.
     * Unlike getDeviceInformationIVTM7R, it reads pressure support from config bit 12 and stores
     * the clock as a seconds counter instead of a six-byte date.
     */
    private void getDeviceInformationIVTM7R_MSPHID() {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 44),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6144, 6)
        };

        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onFail() {
                DeviceInformationDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responses) {
                DeviceInformation deviceInformation = new DeviceInformation();

                deviceInformation.mConfigWord = BigInteger.valueOf(
                        ByteBuffer.wrap(responses[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                // A single signed error byte at offset 28, tested through its two's-complement
                // bits.
                deviceInformation.mErrorWord = BigInteger.valueOf(ByteBuffer.wrap(responses[0]).get(28));

                boolean pressureFlag = deviceInformation.mConfigWord.testBit(12);
                deviceInformation.mTemperatureFail = deviceInformation.mErrorWord.testBit(7);
                deviceInformation.mHumidityFail = deviceInformation.mErrorWord.testBit(6);
                // Without pressure support, mPressureFail is forced to false whatever error bit 2
                // says.
                deviceInformation.mPressureFail = pressureFlag && deviceInformation.mErrorWord.testBit(2);
                deviceInformation.mRAMFail = deviceInformation.mErrorWord.testBit(0);
                deviceInformation.mPowerCritical = deviceInformation.mErrorWord.testBit(3) ||
                        deviceInformation.mErrorWord.testBit(5);

                deviceInformation.mMeasures.add(deviceInformation.mTemperatureFail ? null :
                        (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(0));
                deviceInformation.mMeasures.add(deviceInformation.mHumidityFail ? null :
                        (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(4));
                // Signed pressure byte at offset 30 plus 700, decoded the same way as in the R
                // layout.
                if (pressureFlag)
                    deviceInformation.mMeasures.add(deviceInformation.mPressureFail ? null :
                            (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).get(30) + 700);

                // The clock is an unsigned 32-bit count of seconds at offset 24. It is converted
                // to milliseconds, then the default time zone's raw offset is subtracted, treating
                // the count as local time. With a +3 h zone, 10800 s maps to epoch 0.
                deviceInformation.mDatetime = new Date((ByteBuffer.wrap(responses[0]).
                    order(ByteOrder.LITTLE_ENDIAN).getInt(24) & 0xFFFFFFFFL) * 1000L -
                    TimeZone.getDefault().getRawOffset());
                deviceInformation.mDatetimeAsync = Math.abs(deviceInformation.mDatetime.getTime() -
                        Calendar.getInstance().getTime().getTime()) > 300000L;
                // Offsets 20 and 40 hold the write address and statistic size as unsigned 32-bit
                // values.
                deviceInformation.mWriteAddr = ByteBuffer.wrap(responses[0]).
                        order(ByteOrder.LITTLE_ENDIAN).getInt(20) & 0xFFFFFFFFL;
                deviceInformation.mStatisticSize = ByteBuffer.wrap(responses[0]).
                        order(ByteOrder.LITTLE_ENDIAN).getInt(40) & 0xFFFFFFFFL;
                deviceInformation.mMemoryUsage = deviceInformation.mErrorWord.testBit(4) ? 100 :
                        ((double)deviceInformation.mWriteAddr * 100.0 / deviceInformation.mStatisticSize);
                // Same voltage-to-percent rule as the R routine, from the float at offset 16.
                double voltage = ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(16);
                deviceInformation.mBattery = voltage < 3.3 ? 0 : (voltage - 3.3) * 100.0 / 0.9000000000000004;

                DeviceInformationDownloader.this.onSuccess(deviceInformation);
            }

            @Override
            public void onProgress(double progress) {
            }
        }.start();
    }

    /**
     * USB routine for M2V models: 55 bytes from MEMORY_R and 8 from MEMORY_I, with the pressure
     * flag chosen by device type. It uses the same error-bit numbering as the M7-1 routine, but
     * its fields sit at different offsets.
     */
    private void getDeviceInformationIVTM7M2V(final boolean pressureFlag) {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 55),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6144, 8)
        };

        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onFail() {
                DeviceInformationDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responses) {
                DeviceInformation deviceInformation = new DeviceInformation();

                deviceInformation.mConfigWord = BigInteger.valueOf(
                        ByteBuffer.wrap(responses[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                // 16-bit error word at bytes 28..29.
                deviceInformation.mErrorWord = BigInteger.valueOf(
                        ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getShort(28));

                deviceInformation.mTemperatureFail = deviceInformation.mErrorWord.testBit(1);
                deviceInformation.mHumidityFail = deviceInformation.mErrorWord.testBit(2);
                deviceInformation.mPressureFail = deviceInformation.mErrorWord.testBit(9);
                deviceInformation.mRAMFail = deviceInformation.mErrorWord.testBit(10);
                deviceInformation.mPowerCritical = deviceInformation.mErrorWord.testBit(3);

                deviceInformation.mMeasures.add(deviceInformation.mTemperatureFail ?
                        null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(0));
                deviceInformation.mMeasures.add(deviceInformation.mHumidityFail ?
                        null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(4));
                if (pressureFlag)
                    deviceInformation.mMeasures.add(deviceInformation.mPressureFail ?
                            null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(8));

                // Six-byte date at bytes 30..35.
                byte[] dateTimeBuffer = new byte[6];
                ((ByteBuffer) ByteBuffer.wrap(responses[0]).position(30)).get(dateTimeBuffer, 0, 6);

                deviceInformation.mDatetime = Utility.ParseTaltenor6DateTime(dateTimeBuffer);
                deviceInformation.mDatetimeAsync = Math.abs(deviceInformation.mDatetime.
                    getTime() - Calendar.getInstance().getTime().getTime()) > 300000L;
                // Write address at offset 24 and statistic size at offset 50, both unsigned
                // 32-bit. Bytes 50..53 end just before the battery byte at 54, the last of the 55
                // read.
                deviceInformation.mWriteAddr = ByteBuffer.wrap(responses[0]).
                        order(ByteOrder.LITTLE_ENDIAN).getInt(24) & 0xFFFFFFFFL;
                deviceInformation.mStatisticSize = ByteBuffer.wrap(responses[0]).
                        order(ByteOrder.LITTLE_ENDIAN).getInt(50) & 0xFFFFFFFFL;
                deviceInformation.mMemoryUsage = deviceInformation.mErrorWord.testBit(8) ?
                        100 : ((double)deviceInformation.mWriteAddr * 100.0 / deviceInformation.mStatisticSize);
                deviceInformation.mBattery = ByteBuffer.wrap(responses[0]).
                        order(ByteOrder.LITTLE_ENDIAN).get(54);

                DeviceInformationDownloader.this.onSuccess(deviceInformation);
            }

            @Override
            public void onProgress(double progress) {
            }
        }.start();
    }

    /**
     * Lets the multi-channel decoding below be written once and called from either the USB or the
     * Bluetooth exchange callback.
     */
    interface ExchangeSuccessHandler {
        void success(byte[][] responses);
    }

    /**
     * Routine that talks over USB or Bluetooth GATT, chosen by mDevice.mExchangeInterface. The
     * decoder and request list are built before the transport is chosen, so both transports share
     * them.
     */
    private void getDeviceInformationMAG6PD() {
        final ExchangeSuccessHandler exchangeSuccessHandler = new ExchangeSuccessHandler() {
            @Override
            public void success(byte[][] responses) {
                DeviceInformation deviceInformation = new DeviceInformation();

                deviceInformation.mConfigWord = BigInteger.valueOf(ByteBuffer.wrap(responses[1]).
                        order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                // Error word at bytes 78..79 of the 95-byte block. The config word comes from the
                // first two bytes of the 72-byte MEMORY_I read.
                deviceInformation.mErrorWord = BigInteger.valueOf(ByteBuffer.wrap(responses[0]).
                        order(ByteOrder.LITTLE_ENDIAN).getShort(78));

                // Only the RAM and power flags are set here; power is critical on bit 5 or bit 6.
                deviceInformation.mRAMFail = deviceInformation.mErrorWord.testBit(0);
                deviceInformation.mPowerCritical = deviceInformation.mErrorWord.testBit(5) ||
                        deviceInformation.mErrorWord.testBit(6);

                // Config bits 8..15 each enable one channel, whose float sits at offset 4 * (bit -
                // 8); bit 10, for example, is at offset 8. A failed channel only sets its flag and
                // adds nothing. Unlike the other routines, mMeasures therefore holds only enabled,
                // healthy channels in bit order. With bits 8, 9 and 11 enabled and error bit 9
                // set, the list is [float at 0, float at 12].
                if (deviceInformation.mConfigWord.testBit(8)) {
                    if (deviceInformation.mErrorWord.testBit(8))
                        deviceInformation.mMethaneFail = true;
                    else
                        deviceInformation.mMeasures.add((double) ByteBuffer.wrap(responses[0]).
                                order(ByteOrder.LITTLE_ENDIAN).getFloat(0));
                }
                if (deviceInformation.mConfigWord.testBit(9)) {
                    if (deviceInformation.mErrorWord.testBit(9))
                        deviceInformation.mOxygenFail = true;
                    else
                        deviceInformation.mMeasures.add((double) ByteBuffer.wrap(responses[0]).
                                order(ByteOrder.LITTLE_ENDIAN).getFloat(4));
                }
                if (deviceInformation.mConfigWord.testBit(10)) {
                    if (deviceInformation.mErrorWord.testBit(10))
                        deviceInformation.mCarbonDioxideFail = true;
                    else
                        deviceInformation.mMeasures.add((double) ByteBuffer.wrap(responses[0]).
                                order(ByteOrder.LITTLE_ENDIAN).getFloat(8));
                }
                if (deviceInformation.mConfigWord.testBit(11)) {
                    if (deviceInformation.mErrorWord.testBit(11))
                        deviceInformation.mCarbonMonoxideFail = true;
                    else
                        deviceInformation.mMeasures.add((double) ByteBuffer.wrap(responses[0]).
                                order(ByteOrder.LITTLE_ENDIAN).getFloat(12));
                }
                if (deviceInformation.mConfigWord.testBit(12)) {
                    if (deviceInformation.mErrorWord.testBit(12))
                        deviceInformation.mAmmoniaFail = true;
                    else
                        deviceInformation.mMeasures.add((double) ByteBuffer.wrap(responses[0]).
                                order(ByteOrder.LITTLE_ENDIAN).getFloat(16));
                }
                if (deviceInformation.mConfigWord.testBit(13)) {
                    if (deviceInformation.mErrorWord.testBit(13))
                        deviceInformation.mHydrogenSulphideFail = true;
                    else
                        deviceInformation.mMeasures.add((double) ByteBuffer.wrap(responses[0]).
                                order(ByteOrder.LITTLE_ENDIAN).getFloat(20));
                }
                if (deviceInformation.mConfigWord.testBit(14)) {
                    if (deviceInformation.mErrorWord.testBit(14))
                        deviceInformation.mNitrogenDioxideFail = true;
                    else
                        deviceInformation.mMeasures.add((double) ByteBuffer.wrap(responses[0]).
                                order(ByteOrder.LITTLE_ENDIAN).getFloat(24));
                }
                // Bit 15 is the sign bit of the short config and error words. testBit on the
                // resulting negative BigInteger still sees it set.
                if (deviceInformation.mConfigWord.testBit(15)) {
                    if (deviceInformation.mErrorWord.testBit(15))
                        deviceInformation.mSulfurDioxideFail = true;
                    else
                        deviceInformation.mMeasures.add((double) ByteBuffer.wrap(responses[0]).
                                order(ByteOrder.LITTLE_ENDIAN).getFloat(28));
                }

                // Six-byte date at bytes 80..85.
                byte[] dateTimeBuffer = new byte[6];
                ((ByteBuffer) ByteBuffer.wrap(responses[0]).position(80)).get(dateTimeBuffer, 0, 6);

                deviceInformation.mDatetime = Utility.ParseTaltenor6DateTime(dateTimeBuffer);
                deviceInformation.mDatetimeAsync = Math.abs(deviceInformation.mDatetime.
                        getTime() - Calendar.getInstance().getTime().getTime()) > 300000L;
                // The write address here is 16-bit and masked with 0xFFFF, so the value 0xFFE0
                // reads as 65504 rather than -32.
                deviceInformation.mWriteAddr = ByteBuffer.wrap(responses[0]).
                        order(ByteOrder.LITTLE_ENDIAN).getShort(76) & 0xFFFFL;
                // Fixed capacity of 65504, so a write address of 32752 gives 50%. In this layout
                // the full flag is error bit 7.
                deviceInformation.mStatisticSize = 65504L;
                deviceInformation.mMemoryUsage = deviceInformation.mErrorWord.testBit(7) ?
                        100 : ((double)deviceInformation.mWriteAddr * 100.0 / deviceInformation.mStatisticSize);
                // Battery byte at 94, the last of the 95 bytes read.
                deviceInformation.mBattery = ByteBuffer.wrap(responses[0]).
                        order(ByteOrder.LITTLE_ENDIAN).get(94);

                // The anonymous handler declares no onSuccess(DeviceInformation), so this call
                // resolves to the downloader's own abstract onSuccess.
                onSuccess(deviceInformation);
            }
        };

        // Both transports receive this same request array.
        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 95),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6144, 72)
        };

        // The two interface checks are independent ifs. When the interface is neither eiUSB nor
        // eiGATT, no exchange starts and neither a callback nor a broadcast is produced.
        if (mDevice.mExchangeInterface == Device.ExchangeInterface.eiUSB) {
            if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
                Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
                BC_Intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(BC_Intent);
                return;
            }

            new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
                @Override
                public void onFail() {
                    DeviceInformationDownloader.this.onFail();
                }

                @Override
                public void onSuccess(byte[][] responses) {
                    // Delegates to the shared decoder; the Bluetooth branch does the same.
                    exchangeSuccessHandler.success(responses);
                }

                @Override
                public void onProgress(double progress) {
                }
            }.start();
        }

        // The Bluetooth checks run only for this interface, in the same order as in the other
        // Bluetooth routines, and each failure ends the method with its own broadcast.
        if (mDevice.mExchangeInterface == Device.ExchangeInterface.eiGATT) {
            if (!BluetoothProvider.CheckBluetoothEnabled()) {
                Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
                BC_Intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(BC_Intent);
                return;
            }

            if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {
                Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");
                BC_Intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(BC_Intent);
                return;
            }

            BluetoothDevice bluetoothDevice = mDevice.getBluetoothDevice();
            if (bluetoothDevice == null) {
                Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
                BC_Intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(BC_Intent);
                return;
            }

            new BluetoothTaltenorExchangeThread(mContext, bluetoothDevice, requests) {
                @Override
                public void onFail() {
                    DeviceInformationDownloader.this.onFail();
                }

                @Override
                public void onSuccess(byte[][] responses) {
                    exchangeSuccessHandler.success(responses);
                }

                @Override
                public void onProgress(double progress) {
                }
            }.start();
        }
    }

    /**
     * Runs the mUSB M7 variants through the Bluetooth exchange, with the same enable, permission
     * and pairing checks as the M7-1 routine. It reads 74 bytes from MEMORY_R and 8 from MEMORY_I.
     */
    private void getDeviceInformationIVTM7M7mUSB() {
        if (!BluetoothProvider.CheckBluetoothEnabled()) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        BluetoothDevice bluetoothDevice = mDevice.getBluetoothDevice();
        if (bluetoothDevice == null) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 74),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6144, 8)
        };

        new BluetoothTaltenorExchangeThread(mContext, bluetoothDevice, requests) {
            @Override
            public void onFail() {
                DeviceInformationDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responses) {
                DeviceInformation deviceInformation = new DeviceInformation();

                deviceInformation.mConfigWord = BigInteger.valueOf(
                        ByteBuffer.wrap(responses[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                // The error state is a 32-bit int at bytes 28..31; only bits up to 15 are tested.
                deviceInformation.mErrorWord = BigInteger.valueOf(
                        ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(28));

                deviceInformation.mTemperatureFail = deviceInformation.mErrorWord.testBit(1);
                deviceInformation.mHumidityFail = deviceInformation.mErrorWord.testBit(2);
                // Pressure support comes from config bit 11, as in the M7 routine. Without it,
                // mPressureFail is left unassigned and only two measures are added.
                boolean pressureFlag = deviceInformation.mConfigWord.testBit(11);
                if (pressureFlag)
                    deviceInformation.mPressureFail = deviceInformation.mErrorWord.testBit(9);
                // RAM failure is raised by bit 15 or bit 10 of the error int.
                deviceInformation.mRAMFail = deviceInformation.mErrorWord.testBit(15) ||
                        deviceInformation.mErrorWord.testBit(10);
                deviceInformation.mPowerCritical = deviceInformation.mErrorWord.testBit(3);

                deviceInformation.mMeasures.add(deviceInformation.mTemperatureFail ?
                    null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(0));
                deviceInformation.mMeasures.add(deviceInformation.mHumidityFail ?
                    null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(4));
                if (pressureFlag)
                    deviceInformation.mMeasures.add(deviceInformation.mPressureFail ?
                        null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(8));

                // The clock is an unsigned 32-bit seconds counter at offset 32, converted as in
                // the MSPHID layout. Because the masked value is a long, multiplying by 1000 stays
                // in long arithmetic, so counts above 2147483 seconds do not overflow.
                deviceInformation.mDatetime = new Date((ByteBuffer.wrap(responses[0]).
                    order(ByteOrder.LITTLE_ENDIAN).getInt(32) & 0xFFFFFFFFL) * 1000 - TimeZone.getDefault().getRawOffset());
                deviceInformation.mDatetimeAsync = Math.abs(deviceInformation.mDatetime.
                    getTime() - Calendar.getInstance().getTime().getTime()) > 300000L;
                // Write address at 24, statistic size at 50 and battery byte at 54 use the same
                // offsets as the M2V layout.
                deviceInformation.mWriteAddr = ByteBuffer.wrap(responses[0]).
                    order(ByteOrder.LITTLE_ENDIAN).getInt(24) & 0xFFFFFFFFL;
                deviceInformation.mStatisticSize = ByteBuffer.wrap(responses[0]).
                    order(ByteOrder.LITTLE_ENDIAN).getInt(50) & 0xFFFFFFFFL;
                deviceInformation.mMemoryUsage = deviceInformation.mErrorWord.testBit(8) ? 100 :
                    ((double) deviceInformation.mWriteAddr * 100.0 / deviceInformation.mStatisticSize);
                deviceInformation.mBattery = ByteBuffer.wrap(responses[0]).
                    order(ByteOrder.LITTLE_ENDIAN).get(54);

                DeviceInformationDownloader.this.onSuccess(deviceInformation);
            }

            @Override
            public void onProgress(double progress) {

            }
        }.start();
    }

    /**
     * USB routine for the TTM-2-02 model: nine small reads whose answers are used by index.
     * Temperature comes from responses[1] and air flow from responses[0], so mMeasures holds
     * temperature first even though its read is second.
     */
    private void getDeviceInformationTTM_2_02_mUSB() {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 4),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 4, 4),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 26, 2),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 34, 4),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 20, 4),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 28, 6),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6146, 2),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 27, 1),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6145, 1)
        };

        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onFail() {
                DeviceInformationDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responses) {
                DeviceInformation deviceInformation = new DeviceInformation();

                // responses[3] is a four-byte read. Its first two bytes give the config word, and
                // all four bytes give the statistic size below.
                deviceInformation.mConfigWord = BigInteger.valueOf(
                    ByteBuffer.wrap(responses[3]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                deviceInformation.mErrorWord = BigInteger.valueOf(
                    ByteBuffer.wrap(responses[2]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));

                // This model's error word uses bit 0 for temperature, bit 1 for air flow and bit 2
                // for RAM. No power flag is set, and bit 8 forces memory usage to 100.
                deviceInformation.mTemperatureFail = deviceInformation.mErrorWord.testBit(0);
                deviceInformation.mAirFlowFail = deviceInformation.mErrorWord.testBit(1);
                deviceInformation.mRAMFail = deviceInformation.mErrorWord.testBit(2);

                deviceInformation.mMeasures.add(deviceInformation.mTemperatureFail ?
                    null : (double) ByteBuffer.wrap(responses[1]).order(ByteOrder.LITTLE_ENDIAN).getFloat(0));
                deviceInformation.mMeasures.add(deviceInformation.mAirFlowFail ?
                    null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(0));

                // The six-byte date comes directly from responses[5], which was read from offset
                // 28.
                deviceInformation.mDatetime = Utility.ParseTaltenor6DateTime(responses[5]);
                deviceInformation.mDatetimeAsync = Math.abs(deviceInformation.mDatetime.
                    getTime() - Calendar.getInstance().getTime().getTime()) > 300000L;
                // Unsigned 32-bit write address from the read at offset 20.
                deviceInformation.mWriteAddr = ByteBuffer.wrap(responses[4]).
                    order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xFFFFFFFFL;
                deviceInformation.mStatisticSize = ByteBuffer.wrap(responses[3]).
                    order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xFFFFFFFFL;
                deviceInformation.mMemoryUsage = deviceInformation.mErrorWord.testBit(8) ? 100 :
                    ((double) deviceInformation.mWriteAddr * 100.0 / deviceInformation.mStatisticSize);
                // No battery value is read for this model; -100 is stored instead of a percentage.
                deviceInformation.mBattery = - 100;

                DeviceInformationDownloader.this.onSuccess(deviceInformation);
            }

            @Override
            public void onProgress(double progress) {

            }
        }.start();
    }

    /**
     * USB routine for TTM-2-01-T: 37 bytes from each of MEMORY_R and MEMORY_I at address 0. It
     * uses 64-bit config and error words and a four-byte date.
     */
    private void getDeviceInformationTTM_2_01_T() {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent BC_Intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            BC_Intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(BC_Intent);
            return;
        }

        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 37),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 0, 37)
        };

        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onFail() {
                DeviceInformationDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responses) {
                DeviceInformation deviceInformation = new DeviceInformation();

                // Config and error words are read as 64-bit longs: config at bytes 24..31 of the
                // MEMORY_I block and error at 12..19 of the MEMORY_R block. BigInteger keeps all
                // 64 bits for testBit.
                deviceInformation.mConfigWord = BigInteger.valueOf(
                        ByteBuffer.wrap(responses[1]).order(ByteOrder.LITTLE_ENDIAN).getLong(24));
                deviceInformation.mErrorWord = BigInteger.valueOf(
                        ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getLong(12));

                deviceInformation.mTemperatureFail = deviceInformation.mErrorWord.testBit(0);
                deviceInformation.mAirFlowFail = deviceInformation.mErrorWord.testBit(1);
                deviceInformation.mRAMFail = deviceInformation.mErrorWord.testBit(2);

                // Three measures are added: temperature from offset 8, then floats from offsets 0
                // and 4. The last two are both null when the air-flow bit is set, so the list
                // always has three entries.
                deviceInformation.mMeasures.add(deviceInformation.mTemperatureFail ?
                        null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(8));
                deviceInformation.mMeasures.add(deviceInformation.mAirFlowFail ?
                        null : (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(0));
                deviceInformation.mMeasures.add(deviceInformation.mAirFlowFail ? null :
                        (double) ByteBuffer.wrap(responses[0]).order(ByteOrder.LITTLE_ENDIAN).getFloat(4));

                // Only four date bytes exist here, at 28..31, and they go to a different parser
                // than the six-byte routines use.
                byte[] dateTimeBuffer = new byte[4];
                ((ByteBuffer) ByteBuffer.wrap(responses[0]).position(28)).get(dateTimeBuffer, 0, 4);
                deviceInformation.mDatetime = Utility.ParseTaltenorTDateTime(dateTimeBuffer);
                deviceInformation.mDatetimeAsync = Math.abs(deviceInformation.mDatetime.
                        getTime() - Calendar.getInstance().getTime().getTime()) > 300000L;
                // The write address is the first four bytes of the MEMORY_I block, read as
                // unsigned.
                deviceInformation.mWriteAddr = ByteBuffer.wrap(responses[1]).
                        order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xFFFFFFFFL;
                // Fixed capacity 0xF800, which is 63488; a write address of 15872 gives 25%.
                deviceInformation.mStatisticSize = 0xF800;
                deviceInformation.mMemoryUsage = deviceInformation.mErrorWord.testBit(8) ? 100 :
                        ((double) deviceInformation.mWriteAddr * 100.0 / deviceInformation.mStatisticSize);
                // This model has no battery reading either: -100 is the no-reading marker.
                deviceInformation.mBattery = - 100;

                DeviceInformationDownloader.this.onSuccess(deviceInformation);
            }

            @Override
            public void onProgress(double progress) {

            }
        }.start();
    }

    /**
     * Receives the decoded result from an exchange thread's success path. The order and length of
     * mMeasures depend on the model routine that built it.
     */
    public abstract void onSuccess(DeviceInformation deviceInformation);
    /**
     * Called for an unknown device type or when an exchange thread fails. It is not called for
     * precondition errors, which are broadcast instead.
     */
    public abstract void onFail();
}
