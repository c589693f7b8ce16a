/*
 * Checks the EOSSDK calls the native side uses for stored secrets and for facts about the device
 * and app, each test starting the game through GameHost first. Robolectric's shadows supply what a
 * device would: the installer package, manifest meta-data and a landscape configuration, so each
 * answer can be set and read back.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.zalladex.GameHost;
import com.zalladex.stubs.InMemoryAndroidKeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.Security;

/** The keychain and the device and app facts that the native SDK asks for. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndKeychainTest {
	@Test
	public void keychainKeepsValuesUntilReset() {
		GameHost.start();
		// A key never written reads as the empty string, not null.
		assertEquals("", EOSSDK.Keychain_ReadValue("token"));
		assertEquals(true, EOSSDK.Keychain_WriteValue("token", "secret"));
		assertEquals("secret", EOSSDK.Keychain_ReadValue("token"));

		// After resetKeychain the same key reads empty again.
		EOSSDK.resetKeychain();
		assertEquals("", EOSSDK.Keychain_ReadValue("token"));
	}

	@Test
	public void aKeystoreThatKeepsFailingLeavesTheGameRunningWithoutAKeychain() {
		GameHost.start();
		// Removing the provider before resetKeychain makes the keychain's keystore work fail; the
		// write then returns false rather than throwing.
		Security.removeProvider("AndroidKeyStore");
		try {
			EOSSDK.resetKeychain();
			assertEquals(false, EOSSDK.Keychain_WriteValue("token", "secret"));
		} finally {
			// Restored in finally so later tests in the same process still have a keystore even
			// when an assertion fails.
			InMemoryAndroidKeyStore.install();
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void deviceFactsComeFromTheSystem() {
		GameHost.start();
		assertEquals(Build.VERSION.RELEASE, EOSSDK.GetOSVersion());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, EOSSDK.getDeviceOrientation());
	}

	@Test
	public void salesMarketIsTheInstallerOrUnknown() {
		GameHost.start();
		// With no installer recorded the answer is the text Unknown.
		assertEquals("Unknown", EOSSDK.GetSalesMarketIdentifier());
		String app = RuntimeEnvironment.getApplication().getPackageName();
		// Records an installer for this app; the identifier returned is that installer's package
		// name.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setInstallSourceInfo(app, "com.example.store", "com.example.store");
		assertEquals("com.example.store", EOSSDK.GetSalesMarketIdentifier());
	}

	@Test
	public void metaDataIsReadFromTheManifestWithDefaultsWhenMissing() {
		GameHost.start();
		// Missing keys give -1 for ints and the empty string for strings.
		assertEquals(-1, EOSSDK.GetMetaDataInt("eos.number"));
		assertEquals("", EOSSDK.GetMetaDataString("eos.text"));

		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The app info is changed in place and the next calls see the new values, so meta-data is
		// read on each call rather than kept from start.
		ApplicationInfo app = packages.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
		app.metaData = new Bundle();
		app.metaData.putInt("eos.number", 7);
		app.metaData.putString("eos.text", "seven");
		assertEquals(7, EOSSDK.GetMetaDataInt("eos.number"));
		assertEquals("seven", EOSSDK.GetMetaDataString("eos.text"));
		// A bundle that exists but lacks the key still gives the default.
		assertEquals(-1, EOSSDK.GetMetaDataInt("eos.other"));
	}
}
