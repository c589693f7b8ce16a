package com.zalladex.voice;

import android.app.Activity;
import android.util.Log;

import com.evrivel.mobile.eossdk.EOSSDK;

import java.io.File;

/** Runs EOS Android initialization and exposes the app's storage directories. */
public final class SdEosAndroid
{
    private static final String TAG = "SdEosAndroid";

    private static boolean s_ready = false;

    private SdEosAndroid() {}

    /** Initialization is idempotent; once it succeeds, later calls return true at once. */
    public static synchronized boolean init(Activity activity)
    {
        if (s_ready)
        {
            return true;
        }

        if (activity == null)
        {
            return false;
        }

        try
        {
            // Loaded first so the native code is present when EOSSDK.init runs.
            System.loadLibrary("EOSSDK");

            EOSSDK.init(activity);

            // Set only after both steps succeed, so a failed start leaves it false and the next
            // call retries, starting again from loading the library.
            s_ready = true;
        }
        catch (Throwable error)
        {
            // Any failure is logged and leaves the SDK marked as not ready.
            Log.e(TAG, "EOS could not start", error);
        }

        return s_ready;
    }

    public static String internalDirectory(Activity activity)
    {
        File directory = activity != null ? activity.getFilesDir() : null;

        return directory != null ? directory.getAbsolutePath() : null;
    }

    public static String externalDirectory(Activity activity)
    {
        // Returns null when the activity is null or shared storage is unavailable.
        File directory = activity != null ? activity.getExternalFilesDir(null) : null;

        return directory != null ? directory.getAbsolutePath() : null;
    }
}
