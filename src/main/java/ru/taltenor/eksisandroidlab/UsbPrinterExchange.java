/*
 * Sends ESC/POS byte sequences built by ESCPOS to a USB printer over a bulk OUT endpoint. Each
 * public print call issues several writeData calls in order and stops at the first one that
 * returns false. writeData opens a fresh connection on every call and closes it in a finally
 * block, while the interface and endpoint it finds are cached in fields and reused by later calls.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class UsbPrinterExchange {

    private Context mContext;
    private UsbDevice mUsbDevice;
    private UsbInterface mUsbInterface;
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbEndpoint mUsbEndpoint;

    public UsbPrinterExchange(Context context, UsbDevice device){

        mContext = context;
        mUsbDevice = device;
    }

    private boolean writeData(byte[] data){

        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        if (usbManager == null){

            return false;
        }

        if (mUsbDeviceConnection == null)
            mUsbDeviceConnection = usbManager.openDevice(mUsbDevice);
        if (mUsbDeviceConnection == null)
            return false;

        try {
            if (mUsbInterface == null)
                mUsbInterface = mUsbDevice.getInterface(0);
            if (mUsbInterface.getEndpointCount() == 0) {

                return false;
            }

            // The endpoint search runs only once per object, and the loop has no break, so when
            // several bulk endpoints are not IN, the last one found is kept.
            if (mUsbEndpoint == null) {

                for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {

                    if (mUsbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {

                        if (mUsbInterface.getEndpoint(i).getDirection() != UsbConstants.USB_DIR_IN) {

                            mUsbEndpoint = mUsbInterface.getEndpoint(i);
                        }
                    }
                }
                if (mUsbEndpoint == null)
                    return false;
            }

            if (!mUsbDeviceConnection.claimInterface(mUsbInterface, true))
                return false;

            // Data goes out in MAX_USB_DATA_SIZE chunks: with 64-byte chunks, 150 bytes are sent
            // as two full chunks at offsets 0 and 64, then the transfer below sends the 22-byte
            // tail from offset 128.
            for (int i = 0; i < data.length / UsbTaltenorExchangeThread.MAX_USB_DATA_SIZE; i++) {

                mUsbDeviceConnection.bulkTransfer(mUsbEndpoint, data,
                        i * UsbTaltenorExchangeThread.MAX_USB_DATA_SIZE,
                        UsbTaltenorExchangeThread.MAX_USB_DATA_SIZE, 0);
            }

            mUsbDeviceConnection.bulkTransfer(mUsbEndpoint, data, data.length - data.length % UsbTaltenorExchangeThread.MAX_USB_DATA_SIZE,
                    data.length % UsbTaltenorExchangeThread.MAX_USB_DATA_SIZE, 0);
        } finally {
            mUsbDeviceConnection.close();
            // Clearing the field makes the next writeData call open a new connection, so each
            // printText or printImage opens and closes the device three times.
            mUsbDeviceConnection = null;
        }
        return true;
    }

    public boolean printText(String text, byte codepage){

        // Codepage, text and newline go out as three separate transfers in that order; && stops at
        // the first failed write.
        return writeData(ESCPOS.Codepage(codepage))
            && writeData(ESCPOS.Text(text))
            && writeData(ESCPOS.Newline());
    }

    public boolean printImage(ESCPOS.Image image){

        // The header goes first, then the raw bytes held in image.mData, then a newline.
        return writeData(ESCPOS.ImageHeader(image))
            && writeData(image.mData)
            && writeData(ESCPOS.Newline());
    }
}
