package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Anything whose statistic can be shown as a table or a chart: a device, a channel or a parameter.
 * It travels between activities as a Serializable extra keyed by this interface's name.
 */
public interface Statisticable extends Serializable {
    ArrayList<Parameter> getParameters();

    ArrayList<StatisticPoint> getPoints(Context context, long pDateBegin, long pDateEnd, String pOrder);

    String getTitle();

    String getFilename();
}
