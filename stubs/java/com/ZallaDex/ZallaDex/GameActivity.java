package com.ZallaDex.ZallaDex;

import android.app.Activity;

/**
 * Stand-in for the game engine's main activity: a plain, empty launcher activity. The engine's
 * scripts, which call SdEosAndroid.init with this activity, are played by the start example and
 * the tests.
 */
public class GameActivity extends Activity
{
}
