/*
 * Holds one write request, made of a memory selector, a start address and the bytes to write;
 * getCount reports the number of data bytes.
 */
package ru.taltenor.eksisandroidlab;

public class WriteExchangeRequest extends ExchangeRequest {

    public static byte COMMAND_WRITE;

    byte    mMemory;
    int     mAddress;
    @Override
    public long getCount() { return mData.length; }
    byte[]  mData;

    public WriteExchangeRequest(byte memory, int address, byte[] data) {
        mMemory = memory;
        mAddress = address;
        mData = data;
    }
}
