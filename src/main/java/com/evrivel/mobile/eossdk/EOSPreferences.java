/*
 * Persists whether the overlay should be enabled on the next launch, in the app's private
 * SharedPreferences. Both accessors go through GetSharedPreferences. Without an application
 * context, reads return true and writes are dropped.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent preferences for the embedded overlay
 */
public class EOSPreferences
{
	private static final String OVERLAY_ENABLED_FOR_NEXT_LAUNCH_KEY = "EOSSDK.OverlayEnabledForNextLaunch";

	private static SharedPreferences GetSharedPreferences()
	{
		Context application_context = EOSSDK.GetApplicationContext();
		if (application_context == null)
		{
			EOSLog.Get().GetEOSLogger().Warning(EOSPreferences.class.getSimpleName() + ".GetSharedPreferences: no application context available");
			return null;
		}
		else
		{
			// The preferences file is named after the package with "_eos" appended, e.g.
			// "com.example.game_eos", and opened private to the app.
			return application_context.getSharedPreferences(application_context.getPackageName() + "_eos", Context.MODE_PRIVATE);
		}
	}

	/**
	 * @return The stored next-launch flag, true if it is unset or no application context is available
	 */
	public static boolean GetEnabledForNextLaunch()
	{
		SharedPreferences prefs = GetSharedPreferences();
		if (prefs == null)
		{
			return true;
		}
		return prefs.getBoolean(OVERLAY_ENABLED_FOR_NEXT_LAUNCH_KEY, true);
	}

	public static void SetEnabledForNextLaunch(boolean bEnabled)
	{
		SharedPreferences prefs = GetSharedPreferences();
		if (prefs == null)
		{
			return;
		}
		// apply updates the in-memory value at once and writes it to disk asynchronously.
		prefs.edit().putBoolean(OVERLAY_ENABLED_FOR_NEXT_LAUNCH_KEY, bEnabled).apply();
	}
}
