package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A group of parameters of one device.
 */
public class Channel implements Serializable, Statisticable {
    public String mGUID;
    public String mName;
    public ArrayList<Parameter> mParameters;
    public Device mOwner;

    public Channel() {
        mGUID = UUID.randomUUID().toString();
        mName = "";
        mParameters = new ArrayList<Parameter>();
    }

    public Channel(Device pOwner, String pGUID, String pName) {
        this();
        mOwner = pOwner;
        mGUID = pGUID;
        mName = pName;
    }

    @Override
    public ArrayList<Parameter> getParameters() {
        return new ArrayList<Parameter>(mParameters);
    }

    @Override
    public ArrayList<StatisticPoint> getPoints(Context context, long pDateBegin, long pDateEnd, String pOrder) {
        return new SQLProvider(context).selectStatisticPoints(this, pDateBegin, pDateEnd, pOrder);
    }

    @Override
    public String getTitle() {
        return String.format("%s / %s", mOwner.getTitle(), mName);
    }

    @Override
    public String getFilename() {
        return mOwner.getFilename();
    }
}
