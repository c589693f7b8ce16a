/*
 * Starts the game activity for a test the way a fresh process would, then hands the tests two
 * probes: the calls logged under the native library's tag, and a ready-made web request. start
 * must run first in each test, because it resets SdEosAndroid's s_ready flag, requires init to
 * succeed and then clears the log, so that nativeCalls sees only what the test itself triggers.
 */
package com.zalladex;

import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.ZallaDex.ZallaDex.GameActivity;
import com.zalladex.stubs.InMemoryAndroidKeyStore;
import com.zalladex.voice.SdEosAndroid;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Plays the host for the tests: a fresh process started by the game, as the example does. */
public final class GameHost {
	private GameHost() {}

	public static ActivityController<GameActivity> start() {
		return start(Robolectric.buildActivity(GameActivity.class).setup());
	}

	public static ActivityController<GameActivity> start(ActivityController<GameActivity> game) {
		// Goes in before init so that any lookup of the AndroidKeyStore provider finds it; a
		// second install does nothing.
		InMemoryAndroidKeyStore.install();
		// Each test is a new process for the game, so the SDK starts anew.
		ReflectionHelpers.setStaticField(SdEosAndroid.class, "s_ready", false);
		assertTrue(SdEosAndroid.init(game.get()));
		ShadowLog.clear();
		return game;
	}

	/** What the native library stand-in received, in order. */
	public static List<String> nativeCalls(String method) {
		// The prefix keeps the opening parenthesis, so nativeCalls("Log") keeps "Log(EOS, LOG,
		// native is loaded)" but not a call named LogLevel(...).
		return ShadowLog.getLogsForTag("EOSSDKNative").stream().map(log -> log.msg)
				.filter(call -> call.startsWith(method + "(")).collect(Collectors.toList());
	}

	/** A page's request for the web view clients, as the web view makes it. */
	public static WebResourceRequest request(String url, boolean mainFrame) {
		// Only the URL and the main-frame flag vary: the request is never a redirect, always has a
		// gesture, and is a GET with no headers.
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return mainFrame; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return true; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}
}
