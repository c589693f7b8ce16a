/*
 * Checks that key events reaching the game's window also reach the native side as numbers, with
 * held keys combined, while the engine's own window callback still sees every event unchanged. It
 * also checks that the EOS and overlay loggers write to Android's log under the EOSSDK tag and
 * send every line, internal ones too, to the native side. GameHost records native calls by name as
 * text, and the tests compare those records.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.ZallaDex.ZallaDex.GameActivity;
import com.zalladex.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Key input folded for the native side, and the loggers. */
@RunWith(RobolectricTestRunner.class)
public class KeyInputAndLogTest {
	@Test
	public void keysReachNativeAsCombinationsAndStillReachTheGame() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		Activity game = controller.get();
		// The engine's own window callback, which sees every key as before.
		Window.Callback engine = game.getWindow().getCallback();
		List<Integer> engineKeys = new ArrayList<>();
		// The proxy records each dispatched key code and passes every call through to the engine's
		// callback, so the test can tell which keys the engine got.
		game.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
			if (method.getName().equals("dispatchKeyEvent")) {
				engineKeys.add(((KeyEvent) args[0]).getKeyCode());
			}
			return method.invoke(engine, args);
		}));
		// The proxy is in place before GameHost.start, so engineKeys records what the engine gets
		// while the SDK is running.
		GameHost.start(controller);

		View window = game.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, KeyEvent.META_SHIFT_ON));
		window.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 0, KeyEvent.META_SHIFT_ON));
		// Repeat count 1 marks an auto-repeat of the held F1; the expected list shows it adds no
		// native call.
		window.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 1, KeyEvent.META_SHIFT_ON));
		window.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1, 0, KeyEvent.META_SHIFT_ON));
		window.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0));
		// Backspace pressed and released while F1 is held: each key is reported alone, and no other.
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1));

		// Traced: Shift down gives 65536 true; F1 down ends that and starts the pair, 65536 false
		// then 65602 true (65536 + 66); the repeat adds nothing; F1 up ends the pair and Shift
		// alone resumes, 65602 false then 65536 true; Shift up gives 65536 false. F1 alone is then
		// 66 and Backspace alone 2.
		assertEquals(Arrays.asList("handleInput(65536, true)", "handleInput(65536, false)", "handleInput(65602, true)",
				"handleInput(65602, false)", "handleInput(65536, true)", "handleInput(65536, false)",
				"handleInput(66, true)", "handleInput(66, false)", "handleInput(2, true)", "handleInput(2, false)"), GameHost.nativeCalls("handleInput"));
		// The engine gets all nine events, the repeat included, in their original order.
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_SHIFT_LEFT,
				KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_F1), engineKeys);
	}

	@Test
	public void eosAndOverlayMessagesFallBackToAndroidsLogRedacted() {
		GameHost.start();
		EOSLog.Get().GetEOSLogger().Warning("warning");
		EOSLog.Get().GetEOSLogger().Display("display");
		EOSLog.Get().GetOverlayLogger().Verbose("verbose");
		EOSLog.Get().GetOverlayLogger().VeryVerbose("very verbose");
		EOSLog.Get().GetOverlayLogger().Fatal("fatal");
		EOSLog.Get().GetEOSInternalLogger().Error("internal");
		EOSLog.Get().GetOverlayInternalLogger().Log("overlay internal");

		// Only the five EOS and overlay lines reach Android's log, each prefixed with its
		// category: Warning maps to WARN, Display to INFO, Verbose to DEBUG, VeryVerbose to
		// VERBOSE and Fatal to ERROR; the internal loggers write nothing there.
		assertEquals(Arrays.asList(Log.WARN + " LogEos: warning", Log.INFO + " LogEos: display", Log.DEBUG + " LogEosOverlay: verbose",
				Log.VERBOSE + " LogEosOverlay: very verbose", Log.ERROR + " LogEosOverlay: fatal"),
				ShadowLog.getLogsForTag("EOSSDK").stream().map(log -> log.type + " " + log.msg).collect(Collectors.toList()));
		// All seven lines go to the native side, the sixth being the internal EOS error.
		assertEquals(7, GameHost.nativeCalls("Log").size());
		assertEquals("Log(EOS_INTERNAL, ERROR, internal)", GameHost.nativeCalls("Log").get(5));
		// For these inputs both give the same fixed marker, text and number alike.
		assertEquals("<Redacted>", EOSLog.Redact("player@example.com"));
		assertEquals("<Redacted>", EOSLog.RedactInt(42));
	}
}
