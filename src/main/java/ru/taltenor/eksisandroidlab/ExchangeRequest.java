package ru.taltenor.eksisandroidlab;

/**
 * One read or write of a device memory. The memory code is sent in the command byte together with
 * ReadExchangeRequest.COMMAND_READ or WriteExchangeRequest.COMMAND_WRITE.
 */
public abstract class ExchangeRequest {
    // память оперативных данных
    public static final byte MEMORY_R = 0x01;
    // память настроек
    public static final byte MEMORY_I = 0x02;
    // память статистики
    public static final byte MEMORY_F = 0x03;

    public abstract long getCount();
}
