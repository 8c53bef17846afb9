package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends the prepared ESC/POS bytes to a receipt printer over RFCOMM. onSuccess gets whatever the
 * printer has answered by then.
 */
public abstract class BluetoothPrinterExchangeThread extends Thread {

    private BluetoothDevice mBluetoothDevice;
    private ByteArrayOutputStream mData = new ByteArrayOutputStream();

    public BluetoothPrinterExchangeThread(BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    public abstract void onSuccess(byte[] response);
    public abstract void onFail();

    public void prepareText(String text, byte codepage) {
        mData.write(ESCPOS.Codepage(codepage), 0, 3);
        byte[] bytes = ESCPOS.Text(text);
        mData.write(bytes, 0, bytes.length);
        mData.write(ESCPOS.Newline(), 0, 1);
    }

    public void prepareImage(ESCPOS.Image image) {
        mData.write(ESCPOS.ImageHeader(image), 0, 8);
        mData.write(image.mData, 0, image.mData.length);
        mData.write(ESCPOS.Newline(), 0, 1);
    }

    @Override
    public void run() {
        byte[] response;
        BluetoothSocket socket = null;
        try {
            socket = mBluetoothDevice.createRfcommSocketToServiceRecord(BluetoothTaltenorExchangeThread.SPP_UUID);
            socket.connect();
            socket.getOutputStream().write(mData.toByteArray());
            socket.getOutputStream().flush();
            InputStream inputStream = socket.getInputStream();
            response = new byte[inputStream.available()];
            inputStream.read(response);
        } catch (IOException | RuntimeException e) {
            BluetoothTaltenorExchangeThread.close(socket);
            onFail();
            return;
        }
        BluetoothTaltenorExchangeThread.close(socket);
        onSuccess(response);
    }
}
