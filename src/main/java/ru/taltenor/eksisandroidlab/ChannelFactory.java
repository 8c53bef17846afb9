/*
 * Builds measurement channels for a Device, gives each a fixed list of parameters chosen by
 * ChannelType, and moves channels to and from storage through SQLProvider. DeviceFactory calls
 * CreateChannel while setting up a device, SaveChannel from SaveDevice and LoadChannels from
 * LoadDevice, and each of these also hands the channel's parameters to ParameterFactory in list
 * order.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.util.ArrayList;

public class ChannelFactory {

    /**
     * Each constant names, in order, the parameters CreateChannel gives the channel; EMPTY gives
     * none, so the caller adds parameters itself, as DeviceFactory.InitializeDevice does from the
     * device's config word.
     */
    enum ChannelType {
        EMPTY,
        TEMPERATURE_CELSIUS__HUMIDITY_PERCENT,
        TEMPERATURE_CELSIUS__AIR_FLOW_RATE,
        TEMPERATURE_CELSIUS__AIR_FLOW_RATE__AIR_CONSUMPTION,
        TEMPERATURE_CELSIUS__HUMIDITY_PERCENT__PRESSURE_MMHG
    }

    /**
     * The new channel goes to SQLProvider.CreateParameters before any parameter is made, and to
     * SQLProvider.InsertChannel only after its parameters and owner are set. Parameters are added
     * in the order of the type name, so temperature is index 0 for all four non-empty types; this
     * matters because Device.getParameter and DeviceInformation.getMeasuresString address
     * parameters by position. pType must not be null, since switching on a null enum throws
     * NullPointerException, and mName is left for the caller to set.
     */
    public static Channel CreateChannel(Context context, Device pOwner, ChannelType pType) {
        Channel result = new Channel();
        SQLProvider.CreateParameters(context, result);
        switch (pType) {
            case TEMPERATURE_CELSIUS__HUMIDITY_PERCENT: {
                result.mParameters.add(ParameterFactory.CreateParameter(context, result,
                                                                        ParameterFactory.ParameterType.TEMPERATURE_CELSIUS));
                result.mParameters.add(ParameterFactory.CreateParameter(context, result,
                                                                        ParameterFactory.ParameterType.HUMIDITY_PERCENT));
                result.mOwner = pOwner;
            } break;
            case TEMPERATURE_CELSIUS__HUMIDITY_PERCENT__PRESSURE_MMHG: {
                result.mParameters.add(ParameterFactory.CreateParameter(context, result,
                                                                        ParameterFactory.ParameterType.TEMPERATURE_CELSIUS));
                result.mParameters.add(ParameterFactory.CreateParameter(context, result,
                                                                        ParameterFactory.ParameterType.HUMIDITY_PERCENT));
                result.mParameters.add(ParameterFactory.CreateParameter(context, result,
                                                                        ParameterFactory.ParameterType.PRESSURE_MMRT));
                result.mOwner = pOwner;
            } break;
            case TEMPERATURE_CELSIUS__AIR_FLOW_RATE: {
                result.mParameters.add(ParameterFactory.CreateParameter(context, result,
                                                                        ParameterFactory.ParameterType.TEMPERATURE_CELSIUS));
                result.mParameters.add(ParameterFactory.CreateParameter(context, result,
                                                                        ParameterFactory.ParameterType.AIR_FLOW_RATE));
                result.mOwner = pOwner;
            } break;
            case TEMPERATURE_CELSIUS__AIR_FLOW_RATE__AIR_CONSUMPTION: {
                result.mParameters.add(ParameterFactory.CreateParameter(context, result,
                                                                        ParameterFactory.ParameterType.TEMPERATURE_CELSIUS));
                result.mParameters.add(ParameterFactory.CreateParameter(context, result,
                                                                        ParameterFactory.ParameterType.AIR_FLOW_RATE));
                result.mParameters.add(ParameterFactory.CreateParameter(context, result,
                                                                        ParameterFactory.ParameterType.AIR_CONSUMPTION));
                result.mOwner = pOwner;
            } break;
            case EMPTY: {
                result.mOwner = pOwner;
            } break;
        }
        SQLProvider.InsertChannel(context, result);
        return result;
    }

    /**
     * Stores the channel row first and then each parameter in list order.
     */
    public static void SaveChannel(Context context, Channel pChannel) {
        SQLProvider.InsertChannel(context, pChannel);
        for (Parameter parameter : pChannel.mParameters) {
            ParameterFactory.SaveParameter(context, parameter);
        }
    }

    /**
     * Each channel returned by SQLProvider.SelectChannels has its mParameters replaced by the list
     * ParameterFactory.LoadParameters gives for it; if no channels are selected, the loop does
     * nothing.
     */
    public static ArrayList<Channel> LoadChannels(Context context, Device pOwner) {
        ArrayList<Channel> result = SQLProvider.SelectChannels(context, pOwner);
        for (Channel channel : result) {
            channel.mParameters = ParameterFactory.LoadParameters(context, channel);
        }
        return result;
    }
}
