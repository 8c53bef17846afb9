/*
 * Keeps printing settings in the app's default SharedPreferences. An instance loads graphic size,
 * rotation and a code page index into its fields, while static helpers read and write single
 * strings and the last printer used. The field defaults serve as fallbacks, both as the getString
 * default for a missing key and as the fallback passed to Utility.StringToInteger.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrintPreferences
{
	/**
	 * These are defaults until load runs. Load overwrites them, and a later load falls back to the
	 * previously loaded values, not to these literals.
	 */
	public Integer mGraphicWidth = 576;
	public Integer mGraphicHeight = 300;
	public Boolean mGraphicRotate = false;
	public Integer mWin1251CodepageIndex = 73;

	public void load(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The numbers are stored as strings, so each is read with getString and converted; only
		// the rotation is stored as a boolean.
		mGraphicWidth = Utility.StringToInteger(sharedPreferences.getString(KEY_GRAPHIC_WIDTH, mGraphicWidth.toString()), mGraphicWidth);
		mGraphicHeight = Utility.StringToInteger(sharedPreferences.getString(KEY_GRAPHIC_HEIGHT, mGraphicHeight.toString()), mGraphicHeight);
		mGraphicRotate = sharedPreferences.getBoolean(KEY_GRAPHIC_ROTATE, mGraphicRotate);
		mWin1251CodepageIndex = Utility.StringToInteger(sharedPreferences.getString(KEY_WINDOWS1251_CODEPAGE, mWin1251CodepageIndex.toString()), mWin1251CodepageIndex);
	}

	public static String LoadStringPreference(Context context, String key)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when the key has never been stored.
		return sharedPreferences.getString(key, null);
	}

	public static void SaveStringPreference(Context context, String key, String value)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// apply updates the in-memory preferences at once and writes to disk in the background; a
		// null value removes the key.
		editor.putString(key, value).apply();
	}

	// Возвращает данные о последнем использовавшемся принтере
	public static LastPrinter LoadLastPrinter(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String printerType = sharedPreferences.getString(KEY_LAST_PRINTER_TYPE, null);
		String printerID = sharedPreferences.getString(KEY_LAST_PRINTER_ID, null);
		LastPrinter result = null;
		// Both keys must be present; if either is missing the caller gets null and must handle
		// that.
		if (printerType != null && printerID != null)
			result = new LastPrinter(printerType, printerID);
		return result;
	}

	// Сохраняет данные о последнем использовавшемся принтере
	public static void SaveLastPrinter(Context context, String printerType, String printerID)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Both keys go through one editor and one apply, so they are written together.
		editor.putString(KEY_LAST_PRINTER_TYPE, printerType).putString(KEY_LAST_PRINTER_ID, printerID).apply();
	}

	// Данные о последнем использовавшемся принтере
	public static class LastPrinter
	{
		public LastPrinter(String printerType, String printerID)
		{
			mPrinterType = printerType;
			mPrinterID = printerID;
		}

		public String mPrinterType; // Тип принтера, "bluetooth" или "usb"
		public String mPrinterID; // Идентификатор принтера
	}

	public static final String KEY_GRAPHIC_WIDTH = "printGraphicWidth";
	public static final String KEY_GRAPHIC_HEIGHT = "printGraphicHeight";
	public static final String KEY_GRAPHIC_ROTATE = "printGraphicRotate";
	public static final String KEY_WINDOWS1251_CODEPAGE = "printWin1251CodepageIndex";
	public static final String KEY_LAST_PRINTER_TYPE = "printLastPrinterType";
	public static final String KEY_LAST_PRINTER_ID = "printLastPrinterID";
	/**
	 * Values meant to be stored as the printer type through SaveLastPrinter.
	 */
	public static final String PRINTER_TYPE_USB = "usb";
	public static final String PRINTER_TYPE_BLUETOOTH = "bluetooth";
}
