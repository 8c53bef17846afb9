/*
 * Reads a block of a connected device's F memory, or clears fields in its R memory and writes the
 * current clock there, over USB or Bluetooth depending on the device type code carried in an
 * Intent. Each public entry point copies the Device and UsbDevice extras into fields, switches on
 * the type code and calls one private routine for that model family. Each routine first checks the
 * link (adapter on, permission, paired or permitted device); if a check fails it broadcasts an
 * error action and returns. Otherwise it builds read or write requests and starts an exchange
 * thread. The thread's results reach the subclass through the three abstract callbacks.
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
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Subclasses decide what to do with results by implementing onSuccess, onFail and onProgress. One
 * instance can serve many calls, but each call to getStatistic or resetStatistic overwrites
 * mDevice and mUsbDevice. The private routines read these fields before they start their thread,
 * and the thread gets the device object in its constructor. So a later call on the same instance
 * replaces the fields without touching a thread that has already started.
 */
public abstract class StatisticDownloader {

    /**
     * Supplies the package name for error broadcasts, sends them, is passed to the permission
     * checks and is handed to every exchange thread.
     */
    private Context mContext;

    /**
     * Replaced on each public call from the Intent. Its mType selects the routine, and the
     * routines read mMAC, getBluetoothDevice() or mExchangeInterface from it.
     */
    private Device mDevice;
    /**
     * Null when the Intent has no UsbDevice extra, since getParcelableExtra returns null for a
     * missing key. Only the USB routines pass it on; the Bluetooth routines never read it.
     */
    private UsbDevice mUsbDevice;

    /**
     * Only stores the context. No device is touched until getStatistic or resetStatistic is
     * called.
     */
    public StatisticDownloader(Context context) {
        mContext = context;
    }

    /**
     * Receives only the first row of the exchange thread's byte[][] result. For the get routines
     * this is the data read. For the reset routines it is whatever that first row holds after the
     * writes.
     */
    public abstract void onSuccess(byte[] responseData);

    /**
     * Called when an exchange thread reports failure, or when the type code matches no case. It is
     * not called when a link check fails: those paths only broadcast an error action and return,
     * so a subclass waiting on a callback gets none in that case.
     */
    public abstract void onFail();

    /**
     * Fed by every read routine. The reset routines leave their thread's progress callback empty,
     * except resetStatisticMAG6PD over GATT, which forwards it.
     */
    public abstract void onProgress(double percent);

    /**
     * The Intent must carry a Device extra keyed by Device's class name; without it mDevice is
     * null and reading mType throws NullPointerException. The DeviceInformation extra is read here
     * but used only by the chosen routine, to work out how much to read. If it is missing, that
     * routine fails on its first access to info. The method returns as soon as the thread starts,
     * before any data arrives.
     */
    public void getStatistic(Intent intent){
        mDevice = (Device) intent.getSerializableExtra(Device.class.getName());

        mUsbDevice = intent.getParcelableExtra(UsbDevice.class.getName());

        DeviceInformation deviceInformation = (DeviceInformation) intent.getSerializableExtra(DeviceInformation.class.getName());

        int deviceType = mDevice.mType;

        // The MSPHID types read like the other R types but are cleared by a different routine in
        // resetStatistic. Any type not listed here goes straight to onFail.
        switch (deviceType) {

            case DeviceFactory.IVTM7_M7_1:
            case DeviceFactory.IVTM7_M7D_1:
            case DeviceFactory.IVTM7_M7_1_LE:
            case DeviceFactory.IVTM7_M7D_1_LE:
                getStatisticIVTM7M71(deviceInformation);
                break;
            case DeviceFactory.IVTM7_M7:
            case DeviceFactory.IVTM7_M7D:
                getStatisticIVTM7M7(deviceInformation);
                break;
            case DeviceFactory.IVTM7_R02:
            case DeviceFactory.IVTM7_R02D:
            case DeviceFactory.IVTM7_R03:
            case DeviceFactory.IVTM7_R03D:
            case DeviceFactory.IVTM7_R02_MSPHID:
            case DeviceFactory.IVTM7_R02D_MSPHID:
            case DeviceFactory.IVTM7_R03_MSPHID:
            case DeviceFactory.IVTM7_R03D_MSPHID:
                getStatisticIVTM7R(deviceInformation);
                break;
            case DeviceFactory.IVTM7_M2V:
            case DeviceFactory.IVTM7_M2DV:
                getStatisticIVTM7M2V(deviceInformation);
                break;
            case DeviceFactory.MAG6_PD:
                getStatisticMAG6PD(deviceInformation);
                break;
            // The four mUSB codes have separate case labels but all reach the same Bluetooth
            // routine.
            case DeviceFactory.IVTM7_M7_mUSB:
                getStatisticIVTM7M7mUSB(deviceInformation);
                break;
            case DeviceFactory.IVTM7_M7D_mUSB:
                getStatisticIVTM7M7mUSB(deviceInformation);
                break;
            case DeviceFactory.IVTM7_M7_mUSB_LE:
                getStatisticIVTM7M7mUSB(deviceInformation);
                break;
            case DeviceFactory.IVTM7_M7D_mUSB_LE:
                getStatisticIVTM7M7mUSB(deviceInformation);
                break;
            case DeviceFactory.TTM_2_02_mUSB:
                getStatisticTTM_2_02_mUSB(deviceInformation);
                break;
            case DeviceFactory.TTM_2_01_T:
                getStatisticTTM_2_01_T(deviceInformation);
                break;
            // An unrecognised type code fails through the subclass callback, not through a
            // broadcast.
            default:
                onFail();
                break;
        }
    }

    /**
     * Same Intent layout as getStatistic, but no DeviceInformation is read, because the reset
     * routines write fixed values plus the current time. A missing Device extra throws
     * NullPointerException at mType.
     */
    public void resetStatistic(Intent intent){
        mDevice = (Device) intent.getSerializableExtra(Device.class.getName());

        mUsbDevice = intent.getParcelableExtra(UsbDevice.class.getName());

        int deviceType = mDevice.mType;

        // Unlike getStatistic, the MSPHID variants are routed apart from the plain R types,
        // because their reset writes the time in a different format.
        switch(deviceType){

            case DeviceFactory.IVTM7_M7_1:
            case DeviceFactory.IVTM7_M7D_1:
            case DeviceFactory.IVTM7_M7_1_LE:
            case DeviceFactory.IVTM7_M7D_1_LE:
                resetStatisticIVTM7M71();
                break;
            case DeviceFactory.IVTM7_M7:
            case DeviceFactory.IVTM7_M7D:
                resetStatisticIVTM7M7();
                break;
            case DeviceFactory.IVTM7_R02:
            case DeviceFactory.IVTM7_R02D:
            case DeviceFactory.IVTM7_R03:
            case DeviceFactory.IVTM7_R03D:
                resetStatisticIVTM7R();
                break;
            case DeviceFactory.IVTM7_R02_MSPHID:
            case DeviceFactory.IVTM7_R02D_MSPHID:
            case DeviceFactory.IVTM7_R03_MSPHID:
            case DeviceFactory.IVTM7_R03D_MSPHID:
                resetStatisticIVTM7R_MSPHID();
                break;
            case DeviceFactory.IVTM7_M2V:
            case DeviceFactory.IVTM7_M2DV:
                resetStatisticIVTM7M2V();
                break;
            case DeviceFactory.MAG6_PD:
                resetStatisticMAG6PD();
                break;
            case DeviceFactory.IVTM7_M7_mUSB:
                resetStatisticIVTM7M7mUSB();
                break;
            case DeviceFactory.IVTM7_M7D_mUSB:
                resetStatisticIVTM7M7mUSB();
                break;
            case DeviceFactory.IVTM7_M7_mUSB_LE:
                resetStatisticIVTM7M7mUSB();
                break;
            case DeviceFactory.IVTM7_M7D_mUSB_LE:
                resetStatisticIVTM7M7mUSB();
                break;
            case DeviceFactory.TTM_2_02_mUSB:
                resetStatisticTTM_2_02_mUSB();
                break;
            case DeviceFactory.TTM_2_01_T:
                resetStatisticTTM_2_01_T();
                break;
            default:
                onFail();
                break;
        }
    }

    /**
     * Reads over Bluetooth, using the device object that mDevice itself returns. The checks run in
     * a fixed order: adapter on, then permission, then device present. The first failure decides
     * which error action is broadcast.
     */
    private void getStatisticIVTM7M71(DeviceInformation info) {

        if (!BluetoothProvider.CheckBluetoothEnabled()) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

            // setPackage limits the broadcast to receivers inside this app's own package.
            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        // A null result means no device could be produced for this entry, and the routine reports
        // it as not paired.
        BluetoothDevice btDevice = mDevice.getBluetoothDevice();

        if (btDevice == null) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        // The read length depends on bit 8 of the error word. With mErrorWord = 0x100 the bit is
        // set and mStatisticSize is used; with 0x000 it is clear and mWriteAddr is used instead.
        long readStatisticSize = info.mErrorWord.testBit(8) ?
                info.mStatisticSize :
                info.mWriteAddr;

        // A single read of F memory starting at address 0, covering the length chosen above.
        ReadExchangeRequest exRequest = new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, readStatisticSize);

        // Inside the anonymous subclass, a plain onFail() would call the thread's own method. The
        // StatisticDownloader.this qualifier is what routes each callback back to this downloader.
        BluetoothTaltenorExchangeThread exThread = new BluetoothTaltenorExchangeThread(mContext, btDevice, exRequest) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                // The thread hands back a byte[][]; only index 0 reaches the subclass.
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            @Override
            public void onProgress(double progress) {
                StatisticDownloader.this.onProgress(progress);
            }
        };

        // start() runs the exchange on a new thread, so this method returns immediately and the
        // results arrive later through the callbacks.
        exThread.start();
    }

    /**
     * Same read as the M7_1 routine, but the Bluetooth device is found by searching bonded devices
     * for mDevice.mMAC instead of asking mDevice for it.
     */
    private void getStatisticIVTM7M7(DeviceInformation info) {

        if (!BluetoothProvider.CheckBluetoothEnabled()) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        // Null here means no bonded device matched the stored MAC, which is reported as not
        // paired.
        BluetoothDevice btDevice = BluetoothProvider.SearchForBondedDevice(mDevice.mMAC);

        if (btDevice == null) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        long readStatisticSize = info.mErrorWord.testBit(8) ?
                info.mStatisticSize :
                info.mWriteAddr;

        ReadExchangeRequest exRequest = new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, readStatisticSize);

        BluetoothTaltenorExchangeThread exThread = new BluetoothTaltenorExchangeThread(mContext, btDevice, exRequest) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            @Override
            public void onProgress(double progress) {
                StatisticDownloader.this.onProgress(progress);
            }
        };

        exThread.start();
    }

    /**
     * USB read shared by the plain and MSPHID R types. Only the USB permission is checked before
     * the read.
     */
    private void getStatisticIVTM7R(DeviceInformation info) {

        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        // This family tests bit 4, not bit 8. With mErrorWord = 0x10 the read uses mStatisticSize;
        // with 0x00 it uses mWriteAddr.
        long readStatisticSize = info.mErrorWord.testBit(4) ?
                info.mStatisticSize :
                info.mWriteAddr;

        ReadExchangeRequest exRequest = new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, readStatisticSize);

        // The USB exchange thread takes the UsbDevice from the Intent, not a Bluetooth device.
        UsbTaltenorExchangeThread exThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice, exRequest) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            @Override
            public void onProgress(double progress) {
                StatisticDownloader.this.onProgress(progress);
            }
        };

        exThread.start();
    }

    /**
     * USB read for the M2V family; the length rule tests bit 8, as the Bluetooth M7 routines do.
     */
    private void getStatisticIVTM7M2V(DeviceInformation info) {

        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        long readStatisticSize = info.mErrorWord.testBit(8) ?
                info.mStatisticSize :
                info.mWriteAddr;

        ReadExchangeRequest exRequest = new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, readStatisticSize);

        UsbTaltenorExchangeThread exThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice, exRequest) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            @Override
            public void onProgress(double progress) {
                StatisticDownloader.this.onProgress(progress);
            }
        };

        exThread.start();
    }

    /**
     * This model can be reached over USB or GATT. The read length is worked out once, before the
     * branch, so both transports read the same range.
     */
    private void getStatisticMAG6PD(DeviceInformation info) {

        // Bit 7 decides here: mErrorWord = 0x80 selects mStatisticSize, 0x00 selects mWriteAddr.
        long readStatisticSize = info.mErrorWord.testBit(7) ?
                info.mStatisticSize :
                info.mWriteAddr;

        // The two transport checks are separate if statements, not if/else. If mExchangeInterface
        // is neither eiUSB nor eiGATT, the method ends with no thread, no broadcast and no
        // callback.
        if (mDevice.mExchangeInterface == Device.ExchangeInterface.eiUSB) {

            if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

                Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

                deviceErrorIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(deviceErrorIntent);

                return;
            }

            ReadExchangeRequest exRequest = new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, readStatisticSize);

            UsbTaltenorExchangeThread exThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice, exRequest) {

                @Override
                public void onFail() {
                    StatisticDownloader.this.onFail();
                }

                @Override
                public void onSuccess(byte[][] responseData) {
                    StatisticDownloader.this.onSuccess(responseData[0]);
                }

                @Override
                public void onProgress(double progress) {
                    StatisticDownloader.this.onProgress(progress);
                }
            };

            exThread.start();
        }

        // The GATT path checks only that the adapter is on and that a device exists; no Bluetooth
        // permission check is made before connecting.
        if (mDevice.mExchangeInterface == Device.ExchangeInterface.eiGATT) {

            if (!BluetoothProvider.CheckBluetoothEnabled()) {

                Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

                deviceErrorIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(deviceErrorIntent);

                return;
            }

            BluetoothDevice btDevice = mDevice.getBluetoothDevice();

            if (btDevice == null) {

                Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

                deviceErrorIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(deviceErrorIntent);

                return;
            }

            ReadExchangeRequest exRequest = new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, readStatisticSize);

            BluetoothTaltenorExchangeThread exThread = new BluetoothTaltenorExchangeThread(mContext, btDevice, exRequest) {

                @Override
                public void onFail() {
                    StatisticDownloader.this.onFail();
                }

                @Override
                public void onSuccess(byte[][] responseData) {
                    StatisticDownloader.this.onSuccess(responseData[0]);
                }

                @Override
                public void onProgress(double progress) {
                    StatisticDownloader.this.onProgress(progress);
                }
            };

            exThread.start();
        }
    }

    /**
     * Reads over Bluetooth even though the type codes routed here say mUSB. It checks the adapter
     * and the device but not the Bluetooth permission, unlike the M7 read routines.
     */
    private void getStatisticIVTM7M7mUSB(DeviceInformation info) {

        if (!BluetoothProvider.CheckBluetoothEnabled()) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        BluetoothDevice btDevice = mDevice.getBluetoothDevice();

        if (btDevice == null) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        long readStatisticSize = info.mErrorWord.testBit(8) ?
                info.mStatisticSize :
                info.mWriteAddr;

        ReadExchangeRequest exRequest = new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, readStatisticSize);

        BluetoothTaltenorExchangeThread exThread = new BluetoothTaltenorExchangeThread(mContext, btDevice, exRequest) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            @Override
            public void onProgress(double progress) {
                StatisticDownloader.this.onProgress(progress);
            }
        };

        exThread.start();
    }

    /**
     * Same USB read and bit 8 rule as the other families, but the read starts at F address 512
     * instead of 0, still covering readStatisticSize from there.
     */
    private void getStatisticTTM_2_02_mUSB(DeviceInformation info) {

        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        long readStatisticSize = info.mErrorWord.testBit(8) ?
                info.mStatisticSize :
                info.mWriteAddr;

        // The start address is the only difference from the TTM_2_01_T read below.
        ReadExchangeRequest exRequest = new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 512, readStatisticSize);

        UsbTaltenorExchangeThread exThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice, exRequest) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            @Override
            public void onProgress(double progress) {
                StatisticDownloader.this.onProgress(progress);
            }
        };

        exThread.start();
    }

    /**
     * USB read from address 0, with the length chosen by bit 8 of the error word.
     */
    private void getStatisticTTM_2_01_T(DeviceInformation info) {

        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        long readStatisticSize = info.mErrorWord.testBit(8) ?
                info.mStatisticSize :
                info.mWriteAddr;

        ReadExchangeRequest exRequest = new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, readStatisticSize);

        UsbTaltenorExchangeThread exThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice, exRequest) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            @Override
            public void onProgress(double progress) {
                StatisticDownloader.this.onProgress(progress);
            }
        };

        exThread.start();
    }

    /**
     * Writes three R memory fields over Bluetooth: two zero bytes at 28, four zero bytes at 24,
     * and a six-byte date at 30. There is no permission check, only the adapter and device checks.
     */
    private void resetStatisticIVTM7M71() {

        if (!BluetoothProvider.CheckBluetoothEnabled()) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        BluetoothDevice btDevice = mDevice.getBluetoothDevice();

        if (btDevice == null) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        // ByteBuffer with little-endian order turns the short 0 into the two bytes {0x00, 0x00}.
        byte[] writeStatValue = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
        WriteExchangeRequest writeStat = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 28, writeStatValue);

        byte[] currentTimeValue = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
        WriteExchangeRequest currentTime = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 24, currentTimeValue);

        // The six bytes are second, minute, hour (0 to 23), day of month, month and year minus
        // 2000. Calendar.MONTH counts from 0, so January gives 0 and is written as 1. At 13:07:45
        // the first three bytes are 45, 7 and 13.
        byte[] dateValue = new byte[] {
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.SECOND),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.MINUTE),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.HOUR_OF_DAY),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.DAY_OF_MONTH),
                (byte) (GregorianCalendar.getInstance().get(GregorianCalendar.MONTH) + 1),
                (byte) (GregorianCalendar.getInstance().get(GregorianCalendar.YEAR) - 2000)
        };

        WriteExchangeRequest date = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 30, dateValue);

        // The requests are handed to the thread in this order: the two zero fields first, then the
        // date.
        WriteExchangeRequest[] writeRequests = new WriteExchangeRequest[] {

                writeStat,
                currentTime,
                date
        };

        BluetoothTaltenorExchangeThread exThread = new BluetoothTaltenorExchangeThread(mContext, btDevice, writeRequests) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            // Write progress is dropped: this override does nothing, so the subclass's onProgress
            // is not called during a reset.
            @Override
            public void onProgress(double progress) {

            }
        };

        exThread.start();
    }

    /**
     * Writes over Bluetooth to a device found by bonded-device search on mMAC. It writes two zero
     * bytes at R 14, two zero bytes at R 16, then the six-byte date at R 20.
     */
    private void resetStatisticIVTM7M7() {

        if (!BluetoothProvider.CheckBluetoothEnabled()) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        BluetoothDevice btDevice = BluetoothProvider.SearchForBondedDevice(mDevice.mMAC);

        if (btDevice == null) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        // The fields at 14 and 16 are each two bytes wide, so each is zeroed with a short.
        byte[] writeAddrVal = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
        WriteExchangeRequest writeAddr = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 14, writeAddrVal);

        byte[] readAddrVal = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
        WriteExchangeRequest readAddr = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 16, readAddrVal);

        // Same second-to-year byte layout as the other six-byte date writes, placed at address 20
        // for this model.
        byte[] dateValue = new byte[] {
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.SECOND),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.MINUTE),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.HOUR_OF_DAY),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.DAY_OF_MONTH),
                (byte) (GregorianCalendar.getInstance().get(GregorianCalendar.MONTH) + 1),
                (byte) (GregorianCalendar.getInstance().get(GregorianCalendar.YEAR) - 2000)
        };

        WriteExchangeRequest date = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 20, dateValue);

        WriteExchangeRequest[] writeRequests = new WriteExchangeRequest[] {

                writeAddr,
                readAddr,
                date
        };

        BluetoothTaltenorExchangeThread exThread = new BluetoothTaltenorExchangeThread(mContext, btDevice, writeRequests) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            @Override
            public void onProgress(double progress) {

            }
        };

        exThread.start();
    }

    /**
     * USB reset for the plain R types: one zero byte at R 30, four zero bytes at R 20, and the
     * six-byte date at R 24.
     */
    private void resetStatisticIVTM7R() {

        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        // A one-byte buffer holds the single byte 0; byte order has no effect on one byte.
        byte[] writeAddrVal = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).array();
        WriteExchangeRequest writeAddr = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 30, writeAddrVal);

        byte[] readAddrVal = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
        WriteExchangeRequest readAddr = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 20, readAddrVal);

        byte[] dateValue = new byte[] {
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.SECOND),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.MINUTE),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.HOUR_OF_DAY),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.DAY_OF_MONTH),
                (byte) (GregorianCalendar.getInstance().get(GregorianCalendar.MONTH) + 1),
                (byte) (GregorianCalendar.getInstance().get(GregorianCalendar.YEAR) - 2000)
        };

        // The date goes to 24 here, between the other two fields, not after them.
        WriteExchangeRequest date = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 24, dateValue);

        WriteExchangeRequest[] writeRequests = new WriteExchangeRequest[] {
            writeAddr,
            readAddr,
            date
        };

        UsbTaltenorExchangeThread exThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice, writeRequests) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            @Override
            public void onProgress(double progress) {

            }
        };

        exThread.start();
    }

    /**
     * USB reset for the MSPHID R types. It zeroes one byte at R 28 and four bytes at R 20, then
     * writes the time as a four-byte seconds count at R 24, not as six calendar bytes.
     */
    private void resetStatisticIVTM7R_MSPHID() {

        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        byte[] writeAddrVal = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).array();
        WriteExchangeRequest writeAddr = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 28, writeAddrVal);

        byte[] readAddrVal = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
        WriteExchangeRequest readAddr = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 20, readAddrVal);

        // local time in seconds since the Unix epoch
        int currentDate = (int) ((Calendar.getInstance().getTime().getTime() + TimeZone.getDefault().getRawOffset()) / 1000);

        // getRawOffset leaves out daylight saving, so only the standard offset is added. A zone
        // with a +3 hour raw offset adds 10,800,000 ms, which is 10,800 s. The int is written low
        // byte first: 0x01020304 becomes 04 03 02 01.
        byte[] dateValue = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(currentDate).array();

        WriteExchangeRequest date = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 24, dateValue);

        WriteExchangeRequest[] writeRequests = new WriteExchangeRequest[] {
                writeAddr,
                readAddr,
                date
        };

        UsbTaltenorExchangeThread exThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice, writeRequests) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            @Override
            public void onProgress(double progress) {

            }
        };

        exThread.start();
    }

    /**
     * USB reset for M2V: two zero bytes at R 28, four zero bytes at R 24, and the six-byte date at
     * R 30.
     */
    private void resetStatisticIVTM7M2V() {

        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        // Two zero bytes, written as a little-endian short.
        byte[] writeAddrVal = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
        WriteExchangeRequest writeAddr = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 28, writeAddrVal);

        byte[] readAddrVal = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
        WriteExchangeRequest readAddr = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 24, readAddrVal);

        byte[] dateValue = new byte[] {
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.SECOND),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.MINUTE),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.HOUR_OF_DAY),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.DAY_OF_MONTH),
                (byte) (GregorianCalendar.getInstance().get(GregorianCalendar.MONTH) + 1),
                (byte) (GregorianCalendar.getInstance().get(GregorianCalendar.YEAR) - 2000)
        };

        WriteExchangeRequest date = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 30, dateValue);

        WriteExchangeRequest[] writeRequests = new WriteExchangeRequest[] {

                writeAddr,
                readAddr,
                date
        };

        UsbTaltenorExchangeThread exThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice, writeRequests) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            @Override
            public void onProgress(double progress) {

            }
        };

        exThread.start();
    }

    /**
     * The three writes are two zero bytes at R 78, two zero bytes at R 76, and the six-byte date
     * at R 80. They are built before the transport branch, so both transports send the same array.
     */
    private void resetStatisticMAG6PD() {

        byte[] writeStatValue = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
        WriteExchangeRequest writeStat = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 78, writeStatValue);

        byte[] valueWordValue = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
        WriteExchangeRequest valueWord = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 76, valueWordValue);

        byte[] dateValue = new byte[] {
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.SECOND),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.MINUTE),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.HOUR_OF_DAY),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.DAY_OF_MONTH),
                (byte) (GregorianCalendar.getInstance().get(GregorianCalendar.MONTH) + 1),
                (byte) (GregorianCalendar.getInstance().get(GregorianCalendar.YEAR) - 2000)
        };

        WriteExchangeRequest date = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 80, dateValue);


        WriteExchangeRequest[] writeRequests = new WriteExchangeRequest[] {

                writeStat,
                valueWord,
                date
        };

        // USB path: a permission check, then a thread whose progress callback is empty.
        if (mDevice.mExchangeInterface == Device.ExchangeInterface.eiUSB) {

            if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

                Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

                deviceErrorIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(deviceErrorIntent);

                return;
            }

            UsbTaltenorExchangeThread exThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice, writeRequests) {

                @Override
                public void onFail() {
                    StatisticDownloader.this.onFail();
                }

                @Override
                public void onSuccess(byte[][] responseData) {
                    StatisticDownloader.this.onSuccess(responseData[0]);
                }

                @Override
                public void onProgress(double progress) {

                }
            };

            exThread.start();
        }

        // GATT path: the adapter and device checks, then a thread that, unlike the USB path,
        // forwards progress. If neither interface matches, the method returns without any callback
        // or broadcast.
        if (mDevice.mExchangeInterface == Device.ExchangeInterface.eiGATT) {

            if (!BluetoothProvider.CheckBluetoothEnabled()) {

                Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

                deviceErrorIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(deviceErrorIntent);

                return;
            }

            BluetoothDevice btDevice = mDevice.getBluetoothDevice();

            if (btDevice == null) {

                Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

                deviceErrorIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(deviceErrorIntent);

                return;
            }

            BluetoothTaltenorExchangeThread exThread = new BluetoothTaltenorExchangeThread(mContext, btDevice, writeRequests) {

                @Override
                public void onFail() {
                    StatisticDownloader.this.onFail();
                }

                @Override
                public void onSuccess(byte[][] responseData) {
                    StatisticDownloader.this.onSuccess(responseData[0]);
                }

                @Override
                public void onProgress(double progress) {
                    StatisticDownloader.this.onProgress(progress);
                }
            };

            exThread.start();
        }
    }

    /**
     * Bluetooth reset for the mUSB codes. It makes all three checks, including the Bluetooth
     * permission that the matching read routine leaves out. It then writes two bytes at R 28, four
     * zero bytes at R 24, and the local time in seconds at R 32.
     */
    private void resetStatisticIVTM7M7mUSB() {

        if (!BluetoothProvider.CheckBluetoothEnabled()) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        if (!BluetoothProvider.CheckBluetoothPermissions(mContext)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        BluetoothDevice btDevice = mDevice.getBluetoothDevice();

        if (btDevice == null) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        // Clearing bit 8 of zero still gives zero, so diag.shortValue() is 0 and two zero bytes
        // are written at 28.
        BigInteger diag = BigInteger.ZERO.clearBit(8);

        byte[] writeStatValue = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(diag.shortValue()).array();
        WriteExchangeRequest writeStat = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 28, writeStatValue);

        // Four zero bytes at R 24.
        byte[] readAddrTimeValue = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
        WriteExchangeRequest readAddrTime = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 24, readAddrTimeValue);

        // local time in seconds since the Unix epoch
        int currentTimeValue =  (int) ((Calendar.getInstance().getTime().getTime() + TimeZone.getDefault().getRawOffset()) / 1000);
        // The seconds count is stored low byte first in four bytes, matching the layout of the
        // MSPHID reset but at address 32.
        byte[] currentTimeArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(currentTimeValue).array();

        WriteExchangeRequest currentTime = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 32, currentTimeArray);


        WriteExchangeRequest[] writeRequests = new WriteExchangeRequest[] {

                writeStat,
                readAddrTime,
                currentTime
        };

        BluetoothTaltenorExchangeThread exThread = new BluetoothTaltenorExchangeThread(mContext, btDevice, writeRequests) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            @Override
            public void onProgress(double progress) {

            }
        };

        exThread.start();
    }

    /**
     * USB reset for TTM_2_02_mUSB: two zero bytes at R 26, two zero bytes at R 20, and the
     * six-byte date at R 28.
     */
    private void resetStatisticTTM_2_02_mUSB() {

        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        // Zero short, giving {0x00, 0x00}.
        byte[] writeStatValue = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
        WriteExchangeRequest writeStat = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 26, writeStatValue);

        byte[] valueWordValue = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
        WriteExchangeRequest valueWord = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 20, valueWordValue);

        byte[] dateValue = new byte[] {
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.SECOND),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.MINUTE),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.HOUR_OF_DAY),
                (byte) GregorianCalendar.getInstance().get(GregorianCalendar.DAY_OF_MONTH),
                (byte) (GregorianCalendar.getInstance().get(GregorianCalendar.MONTH) + 1),
                (byte) (GregorianCalendar.getInstance().get(GregorianCalendar.YEAR) - 2000)
        };

        WriteExchangeRequest date = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 28, dateValue);


        WriteExchangeRequest[] writeRequests = new WriteExchangeRequest[] {

                writeStat,
                valueWord,
                date
        };

        UsbTaltenorExchangeThread exThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice, writeRequests) {

                @Override
                public void onFail() {
                    StatisticDownloader.this.onFail();
                }

                @Override
                public void onSuccess(byte[][] responseData) {
                    StatisticDownloader.this.onSuccess(responseData[0]);
                }

                @Override
                public void onProgress(double progress) {

                }
        };

        exThread.start();
    }

    private void resetStatisticTTM_2_01_T() {

        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            Intent deviceErrorIntent = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            deviceErrorIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(deviceErrorIntent);

            return;
        }

        // As in the mUSB reset, clearing bit 8 of zero yields zero, so the value written is two
        // zero bytes.
        BigInteger diag = BigInteger.ZERO.clearBit(8);

        byte[] clearDiagValue = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(diag.shortValue()).array();
        WriteExchangeRequest writeStat = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 12, clearDiagValue);

        byte[] readAddrValue = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
        // This write targets MEMORY_I, not MEMORY_R, at address 0.
        WriteExchangeRequest writeRead = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0, readAddrValue);

        // seconds since 2000-01-01 00:00 (UTC+3)
        int currentTimeValue =  (int) ((Calendar.getInstance().getTime().getTime() - 946674000000L) / 1000L);
        // getTime() is UTC milliseconds, and no local zone offset is added, unlike the other
        // seconds-based resets. A clock exactly one day past the origin gives 86,400, which is
        // stored little-endian as 80 51 01 00.
        byte[] currentTimeArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(currentTimeValue).array();

        WriteExchangeRequest currentTime = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 28, currentTimeArray);


        WriteExchangeRequest[] writeRequests = new WriteExchangeRequest[] {

                writeStat,
                writeRead,
                currentTime
        };

        UsbTaltenorExchangeThread exThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice, writeRequests) {

            @Override
            public void onFail() {
                StatisticDownloader.this.onFail();
            }

            @Override
            public void onSuccess(byte[][] responseData) {
                StatisticDownloader.this.onSuccess(responseData[0]);
            }

            @Override
            public void onProgress(double progress) {

            }
        };

        exThread.start();
    }

    /**
     * A single-method callback that takes the same byte[][] shape that the exchange threads pass
     * to onSuccess.
     */
    interface ExchangeSuccessHandler {
        public void success(byte[][] data);
    }
}
