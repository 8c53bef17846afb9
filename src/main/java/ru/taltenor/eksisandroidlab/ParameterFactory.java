/*
 * Creates, saves and loads Parameter objects together with their thresholds, using SQLProvider for
 * storage and ThresholdFactory for the thresholds. CreateParameter builds a new parameter of one
 * of the fixed kinds in ParameterType. It fills the texts from string resources, sets the
 * precision and adds two default thresholds, then writes the parameter to the database.
 * SaveParameter and LoadParameters move an existing parameter and its thresholds in and out of
 * storage, handling the parameter first and its thresholds after, since thresholds are created and
 * loaded per parameter.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.util.ArrayList;

public class ParameterFactory
{
	/**
	 * These are the kinds of quantity CreateParameter knows, and every value has its own case
	 * there. The suffix matches the unit the case applies, e.g. PRESSURE_MMRT takes mmhg_unit and
	 * the _MGM3 kinds take mgm3_unit.
	 */
	enum ParameterType
	{
		TEMPERATURE_CELSIUS,
		HUMIDITY_PERCENT,
		PRESSURE_MMRT,
		METHANE_PERCENT,
		OXYGEN_PERCENT,
		CARBON_DIOXIDE_PERCENT,
		CARBON_MONOXIDE_MGM3,
		AMMONIA_MGM3,
		HYDROGEN_SULPHIDE_MGM3,
		NITROGEN_DIOXIDE_MGM3,
		AIR_FLOW_RATE,
		AIR_CONSUMPTION,
		SULFUR_DIOXIDE_MGM3
	}

	/**
	 * Returns a parameter that has already been passed to SQLProvider.InsertParameter. The context
	 * supplies both the string resources and the database access, and channel becomes mOwner.
	 */
	public static Parameter CreateParameter(Context context, Channel channel, ParameterType type)
	{
		// The no-argument constructor gives a fresh random id and an empty threshold list, which
		// the cases below append to.
		Parameter parameter = new Parameter();
		// This runs before the switch, so SQLProvider receives the parameter with only its random
		// id and field defaults set; name, unit, decimals and owner are not yet filled.
		SQLProvider.CreateThresholds(context, parameter);
		switch (type)
		{
		// Each case sets the name, symbol and unit from resources, the decimal places used by
		// Parameter.formatValue, and two thresholds. Temperature keeps one decimal, so 21.46 is
		// shown as 21.5 followed by the Celsius unit.
		case TEMPERATURE_CELSIUS:
			{
				parameter.mName = context.getResources().getString(R.string.temperature_name);
				parameter.mSymbol = context.getResources().getString(R.string.temperature_symbol);
				parameter.mUnit = context.getResources().getString(R.string.celsius_unit);
				parameter.mDecimal = 1;
				// Thresholds are created with the parameter as argument while mOwner is still
				// unset; every case assigns the owner last.
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_LOW));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		case HUMIDITY_PERCENT:
			{
				parameter.mName = context.getResources().getString(R.string.humidity_name);
				parameter.mSymbol = context.getResources().getString(R.string.humidity_symbol);
				parameter.mUnit = context.getResources().getString(R.string.percent_unit);
				parameter.mDecimal = 0;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_LOW));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		case PRESSURE_MMRT:
			{
				parameter.mName = context.getResources().getString(R.string.pressure_name);
				parameter.mSymbol = context.getResources().getString(R.string.pressure_symbol);
				parameter.mUnit = context.getResources().getString(R.string.mmhg_unit);
				parameter.mDecimal = 0;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_LOW));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		// Methane, like the other gas kinds through sulfur dioxide, gets two DEFAULT_HIGH
		// thresholds and no low one. Temperature, humidity, pressure, oxygen and the two air kinds
		// each get one DEFAULT_LOW and one DEFAULT_HIGH. Methane keeps two decimals, so 0.5 is
		// shown as 0.50 with the percent unit.
		case METHANE_PERCENT:
			{
				parameter.mName = context.getResources().getString(R.string.methane_name);
				parameter.mSymbol = context.getResources().getString(R.string.methane_symbol);
				parameter.mUnit = context.getResources().getString(R.string.percent_unit);
				parameter.mDecimal = 2;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		case OXYGEN_PERCENT:
			{
				parameter.mName = context.getResources().getString(R.string.oxygen_name);
				parameter.mSymbol = context.getResources().getString(R.string.oxygen_symbol);
				parameter.mUnit = context.getResources().getString(R.string.percent_unit);
				parameter.mDecimal = 1;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_LOW));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		case CARBON_DIOXIDE_PERCENT:
			{
				parameter.mName = context.getResources().getString(R.string.carbon_dioxide_name);
				parameter.mSymbol = context.getResources().getString(R.string.carbon_dioxide_symbol);
				parameter.mUnit = context.getResources().getString(R.string.percent_unit);
				parameter.mDecimal = 2;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		case CARBON_MONOXIDE_MGM3:
			{
				parameter.mName = context.getResources().getString(R.string.carbon_monoxide_name);
				parameter.mSymbol = context.getResources().getString(R.string.carbon_monoxide_symbol);
				parameter.mUnit = context.getResources().getString(R.string.mgm3_unit);
				parameter.mDecimal = 0;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		case AMMONIA_MGM3:
			{
				parameter.mName = context.getResources().getString(R.string.ammonia_name);
				parameter.mSymbol = context.getResources().getString(R.string.ammonia_symbol);
				parameter.mUnit = context.getResources().getString(R.string.mgm3_unit);
				parameter.mDecimal = 0;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		case HYDROGEN_SULPHIDE_MGM3:
			{
				parameter.mName = context.getResources().getString(R.string.hydrogen_sulphide_name);
				parameter.mSymbol = context.getResources().getString(R.string.hydrogen_sulphide_symbol);
				parameter.mUnit = context.getResources().getString(R.string.mgm3_unit);
				parameter.mDecimal = 0;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		case NITROGEN_DIOXIDE_MGM3:
			{
				parameter.mName = context.getResources().getString(R.string.nitrogen_dioxide_name);
				parameter.mSymbol = context.getResources().getString(R.string.nitrogen_dioxide_symbol);
				parameter.mUnit = context.getResources().getString(R.string.mgm3_unit);
				parameter.mDecimal = 1;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		case SULFUR_DIOXIDE_MGM3:
			{
				parameter.mName = context.getResources().getString(R.string.sulfur_dioxide_name);
				parameter.mSymbol = context.getResources().getString(R.string.sulfur_dioxide_symbol);
				parameter.mUnit = context.getResources().getString(R.string.mgm3_unit);
				parameter.mDecimal = 1;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		// The two air kinds come after the gases in the switch but keep the low/high threshold
		// pair. Their units come from dedicated resources rather than the shared percent or mgm3
		// strings.
		case AIR_FLOW_RATE:
			{
				parameter.mName = context.getResources().getString(R.string.air_flow);
				parameter.mSymbol = context.getResources().getString(R.string.air_flow_symbol);
				parameter.mUnit = context.getResources().getString(R.string.air_flow_unit);
				parameter.mDecimal = 2;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_LOW));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		case AIR_CONSUMPTION:
			{
				parameter.mName = context.getResources().getString(R.string.air_consumption);
				parameter.mSymbol = context.getResources().getString(R.string.air_consumption_symbol);
				parameter.mUnit = context.getResources().getString(R.string.air_consumption_unit);
				parameter.mDecimal = 1;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_LOW));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		// No current ParameterType value reaches this branch. If one did, the parameter would be
		// inserted with empty texts, zero decimals, no thresholds added by the switch and a null
		// owner. A null type throws at the switch instead.
		default:
			break;
		}
		// The insert happens only after every field, including thresholds and owner, has been set,
		// so SQLProvider receives the final values.
		SQLProvider.InsertParameter(context, parameter);
		return parameter;
	}

	/**
	 * Writes the parameter, then each of its thresholds through ThresholdFactory; with an empty
	 * threshold list only the parameter is saved.
	 */
	public static void SaveParameter(Context context, Parameter parameter)
	{
		SQLProvider.InsertParameter(context, parameter);
		for (Threshold threshold : parameter.mThresholds)
			ThresholdFactory.SaveThreshold(context, threshold);
	}

	/**
	 * Reads the channel's parameters, then replaces each one's threshold list with what
	 * ThresholdFactory loads for that parameter. An empty result is returned as is, without any
	 * threshold queries.
	 */
	public static ArrayList<Parameter> LoadParameters(Context context, Channel channel)
	{
		ArrayList<Parameter> result = SQLProvider.SelectParameters(context, channel);
		for (Parameter parameter : result)
			parameter.mThresholds = ThresholdFactory.LoadThresholds(context, parameter);
		return result;
	}
}
