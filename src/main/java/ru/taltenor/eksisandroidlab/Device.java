/*
 * Holds one instrument's identity, connection kind and channels, and exposes its parameters and
 * stored statistics through the Statisticable methods. Channels own the parameters, so
 * getParameters and getParameter flatten them channel by channel, giving the positional order that
 * DeviceInformation pairs with its measures.
 */
package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class Device implements  Serializable,
                                Statisticable {

    /**
     * Decides how getBluetoothDevice and isUsb reach the instrument; eiNone is the default set by
     * the no-argument constructor.
     */
    public enum ExchangeInterface {
        eiNone,
        eiRFCOMM,
        eiGATT,
        eiUSB
    }
    //служебная информация
    public String   mGUID;
    public boolean  mInitialized;
    //общая информация
    public int      mType;
    public String 	mName;
    public String   mSerial;
    public String   mMAC;
    public ExchangeInterface mExchangeInterface;
    //дочерние сущности
    public ArrayList<Channel> mChannels;

    /**
     * A fresh device gets a random UUID as GUID, type 1, serial "10000000", no MAC, no interface
     * and an empty channel list; DeviceFactory.CreateDevice then overwrites the type and name.
     */
    public Device() {
        mGUID = UUID.randomUUID().toString();
        mInitialized = false;

        mType = 1;
        mName = "";
        mSerial = "10000000";
        mMAC = null;
        mExchangeInterface = ExchangeInterface.eiNone;

        mChannels = new ArrayList<Channel>();
    }

    /**
     * Calls this() first so that mChannels is a new empty list, then replaces every other default
     * with the given values; channels are filled in later, as DeviceFactory.LoadDevice does.
     */
    public Device(String pGUID, int pType, String pName, String pSerial, ExchangeInterface pInterface, String pMAC, boolean pInitialized) {
        this();
        mInitialized = pInitialized;
        mGUID = pGUID;
        mType = pType;
        mName = pName;
        mSerial = pSerial;
        mExchangeInterface = pInterface;
        mMAC = pMAC;
    }

    /**
     * RFCOMM devices are looked up among bonded devices by MAC, GATT devices are fetched by MAC
     * directly, and USB or eiNone devices give null.
     */
    public BluetoothDevice getBluetoothDevice() {
        if (mExchangeInterface == ExchangeInterface.eiRFCOMM) {
            return BluetoothProvider.SearchForBondedDevice(mMAC);
        } else
        if (mExchangeInterface == ExchangeInterface.eiGATT) {
            return BluetoothProvider.GetRemoteDevice(mMAC);
        } else {
            return null;
        }
    }

    /**
     * Depends only on the context; no field of this device is read.
     */
    public UsbDevice getUSBDevice(Context context) {
        return UsbProvider.GetFirstTaltenorDevice(context);
    }

    public boolean isUsb() {
        return mExchangeInterface == ExchangeInterface.eiUSB;
    }

    public String getTypeString(Context context) {
        return Utility.GetArrayElement(context, mType, R.array.device_types);
    }

    @Override
    public ArrayList<Parameter> getParameters() {
        ArrayList<Parameter> result = new ArrayList<Parameter>();
        for (Channel channel : mChannels) {
            for (Parameter parameter : channel.mParameters) {
                result.add(parameter);
            }
        }
        return result;
    }

    /**
     * Maps a flat position to a channel's parameter by subtracting the sizes of earlier channels.
     * With channels of 2 and 3 parameters, position 3 skips the first channel (count becomes 2)
     * and returns index 1 of the second, while position 5, at the total, returns null.
     */
    public Parameter getParameter(int position) {
        Parameter result = null;
        int count = 0;
        for (int i = 0; i < mChannels.size(); i++) {
            if (position < (count + mChannels.get(i).mParameters.size())) {
                result = mChannels.get(i).mParameters.get(position - count);
                break;
            }
            count += mChannels.get(i).mParameters.size();
        }
        return result;
    }

    @Override
    public ArrayList<StatisticPoint> getPoints(Context context, long pDateBegin, long pDateEnd,
                                               String pOrder) {
        SQLProvider provider = new SQLProvider(context);
        return provider.selectStatisticPoints(this,
                                              pDateBegin,
                                              pDateEnd,
                                              pOrder);
    }

    @Override
    public String getTitle() {
        return mName;
    }

    /**
     * Replaces ?, :, ", *, |, < and > in the name with underscores and appends the serial in
     * brackets, so the name "M7:1" with serial "10000000" gives "M7_1 [10000000]".
     */
    @Override
    public String getFilename() {
        return String.format("%s [%s]",
                             mName.replaceAll("[?:\"*|\\<>]", "_"),
                             mSerial);
    }

}
