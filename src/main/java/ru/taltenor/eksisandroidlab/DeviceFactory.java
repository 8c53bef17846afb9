/*
 * Creates, initializes, saves, loads and deletes devices, using ChannelFactory to attach channels
 * and SQLProvider for storage. The type constants are the values stored in Device.mType and are
 * also passed as the index into the device_types array resource to get the default name.
 * CreateDevice builds the channel set fixed for a type, while a MAG6_PD device stays uninitialized
 * until InitializeDevice reads its config word and adds the matching gas parameters. Statistics
 * storage is set up only for initialized devices.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

public abstract class DeviceFactory {
    /**
     * The values 0 to 23 are all distinct. CreateDevice groups them by the channel type they get,
     * so a new type needs its own case there, or it ends up with no channels and uninitialized.
     */
    public static final int IVTM7_M7_1              = 1;
    public static final int IVTM7_M7D_1             = 2;
    public static final int IVTM7_M7                = 3;
    public static final int IVTM7_M7D               = 4;
    public static final int IVTM7_R02               = 5;
    public static final int IVTM7_R02D              = 6;
    public static final int IVTM7_R03               = 7;
    public static final int IVTM7_R03D              = 8;
    public static final int IVTM7_M2V               = 9;
    public static final int IVTM7_M2DV              = 10;
    public static final int MAG6_PD                 = 11;
    public static final int IVTM7_M7_mUSB           = 12;
    public static final int IVTM7_M7D_mUSB          = 13;
    public static final int IVTM7_M7_mUSB_LE        = 14;
    public static final int IVTM7_M7D_mUSB_LE       = 15;
    public static final int IVTM7_M7_1_LE           = 16;
    public static final int IVTM7_M7D_1_LE          = 17;
    public static final int IVTM7_R02_MSPHID        = 18;
    public static final int IVTM7_R02D_MSPHID       = 19;
    public static final int IVTM7_R03_MSPHID        = 20;
    public static final int IVTM7_R03D_MSPHID       = 21;
    public static final int TTM_2_02_mUSB           = 22;
    public static final int TTM_2_01_T              = 23;
    public static final int IVTM7M_TRACKER          = 0;

    /**
     * SQLProvider.CreateChannels receives the device before any channel is created, and
     * SQLProvider.InsertDevice runs after the switch, so the stored device already has its
     * channels and its final mInitialized. Each case that builds a channel names it with the
     * channel string plus " #1" and marks the device initialized.
     */
    public static Device CreateDevice(Context context, int pType) {
        Device result = new Device();
        SQLProvider.CreateChannels(context, result);

        //общая информация
        result.mType = pType;
        result.mName = Utility.GetArrayElement(context, pType, R.array.device_types);
        // Types with no case, and IVTM7M_TRACKER, keep the constructor's mInitialized false and
        // get no channels.
        switch (pType) {
            // These types get temperature and humidity; their counterparts in the next group also
            // get pressure.
            case DeviceFactory.IVTM7_M7_1:
            case DeviceFactory.IVTM7_M7:
            case DeviceFactory.IVTM7_R02:
            case DeviceFactory.IVTM7_R03:
            case DeviceFactory.IVTM7_M2V:
            case DeviceFactory.IVTM7_M7_mUSB:
            case DeviceFactory.IVTM7_M7_mUSB_LE:
            case DeviceFactory.IVTM7_M7_1_LE:
            case DeviceFactory.IVTM7_R02_MSPHID:
            case DeviceFactory.IVTM7_R03_MSPHID: {
                Channel channel = ChannelFactory.CreateChannel(
                        context,
                        result,
                        ChannelFactory.ChannelType.TEMPERATURE_CELSIUS__HUMIDITY_PERCENT);
                channel.mName = String.format("%s #1", context.getResources().getString(R.string.channel));
                result.mChannels.add(channel);
                result.mInitialized = true;
            } break;
            case DeviceFactory.IVTM7_M7D_1:
            case DeviceFactory.IVTM7_M7D:
            case DeviceFactory.IVTM7_R02D:
            case DeviceFactory.IVTM7_R03D:
            case DeviceFactory.IVTM7_M2DV:
            case DeviceFactory.IVTM7_M7D_mUSB:
            case DeviceFactory.IVTM7_M7D_mUSB_LE:
            case DeviceFactory.IVTM7_M7D_1_LE:
            case DeviceFactory.IVTM7_R02D_MSPHID:
            case DeviceFactory.IVTM7_R03D_MSPHID: {
                Channel channel = ChannelFactory.CreateChannel(
                        context,
                        result,
                        ChannelFactory.ChannelType.TEMPERATURE_CELSIUS__HUMIDITY_PERCENT__PRESSURE_MMHG);
                channel.mName = String.format("%s #1", context.getResources().getString(R.string.channel));
                result.mChannels.add(channel);
                result.mInitialized = true;
            } break;
            case DeviceFactory.IVTM7M_TRACKER: {

            } break;
            // MAG6_PD stays uninitialized here because its parameter set depends on a config word,
            // which InitializeDevice handles.
            case DeviceFactory.MAG6_PD: {
                result.mInitialized = false;
            } break;
            case DeviceFactory.TTM_2_02_mUSB: {
                Channel channel = ChannelFactory.CreateChannel(
                        context,
                        result,
                        ChannelFactory.ChannelType.TEMPERATURE_CELSIUS__AIR_FLOW_RATE);
                channel.mName = String.format("%s #1", context.getResources().getString(R.string.channel));
                result.mChannels.add(channel);
                result.mInitialized = true;
            } break;
            case DeviceFactory.TTM_2_01_T: {
                Channel channel = ChannelFactory.CreateChannel(
                        context,
                        result,
                        ChannelFactory.ChannelType.TEMPERATURE_CELSIUS__AIR_FLOW_RATE__AIR_CONSUMPTION);
                channel.mName = String.format("%s #1", context.getResources().getString(R.string.channel));
                result.mChannels.add(channel);
                result.mInitialized = true;
            } break;
        }
        SQLProvider.InsertDevice(context, result);
        // Only initialized devices get statistics storage at this point; MAG6_PD gets it in
        // InitializeDevice.
        if (result.mInitialized)
            SQLProvider.CreateStatistics(context, result);
        return result;
    }

    /**
     * For MAG6_PD, every call appends an empty channel named with " #1" and fills it from
     * pData.mConfigWord, and the device is marked initialized even when no gas bit is set. Any
     * device that is initialized after this step, whether MAG6_PD or one CreateDevice already set
     * up, then gets SQLProvider.CreateStatistics and a full SaveDevice. An uninitialized device of
     * any other type is left untouched.
     */
    public static void InitializeDevice(Context context, Device pDevice, DeviceInformation pData) {
        if (pDevice.mType == DeviceFactory.MAG6_PD) {
            Channel channel = ChannelFactory.CreateChannel(
                    context,
                    pDevice,
                    ChannelFactory.ChannelType.EMPTY);
            channel.mName = String.format("%s #1", context.getResources().getString(R.string.channel));
            pDevice.mChannels.add(channel);

            // Bits 8 to 15 each add one gas parameter, in bit order, so positions follow the set
            // bits: a config word of 0x300 has bits 8 and 9 set and yields methane at position 0
            // and oxygen at position 1.
            if (pData.mConfigWord.testBit(8))
                channel.mParameters.add(ParameterFactory.CreateParameter(
                    context,
                    channel,
                    ParameterFactory.ParameterType.METHANE_PERCENT));
            if (pData.mConfigWord.testBit(9))
                channel.mParameters.add(ParameterFactory.CreateParameter(
                    context,
                    channel,
                    ParameterFactory.ParameterType.OXYGEN_PERCENT));
            if (pData.mConfigWord.testBit(10))
                channel.mParameters.add(ParameterFactory.CreateParameter(
                    context,
                    channel,
                    ParameterFactory.ParameterType.CARBON_DIOXIDE_PERCENT));
            if (pData.mConfigWord.testBit(11))
                channel.mParameters.add(ParameterFactory.CreateParameter(
                    context,
                    channel,
                    ParameterFactory.ParameterType.CARBON_MONOXIDE_MGM3));
            if (pData.mConfigWord.testBit(12))
                channel.mParameters.add(ParameterFactory.CreateParameter(
                    context,
                    channel,
                    ParameterFactory.ParameterType.AMMONIA_MGM3));
            if (pData.mConfigWord.testBit(13))
                channel.mParameters.add(ParameterFactory.CreateParameter(
                    context,
                    channel,
                    ParameterFactory.ParameterType.HYDROGEN_SULPHIDE_MGM3));
            if (pData.mConfigWord.testBit(14))
                channel.mParameters.add(ParameterFactory.CreateParameter(
                    context,
                    channel,
                    ParameterFactory.ParameterType.NITROGEN_DIOXIDE_MGM3));
            if (pData.mConfigWord.testBit(15))
                channel.mParameters.add(ParameterFactory.CreateParameter(
                    context,
                    channel,
                    ParameterFactory.ParameterType.SULFUR_DIOXIDE_MGM3));

            pDevice.mInitialized = true;
        }
        if (pDevice.mInitialized) {
            SQLProvider.CreateStatistics(context, pDevice);
            DeviceFactory.SaveDevice(context, pDevice);
        }
    }

    /**
     * Drops the statistics, the device row and its channel rows first. Parameters and thresholds
     * are dropped only for the channels and parameters held in pDevice.mChannels, so that list
     * must already be loaded, as LoadDevice does.
     */
    public static void DestroyDevice(Context context, Device pDevice) {
        SQLProvider provider = new SQLProvider(context);

        //удаление таблички со статистикой
        provider.dropStatistics(pDevice);
        //удаление записи об устройстве
        provider.deleteDevice(pDevice);
        //удаление записей о дочерних каналах
        provider.dropChannels(pDevice);
        //удаление записей о дочерних параметрах и о пороговых значениях
        for (Channel channel : pDevice.mChannels) {
            provider.dropParameters(channel);
            for (Parameter parameter: channel.mParameters) {
                provider.dropThresholds(parameter);
            }
        }
    }

    /**
     * Writes the device row, then each channel with its parameters through
     * ChannelFactory.SaveChannel, in list order.
     */
    public static void SaveDevice(Context context, Device pDevice) {
        SQLProvider.InsertDevice(context, pDevice);
        for (Channel channel : pDevice.mChannels) {
            ChannelFactory.SaveChannel(context, channel);
        }
    }

    /**
     * Returns null when no device has this GUID. Channels are loaded only when one is found.
     */
    public static Device LoadDevice(Context context, String pGUID) {
        Device result = SQLProvider.SelectDevice(context, pGUID);
        if (result != null) {
            result.mChannels = ChannelFactory.LoadChannels(context, result);
        }
        return result;
    }

}
