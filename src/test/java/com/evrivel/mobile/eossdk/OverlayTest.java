/*
 * Exercises the overlay browsers the way the native side and pages do: EOSOverlay's static calls
 * create, load, script and close EOSOverlayWebView instances on the game's content view, and each
 * test checks the view's shadow state and the native calls GameHost recorded. Helpers find a
 * browser's view by its id among the content's children and send touches straight to a view. The
 * tests cover loads and status reports, lost renderers, the activity going away, hit boxes, held
 * scripts, the page bridge, density, stored preferences, and new windows and page requests.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ZallaDex.ZallaDex.GameActivity;
import com.zalladex.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The overlay web views, as the native side and the page drive them. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
	private static final String URL = "https://overlay.example.com/social";

	/** The overlay web view for an id, as it stands on the game's content. */
	private static EOSOverlayWebView webView(Activity game, long instanceId, long browserId) {
		ViewGroup content = game.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof EOSOverlayWebView view && view.OverlayId.equals(new EOSOverlayId(instanceId, browserId))) {
				return view;
			}
		}
		return null;
	}

	private static EOSOverlayWebView load(Activity game, long instanceId, long browserId) {
		// No cookies and null display settings; returns null if the load attached no view.
		EOSOverlay.LoadURL(instanceId, browserId, URL, null, "https://overlay.example.com", null);
		return webView(game, instanceId, browserId);
	}

	private static boolean touch(WebView view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Only a down event is sent; its return value tells whether the view took the touch.
		return view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void loadUrlShowsThePageAndReportsItsProgress() {
		Activity game = GameHost.start().get();
		// Set before the load because the browser reads EOSUserAgent when it builds the web view.
		EOSSDK.setUserAgent("ZallaDexGame/1.0");
		EOSOverlay.LoadURL(7, 1, URL, new String[] {"session=abc"}, "https://overlay.example.com", new EOSOverlayWebviewDisplaySettings());

		EOSOverlayWebView view = webView(game, 7, 1);
		assertEquals(URL, shadowOf(view).getLastLoadedUrl());
		assertEquals("ZallaDexGame/1.0", view.getSettings().getUserAgentString());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertEquals(Color.TRANSPARENT, shadowOf(view).getBackgroundColor());
		assertTrue(shadowOf(view).getJavascriptInterface("EOSJSBridge") instanceof EOSOverlayJavascriptInterface);
		// The cookie is stored under the domain argument, not under the page URL.
		assertEquals("session=abc", CookieManager.getInstance().getCookie("https://overlay.example.com"));

		WebViewClient client = shadowOf(view).getWebViewClient();
		// Starting and finishing the page give BEGIN_LOAD and END_LOAD; EndWebview with 0 then
		// gives CLOSED.
		client.onPageStarted(view, URL, null);
		client.onPageFinished(view, URL);
		EOSOverlay.EndWebview(7, 1, 0);

		// Ending also takes the view off the content.
		assertNull(view.getParent());
		// OnLoadURL comes once, with true, when the load is issued.
		assertEquals(Collections.singletonList("OnLoadURL(7, 1, true)"), GameHost.nativeCalls("OnLoadURL"));
		assertEquals(Arrays.asList("OnBrowserStatusChange(7, 1, BEGIN_LOAD)", "OnBrowserStatusChange(7, 1, END_LOAD)", "OnBrowserStatusChange(7, 1, CLOSED)"),
				GameHost.nativeCalls("OnBrowserStatusChange"));
	}

	@Test
	public void loadErrorsAndLostRenderersAreReported() {
		Activity game = GameHost.start().get();
		EOSOverlayWebView first = load(game, 7, 1);
		WebViewClient client = shadowOf(first).getWebViewClient();
		WebResourceError error = new WebResourceError() {
			@Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			@Override public CharSequence getDescription() { return "no host"; }
		};
		// The request built with false, for the image, reports nothing; only the one built with
		// true, for the page itself, gives LOAD_ERROR.
		client.onReceivedError(first, GameHost.request(URL + "/logo.png", false), error);
		client.onReceivedError(first, GameHost.request(URL, true), error);
		// A crashed renderer ends the browser as CRASHED and asks native once for a reload.
		client.onRenderProcessGone(first, new RenderProcessGoneDetail() {
			@Override public boolean didCrash() { return true; }
			@Override public int rendererPriorityAtExit() { return 0; }
		});

		// The reload asked for comes as a new LoadURL for the id, which closes the old browser.
		EOSOverlayWebView second = load(game, 7, 1);
		assertNull(first.getParent());
		assertSame(game.findViewById(android.R.id.content), second.getParent());
		// The CLOSED is the old browser's, ended when the new load for the same id replaced it.
		assertEquals(Arrays.asList("OnBrowserStatusChange(7, 1, LOAD_ERROR)", "OnBrowserStatusChange(7, 1, CRASHED)", "OnBrowserStatusChange(7, 1, CLOSED)"),
				GameHost.nativeCalls("OnBrowserStatusChange"));
		assertEquals(Collections.singletonList("RequestReloadSocialOverlay()"), GameHost.nativeCalls("RequestReloadSocialOverlay"));
	}

	@Test
	public void withoutTheGameActivityOverlaysAreClosedAndRefused() {
		ActivityController<GameActivity> game = GameHost.start();
		EOSOverlayWebView first = load(game.get(), 7, 1);
		EOSOverlayWebView second = load(game.get(), 7, 2);
		// Destroying the game activity closes every open browser and takes its view down.
		game.pause().stop().destroy();

		assertNull(first.getParent());
		assertNull(second.getParent());
		// With no activity, LoadURL reports false and EvaluateJS answers at once with an error
		// result.
		EOSOverlay.LoadURL(7, 3, URL, null, null, null);
		EOSOverlay.EvaluateJS(7, 3, 5, "run()");
		assertEquals(Arrays.asList("OnLoadURL(7, 1, true)", "OnLoadURL(7, 2, true)", "OnLoadURL(7, 3, false)"), GameHost.nativeCalls("OnLoadURL"));
		assertEquals(Arrays.asList("OnBrowserStatusChange(7, 1, CLOSED)", "OnBrowserStatusChange(7, 2, CLOSED)"), GameHost.nativeCalls("OnBrowserStatusChange"));
		assertEquals(Collections.singletonList("OnEvaluateJavascriptResult(7, 3, 5, {\"isOk\":false,\"error\":\"no activity available\"})"),
				GameHost.nativeCalls("OnEvaluateJavascriptResult"));
	}

	@Test
	public void displaySettingsDecideWhichTouchesTheOverlayTakes() {
		Activity game = GameHost.start().get();
		EOSOverlayWebView view = load(game, 7, 1);
		// Unknown ids: setting fails and getting returns null.
		assertFalse(EOSOverlay.SetDisplaySettings(9, 9, new EOSOverlayWebviewDisplaySettings()));
		assertNull(EOSOverlay.GetDisplaySettings(9, 9));
		// Null is accepted and reads back as settings with bHitBox false, so the whole view takes
		// touches, even at 150, 30.
		assertTrue(EOSOverlay.SetDisplaySettings(7, 1, null));
		assertFalse(EOSOverlay.GetDisplaySettings(7, 1).bHitBox);
		assertTrue(touch(view, 150, 30));

		EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
		settings.bHitBox = true;
		// Rect(10, 10, 100, 50) spans x 10 to 100 and y 10 to 50, so 50, 30 is inside and 150, 30
		// is not.
		settings.HitBox = new Rect(10, 10, 100, 50);
		assertTrue(EOSOverlay.SetDisplaySettings(7, 1, settings));
		assertSame(settings, EOSOverlay.GetDisplaySettings(7, 1));
		assertTrue(touch(view, 50, 30));
		assertFalse(touch(view, 150, 30));

		// Set on the same object after it was handed over, and the view sees it without another
		// call: 205, 205 is now taken, while 50, 30, inside HitBox, no longer is.
		settings.AdditionalHitBoxes = new Rect[] {new Rect(200, 200, 10, 10)};
		assertTrue(touch(view, 205, 205));
		assertFalse(touch(view, 50, 30));
	}

	@Test
	public void scriptsWaitForThePageAndOnlyThoseWantingAResultReportIt() {
		Activity game = GameHost.start().get();
		EOSOverlayWebView view = load(game, 7, 1);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Scripts sent after the page starts are held, so nothing has been evaluated yet.
		client.onPageStarted(view, URL, null);
		EOSOverlay.EvaluateJS(7, 1, 11, "first()");
		EOSOverlay.EvaluateJS(7, 1, 12, "second()");
		assertNull(shadowOf(view).getLastEvaluatedJavascript());

		client.onPageFinished(view, URL);
		// Both run once the page finishes, in order, so second() is the last evaluated.
		assertEquals("second()", shadowOf(view).getLastEvaluatedJavascript());
		// Only the last callback fires here, and its value goes to native tagged with request id
		// 12.
		shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"done\"");
		assertEquals(Collections.singletonList("OnEvaluateJavascriptResult(7, 1, 12, \"done\")"), GameHost.nativeCalls("OnEvaluateJavascriptResult"));

		// There is no browser 7:9, so the answer is an error result rather than silence.
		EOSOverlay.EvaluateJS(7, 9, 13, "lost()");
		assertEquals("OnEvaluateJavascriptResult(7, 9, 13, {\"isOk\":false,\"error\":\"no such browser\"})", GameHost.nativeCalls("OnEvaluateJavascriptResult").get(1));
	}

	@Test
	public void pageCallsReachNativeAndTheAnswerReachesOnlyTheAskingPage() {
		Activity game = GameHost.start().get();
		EOSOverlayWebView asking = load(game, 7, 1);
		EOSOverlayWebView other = load(game, 8, 1);
		shadowOf(asking).getWebViewClient().onPageFinished(asking, URL);
		shadowOf(other).getWebViewClient().onPageFinished(other, URL);
		EOSOverlayJavascriptInterface bridge = (EOSOverlayJavascriptInterface) shadowOf(asking).getJavascriptInterface("EOSJSBridge");

		// The page takes a callback id first; the first call with it reaches native tagged 7:1,
		// and the repeat with the same id is dropped.
		long callbackId = bridge.GetNextJavascriptCallbackId();
		bridge.OnExecuteJavascriptFunction(callbackId, "{\"call\":1}");
		bridge.OnExecuteJavascriptFunction(callbackId, "{\"call\":2}");
		assertEquals(Collections.singletonList("OnExecuteJavascriptFunction(7, 1, {\"call\":1})"), GameHost.nativeCalls("OnExecuteJavascriptFunction"));

		// Native names only instance 7; the answer goes to the browser whose bridge issued the id
		// and runs there as window.onNativeResult(id, true);.
		EOSOverlay.InvokeJavascriptCallback("window.onNativeResult", 7, callbackId, true);
		String answer = "window.onNativeResult(" + callbackId + ", true);";
		assertEquals(answer, shadowOf(asking).getLastEvaluatedJavascript());
		// Once the page has answered, the id is spent, so a second callback for it evaluates
		// nothing new.
		shadowOf(asking).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
		EOSOverlay.InvokeJavascriptCallback("window.again", 7, callbackId, true);
		assertEquals(answer, shadowOf(asking).getLastEvaluatedJavascript());

		long otherId = bridge.GetNextJavascriptCallbackId();
		bridge.OnExecuteJavascriptFunction(otherId, "{}");
		// The id came from browser 7:1's bridge, so a call naming instance 8 reaches neither page.
		EOSOverlay.InvokeJavascriptCallback("window.onNativeResult", 8, otherId, false);
		assertEquals(answer, shadowOf(asking).getLastEvaluatedJavascript());
		assertNull(shadowOf(other).getLastEvaluatedJavascript());
		// Callbacks want no result, so none goes to native.
		assertTrue(GameHost.nativeCalls("OnEvaluateJavascriptResult").isEmpty());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void dpiScaleIsTheDisplayDensity() {
		Activity game = GameHost.start().get();
		load(game, 7, 1);
		// xhdpi has density 2.0, returned as the scale; a browser that does not exist gives NaN.
		assertEquals(2.0f, EOSOverlay.GetDPIScale(7, 1), 0f);
		assertTrue(Float.isNaN(EOSOverlay.GetDPIScale(7, 2)));
	}

	@Test
	public void enabledForNextLaunchIsStoredAndTrueWhenUnset() {
		GameHost.start();
		// Unset, the preference reads true; false is then stored and read back.
		assertTrue(EOSOverlay.GetEnabledForNextLaunch());
		EOSOverlay.SetEnabledForNextLaunch(false);
		assertFalse(EOSOverlay.GetEnabledForNextLaunch());
	}

	@Test
	public void validDomainsAreKeptAndNullClearsThem() {
		GameHost.start();
		// Domains come back as a list in the order given; null clears them to an empty list, not
		// to null.
		EOSOverlay.SetValidDomains(new String[] {"example.com", "example.org"});
		assertEquals(Arrays.asList("example.com", "example.org"), EOSOverlay.GetValidDomains());
		EOSOverlay.SetValidDomains(null);
		assertTrue(EOSOverlay.GetValidDomains().isEmpty());
	}

	/** The page opens a new window, as a link with a target does. */
	private static WebView newWindow(WebChromeClient chrome, WebView view) {
		// A main-looper message carrying a WebViewTransport, as WebView passes to onCreateWindow;
		// the client puts its new view into the transport.
		Message message = Message.obtain(new Handler(Looper.getMainLooper()));
		message.obj = view.new WebViewTransport();
		// True means the client created the window.
		assertTrue(chrome.onCreateWindow(view, false, true, message));
		return ((WebView.WebViewTransport) message.obj).getWebView();
	}

	@Test
	public void newWindowsLeaveForTheBrowserAndPageRequestsAreRefused() {
		Activity game = GameHost.start().get();
		EOSOverlayWebView view = load(game, 7, 1);
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		WebView window = newWindow(chrome, view);
		// The new window's navigation is taken over: true, and the URL leaves in a browsable VIEW
		// intent.
		assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, GameHost.request("https://example.com/news", true)));

		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/news", opened.getDataString());
		assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));

		// With no browser to open it, the link is copied instead.
		shadowOf(game.getApplication()).checkActivities(true);
		window = newWindow(chrome, view);
		// False here, after the link has gone to the clipboard.
		assertFalse(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, GameHost.request("https://example.com/rules", true)));
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://example.com/rules", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		boolean[] denied = {false};
		// A camera request from the page is denied.
		chrome.onPermissionRequest(new PermissionRequest() {
			@Override public android.net.Uri getOrigin() { return android.net.Uri.parse(URL); }
			@Override public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
			@Override public void grant(String[] resources) { }
			@Override public void deny() { denied[0] = true; }
		});
		assertTrue(denied[0]);
		// Alerts and file choosers are not handled; both return false, leaving them to WebView's
		// defaults.
		assertFalse(chrome.onJsAlert(view, URL, "hello", null));
		assertFalse(chrome.onShowFileChooser(view, null, null));
	}
}
