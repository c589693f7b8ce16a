package com.evrivel.mobile.eossdk;

import android.util.Log;

public class EOSLogger
{

	private static final String LOG_TAG = "EOSSDK";
	private final boolean AllowOSLoggingFallback;
	final EOSLog.Category category;

	public EOSLogger(EOSLog.Category inCategory)
	{
		category = inCategory;
		// Only EOS and OVERLAY messages fall back to the Android log; internal categories are
		// dropped if the native logger does not take them.
		AllowOSLoggingFallback = category == EOSLog.Category.OVERLAY || category == EOSLog.Category.EOS;
	}

	/**
	 * Logs a message with FATAL level to the log for this object's Category.
	 * @param message the message to log
	 */
	public void Fatal(String message)
	{
		Log(EOSLog.Level.FATAL, message);
	}

	/**
	 * Logs a message with ERROR level to the log for this object's Category.
	 * @param message the message to log
	 */
	public void Error(String message)
	{
		Log(EOSLog.Level.ERROR, message);
	}

	/**
	 * Logs a message with WARNING level to the log for this object's Category.
	 * @param message the message to log
	 */
	public void Warning(String message)
	{
		Log(EOSLog.Level.WARNING, message);
	}


	/**
	 * Logs a message with DISPLAY level to the log for this object's Category.
	 * @param message the message to log
	 */
	public void Display(String message)
	{
		Log(EOSLog.Level.DISPLAY, message);
	}

	/**
	 * Logs a message with LOG level to the log for this object's Category.
	 * @param message the message to log
	 */
	public void Log(String message)
	{
		Log(EOSLog.Level.LOG, message);
	}

	/**
	 * Logs a message with Verbose level to the log for this object's Category.
	 * @param message the message to log
	 */
	public void Verbose(String message)
	{
		Log(EOSLog.Level.VERBOSE, message);
	}

	/**
	 * Logs a message with VeryVerbose level to the log for this object's Category.
	 * @param message the message to log
	 */
	public void VeryVerbose(String message)
	{
		Log(EOSLog.Level.VERY_VERBOSE, message);
	}

	/**
	 * Logs a message to the log for this object's Category.
	 * @param level the Level of the log message, such as Warning or Error
	 * @param message the message to log
	 */
	private void Log(EOSLog.Level level, String message)
	{
		// The native Log returns false when it did not take the message, which is the only case
		// that reaches the fallback.
		if (!Log(category, level, message) && AllowOSLoggingFallback)
		{
			// Produces e.g. "LogEos: text", logged under the "EOSSDK" tag.
			final String output = GetLogCategoryString(category) + ": " + message;
			// VERBOSE maps to debug and VERY_VERBOSE to verbose, LOG and DISPLAY share info, and
			// FATAL or any unlisted level goes to error.
			switch (level)
			{
				case WARNING:
					Log.w(LOG_TAG, output);
					break;
				case LOG:
				case DISPLAY:
					Log.i(LOG_TAG, output);
					break;
				case VERBOSE:
					Log.d(LOG_TAG, output);
					break;
				case VERY_VERBOSE:
					Log.v(LOG_TAG, output);
					break;
				case FATAL:
				case ERROR:
				default:
					Log.e(LOG_TAG, output);
					break;
			}
		}
	}

	/**
	 * Helper to translate the Category to its log category name.
	 */
	private static String GetLogCategoryString(EOSLog.Category category)
	{
		switch(category)
		{
			case EOS:
				return "LogEos";
			case EOS_INTERNAL:
				return "LogEosInternal";
			case OVERLAY:
				return "LogEosOverlay";
			case OVERLAY_INTERNAL:
				return "LogOverlayInternal";
			default:
				return "LogEosUnknown";
		}
	}

	public static native boolean Log(EOSLog.Category category, EOSLog.Level level, String message);
}
