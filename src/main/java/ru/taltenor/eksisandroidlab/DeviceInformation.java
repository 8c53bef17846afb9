package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

/**
 * Carries a snapshot of device state (config and error words, failure flags, battery and memory
 * figures, clock and the latest measures) and turns it into display text. getMeasuresString pairs
 * mMeasures by index with the flattened parameter list of a device, and getStatusString joins
 * localized messages for the raised flags.
 */
public class DeviceInformation implements Serializable {
    /**
     * Bits 8 to 15 select the gas parameters that DeviceFactory.InitializeDevice adds to a MAG6_PD
     * channel.
     */
    public BigInteger mConfigWord;
    public boolean mRAMFail;
    public boolean mTemperatureFail;
    public boolean mHumidityFail;
    public boolean mPressureFail;
    public boolean mAirFlowFail;
    public boolean mMethaneFail;
    public boolean mOxygenFail;
    public boolean mCarbonDioxideFail;
    public boolean mCarbonMonoxideFail;
    public boolean mAmmoniaFail;
    public boolean mHydrogenSulphideFail;
    public boolean mNitrogenDioxideFail;
    public boolean mSulfurDioxideFail;
    public double mBattery;
    public double mMemoryUsage;
    public boolean mPowerCritical;
    public Date mDatetime;
    public boolean mDatetimeAsync;
    public long mStatisticSize;
    public long mWriteAddr;
    public ArrayList<Double> mMeasures;
    public BigInteger mErrorWord;

    /**
     * Both words start at zero so bit tests are false before any data is set, and the measures
     * list starts empty; every other field keeps its Java default.
     */
    public DeviceInformation() {
        mConfigWord = BigInteger.ZERO;
        mMeasures = new ArrayList<Double>();
        mErrorWord = BigInteger.ZERO;
    }

    /**
     * For parameters T with 1 decimal and unit C, and H with 0 decimals and unit %, measures 21.46
     * and 40.2 give "T 21.5 C, H 40 %", with the decimal separator taken from the default locale.
     * A parameter with a missing or null measure is skipped, the trailing ", " is cut off, and
     * when nothing is appended the result is an empty string.
     */
    public String getMeasuresString(Device pDevice) {
        StringBuilder result = new StringBuilder();
        ArrayList<Parameter> parameters = pDevice.getParameters();
        for (int i = 0; i < parameters.size(); i++) {
            if ((i < mMeasures.size()) && (mMeasures.get(i) != null)) {
                String mask = String.format("%%.%df",
                                            parameters.get(i).mDecimal);
                result.append(
                        String.format("%s ", parameters.get(i).mSymbol)
                );
                result.append(
                        String.format(mask, mMeasures.get(i))
                );
                result.append(
                    String.format(" %s, ", parameters.get(i).mUnit)
                );
            }
        }
        if (result.length() > 0)
            result.setLength(result.length() - 2);
        return result.toString();
    }

    /**
     * Reports only the temperature, humidity, pressure, air flow, RAM, power and clock flags, one
     * message per line. The last newline is removed, and null, not an empty string, means no flag
     * is raised.
     */
    public String getStatusString(Context context) {
        StringBuilder result = new StringBuilder();
        if (mTemperatureFail) {
            result.append(context.getString(R.string.temperature_fail));
            result.append("\n");
        }
        if (mHumidityFail) {
            result.append(context.getString(R.string.humidity_fail));
            result.append("\n");
        }
        if (mPressureFail) {
            result.append(context.getString(R.string.pressure_fail));
            result.append("\n");
        }
        if (mAirFlowFail) {
            result.append(context.getString(R.string.air_flow_fail));
            result.append("\n");
        }
        if (mRAMFail) {
            result.append(context.getString(R.string.ram_fail));
            result.append("\n");
        }
        if (mPowerCritical) {
            result.append(context.getString(R.string.power_critical));
            result.append("\n");
        }
        if (mDatetimeAsync) {
            result.append(context.getString(R.string.datetime_fail));
            result.append("\n");
        }
        if (result.length() > 0)
            result.setLength(result.length() - 1);
        return (result.length() > 0)?result.toString():null;
    }
}
