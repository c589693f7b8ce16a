/*
 * Builds and owns one overlay's web view, and carries the native side's requests into it: loading
 * a URL with cookies, changing where touches land, running scripts, calling page callbacks and
 * tearing the view down. The web view client reports page start and finish back through the
 * delegate methods, and these switch the evaluator between holding scripts and running them, so
 * scripts sent mid-load run only after the page finishes. A lost renderer ends the view as crashed
 * and asks the native side to reload the social overlay.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;

/**
 * One overlay's browser: a transparent web view over the game's content, its clients, its JS
 * bridge and the evaluator that holds scripts while a page loads. Created and used on the UI
 * thread by EOSOverlayWidgetManager.
 */
public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate {
	@NonNull
	public final EOSOverlayId OverlayId;

	/**
	 * Every cookie passed to LoadURL is set for this one domain, whatever URL is loaded.
	 */
	private final String DomainToUseForCookies;
	private final EOSOverlayWebView WebView;
	private final EOSOverlayWebChromeClient ChromeClient;
	private final EOSOverlayEvaluatorJS Evaluator;
	/**
	 * Kept beside the web view's copy so GetDisplaySettings hands back the very object last set.
	 */
	private EOSOverlayWebviewDisplaySettings DisplaySettings;

	/**
	 * The view is added to the activity's content last, filling it, once its clients, bridge,
	 * display settings and evaluator all exist.
	 */
	public EOSOverlayBrowser(@NonNull Activity activity, @NonNull EOSOverlayId overlayId, String domainToUseForCookies, EOSOverlayWebviewDisplaySettings displaySettings) {
		OverlayId = overlayId;
		DomainToUseForCookies = domainToUseForCookies;

		WebView = new EOSOverlayWebView(activity, overlayId);
		// Transparent, so the game shows wherever the page draws nothing.
		WebView.setBackgroundColor(Color.TRANSPARENT);
		// EOSOverlayWebView hands touches in its hit boxes on only while it is clickable.
		WebView.setClickable(true);

		WebSettings settings = WebView.getSettings();
		settings.setJavaScriptEnabled(true);
		// New windows reach EOSOverlayWebChromeClient.onCreateWindow, which opens them outside.
		settings.setSupportMultipleWindows(true);
		settings.setUserAgentString(EOSSDK.EOSUserAgent);

		// Kept in a field because EndWebview must also destroy the separate web view this client
		// opens for links.
		ChromeClient = new EOSOverlayWebChromeClient(overlayId);
		// The client gets this browser as its delegate, which is how onPageStarted, onPageFinished
		// and onRenderProcessGone below are reached.
		WebView.setWebViewClient(new EOSOverlayWebViewClient(overlayId, this));
		WebView.setWebChromeClient(ChromeClient);
		// Pages call native code through the object named EOSJSBridge; it carries the overlay id,
		// so each call is tagged with this browser.
		WebView.addJavascriptInterface(new EOSOverlayJavascriptInterface(overlayId), "EOSJSBridge");
		// Goes through the setter so that both the field and the web view get the first settings.
		SetDisplaySettings(displaySettings);

		// Wraps the finished web view; between onPageStarted and onPageFinished it holds scripts
		// instead of running them.
		Evaluator = new EOSOverlayEvaluatorJS(WebView, overlayId);

		activity.addContentView(WebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Display settings and cookies are applied before loadUrl starts the load, and OnLoadURL
	 * reports true as soon as the load is issued, not when the page finishes.
	 */
	public void LoadURL(String url, String[] cookies, EOSOverlayWebviewDisplaySettings displaySettings) {
		EOSLog.Get().GetOverlayInternalLogger().Log(OverlayId + " EOSOverlayBrowser.LoadURL, URL: " + EOSLog.Redact(url));
		SetDisplaySettings(displaySettings);

		// A null array sets no cookies; each string is one cookie, always set for
		// DomainToUseForCookies.
		if (cookies != null) {
			CookieManager cookieManager = CookieManager.getInstance();
			for (String cookie : cookies) {
				cookieManager.setCookie(DomainToUseForCookies, cookie);
			}
		}

		WebView.loadUrl(url);
		EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, true);
	}

	/**
	 * Takes the web view down; the native side hears CRASHED when the renderer was lost, CLOSED
	 * otherwise.
	 */
	public void EndWebview(boolean bCrashed) {
		EOSLog.Get().GetOverlayInternalLogger().Log(OverlayId + " EOSOverlayBrowser.EndWebview, Crashed: " + bCrashed);
		ChromeClient.destroyLinkWebView();
		WebView.destroy();

		// CRASHED comes only from onRenderProcessGone; every other end reports CLOSED.
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, bCrashed ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED);
	}

	/**
	 * The object is kept by reference, so fields changed on it later, such as AdditionalHitBoxes,
	 * take effect without another call.
	 */
	public void SetDisplaySettings(EOSOverlayWebviewDisplaySettings displaySettings) {
		DisplaySettings = displaySettings;
		WebView.SetDisplaySettings(displaySettings);
	}

	public EOSOverlayWebviewDisplaySettings GetDisplaySettings() {
		return DisplaySettings;
	}

	/**
	 * Returns what the evaluator returns; the request id is what comes back to the native side
	 * with the script's result.
	 */
	public boolean EvaluateJS(long requestId, boolean bWantsResult, @NonNull String script) {
		return Evaluator.Get().EvaluateJS(requestId, bWantsResult, script);
	}

	/**
	 * Calls the page's function with the callback id and the result; the page wants no response.
	 */
	public boolean InvokeJavascriptCallback(String functionName, long callbackId, boolean bSucceeded) {
		// Example: "window.onNativeResult", id 4 and true give window.onNativeResult(4, true); and
		// the callback id doubles as the request id.
		return EvaluateJS(callbackId, false, functionName + "(" + callbackId + ", " + bSucceeded + ");");
	}

	/**
	 * The display density, for example 2.0 on an xhdpi screen.
	 */
	public float GetDPIScale() {
		return WebView.GetDensity();
	}

	@Override
	public void onPageStarted(String url) {
		// A new page is loading, so scripts sent from now on are held rather than run against a
		// page that is being replaced.
		Evaluator.Defer();
	}

	@Override
	public void onPageFinished() {
		// Back to running scripts directly, then the held ones run in the order they were sent.
		Evaluator.Forward().EvaluatePending();
	}

	@Override
	public void onRenderProcessGone() {
		// The view is unusable once its renderer is gone, so it ends as crashed and the native
		// side is asked to reload, which arrives as a new LoadURL for the same id.
		EndWebview(true);
		EOSOverlay.RequestReloadSocialOverlay();
	}
}
