package com.zalladex.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Window;

import com.evrivel.mobile.eossdk.EOSLog;
import com.evrivel.mobile.eossdk.EOSSDK;
import com.evrivel.mobile.eossdk.EOSWindowCallback;
import com.zalladex.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The game starts the SDK and asks for its storage folders. */
@RunWith(RobolectricTestRunner.class)
public class SdEosAndroidTest {
	@Test
	public void initStartsTheSdkOnceAndRefusesNoActivity() {
		// Reset by hand, since this init(null) runs before GameHost.start, which would otherwise
		// reset the flag.
		ReflectionHelpers.setStaticField(SdEosAndroid.class, "s_ready", false);
		assertFalse(SdEosAndroid.init(null));

		Activity game = GameHost.start().get();
		assertSame(game, EOSSDK.GetActivity());
		Window.Callback callback = game.getWindow().getCallback();
		assertTrue(callback instanceof EOSWindowCallback);
		assertTrue(EOSSDK.Keychain_WriteValue("started", "yes"));
		assertEquals("yes", EOSSDK.Keychain_ReadValue("started"));
		EOSLog.Get().GetEOSLogger().Log("native is loaded");
		assertEquals(Collections.singletonList("Log(EOS, LOG, native is loaded)"), GameHost.nativeCalls("Log"));

		assertTrue(SdEosAndroid.init(game));
		// The same callback object means the second init did not wrap the window again.
		assertSame(callback, game.getWindow().getCallback());
	}

	@Test
	public void foldersAreTheActivitysOwn() {
		Activity game = GameHost.start().get();
		assertEquals(game.getFilesDir().getAbsolutePath(), SdEosAndroid.internalDirectory(game));
		assertEquals(game.getExternalFilesDir(null).getAbsolutePath(), SdEosAndroid.externalDirectory(game));
		assertNull(SdEosAndroid.internalDirectory(null));
		assertNull(SdEosAndroid.externalDirectory(null));
	}
}
