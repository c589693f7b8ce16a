/*
 * Drives the login flow under Robolectric: the native side asks EOSSDK to prewarm and launch the
 * login page, a browser app set up in the package manager opens it in a custom tab or a plain
 * view, and the redirect comes back through EOSAuthHandlerActivity, which brings the game forward
 * so the code reaches native on resume. Other tests cover the fallbacks when no browser or
 * custom-tabs service exists, redirects for another client, cached logins under a minute old,
 * reporting at most once, and the SDK's web view on Oculus.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.support.customtabs.ICustomTabsService;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ZallaDex.ZallaDex.GameActivity;
import com.zalladex.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

/** The login page opens, and the redirect finishes the login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private static final String LOGIN_URL = "https://login.example.com/login";
	private static final String BROWSER = "org.example.browser";
	/**
	 * The handler accepts this redirect after verifyPlatformsOptions("ZallaDex0Demo0Client") and
	 * refuses it after another client id, so its scheme must fit the client id given there, letter
	 * case aside.
	 */
	private static final String REDIRECT = "eos.zalladex0demo0client://epic/auth?code=abc";

	/** Plays a browser app: it views web URLs and, if asked, offers the custom-tabs service. */
	private static void installBrowser(boolean customTabs) {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Browser");
		packages.addActivityIfNotPresent(browser);
		// VIEW with DEFAULT and BROWSABLE over http and https, so an https URL resolves to this
		// browser.
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addCategory(Intent.CATEGORY_BROWSABLE);
		view.addDataScheme("http");
		view.addDataScheme("https");
		packages.addIntentFilterForActivity(browser, view);
		// The service is found by its custom-tabs action, and binding to it yields a binder whose
		// local interface is the proxy below.
		if (customTabs) {
			ComponentName service = new ComponentName(BROWSER, BROWSER + ".Tabs");
			packages.addServiceIfNotPresent(service);
			packages.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
			// Every call returning boolean answers true, so the SDK's session and warm-up calls
			// succeed; every other call returns null.
			Object tabs = Proxy.newProxyInstance(LoginTest.class.getClassLoader(), new Class<?>[] {ICustomTabsService.class},
					(proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, new Binder() {
				@Override
				public IInterface queryLocalInterface(String descriptor) {
					return (IInterface) tabs;
				}
			});
		}
	}

	private static ActivityController<GameActivity> startWithBrowser() {
		installBrowser(true);
		ActivityController<GameActivity> game = GameHost.start();
		// Runs what start left queued on the main looper, so work the SDK posted there has run
		// before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}

	/** The browser hands the redirect to whatever the manifest sends it to. */
	private static Activity redirect(String uri) {
		// Sent as a browser would send it, VIEW with BROWSABLE, and it must resolve to
		// EOSAuthHandlerActivity through the manifest.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		ComponentName handler = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		assertEquals(EOSAuthHandlerActivity.class.getName(), handler.getClassName());
		// Only created, never started; the tests' isFinishing checks show the handler does its
		// work and finishes during creation.
		return Robolectric.buildActivity(EOSAuthHandlerActivity.class, intent.setComponent(handler)).create().get();
	}

	@Test
	public void loginPageOpensInTheBrowsersCustomTab() {
		Activity game = startWithBrowser().get();

		// Both return a LaunchUrlResult's number, so they are compared through Value.
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.PrewarmURL(LOGIN_URL));
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));

		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(LOGIN_URL, opened.getDataString());
		assertEquals(BROWSER, opened.getPackage());
		// The session extra shows a custom tab was used rather than a plain view, and the package
		// pins it to this browser.
		assertTrue(opened.hasExtra(CustomTabsIntent.EXTRA_SESSION));
	}

	@Test
	public void redirectFinishesTheLoginOnTheGamesResume() {
		ActivityController<GameActivity> game = startWithBrowser();
		// Registers the client id whose redirect scheme the handler will accept; true means the
		// options were accepted.
		assertTrue(EOSSDK.verifyPlatformsOptions("ZallaDex0Demo0Client"));
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		// Pausing plays the game going behind the browser; the code is delivered only when it
		// comes back to the front.
		game.pause();

		Activity handler = redirect(REDIRECT);
		// The handler brings the game activity forward and finishes, leaving the code for the
		// game's resume.
		Intent relaunch = shadowOf(handler).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue(handler.isFinishing());

		game.resume();
		// The native side gets the whole redirect URI, once, when the game resumes.
		assertEquals(Collections.singletonList("auth(" + REDIRECT + ")"), GameHost.nativeCalls("auth"));
	}

	@Test
	public void launchUrlFallsBackToViewingAndRefusesWhatItCannotOpen() {
		Activity game = GameHost.start().get();
		// Plain http is refused as INVALID_URL.
		assertEquals(LaunchUrlResult.INVALID_URL.Value(), EOSSDK.LaunchURL("http://login.example.com/login"));
		// With no browser installed nothing resolves the https URL.
		assertEquals(LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		// Prewarming needs a custom-tabs service, and there is none.
		assertEquals(LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value(), EOSSDK.PrewarmURL(LOGIN_URL));

		// A browser without the custom-tabs service, so LaunchURL falls back to a plain VIEW
		// intent.
		installBrowser(false);
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(LOGIN_URL, opened.getDataString());
		// Opening the page is not a login: nothing reaches auth.
		assertTrue(GameHost.nativeCalls("auth").isEmpty());
	}

	@Test
	public void redirectForAnotherClientIsRefused() {
		startWithBrowser();
		// A client id the redirect's scheme does not fit.
		EOSSDK.verifyPlatformsOptions("SomeOtherClient");
		Activity handler = redirect(REDIRECT);
		assertTrue(handler.isFinishing());
		// Refused: the handler finishes without bringing the game forward, and LoginData stays
		// empty.
		assertNull(shadowOf(handler).getNextStartedActivity());
		assertEquals("", EOSAuthHandlerActivity.LoginData);
	}

	@Test
	public void cachedLoginCompletesAtOnceOnlyWithinAMinute() {
		Activity game = startWithBrowser().get();
		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKey, REDIRECT);
		// AuthKeyTime holds milliseconds as decimal text; 61 seconds ago is one second past the
		// minute, so the cache is too old and the page opens instead.
		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKeyTime, String.valueOf(System.currentTimeMillis() - 61_000));
		EOSSDK.LaunchURL(LOGIN_URL);
		assertTrue(GameHost.nativeCalls("auth").isEmpty());
		assertNotNull(shadowOf(game).getNextStartedActivity());

		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKey, REDIRECT);
		// Stored just now, so LaunchURL completes at once with the cached redirect and opens no
		// page.
		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKeyTime, String.valueOf(System.currentTimeMillis()));
		EOSSDK.LaunchURL(LOGIN_URL);
		assertEquals(Collections.singletonList("auth(" + REDIRECT + ")"), GameHost.nativeCalls("auth"));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void loginReportsAtMostOnce() {
		ActivityController<GameActivity> game = startWithBrowser();
		EOSSDK.LaunchURL(LOGIN_URL);
		// Resuming while the login is in progress cancels it and reports auth?error=cancelled; the
		// late CompleteLogin and the next resume then report nothing.
		game.pause().resume();
		EOSSDK.CompleteLogin("late");
		game.pause().resume();

		EOSSDK.LaunchURL(LOGIN_URL);
		// Only the first completion counts; the second CompleteLogin and the CancelLogin find the
		// login already over.
		EOSSDK.CompleteLogin("first");
		EOSSDK.CompleteLogin("second");
		EOSSDK.CancelLogin();
		assertEquals(Arrays.asList("auth(auth?error=cancelled)", "auth(first)"), GameHost.nativeCalls("auth"));
	}

	@Test
	public void onOculusTheLoginPageOpensInTheSdksWebView() {
		// The device now names Oculus as its manufacturer, which sends LaunchURL to the SDK's own
		// web view instead of a browser.
		ShadowSystemProperties.override("ro.product.manufacturer", "Oculus");
		Activity game = startWithBrowser().get();
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		assertNull(shadowOf(game).getNextStartedActivity());

		WebView login = EOSSDK.loginWebView;
		assertEquals(LOGIN_URL, shadowOf(login).getLastLoadedUrl());
		String code = "https://login.example.com/epic/auth?code=abc";
		// Here the redirect is a plain https URL, and the web view's client hands it to native as
		// the login result.
		shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, GameHost.request(code, true));
		assertEquals(Collections.singletonList("auth(" + code + ")"), GameHost.nativeCalls("auth"));
	}
}
