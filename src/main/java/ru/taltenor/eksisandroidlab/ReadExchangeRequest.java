/*
 * Holds the memory selector, start address and count for one read exchange; getCount returns the
 * count passed to the constructor.
 */
package ru.taltenor.eksisandroidlab;

public class ReadExchangeRequest extends ExchangeRequest {
    /**
     * The cast yields -128, because 0x80 is beyond the signed byte range.
     */
    public static byte COMMAND_READ = (byte) 0x80;

    byte mMemory;
    int mAddress;
    long mCount;

    public ReadExchangeRequest(byte memory, int address, long count) {
        mMemory = memory;
        mAddress = address;
        mCount = count;
    }

    @Override
    public long getCount() {
        return mCount;
    }
}
