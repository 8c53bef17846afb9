/*
 * Describes one measured quantity of a channel: its display name, symbol, unit, decimal places and
 * list of thresholds. It implements Statisticable so it can be charted or exported on its own,
 * borrowing its owning channel's title and filename. Values are checked against the thresholds and
 * formatted with the parameter's precision.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class Parameter implements Serializable, Statisticable
{
	/**
	 * Each new instance gets a random id; the full constructor overwrites it with the given one.
	 */
	public String mGUID = UUID.randomUUID().toString();
	public String mName = "";
	public String mSymbol = "";
	public String mUnit = "";
	public short mDecimal = 0;
	public ArrayList<Threshold> mThresholds = new ArrayList<>();
	public Channel mOwner;

	public Parameter()
	{
	}

	public Parameter(Channel owner, String id, String name, String symbol, String unit, short decimal)
	{
		this();
		mOwner = owner;
		mGUID = id;
		mName = name;
		mSymbol = symbol;
		mUnit = unit;
		mDecimal = decimal;
	}

	/**
	 * Stops at the first violated threshold; an empty list gives false.
	 */
	public boolean isThresholdViolated(float value)
	{
		boolean result = false;
		for (Threshold threshold : mThresholds)
		{
			result = threshold.isThresholdViolated(value);
			if (result)
				break;
		}
		return result;
	}

	public String[] getThresholdsStringArray(Context context)
	{
		ArrayList<String> result = new ArrayList<>();
		for (Threshold threshold : mThresholds)
			result.add(threshold.description(context));
		return result.toArray(new String[result.size()]);
	}

	public int getChannelIndex()
	{
		// Returns the position of the owning channel in its owner's channel list, or -1 if it is
		// absent; throws if mOwner is null.
		return mOwner.mOwner.mChannels.indexOf(mOwner);
	}

	public String formatValue(float value)
	{
		// The pattern is built first, e.g. mDecimal 2 gives "%.2f %s", so 21.456 with unit "C"
		// prints "21.46 C", with the decimal separator of the default locale.
		String format = String.format("%%.%df %%s", mDecimal);
		return String.format(format, value, mUnit);
	}

	public String formatValue(double value)
	{
		String format = String.format("%%.%df %%s", mDecimal);
		return String.format(format, value, mUnit);
	}

	public boolean IsAnyThresholdActive()
	{
		for (int i = 0; i < mThresholds.size(); ++i)
		{
			if (mThresholds.get(i).mActive)
				return true;
		}
		return false;
	}

	@Override
	public ArrayList<Parameter> getParameters()
	{
		ArrayList<Parameter> result = new ArrayList<>();
		result.add(this);
		return result;
	}

	@Override
	public ArrayList<StatisticPoint> getPoints(Context context, long startTime, long stopTime, String order)
	{
		SQLProvider provider = new SQLProvider(context);
		return provider.selectStatisticPoints(this, startTime, stopTime, order);
	}

	@Override
	public String getTitle()
	{
		return String.format("%s / %s, %s", mOwner.getTitle(), mName, mUnit);
	}

	@Override
	public String getFilename()
	{
		return mOwner.getFilename();
	}
}
