package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * The exchange of UsbTaltenorExchangeThread over an RFCOMM socket: the same request and reply
 * frames, 64-byte blocks and progress, ending with exactly one of onFail or onSuccess on this
 * worker thread.
 */
public abstract class BluetoothTaltenorExchangeThread extends Thread {

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice mBluetoothDevice;
    private ExchangeRequest[] mExchangeRequests;
    private byte[][] mExchangeReports;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    public BluetoothTaltenorExchangeThread(Context context, BluetoothDevice device, ExchangeRequest request) {
        this(context, device, new ExchangeRequest[]{request});
    }

    public BluetoothTaltenorExchangeThread(Context context, BluetoothDevice device, ExchangeRequest[] requests) {
        mBluetoothDevice = device;
        mExchangeRequests = requests;
        mExchangeReports = new byte[requests.length][];
    }

    public abstract void onProgress(double percent);
    public abstract void onFail();
    public abstract void onSuccess(byte[][] reports);

    @Override
    public void run() {
        BluetoothSocket socket = null;
        try {
            socket = mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            mInputStream = socket.getInputStream();
            mOutputStream = socket.getOutputStream();

            double overallCount = 0;
            for (ExchangeRequest request : mExchangeRequests)
                overallCount += request.getCount();

            double proceededCount = 0;
            for (int requestId = 0; requestId < mExchangeRequests.length; requestId++) {
                if (isInterrupted())
                    throw new IOException("interrupted");
                ExchangeRequest request = mExchangeRequests[requestId];
                ByteBuffer report = ByteBuffer.allocate((int) request.getCount());
                for (int offset = 0; offset < request.getCount(); offset += UsbTaltenorExchangeThread.MAX_USB_DATA_SIZE) {
                    int count = (int) Math.min(UsbTaltenorExchangeThread.MAX_USB_DATA_SIZE, request.getCount() - offset);
                    if (request instanceof ReadExchangeRequest) {
                        ReadExchangeRequest read = (ReadExchangeRequest) request;
                        report.put(exchange(read.mMemory | ReadExchangeRequest.COMMAND_READ, read.mAddress + offset,
                                new byte[0], count));
                    } else {
                        WriteExchangeRequest write = (WriteExchangeRequest) request;
                        byte[] block = new byte[count];
                        System.arraycopy(write.mData, offset, block, 0, count);
                        exchange(write.mMemory | WriteExchangeRequest.COMMAND_WRITE, write.mAddress + offset, block, 0);
                    }
                    onProgress((proceededCount + offset + count) / overallCount);
                }
                proceededCount += request.getCount();
                mExchangeReports[requestId] = (request instanceof ReadExchangeRequest) ? report.array() : new byte[0];
            }
        } catch (IOException | RuntimeException e) {
            close(socket);
            onFail();
            return;
        }
        close(socket);
        onSuccess(mExchangeReports);
    }

    /**
     * Sends address, command, length, data and checksum; reads status, length, replyCount data
     * bytes and the checksum (0xFF plus the length byte and the data).
     */
    private byte[] exchange(int command, int address, byte[] data, int replyCount) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(7 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(address);
        bb.put((byte) command);
        bb.put((byte) (data.length > 0 ? data.length : replyCount));
        bb.put(data);
        bb.put(checksum(bb.array(), 0, 6 + data.length));
        mOutputStream.write(bb.array());
        mOutputStream.flush();

        byte[] rep = new byte[3 + replyCount];
        for (int read = 0; read < rep.length; ) {
            int n = mInputStream.read(rep, read, rep.length - read);
            if (n < 0)
                throw new IOException("connection closed");
            read += n;
        }
        if (rep[0] != 0 || rep[2 + replyCount] != checksum(rep, 1, 1 + replyCount))
            throw new IOException("bad reply");
        byte[] result = new byte[replyCount];
        System.arraycopy(rep, 2, result, 0, replyCount);
        return result;
    }

    private static byte checksum(byte[] bytes, int from, int count) {
        byte checksum = (byte) 0xFF;
        for (int i = from; i < from + count; i++)
            checksum += bytes[i];
        return checksum;
    }

    static void close(BluetoothSocket socket) {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            //do nothing
        }
    }
}
