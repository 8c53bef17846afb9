/*
 * Stand-in for an instrument (hardware, not rebuilt): memories R, I and F that a test or a run fills,
 * answering the exchange frame of UsbTaltenorExchangeThread and BluetoothTaltenorExchangeThread over
 * Robolectric's USB shadows (SET_FEATURE carries a request, GET_FEATURE returns its reply) and its
 * RFCOMM socket shadow. Register Instrument.Connection, Instrument.Remote and Instrument.Socket with @Config(shadows=...),
 * and Instrument.Manager where the host's USB permission dialog or an unplugged device takes part.
 */
package ru.taltenor.eksisandroidlab;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Instrument {
    public static final int VENDOR_ID = 0x3412;
    private static final Map<String, Instrument> sBluetooth = new HashMap<>();
    private static Instrument sUsb;
    static Instrument sUsbPrinter;

    public final byte[] mMemoryR = new byte[1024];
    public final byte[] mMemoryI = new byte[8192];
    public final byte[] mMemoryF = new byte[65536];
    /** Answered to command 0x8F: an 8-digit serial and EAL=XXXX, as ReadSerialNumberAndType reads it. */
    public String mIdentity = "";
    /** A silent instrument answers nothing and refuses connections. */
    public volatile boolean mSilent;
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();

    public byte[] memory(byte code) {
        if (code == ExchangeRequest.MEMORY_R) return mMemoryR;
        if (code == ExchangeRequest.MEMORY_I) return mMemoryI;
        if (code == ExchangeRequest.MEMORY_F) return mMemoryF;
        return null;
    }

    /** A little-endian view of a memory, for filling and checking it. */
    public ByteBuffer buffer(byte code) {
        return ByteBuffer.wrap(memory(code)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte checksum(byte[] bytes, int from, int to) {
        byte checksum = (byte) 0xFF;
        for (int i = from; i < to; i++)
            checksum += bytes[i];
        return checksum;
    }

    private static byte[] reply(byte[] data) {
        byte[] reply = new byte[3 + data.length];
        reply[1] = (byte) data.length;
        System.arraycopy(data, 0, reply, 2, data.length);
        reply[2 + data.length] = checksum(reply, 1, 2 + data.length);
        return reply;
    }

    /** The reply to one request frame, or null when silent or the frame is wrong. */
    public synchronized byte[] answer(byte[] frame) {
        if (mSilent || frame.length < 7 || frame[frame.length - 1] != checksum(frame, 0, frame.length - 1))
            return null;
        int address = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        int command = frame[4] & 0xFF;
        int length = frame[5] & 0xFF;
        if (command == 0x8F)
            return reply(Utility.ToBytes1251(mIdentity));
        byte[] memory = memory((byte) (command & 0x7F));
        if (memory == null || address + length > memory.length)
            return null;
        if ((command & ReadExchangeRequest.COMMAND_READ) != 0)
            return reply(Arrays.copyOfRange(memory, address, address + length));
        System.arraycopy(frame, 6, memory, address, length);
        return reply(new byte[0]);
    }

    /** Bytes from a socket: answers each complete request frame. */
    protected synchronized byte[] receive(byte[] bytes) {
        mPending.write(bytes, 0, bytes.length);
        byte[] frame = mPending.toByteArray();
        if (frame.length < 7 || frame.length < 7 + (((frame[4] & 0x80) != 0) ? 0 : (frame[5] & 0xFF)))
            return new byte[0];
        mPending.reset();
        byte[] reply = answer(frame);
        return reply == null ? new byte[0] : reply;
    }

    /** A UsbDevice whose interface 0 has the given endpoints, attached to the UsbManager. */
    public static UsbDevice attachUsbDevice(Context context, String name, int vendorId, boolean permission, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "data", 3, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, 0x1003, 0, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0";
                    }
                });
        ShadowUsbManager usbManager = Shadow.extract(context.getSystemService(UsbManager.class));
        usbManager.addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Attaches this instrument on USB. */
    public UsbDevice attachUsb(Context context, boolean permission) {
        sUsb = this;
        return attachUsbDevice(context, "/dev/bus/usb/001/002", VENDOR_ID, permission);
    }

    /** Makes this instrument the RFCOMM peer of the MAC, paired or not. */
    public BluetoothDevice attachBluetooth(String mac, boolean bonded) {
        sBluetooth.put(mac, this);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        if (bonded) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
            devices.add(device);
            ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(devices);
        }
        return device;
    }

    /** The USB side: feature reports to and from the attached instrument. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private byte[] mReply;

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (requestType == 0x21) {
                mReply = (sUsb == null) ? null : sUsb.answer(Arrays.copyOf(buffer, length));
                return (mReply == null) ? -1 : length;
            }
            if (mReply == null)
                return -1;
            System.arraycopy(mReply, 0, buffer, 0, Math.min(length, mReply.length));
            mReply = null;
            // The requested length is returned even when the reply was shorter, whereas the real
            // UsbDeviceConnection returns the number of bytes actually transferred.
            return length;
        }

        /** Bulk OUT data goes to the attached USB printer. */
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // Bulk IN transfers always fail here, whereas the real UsbDeviceConnection reads from
            // the device.
            if (sUsbPrinter == null || endpoint.getDirection() != android.hardware.usb.UsbConstants.USB_DIR_OUT)
                return -1;
            sUsbPrinter.receive(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }

        @Resetter
        public static void reset() {
            Manager.sPermissionRequest = null;
            sUsb = null;
            sUsbPrinter = null;
            sBluetooth.clear();
        }
    }

    /** The host's USB service: keeps the permission request for the test to answer as the user; opens attached devices only. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        public static PendingIntent sPermissionRequest;

        /**
         * This only keeps the intent, unlike UsbManager, which shows the permission dialog and
         * sends the intent itself once the user answers.
         */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            sPermissionRequest = pendingIntent;
        }

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return getDeviceList().containsValue(device) ? super.openDevice(device) : null;
        }

        /** What the host sends once the user answers the permission dialog for the device. */
        public static void answer(Context context, UsbDevice device, boolean granted) throws PendingIntent.CanceledException {
            ((ShadowUsbManager) Shadow.extract(context.getSystemService(UsbManager.class))).addOrUpdateUsbDevice(device, granted);
            sPermissionRequest.send(context, 0, new android.content.Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        }
    }

    /** A remote Bluetooth device whose RFCOMM sockets lead to the instrument of its MAC. */
    @Implements(BluetoothDevice.class)
    public static class Remote extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice mDevice;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            ((Socket) Shadow.extract(socket)).mAddress = mDevice.getAddress();
            return socket;
        }
    }

    /** The Bluetooth side: an RFCOMM socket whose peer is the instrument of the remote MAC. */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        private String mAddress;
        private final ByteArrayOutputStream mReplies = new ByteArrayOutputStream();
        private int mRead;

        private Instrument peer() {
            return sBluetooth.get(mAddress);
        }

        @Implementation
        @Override
        protected void connect() throws IOException {
            if (peer() == null || peer().mSilent)
                throw new IOException("no answer");
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] bytes, int offset, int length) {
                    byte[] reply = peer().receive(Arrays.copyOfRange(bytes, offset, offset + length));
                    synchronized (mReplies) {
                        mReplies.write(reply, 0, reply.length);
                    }
                }
            };
        }

        @Implementation
        @Override
        protected InputStream getInputStream() {
            return new InputStream() {
                @Override
                public int read() {
                    byte[] one = new byte[1];
                    return (read(one, 0, 1) < 0) ? -1 : (one[0] & 0xFF);
                }

                @Override
                public int read(byte[] bytes, int offset, int length) {
                    synchronized (mReplies) {
                        byte[] replies = mReplies.toByteArray();
                        int count = Math.min(length, replies.length - mRead);
                        // With no reply pending this returns -1, end of stream, whereas a real
                        // BluetoothSocket stream blocks until data arrives.
                        if (count <= 0)
                            return (length == 0) ? 0 : -1;
                        System.arraycopy(replies, mRead, bytes, offset, count);
                        mRead += count;
                        return count;
                    }
                }

                @Override
                public int available() {
                    synchronized (mReplies) {
                        return mReplies.size() - mRead;
                    }
                }
            };
        }

        /**
         * Closing does nothing here, so the streams keep working, unlike a real BluetoothSocket,
         * after whose close reads and writes throw IOException.
         */
        @Implementation
        @Override
        protected void close() {
        }
    }
}
