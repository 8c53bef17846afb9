/*
 * Runs a sequence of read and write requests against a USB device on a worker thread, using
 * control transfers on interface 0. run opens the connection and claims the interface once, then
 * handles the requests in array order. Each request is cut into blocks of at most
 * MAX_USB_DATA_SIZE bytes, and each block is one command transfer out followed by one reply
 * transfer in, both carrying a one-byte additive checksum. Results land in mExchangeReports at the
 * request's index, and the filled slots drive progress reporting. Subclass callbacks run on this
 * thread; every return from run is preceded by onFail or, at the end, onSuccess.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UsbTaltenorExchangeThread extends Thread{

    private Context mContext;
    private UsbDevice mUsbDevice;
    private UsbInterface mUsbInterface;
    private UsbDeviceConnection mUsbDeviceConnection;

    /**
     * One slot per request; mExchangeReports has the same length, and a slot stays null until its
     * request finishes, which proceededCount relies on.
     */
    private ExchangeRequest mExchangeRequests[];

    private byte[][] mExchangeReports;

    /**
     * Upper bound on payload bytes per block; UsbPrinterExchange also uses it as its bulk chunk
     * size.
     */
    public static final int MAX_USB_DATA_SIZE = 64;

    public UsbTaltenorExchangeThread(Context context, UsbDevice device, ExchangeRequest request){

        mContext = context;
        mUsbDevice = device;
        // A single request is wrapped in a one-element array so run treats both constructors
        // alike.
        mExchangeRequests = new ExchangeRequest[1];
        mExchangeRequests[0] = request;
        mExchangeReports = new byte[1][];
    }

    public UsbTaltenorExchangeThread(Context context, UsbDevice device, ExchangeRequest[] requests){

        mContext = context;
        mUsbDevice = device;
        mExchangeRequests = requests;
        mExchangeReports = new byte[requests.length][];

    }

    public abstract void onProgress(double percent);
    public abstract void onFail();
    public abstract void onSuccess(byte[][] reports);

    @Override
    public void run() {

        boolean exchangeSuccess = true;

        mUsbInterface = mUsbDevice.getInterface(0);
        if (mUsbInterface == null){

            onFail();
            return;
        }

        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        if (usbManager == null){

            onFail();
            return;
        }

        mUsbDeviceConnection = usbManager.openDevice(mUsbDevice);

        if (mUsbDeviceConnection == null){

            onFail();
            return;
        }

        // Claiming with force set to true detaches a kernel driver from the interface if one is
        // bound; every failure path from here on closes the connection before calling onFail.
        if (!mUsbDeviceConnection.claimInterface(mUsbInterface, true)) {

            mUsbDeviceConnection.close();
            onFail();
            return;
        }

        for (int requestId = 0; requestId < mExchangeRequests.length; requestId++){

            // Interruption is checked only between requests, so a request that has started runs
            // all of its blocks.
            if (isInterrupted()) {

                mUsbDeviceConnection.close();
                onFail();
                return;
            }

            ExchangeRequest anyRequest = mExchangeRequests[requestId];

            if (anyRequest instanceof ReadExchangeRequest){

                ReadExchangeRequest readRequest = (ReadExchangeRequest)anyRequest;
                exchangeSuccess = proceedReadRequest(readRequest, requestId);
            }

            if (anyRequest instanceof WriteExchangeRequest){

                WriteExchangeRequest writeRequest = (WriteExchangeRequest)anyRequest;
                exchangeSuccess = proceedWriteRequest(writeRequest, requestId);
            }

            if (!exchangeSuccess){
                mUsbDeviceConnection.close();
                onFail();
                return;
            }
        }

        mUsbDeviceConnection.close();
        // onSuccess receives the array itself, with one entry per request: the data read for reads
        // and an empty array for writes.
        onSuccess(mExchangeReports);
    }

    /**
     * Copies the boxed bytes into a primitive array stored at requestId; storing it also marks the
     * request as done for proceededCount.
     */
    private boolean proceedReadRequest(ReadExchangeRequest request, int requestId){

        ArrayList<Byte> report = readData(request);
        if (report != null){

            mExchangeReports[requestId] = new byte[report.size()];
            for (int i = 0; i < report.size(); i++)
                mExchangeReports[requestId][i] = report.get(i).byteValue();
            return true;
        } else return false;
    }

    private boolean proceedWriteRequest(WriteExchangeRequest request, int requestId){

        ArrayList<Byte> report = writeData(request);
        if (report != null){

            mExchangeReports[requestId] = new byte[report.size()];
            for (int i = 0; i < report.size(); i++)
                mExchangeReports[requestId][i] = report.get(i).byteValue();
            return true;
        } else return false;
    }

    private static final int CONTROL_VALUE = 0x0300;
    private static final int CONTROL_REQUEST_TYPE_GET_FEATURE = 0x00a1;
    private static final int CONTROL_REQUEST_GET_FEATURE = 0x01;
    private static final int CONTROL_REQUEST_TYPE_SET_FEATURE = 0x0021;
    private static final int CONTROL_REQUEST_SET_FEATURE =  0x09;
    /**
     * Each block gets at most this many full request/reply round trips before it counts as failed.
     */
    private static final int EXCHANGE_ATTEMPTS = 2;

    /**
     * The request frame is 7 bytes: the address as 4 little-endian bytes, memory OR'd with the
     * read command, the byte count, then the checksum. count must fit in one byte; callers pass at
     * most MAX_USB_DATA_SIZE.
     */
    private static ArrayList<Byte> readBlock(UsbDeviceConnection connection, byte memory, int address, short count){

        ByteBuffer bb = ByteBuffer.allocate(7);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(address);
        bb.put((byte)(memory | ReadExchangeRequest.COMMAND_READ));
        bb.put((byte)count);
        byte[] req = bb.array();

        // The checksum is 0xFF plus every preceding byte, wrapping modulo 256: bytes 10 00 00 00
        // 01 40 give 0xFF+0x10+0x01+0x40 = 0x150, stored as 0x50.
        byte checksum = (byte)0xFF;
        for (int i = 0; i < req.length - 1; i++) {

            checksum += req[i];
        }

        // bb.array() returns the buffer's backing array, so this put updates req in place; the
        // last slot was still zero during the sum above.
        bb.put(checksum);
        req = bb.array();

        // The reply holds a status byte, one byte that is covered by the checksum but not
        // otherwise checked, count data bytes, and a checksum. For count 64 that is 67 bytes, with
        // data at 2..65 and the checksum at 66.
        byte[] rep = new byte[3 + count];

        ArrayList<Byte> ret = null;

        int tryNumber = 0;

        do {
            tryNumber++;
            // Each attempt writes the command, then reads the reply; both transfers must move
            // their full length within 500 ms or the attempt fails.
            if (connection.controlTransfer(
                    UsbTaltenorExchangeThread.CONTROL_REQUEST_TYPE_SET_FEATURE,
                    UsbTaltenorExchangeThread.CONTROL_REQUEST_SET_FEATURE,
                    UsbTaltenorExchangeThread.CONTROL_VALUE,
                    0, req, req.length, 500) == req.length) {
                if (connection.controlTransfer(
                        UsbTaltenorExchangeThread.CONTROL_REQUEST_TYPE_GET_FEATURE,
                        UsbTaltenorExchangeThread.CONTROL_REQUEST_GET_FEATURE,
                        UsbTaltenorExchangeThread.CONTROL_VALUE,
                        0, rep, rep.length, 500) == rep.length) {
                    // A nonzero status byte fails the attempt without reading any data.
                    if (rep[0] == 0) {
                        ret = new ArrayList<>();
                        checksum = (byte) 0xFF;
                        // The reply checksum follows the same rule as the request, summed over the
                        // data bytes and rep[1].
                        for (int i = 2; i < 2 + count; i++) {
                            checksum += rep[i];
                            ret.add(rep[i]);
                        }
                        checksum += rep[1];
                        byte report_checksum = rep[2 + count];
                        if (checksum != report_checksum) {
                            // Resetting ret to null on a mismatch makes the loop try again while
                            // attempts remain.
                            ret = null;
                        }
                    }
                }
            }
        } while ((ret == null) && (tryNumber < EXCHANGE_ATTEMPTS));

        return ret;
    }

    /**
     * Uses the same frame as readBlock, with the data bytes placed between the length byte and the
     * checksum, so a 64-byte block makes a 71-byte frame. The length is cast to a single byte, so
     * blocks stay within MAX_USB_DATA_SIZE.
     */
    private static ArrayList<Byte> writeBlock(UsbDeviceConnection connection, byte memory, int address, byte[] data){

        ByteBuffer bb = ByteBuffer.allocate(7 + data.length);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(address);
        bb.put((byte)(memory | WriteExchangeRequest.COMMAND_WRITE));
        bb.put((byte)data.length);
        bb.put(data);
        byte[] req = bb.array();

        byte checksum = (byte)0xFF;
        for (int i = 0; i < req.length - 1; i++) {

            checksum += req[i];
        }

        bb.put(checksum);
        req = bb.array();

        // The reply is three bytes long; success needs status 0 and 0xFF in the last byte, and it
        // yields an empty list, so writes carry no data back.
        byte[] rep = new byte[3];

        ArrayList<Byte> ret = null;

        int tryNumber = 0;

        do {
            tryNumber++;
            if (connection.controlTransfer(
                    UsbTaltenorExchangeThread.CONTROL_REQUEST_TYPE_SET_FEATURE,
                    UsbTaltenorExchangeThread.CONTROL_REQUEST_SET_FEATURE,
                    UsbTaltenorExchangeThread.CONTROL_VALUE,
                    0, req, req.length, 500) == req.length) {
                if (connection.controlTransfer(
                        UsbTaltenorExchangeThread.CONTROL_REQUEST_TYPE_GET_FEATURE,
                        UsbTaltenorExchangeThread.CONTROL_REQUEST_GET_FEATURE,
                        UsbTaltenorExchangeThread.CONTROL_VALUE,
                        0, rep, rep.length, 500) == rep.length) {
                    if (rep[0] == 0) {
                        ret = new ArrayList<>();
                        if (((byte)0xFF) != rep[2]){
                            ret = null;
                        }
                    }
                }
            }
        } while ((ret == null) && (tryNumber < EXCHANGE_ATTEMPTS));

        return ret;
    }

    /**
     * Sends a frame with address 0, the given command and length 0, then reads a fixed 128-byte
     * reply whose second byte gives the payload length. Unlike the block calls, it makes a single
     * attempt with no retry.
     */
    private static ArrayList<Byte> sendReceive(UsbDeviceConnection connection, byte command){

        ByteBuffer bb = ByteBuffer.allocate(7);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(0);
        bb.put(command);
        bb.put((byte)0);//len
        byte[] req = bb.array();

        byte checksum = (byte)0xFF;

        for (byte reqByte: req)
            checksum += reqByte;

        bb.put(checksum);
        req = bb.array();

        byte[] rep = new byte[128];

        ArrayList<Byte> ret = null;

        if (connection.controlTransfer(
                UsbTaltenorExchangeThread.CONTROL_REQUEST_TYPE_SET_FEATURE,
                UsbTaltenorExchangeThread.CONTROL_REQUEST_SET_FEATURE,
                UsbTaltenorExchangeThread.CONTROL_VALUE,
                0, req, req.length, 500) == req.length){
            if (connection.controlTransfer(
                    UsbTaltenorExchangeThread.CONTROL_REQUEST_TYPE_GET_FEATURE,
                    UsbTaltenorExchangeThread.CONTROL_REQUEST_GET_FEATURE,
                    UsbTaltenorExchangeThread.CONTROL_VALUE,
                    0, rep, rep.length, 500) == rep.length){
                if (rep[0] == 0) {
                    ret = new ArrayList<>();
                    checksum = (byte)0xFF;
                    // The rep[1] payload bytes start at index 2, and the checksum sits right after
                    // them at 2 + rep[1]; for example, length 20 puts the data in 2..21 and the
                    // checksum at 22.
                    for (int i = 2; i < 2 + rep[1]; i++) {
                        checksum += rep[i];
                        ret.add(rep[i]);
                    }
                    checksum += rep[1];
                    if (checksum != rep[2 + rep[1]]){
                        ret = null;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Splits the request into full blocks plus a tail: a count of 150 reads 64 bytes at address,
     * 64 at address+64, then 22 at address+128. Any failed block drops the whole result and
     * returns null.
     */
    private ArrayList<Byte> readData(ReadExchangeRequest request){

        double overallCount = overallCount();

        ArrayList<Byte> ret = new ArrayList<>();

        if (request.mCount >= MAX_USB_DATA_SIZE) {
            for (int blockOffset = 0; blockOffset < request.mCount / MAX_USB_DATA_SIZE; blockOffset++) {

                ArrayList<Byte> retBlock = readBlock(mUsbDeviceConnection,
                        request.mMemory,
                        request.mAddress + blockOffset * MAX_USB_DATA_SIZE,
                        (short) MAX_USB_DATA_SIZE);
                if (retBlock == null)
                    return null;
                ret.addAll(retBlock);
                // Progress is the bytes covered by finished requests plus the bytes gathered so
                // far in this one, divided by the total over all requests.
                onProgress((proceededCount() + ret.size())/overallCount);
            }
        }

        if (request.mCount % MAX_USB_DATA_SIZE != 0){
            ArrayList<Byte> retBlock = readBlock(mUsbDeviceConnection,
                    request.mMemory,
                    (int)(request.mAddress + request.mCount - request.mCount % MAX_USB_DATA_SIZE),
                    (short)(request.mCount % MAX_USB_DATA_SIZE));
            if (retBlock == null)
                return null;
            ret.addAll(retBlock);
            onProgress((proceededCount() + ret.size())/overallCount);
        }

        return ret;
    }

    /**
     * Cuts mData the same way readData cuts its count, copying each block into its own array; the
     * tail starts at the data length minus that length mod 64.
     */
    private ArrayList<Byte> writeData(WriteExchangeRequest request){

        double overallCount = overallCount();

        ArrayList<Byte> ret = new ArrayList<>();

        if (request.mData.length >= MAX_USB_DATA_SIZE) {
            for (int blockOffset = 0; blockOffset < request.mData.length / MAX_USB_DATA_SIZE; blockOffset++) {

                byte[] dataBlock = new byte[MAX_USB_DATA_SIZE];
                System.arraycopy(request.mData, blockOffset * MAX_USB_DATA_SIZE, dataBlock, 0, MAX_USB_DATA_SIZE);
                ArrayList<Byte> retBlock = writeBlock(mUsbDeviceConnection,
                        request.mMemory,
                        request.mAddress + blockOffset * MAX_USB_DATA_SIZE,
                        dataBlock);
                if (retBlock == null)
                    return null;
                ret.addAll(retBlock);

                // writeBlock returns empty lists, so ret.size() stays 0 and progress during a
                // write reflects only the requests finished earlier.
                onProgress((proceededCount() + ret.size())/overallCount);
            }
        }

        if (request.mData.length % MAX_USB_DATA_SIZE != 0){

            byte[] dataBlock = new byte[request.mData.length % MAX_USB_DATA_SIZE];
            System.arraycopy(request.mData,
                    request.mData.length - request.mData.length % MAX_USB_DATA_SIZE,
                    dataBlock, 0, request.mData.length % MAX_USB_DATA_SIZE);
            ArrayList<Byte> retBlock = writeBlock(mUsbDeviceConnection,
                    request.mMemory,
                    request.mAddress + request.mData.length - request.mData.length % MAX_USB_DATA_SIZE,
                    dataBlock);
            if (retBlock == null)
                return null;
            ret.addAll(retBlock);

            onProgress((proceededCount() + ret.size())/overallCount);
        }

        return ret;
    }

    /**
     * Sums getCount over the requests whose report slot is filled; since run fills the slots in
     * order, these are the requests before the current one. It returns a double so the progress
     * division is not integer division.
     */
    private double proceededCount(){

        int ret = 0;

        for (int requestId = 0; requestId < mExchangeReports.length; requestId++){

            ExchangeRequest anyRequest = mExchangeRequests[requestId];

            if (mExchangeReports[requestId] != null)
                ret += anyRequest.getCount();
        }

        return ret;
    }

    /**
     * Total of getCount over all requests, used as the denominator for onProgress.
     */
    private double overallCount(){

        int ret = 0;
        for(ExchangeRequest anyRequest: mExchangeRequests){

            ret += anyRequest.getCount();
        }

        return ret;
    }

    /**
     * Opens its own connection, asks the device for an identification string with one sendReceive,
     * and returns the eight-digit serial and the four-hex-digit type, or null on any failure. The
     * connection is closed on every path after it opens.
     */
    public static String[] ReadSerialNumberAndType(Context context, UsbDevice device){

        UsbInterface usbInterface = device.getInterface(0);
        if (usbInterface == null)
            return null;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (usbManager == null){

            return null;
        }

        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);

        if (usbDeviceConnection == null){

            return null;
        }

        if (!usbDeviceConnection.claimInterface(usbInterface, true)) {

            usbDeviceConnection.close();
            return null;
        }

        ArrayList<Byte> sendReceiveRet = sendReceive(usbDeviceConnection, (byte)0x8F);

        if (sendReceiveRet == null) {
            usbDeviceConnection.close();
            return null;
        }

        byte[] strBytes = new byte[sendReceiveRet.size()];
        for(int idx = 0; idx < sendReceiveRet.size(); idx++)
            strBytes[idx] = sendReceiveRet.get(idx);

        // The reply bytes are decoded with Utility.FromBytes1251, and a null result counts as
        // failure.
        String str = Utility.FromBytes1251(strBytes);
        if (str == null) {
            usbDeviceConnection.close();
            return null;
        }

        // The input is upper-cased first, so lower-case hex in the tag also matches. The greedy
        // first group makes group 2 the last eight consecutive digits that still have an EAL= or
        // PID= tag after them, and "." does not cross line breaks. Example: "SN 12345678 PID=1a2b"
        // gives group 2 "12345678" and group 6 "1A2B".
        Pattern pattern = Pattern.compile("(.*)(\\d{8})(.*)(EAL=([0-9A-F]{4})|PID=([0-9A-F]{4}))");
        Matcher matcher = pattern.matcher(str.toUpperCase());

        if (!matcher.find()) {
            usbDeviceConnection.close();
            return null;
        }

        if (matcher.groupCount() < 5) {
            usbDeviceConnection.close();
            return null;
        }

        String type = null;
        // Group 4 holds the whole tag, and only the group of the alternative that matched is set:
        // 5 for EAL= or 6 for PID=. The other one is null.
        if (matcher.group(4).startsWith("EAL=")){

            type = matcher.group(5);
        } else if (matcher.group(4).startsWith("PID=")){

            type = matcher.group(6);
        }

        if (type == null) {
            usbDeviceConnection.close();
            return null;
        }

        usbDeviceConnection.close();
        return new String[]{ matcher.group(2), type };
    }
}
