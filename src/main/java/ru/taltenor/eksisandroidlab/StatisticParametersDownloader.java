/*
 * Reads and writes the recording settings of several data-logger models: the device clock, the
 * recording period and flag bits of a configuration word, and on read how full the record memory
 * is in percent. A dispatcher stores the Device and UsbDevice from an Intent in shared fields,
 * switches on the model type and calls a per-model method. Each per-model method checks its
 * transport, broadcasts an error action and returns if a check fails, then builds memory read or
 * write requests and starts a Bluetooth or USB exchange. The exchange callbacks decode the
 * returned bytes into StatisticParameters and pass the result to the abstract onSuccess or onFail.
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
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A subclass supplies the two result callbacks at the bottom. The public per-model methods read
 * mDevice and mUsbDevice, so they depend on getStatisticParameters or setStatisticParameters
 * having stored those fields from an Intent first.
 */
public abstract class StatisticParametersDownloader {

    /**
     * Set once by the constructor. It is used to build the exchange objects and to send error
     * broadcasts limited to this app's own package.
     */
    private Context mContext;
    /**
     * Overwritten by each dispatch call. It is read only by the USB permission checks and by the
     * USB exchange objects, so Bluetooth-only paths never touch it.
     */
    private UsbDevice mUsbDevice;
    /**
     * Overwritten by each dispatch call. mType selects the per-model branch, mExchangeInterface
     * selects the transport for MAG6_PD, and getBluetoothDevice or mMAC locates the Bluetooth
     * peer.
     */
    private Device mDevice;

    /**
     * The context is stored as given and used later for broadcasts, permission checks and exchange
     * construction.
     */
    public StatisticParametersDownloader(Context context) {
        mContext = context;
    }

    /**
     * Both extras are looked up under the fully qualified class names of Device and UsbDevice. The
     * Device is then cast from its Serializable form.
     */
    public void getStatisticParameters(Intent source) {
        mDevice =  (Device) source.getSerializableExtra(Device.class.getName());
        mUsbDevice = source.getParcelableExtra(UsbDevice.class.getName());
        // Models that share a memory layout are grouped onto one reader, such as the D and LE
        // variants with their base model. A type that matches no case reaches the default branch.
        switch (mDevice.mType) {
            case DeviceFactory.IVTM7_M7_mUSB:
            case DeviceFactory.IVTM7_M7D_mUSB:
            case DeviceFactory.IVTM7_M7_mUSB_LE:
            case DeviceFactory.IVTM7_M7D_mUSB_LE:
                getStatisticParametersIVTM7M7mUSB();
                break;
            case DeviceFactory.IVTM7_M7:
            case DeviceFactory.IVTM7_M7D:
                getStatisticParametersIVTM7M7();
                break;
            case DeviceFactory.IVTM7_M7_1:
            case DeviceFactory.IVTM7_M7D_1:
            case DeviceFactory.IVTM7_M7_1_LE:
            case DeviceFactory.IVTM7_M7D_1_LE:
                getStatisticParametersIVTM7M71();
                break;
            case DeviceFactory.IVTM7_M2V:
            case DeviceFactory.IVTM7_M2DV:
                getStatisticParametersIVTM7M2V();
                break;
            case DeviceFactory.MAG6_PD:
                getStatisticParametersMAG6PD();
                break;
            case DeviceFactory.IVTM7_R02:
            case DeviceFactory.IVTM7_R02D:
            case DeviceFactory.IVTM7_R03:
            case DeviceFactory.IVTM7_R03D:
                getStatisticParametersIVTM7R();
                break;
            case DeviceFactory.IVTM7_R02_MSPHID:
            case DeviceFactory.IVTM7_R02D_MSPHID:
            case DeviceFactory.IVTM7_R03_MSPHID:
            case DeviceFactory.IVTM7_R03D_MSPHID:
                getStatisticParametersIVTM7R_MSPHID();
                break;
            case DeviceFactory.TTM_2_02_mUSB:
                getStatisticParametersTTM_2_02_mUSB();
                break;
            case DeviceFactory.TTM_2_01_T:
                getStatisticParametersTTM_2_01T();
                break;
            // An unknown model type reports failure at once, before any transport check or I/O is
            // attempted.
            default:
                onFail();
        }
    }

    /**
     * The model grouping mirrors getStatisticParameters, so the writer for a model uses the same
     * addresses its reader decodes. The given parameters object is passed through to the per-model
     * writer, which changes its mConfigWord in place.
     */
    public void setStatisticParameters(Intent source, StatisticParameters statisticParameters) {
        mDevice =  (Device) source.getSerializableExtra(Device.class.getName());
        mUsbDevice = source.getParcelableExtra(UsbDevice.class.getName());
        switch (mDevice.mType) {
            case DeviceFactory.IVTM7_M7_mUSB:
            case DeviceFactory.IVTM7_M7D_mUSB:
            case DeviceFactory.IVTM7_M7_mUSB_LE:
            case DeviceFactory.IVTM7_M7D_mUSB_LE:
                setStatisticParametersIVTM7M7mUSB(statisticParameters);
                break;
            case DeviceFactory.IVTM7_M7:
            case DeviceFactory.IVTM7_M7D:
                setStatisticParametersIVTM7M7(statisticParameters);
                break;
            case DeviceFactory.IVTM7_M7_1:
            case DeviceFactory.IVTM7_M7D_1:
            case DeviceFactory.IVTM7_M7_1_LE:
            case DeviceFactory.IVTM7_M7D_1_LE:
                setStatisticParametersIVTM7M71(statisticParameters);
                break;
            case DeviceFactory.IVTM7_M2V:
            case DeviceFactory.IVTM7_M2DV:
                setStatisticParametersIVTM7M2V(statisticParameters);
                break;
            case DeviceFactory.MAG6_PD:
                setStatisticParametersMAG6PD(statisticParameters);
                break;
            case DeviceFactory.IVTM7_R02:
            case DeviceFactory.IVTM7_R02D:
            case DeviceFactory.IVTM7_R03:
            case DeviceFactory.IVTM7_R03D:
                setStatisticParametersIVTM7R(statisticParameters);
                break;
            case DeviceFactory.IVTM7_R02_MSPHID:
            case DeviceFactory.IVTM7_R02D_MSPHID:
            case DeviceFactory.IVTM7_R03_MSPHID:
            case DeviceFactory.IVTM7_R03D_MSPHID:
                setStatisticParametersIVTM7R_MSPHID(statisticParameters);
                break;
            case DeviceFactory.TTM_2_02_mUSB:
                setStatisticParametersTTM_2_02_mUSB(statisticParameters);
                break;
            case DeviceFactory.TTM_2_01_T:
                setStatisticParametersTTM_2_01T(statisticParameters);
                break;
            // An unknown model type reports failure at once, and nothing is written to the device.
            default:
                onFail();
        }
    }

    /**
     * For the M7-1 family over Bluetooth, six small reads each fetch one field at its own address.
     * This differs from the block reads that the other models use.
     */
    public void getStatisticParametersIVTM7M71() {
        // A failed precondition sends a broadcast with a fixed action string to this package and
        // returns, so neither onSuccess nor onFail is called for it. The broadcast is the caller's
        // only signal.
        if (!BluetoothProvider.CheckBluetoothEnabled()) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // A null device from getBluetoothDevice is reported as not paired, and no exchange is
        // started.
        BluetoothDevice bluetoothDevice = mDevice.getBluetoothDevice();
        if (bluetoothDevice == null) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // The exchange returns one byte array per request, in request order, and onSuccess reads
        // them by index. Reordering this array would make every field decode from the wrong bytes.
        ReadExchangeRequest[] requests = new ReadExchangeRequest[]{
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 30, 6),  // 0: Auto test time
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6148, 2),         // 1: Auto test period
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6144, 2),         // 2: Config word
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 24, 4),          // 3: Write pointer
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 28, 2),          // 4: Memory status
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 50, 4)          // 5: MemorySize
        };
        // The anonymous subclass turns the raw results into StatisticParameters. start() only
        // launches the exchange, and the outcome arrives later through these overrides.
        new BluetoothTaltenorExchangeThread(mContext, bluetoothDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParameters statisticParameters = new StatisticParameters();
                // The calendar starts from the current time, and the six device bytes overwrite
                // its fields. The byte order is second, minute, hour, day, month counted from 1,
                // and years after 2000. MILLISECOND is not set, so it keeps the value from the
                // current clock.
                Calendar autoTestStartTime = GregorianCalendar.getInstance();
                autoTestStartTime.set(Calendar.SECOND, data[0][0]);
                autoTestStartTime.set(Calendar.MINUTE, data[0][1]);
                autoTestStartTime.set(Calendar.HOUR_OF_DAY, data[0][2]);
                autoTestStartTime.set(Calendar.DAY_OF_MONTH, data[0][3]);
                // Calendar months count from zero, so a device month byte of 3 becomes
                // Calendar.MONTH 2.
                autoTestStartTime.set(Calendar.MONTH, data[0][4] - 1);
                autoTestStartTime.set(Calendar.YEAR, 2000 + data[0][5]);
                statisticParameters.mDatetime = autoTestStartTime.getTime();
                // This is a little-endian unsigned 16-bit value. Bytes {0x3C, 0x00} give 60, and
                // bytes {0xFF, 0xFF} give -1 as a short, which the mask turns into 65535.
                statisticParameters.mPeriod = ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0xFFFF;
                // BigInteger.valueOf sign-extends the short. Bytes {0x00, 0x81} give 0x8100, which
                // is -32512, and testBit still follows the two's complement bits, so bits 8 and 15
                // both test true.
                statisticParameters.mConfigWord = BigInteger
                        .valueOf(ByteBuffer.wrap(data[2]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                // When bit 8 is set the type is LINEAR, and when it is clear the type is CYCLIC.
                // The setter writes the same bit back.
                statisticParameters.mStatisticType = statisticParameters.mConfigWord.testBit(8) ?
                        StatisticParameters.StatisticType.LINEAR : StatisticParameters.StatisticType.CYCLIC;
                statisticParameters.mWriteInSleepMode = statisticParameters.mConfigWord.testBit(10);
                // Usage is the write pointer as a percentage of memory size. A pointer of 512 with
                // a size of 2048 gives 25.0. Because this is double division, a zero size gives
                // Infinity, or NaN when the pointer is also zero, rather than an exception.
                long memoryW = ByteBuffer.wrap(data[3]).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                long memorySize = ByteBuffer.wrap(data[5]).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                // If bit 8 of the memory status word is set, usage is forced to 100.0. For
                // example, status bytes {0x00, 0x01} read as 0x0100, and bit 8 is set.
                double memoryUsage = BigInteger.valueOf(ByteBuffer.wrap(data[4]).order(ByteOrder.LITTLE_ENDIAN).getShort(0)).testBit(8) ?
                        100.0 : ((double) memoryW * 100.0 / (double) memorySize);
                statisticParameters.mMemoryUsage = memoryUsage;
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                // This call is qualified with the outer class because an unqualified onFail() here
                // would resolve to this anonymous class's own onFail and call itself without end.
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * This writes the clock, configuration word and period for the M7-1 family over Bluetooth. The
     * object's mConfigWord must already hold a value, for example one filled by
     * getStatisticParametersIVTM7M71, because only bits 8 and 10 are changed and all other bits
     * are sent as they are.
     */
    public void setStatisticParametersIVTM7M71(final StatisticParameters statisticParameters) {
        if (!BluetoothProvider.CheckBluetoothEnabled()) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        BluetoothDevice bluetoothDevice = mDevice.getBluetoothDevice();
        if (bluetoothDevice == null) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }

        // Only CYCLIC clears bit 8. Any other value, including null, takes the else branch and
        // sets it.
        if (statisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC) {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(8);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(8);
        }
        // mWriteInSleepMode drives bit 10, the same bit the reader decodes. The condition unboxes
        // the value, so it must not be null here.
        if (statisticParameters.mWriteInSleepMode) {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(10);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(10);
        }

        // The device clock is set to the phone's current local time, using the same six-byte
        // layout the reader parses: seconds, minutes, hours, day, month plus one, and year minus
        // 2000. Each field reads the clock through its own getInstance call.
        byte[] dt = new byte[]{
                (byte) GregorianCalendar.getInstance().get(Calendar.SECOND),
                (byte) GregorianCalendar.getInstance().get(Calendar.MINUTE),
                (byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY),
                (byte) GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH),
                (byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1),
                (byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000)
        };

        // The write addresses are R 30 for the clock, I 6144 for the configuration word and I 6148
        // for the period. These match the addresses that getStatisticParametersIVTM7M71 reads.
        WriteExchangeRequest dateTimeRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 30, dt);
        // shortValue keeps the low 16 bits, so a sign-extended word such as -32512 (0x8100) is
        // sent as the bytes {0x00, 0x81}, and the reader rebuilds the same value from them.
        byte[] cw = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mConfigWord.shortValue()).array();
        WriteExchangeRequest configWordRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 6144, cw);
        // A period of 65535 becomes the short -1, which is written as {0xFF, 0xFF}. The reader's
        // 0xFFFF mask turns it back into 65535.
        byte[] prd = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        WriteExchangeRequest periodRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 6148, prd);
        WriteExchangeRequest[] requests = new WriteExchangeRequest[]{

                dateTimeRequest,
                configWordRequest,
                periodRequest

        };
        // The writes go out in the order date/time, configuration word, period over the Bluetooth
        // exchange.
        new BluetoothTaltenorExchangeThread(mContext, bluetoothDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                // Any data returned by the writes is ignored. The caller gets back the same object
                // it passed in, now holding the updated mConfigWord.
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * For the M7 over Bluetooth, the peer is found by its MAC address among bonded devices instead
     * of through getBluetoothDevice. The data is read as two blocks.
     */
    public void getStatisticParametersIVTM7M7() {
        if (!BluetoothProvider.CheckBluetoothEnabled()) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // A null result means no bonded device has this MAC address, and that case is broadcast as
        // not paired.
        BluetoothDevice bluetoothDevice = BluetoothProvider.SearchForBondedDevice(mDevice.mMAC);
        if (bluetoothDevice == null) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // Block 0 is 37 bytes from R 0, and block 1 is 20 bytes from I 0x1000. All offsets used in
        // onSuccess are relative to the start of their block.
        ReadExchangeRequest[] requests = new ReadExchangeRequest[]{
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0x00, 37),   // 0: Taltenor6 status, date/time, memory status
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 0x1000, 20)       // 1: config word, auto test period
        };
        new BluetoothTaltenorExchangeThread(mContext, bluetoothDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParameters statisticParameters = new StatisticParameters();
                // The six clock bytes sit at offset 20 of block 0, and the setter writes them back
                // to R 20.
                int parameterOffset = 20;
                // The cast on the next line keeps the chained get valid on Java API levels where
                // Buffer.position returns Buffer instead of ByteBuffer.
                byte[] dt = new byte[6];
                ((ByteBuffer) ByteBuffer.wrap(data[0]).position(parameterOffset)).get(dt, 0, 6);
                statisticParameters.mDatetime = Utility.ParseTaltenor6DateTime(dt);
                // The period is at offset 0x10 of the block at I 0x1000, which is address 0x1010.
                // setStatisticParametersIVTM7M7 writes the period to that address.
                statisticParameters.mPeriod = ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0x10) & 0xFFFF;
                // The configuration word is at the start of block 1, which is address 0x1000.
                statisticParameters.mConfigWord = BigInteger
                        .valueOf(ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0x00));
                // This model reports neither statistic type nor sleep-mode writing, so both are
                // null. Consumers of the result must handle null, and
                // setStatisticParametersIVTM7M7 does not read them.
                statisticParameters.mStatisticType = null;
                statisticParameters.mWriteInSleepMode = null;
                // Bit 15 is the sign bit of the 16-bit word. For example, 0x8000 becomes -32768
                // after sign extension, yet testBit(15) still returns true.
                statisticParameters.mWriteOn = statisticParameters.mConfigWord.testBit(15);
                // The write pointer is a 16-bit value at offset 0x10, and the memory size is a
                // fixed 0x7FF0, which is 32752. A pointer of 16376 gives 16376 * 100 / 32752 =
                // 50.0.
                long memoryW = ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getShort(0x10) & 0xFFFFFFFFL;
                long memorySize = 0x7FF0;
                // If bit 8 of the 16-bit status at offset 0x0E is set, usage is forced to 100.0
                // regardless of the pointer.
                double memoryUsage = BigInteger.valueOf(ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getShort(0x0E)).testBit(8) ?
                        100.0 : ((double) memoryW * 100.0 / (double) memorySize);
                statisticParameters.mMemoryUsage = memoryUsage;
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * For the M7, only bit 15 of mConfigWord is changed, taken from mWriteOn. The other 15 bits
     * are written back as they were read.
     */
    public void setStatisticParametersIVTM7M7(final StatisticParameters statisticParameters) {
        if (!BluetoothProvider.CheckBluetoothEnabled()) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        BluetoothDevice bluetoothDevice = BluetoothProvider.SearchForBondedDevice(mDevice.mMAC);
        if (bluetoothDevice == null) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }

        // When mWriteOn is true, bit 15 is set, which the reader decodes as mWriteOn true.
        if (statisticParameters.mWriteOn) {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(15);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(15);
        }

        byte[] dt = new byte[]{
                (byte) GregorianCalendar.getInstance().get(Calendar.SECOND),
                (byte) GregorianCalendar.getInstance().get(Calendar.MINUTE),
                (byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY),
                (byte) GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH),
                (byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1),
                (byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000)
        };

        // The clock goes to R 20, the configuration word to I 0x1000 and the period to I 0x1010.
        // These are the same places getStatisticParametersIVTM7M7 reads.
        WriteExchangeRequest dateTimeRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 20, dt);
        byte[] cw = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mConfigWord.shortValue()).array();
        WriteExchangeRequest configWordRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0x1000, cw);
        byte[] prd = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        WriteExchangeRequest periodRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0x1010, prd);
        WriteExchangeRequest[] requests = new WriteExchangeRequest[]{

                dateTimeRequest,
                configWordRequest,
                periodRequest

        };
        new BluetoothTaltenorExchangeThread(mContext, bluetoothDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * For the R02/R03 models over USB, USB permission for mUsbDevice is the only precondition
     * checked.
     */
    public void getStatisticParametersIVTM7R() {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // Block 0 is 40 bytes from R 0, and block 1 is 8 bytes from I 6144. The offsets below are
        // relative to these starts.
        ReadExchangeRequest[] requests = new ReadExchangeRequest[]{
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 40),  // 0: Device info, system status, date/time
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6144, 8)          // 1: Config word, auto test period
        };
        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParameters statisticParameters = new StatisticParameters();
                // The six clock bytes start at offset 24 of block 0, the address
                // setStatisticParametersIVTM7R writes.
                int parameterOffset = 24;
                byte[] dt = new byte[6];
                ((ByteBuffer) ByteBuffer.wrap(data[0]).position(parameterOffset)).get(dt, 0, 6);
                statisticParameters.mDatetime = Utility.ParseTaltenor6DateTime(dt);
                // Block 1 holds the configuration word at offset 0 (address 6144) and the period
                // at offset 2 (address 6146). These are the addresses the setter writes.
                statisticParameters.mPeriod = ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0xFFFF;
                statisticParameters.mConfigWord = BigInteger
                        .valueOf(ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                // Bit 8 is set for LINEAR and clear for CYCLIC, the same bit
                // setStatisticParametersIVTM7R encodes.
                statisticParameters.mStatisticType = statisticParameters.mConfigWord.testBit(8) ?
                        StatisticParameters.StatisticType.LINEAR : StatisticParameters.StatisticType.CYCLIC;
                statisticParameters.mWriteInSleepMode = null;
                // The write pointer is read at offset 20 and the size at offset 36, which covers
                // bytes 36 to 39 and is the last field of the 40-byte block. Both are masked to
                // unsigned 32-bit, so a raw value of -1 becomes 4294967295.
                long memoryW = ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(20) & 0xFFFFFFFFL;
                long memorySize = ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(36) & 0xFFFFFFFFL;
                // The full flag is bit 4 of the single status byte at offset 30. A byte of 0x10
                // forces usage to 100.0.
                double memoryUsage = BigInteger.valueOf(ByteBuffer.wrap(data[0]).get(30)).testBit(4) ?
                        100.0 : ((double) memoryW * 100.0 / (double) memorySize);
                statisticParameters.mMemoryUsage = memoryUsage;
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * The MSPHID variants of R02/R03 differ from getStatisticParametersIVTM7R in two ways. The
     * clock is a 4-byte seconds count instead of six calendar bytes, and block 0 is 44 bytes long,
     * so the size field is at offset 40.
     */
    public void getStatisticParametersIVTM7R_MSPHID() {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // The size field occupies bytes 40 to 43, which is why this block is 44 bytes while the
        // plain R reader uses 40.
        ReadExchangeRequest[] requests = new ReadExchangeRequest[]{
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 44),  // 0: Device info, system status, date/time
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6144, 6)          // 1: Config word, auto test period
        };
        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParameters statisticParameters = new StatisticParameters();
                int parameterOffset = 24;
                // The device stores local wall-clock seconds. The unsigned count is turned into
                // milliseconds, and the zone's raw offset is subtracted to get a UTC instant. With
                // a raw offset of 10,800,000 ms, a device value of 10800 maps to epoch 0. The raw
                // offset excludes daylight saving.
                statisticParameters.mDatetime = new Date((ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(parameterOffset) & 0xFFFFFFFFL) * 1000
                        - TimeZone.getDefault().getRawOffset());
                statisticParameters.mPeriod = ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0xFFFF;
                statisticParameters.mConfigWord = BigInteger
                        .valueOf(ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                statisticParameters.mStatisticType = statisticParameters.mConfigWord.testBit(8) ?
                        StatisticParameters.StatisticType.LINEAR : StatisticParameters.StatisticType.CYCLIC;
                statisticParameters.mWriteInSleepMode = null;
                // The write pointer is at offset 20 and the size at offset 40, both masked to
                // unsigned.
                long memoryW = ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(20) & 0xFFFFFFFFL;
                long memorySize = ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(40) & 0xFFFFFFFFL;
                // The full flag is bit 4 of the status byte at offset 28, whereas the plain R
                // layout has it at offset 30.
                double memoryUsage = BigInteger.valueOf(ByteBuffer.wrap(data[0]).get(28)).testBit(4) ?
                        100.0 : ((double) memoryW * 100.0 / (double) memorySize);
                statisticParameters.mMemoryUsage = memoryUsage;
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }


    /**
     * For the R02/R03 models over USB, bit 8 is updated from mStatisticType, and the clock,
     * configuration word and period are then written.
     */
    public void setStatisticParametersIVTM7R(final StatisticParameters statisticParameters) {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // Only CYCLIC clears bit 8. Anything else, null included, sets it.
        if (statisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC) {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(8);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(8);
        }

        // The six-byte layout matches what the reader passes to Utility.ParseTaltenor6DateTime at
        // offset 24.
        byte[] dt = new byte[]{
                (byte) GregorianCalendar.getInstance().get(Calendar.SECOND),
                (byte) GregorianCalendar.getInstance().get(Calendar.MINUTE),
                (byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY),
                (byte) GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH),
                (byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1),
                (byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000)
        };

        // The clock goes to R 24, the same offset that getStatisticParametersIVTM7R parses.
        WriteExchangeRequest dateTimeRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 24, dt);
        byte[] cw = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mConfigWord.shortValue()).array();
        WriteExchangeRequest configWordRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 6144, cw);
        byte[] prd = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        // The period goes to I 6146, offset 2 of the block the reader fetches from 6144.
        WriteExchangeRequest periodRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 6146, prd);
        WriteExchangeRequest[] requests = new WriteExchangeRequest[]{

                dateTimeRequest,
                configWordRequest,
                periodRequest

        };
        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * For the MSPHID variants, bit 8 is encoded the same way as in the plain R writer, but the
     * clock is written as a 4-byte seconds count.
     */
    public void setStatisticParametersIVTM7R_MSPHID(final StatisticParameters statisticParameters) {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        if (statisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC) {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(8);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(8);
        }

        // This is the inverse of the MSPHID reader: the raw offset is added to get local
        // wall-clock time, and the result is divided down to seconds. The int cast keeps the low
        // 32 bits, and the reader masks them as unsigned, so the value round-trips even above
        // 2^31.
        int currentDateTime = (int) ((Calendar.getInstance().getTime().getTime() + TimeZone.getDefault().getRawOffset()) / 1000);
        // The clock is written little-endian at R 24, which is where
        // getStatisticParametersIVTM7R_MSPHID reads the seconds.
        byte[] dt = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(currentDateTime).array();
        WriteExchangeRequest dateTimeRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 24, dt);
        byte[] cw = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mConfigWord.shortValue()).array();
        WriteExchangeRequest configWordRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 6144, cw);
        byte[] prd = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        WriteExchangeRequest periodRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 6146, prd);
        WriteExchangeRequest[] requests = new WriteExchangeRequest[]{

                dateTimeRequest,
                configWordRequest,
                periodRequest

        };
        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * For the M2V models over USB, the layout resembles the R models, but the statistic type is
     * bit 13, and the clock and memory fields sit at other offsets.
     */
    public void getStatisticParametersIVTM7M2V() {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // Block 0 is 24 + 6 + 24 = 54 bytes. The size field read at offset 50 covers bytes 50 to
        // 53 and is the last field in the block.
        ReadExchangeRequest[] requests = new ReadExchangeRequest[]{
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 24 + 6 + 24),  // 0: Device info, system status, auto test config
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6144, 8)          // 1: Config word, auto test period
        };
        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParameters statisticParameters = new StatisticParameters();
                // The six clock bytes start at offset 30, the address
                // setStatisticParametersIVTM7M2V writes.
                int parameterOffset = 24 + 6;
                byte[] dt = new byte[6];
                ((ByteBuffer) ByteBuffer.wrap(data[0]).position(parameterOffset)).get(dt, 0, 6);
                statisticParameters.mDatetime = Utility.ParseTaltenor6DateTime(dt);

                // The period is at offset 2 of the block at I 6144, which is address 6146.
                statisticParameters.mPeriod = ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0xFFFF;
                statisticParameters.mConfigWord = BigInteger
                        .valueOf(ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                // On this model, bit 13 selects LINEAR when set. setStatisticParametersIVTM7M2V
                // writes the same bit.
                statisticParameters.mStatisticType = statisticParameters.mConfigWord.testBit(13) ?
                        StatisticParameters.StatisticType.LINEAR : StatisticParameters.StatisticType.CYCLIC;
                statisticParameters.mWriteInSleepMode = null;
                // The write pointer is at offset 24 and the size at offset 50, both unsigned. A
                // pointer of 1000 with a size of 4000 gives 25.0.
                long memoryW = ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(24) & 0xFFFFFFFFL;
                long memorySize = ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(50) & 0xFFFFFFFFL;
                // If bit 8 of the 16-bit status at offset 28 is set, usage is forced to 100.0.
                double memoryUsage = BigInteger.valueOf(ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getShort(28)).testBit(8) ?
                        100.0 : ((double) memoryW * 100.0 / (double) memorySize);
                statisticParameters.mMemoryUsage = memoryUsage;
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * For the M2V over USB, only bit 13 of mConfigWord is changed before the clock, configuration
     * word and period are written.
     */
    public void setStatisticParametersIVTM7M2V(final StatisticParameters statisticParameters) {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // Only CYCLIC clears bit 13. Any other value, null included, sets it.
        if (statisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC) {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(13);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(13);
        }

        byte[] dt = new byte[]{
                (byte) GregorianCalendar.getInstance().get(Calendar.SECOND),
                (byte) GregorianCalendar.getInstance().get(Calendar.MINUTE),
                (byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY),
                (byte) GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH),
                (byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1),
                (byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000)
        };

        // The clock goes to R 30, the configuration word to I 6144 and the period to I 6146,
        // matching the reader's offsets.
        WriteExchangeRequest dateTimeRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 30, dt);
        byte[] cw = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mConfigWord.shortValue()).array();
        WriteExchangeRequest configWordRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 6144, cw);
        byte[] prd = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        WriteExchangeRequest periodRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 6146, prd);
        WriteExchangeRequest[] requests = new WriteExchangeRequest[]{

                dateTimeRequest,
                configWordRequest,
                periodRequest

        };
        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * MAG6_PD can use USB or Bluetooth GATT, chosen by mDevice.mExchangeInterface. One decoder
     * serves both transports.
     */
    public void getStatisticParametersMAG6PD() {
        // The decoder is built before the transport branch so that both exchange callbacks produce
        // the same result. It calls the outer onSuccess directly because the lambda has no
        // onSuccess of its own.
        ExchangeSuccessHandler handler = data -> {
            StatisticParameters statisticParameters = new StatisticParameters();
            // The six clock bytes are at offset 0x50, which is 80, and
            // setStatisticParametersMAG6PD writes them to R 80.
            int parameterOffset = 0x50;
            byte[] dt = new byte[6];
            ((ByteBuffer) ByteBuffer.wrap(data[0]).position(parameterOffset)).get(dt, 0, 6);
            statisticParameters.mDatetime = Utility.ParseTaltenor6DateTime(dt);
            // The configuration block starts at I 0x1800, which is 6144, so the period at offset
            // 0x02 is address 6146. That is where the setter writes it.
            statisticParameters.mPeriod = ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0x02) & 0xFFFF;
            statisticParameters.mConfigWord = BigInteger
                    .valueOf(ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0x00));
            // This model reports neither statistic type nor sleep-mode writing, so both are left
            // null.
            statisticParameters.mStatisticType = null;
            statisticParameters.mWriteInSleepMode = null;
            // The write pointer is read at offset 0x4C, and the size is fixed at 16 * 4094 =
            // 65504. A pointer of 32752 gives 50.0.
            long memoryW = ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(0x4C) & 0xFFFFFFFFL;
            long memorySize = 16 * 4094;
            // The full flag is bit 7 of the byte at 0x4E. A byte of 0x80 reads as -128, and
            // testBit(7) on that value is true, which forces usage to 100.0.
            double memoryUsage = BigInteger.valueOf(ByteBuffer.wrap(data[0]).get(0x4E)).testBit(7) ?
                    100.0 : ((double) memoryW * 100.0 / (double) memorySize);
            statisticParameters.mMemoryUsage = memoryUsage;
            onSuccess(statisticParameters);
        };
        // Block 0 is 0x50 + 0x0F = 95 bytes, enough to reach the six clock bytes at 0x50. Block 1
        // is 0x48 bytes from 0x1800.
        ReadExchangeRequest[] requests = new ReadExchangeRequest[]{
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 0x50 + 0x0F),  // 0: Parameters
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 0x1800, 0x48)     // 1: Configuration
        };
        // The two interface tests are separate ifs. An mExchangeInterface that is neither eiUSB
        // nor eiGATT starts no exchange and reports neither success nor failure.
        if (mDevice.mExchangeInterface == Device.ExchangeInterface.eiUSB) {
            if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
                Intent intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
                return;
            }
            new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
                @Override
                public void onSuccess(byte[][] data) {
                    handler.success(data);
                }

                @Override
                public void onProgress(double progress) {
                }

                @Override
                public void onFail() {
                    StatisticParametersDownloader.this.onFail();
                }
            }.start();
        }
        // The Bluetooth checks run only on the GATT branch, so a USB-attached MAG6_PD is never
        // blocked by Bluetooth being off.
        if (mDevice.mExchangeInterface == Device.ExchangeInterface.eiGATT) {
            if (!BluetoothProvider.CheckBluetoothEnabled()) {
                Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
                return;
            }
            if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {
                Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
                return;
            }
            // A null device here is broadcast as not paired, and the shared decoder is never
            // reached.
            BluetoothDevice bluetoothDevice = mDevice.getBluetoothDevice();
            if (bluetoothDevice == null) {
                Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
                return;
            }
            new BluetoothTaltenorExchangeThread(mContext, bluetoothDevice, requests) {
                @Override
                public void onSuccess(byte[][] data) {
                    handler.success(data);
                }

                @Override
                public void onProgress(double progress) {
                }

                @Override
                public void onFail() {
                    StatisticParametersDownloader.this.onFail();
                }
            }.start();
        }
    }

    /**
     * For MAG6_PD, only the clock and the recording period are written. The configuration word and
     * statistic type in the object are not sent, and they are returned unchanged on success.
     */
    public void setStatisticParametersMAG6PD(final StatisticParameters statisticParameters) {
        // The device receives the phone's current local time in the same six-byte layout the
        // reader parses at offset 0x50.
        byte[] dt = new byte[]{
                (byte) GregorianCalendar.getInstance().get(Calendar.SECOND),
                (byte) GregorianCalendar.getInstance().get(Calendar.MINUTE),
                (byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY),
                (byte) GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH),
                (byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1),
                (byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000)
        };

        // The clock goes to R 80 (0x50), the same offset getStatisticParametersMAG6PD parses.
        WriteExchangeRequest dateTimeRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 80, dt);
        byte[] prd = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        WriteExchangeRequest periodRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 6146, prd);
        // This is a two-entry write list: the clock first, then the period.
        WriteExchangeRequest[] requests = new WriteExchangeRequest[]{

                dateTimeRequest,
                periodRequest,

        };
        // As in the reader, an interface other than eiUSB or eiGATT causes no write and no
        // callback.
        if (mDevice.mExchangeInterface == Device.ExchangeInterface.eiUSB) {
            if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
                Intent intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
                return;
            }
            new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
                @Override
                public void onSuccess(byte[][] data) {
                    StatisticParametersDownloader.this.onSuccess(statisticParameters);
                }

                @Override
                public void onProgress(double progress) {
                }

                @Override
                public void onFail() {
                    StatisticParametersDownloader.this.onFail();
                }
            }.start();
        }
        // The Bluetooth enable, permission and pairing checks apply only to the GATT branch.
        if (mDevice.mExchangeInterface == Device.ExchangeInterface.eiGATT) {
            if (!BluetoothProvider.CheckBluetoothEnabled()) {
                Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
                return;
            }
            if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {
                Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
                return;
            }
            BluetoothDevice bluetoothDevice = mDevice.getBluetoothDevice();
            if (bluetoothDevice == null) {
                Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
                return;
            }
            new BluetoothTaltenorExchangeThread(mContext, bluetoothDevice, requests) {
                @Override
                public void onSuccess(byte[][] data) {
                    StatisticParametersDownloader.this.onSuccess(statisticParameters);
                }

                @Override
                public void onProgress(double progress) {
                }

                @Override
                public void onFail() {
                    StatisticParametersDownloader.this.onFail();
                }
            }.start();
        }
    }

    /**
     * For the M7 mUSB/LE models, the exchange runs over Bluetooth. The clock is a 4-byte local
     * seconds count, the statistic type is bit 13 and the sleep flag is bit 12.
     */
    public void getStatisticParametersIVTM7M7mUSB() {
        if (!BluetoothProvider.CheckBluetoothEnabled()) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // A null device here is broadcast as not paired, and no exchange is started.
        BluetoothDevice bluetoothDevice = mDevice.getBluetoothDevice();
        if (bluetoothDevice == null) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // Block 0 is 64 bytes from R 0, covering the clock at 32 and the size field at 50 to 53.
        // Block 1 is 8 bytes from I 6144.
        ReadExchangeRequest[] requests = new ReadExchangeRequest[]{
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 64),  // 0: Device info, system status, date/time
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6144, 8)          // 1: Config word, auto test period
        };
        new BluetoothTaltenorExchangeThread(mContext, bluetoothDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParameters statisticParameters = new StatisticParameters();
                // The seconds count is at offset 32, where setStatisticParametersIVTM7M7mUSB
                // writes it.
                int parameterOffset = 32;
                statisticParameters.mDatetime = new Date((ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(parameterOffset) & 0xFFFFFFFFL) * 1000
                        - TimeZone.getDefault().getRawOffset());
                // The period is at offset 2 of the block at 6144, which is address 6146, the
                // address the setter writes.
                statisticParameters.mPeriod = ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0xFFFF;
                statisticParameters.mConfigWord = BigInteger
                        .valueOf(ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                // Here the statistic type is bit 13 and the sleep flag is bit 12, as
                // setStatisticParametersIVTM7M7mUSB writes them.
                statisticParameters.mStatisticType = statisticParameters.mConfigWord.testBit(13) ?
                        StatisticParameters.StatisticType.LINEAR : StatisticParameters.StatisticType.CYCLIC;
                statisticParameters.mWriteInSleepMode = statisticParameters.mConfigWord.testBit(12);
                // The write pointer is at offset 24 and the size at offset 50, both unsigned. Bit
                // 8 of the 16-bit status at 28 forces 100.0.
                long memoryW = ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(24) & 0xFFFFFFFFL;
                long memorySize = ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(50) & 0xFFFFFFFFL;
                double memoryUsage = BigInteger.valueOf(ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getShort(28)).testBit(8) ?
                        100.0 : ((double) memoryW * 100.0 / (double) memorySize);
                statisticParameters.mMemoryUsage = memoryUsage;
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * For the M7 mUSB/LE models, bits 13 and 12 are updated from the object, and the clock is then
     * written as local seconds along with the configuration word and period.
     */
    public void setStatisticParametersIVTM7M7mUSB(final StatisticParameters statisticParameters) {
        if (!BluetoothProvider.CheckBluetoothEnabled()) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        BluetoothDevice bluetoothDevice = mDevice.getBluetoothDevice();
        if (bluetoothDevice == null) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // Only CYCLIC clears bit 13. Any other value, null included, sets it. The sleep condition
        // that follows unboxes mWriteInSleepMode, so that value must not be null.
        if (statisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC) {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(13);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(13);
        }
        if (statisticParameters.mWriteInSleepMode) {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(12);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(12);
        }

        // The raw zone offset is added to UTC milliseconds and the result divided by 1000, which
        // mirrors the subtraction in the reader. The int cast keeps the low 32 bits, which the
        // reader masks back as unsigned.
        int currentDateTime = (int) ((Calendar.getInstance().getTime().getTime() + TimeZone.getDefault().getRawOffset()) / 1000);
        byte[] dt = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(currentDateTime).array();
        // The clock goes to R 32, the configuration word to I 6144 and the period to I 6146,
        // matching the reader.
        WriteExchangeRequest dateTimeRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 32, dt);
        byte[] cw = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mConfigWord.shortValue()).array();
        WriteExchangeRequest configWordRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 6144, cw);
        byte[] prd = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        WriteExchangeRequest periodRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 6146, prd);
        WriteExchangeRequest[] requests = new WriteExchangeRequest[]{

                dateTimeRequest,
                configWordRequest,
                periodRequest

        };
        new BluetoothTaltenorExchangeThread(mContext, bluetoothDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * For the TTM-2-02 over USB, ten small reads each fetch one field. The clock uses the six-byte
     * calendar layout, and memory usage comes from the last free record pointer.
     */
    public void getStatisticParametersTTM_2_02_mUSB() {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // onSuccess picks results by these indices, so the order of this array must stay fixed.
        ReadExchangeRequest[] requests = new ReadExchangeRequest[]{
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 4),            // 0: Address memory last recorded series
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 4, 4),            // 1: Address start memory
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 26, 2),           // 2: Memory status
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 34, 4),           // 3: Size memory
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 20, 4),           // 4: Address memory last free record
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 28, 6),           // 5: Date, time
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6146, 2),         // 6: Auto test period
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 27, 1),           // 7: Select mode
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6145, 1),         // 8: AutoStartTime
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 6144, 2)          // 9: Config word
        };
        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParameters statisticParameters = new StatisticParameters();
                // The clock bytes come from data[5], read at R 28, the address
                // setStatisticParametersTTM_2_02_mUSB writes. The layout is second, minute, hour,
                // day, month counted from 1, and years after 2000.
                Calendar autoTestStartTime = GregorianCalendar.getInstance();
                autoTestStartTime.set(Calendar.SECOND, data[5][0]);
                autoTestStartTime.set(Calendar.MINUTE, data[5][1]);
                autoTestStartTime.set(Calendar.HOUR_OF_DAY, data[5][2]);
                autoTestStartTime.set(Calendar.DAY_OF_MONTH, data[5][3]);
                autoTestStartTime.set(Calendar.MONTH, data[5][4] - 1);
                autoTestStartTime.set(Calendar.YEAR, 2000 + data[5][5]);
                statisticParameters.mDatetime = autoTestStartTime.getTime();
                // The period is read from I 6146 as an unsigned 16-bit value, so {0xFF, 0xFF}
                // gives 65535.
                statisticParameters.mPeriod = (int) (ByteBuffer.wrap(data[6]).order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0xFFFF);
                statisticParameters.mConfigWord = BigInteger
                        .valueOf(ByteBuffer.wrap(data[9]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                statisticParameters.mStatisticType = statisticParameters.mConfigWord.testBit(8) ?
                        StatisticParameters.StatisticType.LINEAR : StatisticParameters.StatisticType.CYCLIC;
                statisticParameters.mWriteInSleepMode = statisticParameters.mConfigWord.testBit(10);
                // Usage is the last free record pointer from data[4] divided by the memory size
                // from data[3]. A pointer of 300 with a size of 1200 gives 25.0.
                long memoryW = ByteBuffer.wrap(data[4]).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                long memorySize = ByteBuffer.wrap(data[3]).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                // If bit 8 of the status word from R 26 is set, usage is forced to 100.0.
                double memoryUsage = BigInteger.valueOf(ByteBuffer.wrap(data[2]).order(ByteOrder.LITTLE_ENDIAN).getShort(0)).testBit(8) ?
                        100.0 : ((double) memoryW * 100.0 / (double) memorySize);
                statisticParameters.mMemoryUsage = memoryUsage;
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * For the TTM-2-02 over USB, bit 8 is updated from mStatisticType, and the clock,
     * configuration word and period are then written. Bit 10 is sent as it is, because the word is
     * only changed at bit 8.
     */
    public void setStatisticParametersTTM_2_02_mUSB(final StatisticParameters statisticParameters) {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }

        // Only CYCLIC clears bit 8. Any other value, null included, sets it.
        if (statisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC) {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(8);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(8);
        }

        byte[] dt = new byte[]{
                (byte) GregorianCalendar.getInstance().get(Calendar.SECOND),
                (byte) GregorianCalendar.getInstance().get(Calendar.MINUTE),
                (byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY),
                (byte) GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH),
                (byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1),
                (byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000)
        };

        // The clock goes to R 28, the configuration word to I 6144 and the period to I 6146, the
        // same addresses the reader fetches as data[5], data[9] and data[6].
        WriteExchangeRequest dateTimeRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 28, dt);
        byte[] cw = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mConfigWord.shortValue()).array();
        WriteExchangeRequest configWordRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 6144, cw);
        byte[] prd = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        WriteExchangeRequest periodRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 6146, prd);
        WriteExchangeRequest[] requests = new WriteExchangeRequest[]{

                dateTimeRequest,
                configWordRequest,
                periodRequest

        };
        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * For the TTM-2-01T over USB, two 37-byte blocks are read. The clock is a seconds count from a
     * fixed epoch, and usage is measured against a fixed capacity.
     */
    public void getStatisticParametersTTM_2_01T() {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        ReadExchangeRequest[] requests = new ReadExchangeRequest[]{
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 20 + 12 + 5),   // 0: Date/time
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 0, 12 + 16 + 9)   // 1: Memory pointer, period, config word
        };
        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParameters statisticParameters = new StatisticParameters();
                // The 4-byte seconds count is at offset 28 and is masked to unsigned. Bytes {0xFF,
                // 0xFF, 0xFF, 0xFF} give 4294967295, not -1.
                int timeOffset = 28;
                long dt = ByteBuffer.wrap(data[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(timeOffset) & 0x00000000FFFFFFFFL;
                // device time counts seconds from 2000-01-01 00:00 UTC+3
                statisticParameters.mDatetime = new Date(946674000000L + dt * 1000);
                // The period is read as a 4-byte int at I 4. The setter writes only the low two
                // bytes there, which in little-endian order are the first two.
                statisticParameters.mPeriod = ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
                // This reads 8 bytes at I 24, bytes 24 to 31, as a long. The setter writes the low
                // two bytes at I 24, so bits 8 and 10 fall inside the part it writes.
                statisticParameters.mConfigWord = BigInteger
                        .valueOf(ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getLong(24));
                statisticParameters.mStatisticType = statisticParameters.mConfigWord.testBit(8) ?
                        StatisticParameters.StatisticType.LINEAR : StatisticParameters.StatisticType.CYCLIC;
                // Bit 8 selects LINEAR, and bit 10 gives mWriteInSleepMode, the same positions as
                // the M7-1 and TTM-2-02 decoders.
                statisticParameters.mWriteInSleepMode = statisticParameters.mConfigWord.testBit(10);
                // The write pointer is the int at I 0 and is divided by a fixed 63488. A pointer
                // of 31744 gives 50.0. No status flag is consulted in this layout.
                long memoryW = ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                BigInteger.valueOf(ByteBuffer.wrap(data[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(12));
                // This is a plain double division, so the result grows with the pointer and has no
                // forced 100.0 case.
                double memoryUsage = (double) memoryW * 100.0 / (double) 63488;
                statisticParameters.mMemoryUsage = memoryUsage;
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * For the TTM-2-01T over USB, bit 8 is updated, and the clock, configuration word and period
     * are then written at the offsets the reader uses.
     */
    public void setStatisticParametersTTM_2_01T(final StatisticParameters statisticParameters) {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            Intent intent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return;
        }
        // Only CYCLIC clears bit 8. Any other value, null included, sets it.
        if (statisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC) {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(8);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(8);
        }
        // Subtracting the same epoch constant the reader adds, then dividing by 1000, gives the
        // device's seconds count. The int cast keeps the low 32 bits, which the reader masks back
        // as unsigned.
        int currentDateTime = (int) ((Calendar.getInstance().getTime().getTime() - 946674000000L) / 1000);
        // The count is written little-endian at R 28, the offset the reader decodes.
        byte[] dt = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(currentDateTime).array();
        WriteExchangeRequest dateTimeRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 28, dt);
        byte[] cw = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mConfigWord.shortValue()).array();
        // The configuration word goes to I 24 and the period to I 4. Since the reader's block 1
        // starts at I 0, these are exactly the offsets it decodes.
        WriteExchangeRequest configWordRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 24, cw);
        byte[] prd = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        WriteExchangeRequest periodRequest = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 4, prd);
        WriteExchangeRequest[] requests = new WriteExchangeRequest[]{

                dateTimeRequest,
                configWordRequest,
                periodRequest

        };
        new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {
            @Override
            public void onSuccess(byte[][] data) {
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFail() {
                StatisticParametersDownloader.this.onFail();
            }
        }.start();
    }

    /**
     * This is a callback for decoded exchange data. getStatisticParametersMAG6PD uses it to share
     * one decoder between its USB and Bluetooth exchanges.
     */
    interface ExchangeSuccessHandler {
        void success(byte[][] data);
    }

    /**
     * This is called when an exchange fails or when the model type has no branch. Precondition
     * failures do not call it, because those are reported only by broadcast.
     */
    public abstract void onFail();

    /**
     * On a read, this receives a newly decoded object. On a write, it receives the object that was
     * passed in, with mConfigWord already holding the bits that were sent.
     */
    public abstract void onSuccess(StatisticParameters statisticParameters);
}
