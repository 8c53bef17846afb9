/*
 * Stand-in for a receipt printer (hardware, not rebuilt): keeps every byte it receives over RFCOMM
 * (Instrument.Socket) or over the bulk OUT endpoint of its USB interface (Instrument.Connection).
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;

public class Printer extends Instrument {
    public final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    @Override
    protected synchronized byte[] receive(byte[] bytes) {
        if (!mSilent)
            mReceived.write(bytes, 0, bytes.length);
        return new byte[0];
    }

    /** Attaches this printer on USB: interface 0 with a bulk IN and a bulk OUT endpoint. */
    public UsbDevice attachUsbPrinter(Context context) {
        sUsbPrinter = this;
        return attachUsbDevice(context, "/dev/bus/usb/001/005", 0x0483, true,
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
    }
}
