/*
 * One stored measurement: a time in milliseconds and a map from parameter GUID to measured value.
 */
package ru.taltenor.eksisandroidlab;

import java.io.Serializable;
import java.util.HashMap;

public class StatisticPoint implements Serializable {

    // region Members
    // =============================================================================================
    public long mTimestamp;
    public HashMap<String, Float> mMeasures;
    // =============================================================================================
    // endregion


    // region Class methods
    // =============================================================================================
    public StatisticPoint() {
        // An empty point has time 0 and an empty map.
        mTimestamp = 0;
        mMeasures = new HashMap<>();
    }

    /**
     * Keeps the given map itself, not a copy; the parsers build a new map for each point.
     */
    public StatisticPoint(long timestamp, HashMap<String, Float> measures) {
        mTimestamp = timestamp;
        mMeasures = measures;
    }
    // =============================================================================================
    // endregion

}
