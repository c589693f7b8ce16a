package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

/**
 * Receives the login redirect URI, stores it in the static fields below and relaunches the app's
 * own activity so the stored data can be read there.
 */
public class EOSAuthHandlerActivity extends Activity
{
	// The client id expected at the end of a custom data scheme
	public static volatile String ClientId = "";

	// The login data URI received by this activity
	public static volatile String LoginData = "";

	// If non-zero, this will be the timestamp for when the LoginData was received in the launched activity.
	public static volatile long LoginDataTimestamp = 0;

	// The name of the activity to display after consuming the LoginData
	public static volatile String LaunchActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Prep to re-launch the main activity
		final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// Without a launch intent, nothing is stored and no relaunch happens.
		if (launchIntent == null)
		{
			EOSLog.Get().GetEOSLogger().Error("Failed to get application intent");
			return;
		}

		// Handle the application URL data
		final Intent intent = getIntent();
		final Uri data = intent.getData();
		if (data != null)
		{
			final String scheme = data.getScheme();
			// Only custom schemes are checked against the client id; http and https URIs are
			// accepted without this check.
			if (scheme != null && !scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http"))
			{
				// Keeps the text after the first dot, e.g. "eos.abc123" gives "abc123"; with no
				// dot, indexOf gives -1, so the whole scheme is compared.
				final String scheme_clientId = scheme.substring(scheme.indexOf(".") + 1);
				final String clientId = ClientId.toLowerCase();
				if (!scheme_clientId.equals(clientId))
				{
					EOSLog.Get().GetEOSLogger().Error("Data scheme does not match client id. Scheme: " + scheme + " - ClientId: " + clientId);
					// Finish and remove this activity from the Recents
					finishAndRemoveTask();
					return;
				}
			}

			// Milliseconds since the epoch; a non-zero value marks LoginData as received.
			LoginDataTimestamp = new Date().getTime();
			LoginData = data.toString();

			// By this point LoginData is already stored, even if the relaunch is abandoned below.
			final String packageName = launchIntent.getPackage();
			if (packageName == null)
			{
				EOSLog.Get().GetEOSLogger().Error("Failed to get application package name");
				return;
			}

			// Use the explicit activity name if one was set
			if (LaunchActivity != null && !LaunchActivity.isEmpty())
			{
				EOSLog.Get().GetEOSLogger().Verbose("Launching Activity: " + LaunchActivity + " - from package: " + packageName);
				launchIntent.setClassName(packageName, LaunchActivity);
			}
			else
			{
				EOSLog.Get().GetEOSLogger().Warning("Unable to determine launch activity. Launching package: " + packageName);
			}
			// CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target activity
			// instead of stacking a new one.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			startActivity(launchIntent);
			// The explicit activity name applies to one relaunch only and must be set again for
			// the next.
			LaunchActivity = null;
			// Finish and remove this activity from the Recents
			finishAndRemoveTask();
		}
		else
		{
			EOSLog.Get().GetEOSLogger().Error("Incoming intent without data");
		}
	}

	/**
	 * Returns to the "nothing received" state; ClientId and LaunchActivity are left as they are.
	 */
	public static void ResetData()
	{
		LoginData = "";
		LoginDataTimestamp = 0;
	}
}
