/*
 * Creates, saves and loads thresholds for a parameter through SQLProvider. CreateThreshold builds
 * an inactive threshold with value 0 in the requested direction and passes it to InsertThreshold
 * before returning it. SaveThreshold uses that same insert call.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.util.ArrayList;

public class ThresholdFactory {
    enum ThresholdType { DEFAULT_LOW, DEFAULT_HIGH }

    public static Threshold CreateThreshold(Context context, Parameter owner, ThresholdType type)
    {
        Threshold threshold = new Threshold();

        switch (type)
        {
            case DEFAULT_LOW:
                threshold.mType = Threshold.Type.LOW;
                threshold.mActive = false;
                threshold.mValue = 0;
                threshold.mOwner = owner;
                break;
            case DEFAULT_HIGH:
                threshold.mType = Threshold.Type.HIGH;
                threshold.mActive = false;
                threshold.mValue = 0;
                threshold.mOwner = owner;
                break;
        }

        SQLProvider.InsertThreshold(context, threshold);

        return threshold;
    }

    /**
     * Called with the edited threshold when the settings screen is confirmed; the object keeps the
     * GUID it was loaded with.
     */
    public static void SaveThreshold(Context context, Threshold threshold)
    {
        SQLProvider.InsertThreshold(context, threshold);
    }

    public static ArrayList<Threshold> LoadThresholds(Context context, Parameter owner)
    {
        return SQLProvider.SelectThresholds(context, owner);
    }
}
