/*
 * Holds one serializable limit for a parameter: a LOW or HIGH bound, an on/off flag, a value, and
 * the owning Parameter whose decimals and unit are used for display. An inactive threshold never
 * reports a violation. Each new instance gets a random GUID unless the full constructor supplies
 * one.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.io.Serializable;
import java.util.UUID;

public class Threshold implements Serializable {
    /**
     * ordinal() of these values indexes R.array.threshold_types and is what
     * ThresholdSettingsActivity stores as the chosen type.
     */
    enum Type { LOW, HIGH };

    public String mGUID = UUID.randomUUID().toString();
    public boolean mActive = false;
    public Type mType = Type.LOW;
    public float mValue = 0;
    public Parameter mOwner;

    public Threshold() {
    }

    public Threshold(Parameter owner, String guid, boolean active, Type type, float value)
    {
        this();

        mOwner = owner;
        mGUID = guid;
        mActive = active;
        mType = type;
        mValue = value;
    }

    /**
     * Both bounds include the limit: a LOW threshold at 5 flags 5 and 4.9 but not 5.1, and a HIGH
     * one at 5 flags 5 and 5.1.
     */
    public boolean isThresholdViolated(float value) {
        if (!mActive)
            return false;

        if (mType == Type.LOW)
        {
            if (value <= mValue)
                return true;
            else
                return false;
        }
        else if (mType == Type.HIGH)
        {
            if (value >= mValue)
                return true;
            else
                return false;
        }
        else
            return false;
    }

    public String getValueString() {
        // The pattern comes from the owner's decimals, so mOwner must be set; mDecimal 0 turns
        // 12.6 into "13".
        return String.format(String.format("%%.%df", mOwner.mDecimal), mValue);
    }


    public String description(Context context) {
        // The active flag picks the threshold_activities entry, 1 for active and 0 for inactive.
        return Utility.GetArrayElement(context, mType.ordinal(), R.array.threshold_types) +
                ": " +
                getValueString()
                +
                " " +
                mOwner.mUnit +
                " " +
                String.format("(%s)", Utility.GetArrayElement(context, mActive? 1 : 0, R.array.threshold_activities));
    }

    public String getTypeLetter(Context context) {
        if (mType == Type.LOW)
            return context.getResources().getString(R.string.low_letter);
        else if (mType == Type.HIGH)
            return context.getResources().getString(R.string.high_letter);
        else
            return "---";
    }
}
