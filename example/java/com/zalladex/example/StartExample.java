/*
 * main runs this class through JUnitCore, so the Robolectric runner named on the class builds an
 * Android environment before start runs; main then prints each failure's trace and turns the
 * outcome into the exit code. start asserts nothing, so it fails only if one of its steps throws.
 */
package com.zalladex.example;

import com.ZallaDex.ZallaDex.GameActivity;
import com.zalladex.stubs.InMemoryAndroidKeyStore;
import com.zalladex.voice.SdEosAndroid;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part under Robolectric, as the device and the game engine do. It
 * installs the keystore stand-in, starts the game's launcher activity, starts the SDK as the
 * game's scripts do, and prints the result and the game's storage folders.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(StartExample.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code is 0 when the test passed and 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		// Installed before the activity is built, so the keystore is already in place when the
		// game and the SDK first reach for it.
		InMemoryAndroidKeyStore.install();
		// setup() carries the activity through create, start and resume, so the game is running
		// before the SDK is started against it.
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

		// The running activity is passed as the context, and the printed value is whatever init
		// returns.
		System.out.println("SdEosAndroid.init: " + SdEosAndroid.init(game));
		System.out.println("internalDirectory: " + SdEosAndroid.internalDirectory(game));
		System.out.println("externalDirectory: " + SdEosAndroid.externalDirectory(game));
	}
}
