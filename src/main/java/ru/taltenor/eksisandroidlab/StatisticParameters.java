package ru.taltenor.eksisandroidlab;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;

// Класс представления параметров статистики.
// В классе нет методов упаковки и распаковки информации.
public class StatisticParameters implements Serializable {
    /**
     * All fields are nullable; null means the value was not provided.
     */
    public Date mDatetime;
    public Integer mPeriod;
    public StatisticType mStatisticType;
    public Boolean mWriteOn;
    public Boolean mWriteInSleepMode;
    public Double mMemoryUsage;

    public BigInteger mConfigWord;

    // Типы статистики устройства
    public static enum StatisticType {
        LINEAR, // Линейное заполнение
        CYCLIC // Циклическое заполнение
    }
}
