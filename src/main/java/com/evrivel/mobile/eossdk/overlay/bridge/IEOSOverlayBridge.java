/*
 * Declares what an overlay host provides for each overlay, keyed by EOSOverlayId. This covers
 * loading a URL with cookies and display settings, ending a webview by its unique id, reading and
 * changing display settings and DPI scale, and running JavaScript and its callbacks.
 */
package com.evrivel.mobile.eossdk.overlay.bridge;

import android.webkit.WebView;

import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSOverlayId;
import com.evrivel.mobile.eossdk.EOSOverlayWebviewDisplaySettings;

public interface IEOSOverlayBridge {

	void LoadURL(EOSOverlayId overlayId, String url, String[] cookies,
				 String domainToUseForCookies,
				 EOSOverlayWebviewDisplaySettings displaySettings);

	void EndWebview(EOSOverlayId overlayId, long webviewUniqueId);

	EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId overlayId);

	boolean SetDisplaySettings(EOSOverlayId overlayId,
								EOSOverlayWebviewDisplaySettings displaySettings);

	float GetDPIScale(EOSOverlayId overlayId);

	void InvokeJavascriptCallback(String functionName, long instanceId, long callbackId, boolean bSucceeded);

	long GetNextJavascriptCallbackId();

	void EvaluateJS(EOSOverlayId overlayId, long requestId, String javascript);

	void OnExecuteJavascriptFunction(EOSOverlayId overlayId, long callbackId, String functionArgsBlob);

	/**
	 * OnBrowserStatus, Cleanup and StartedLoadURL have empty default bodies, so implementers need
	 * to override them only when they react to those events.
	 */
	default void OnBrowserStatus(EOSOverlayId overlayId, EOSOverlay.BrowserStatus browserStatus)
	{

	}

	default void Cleanup()
	{

	}

	default void StartedLoadURL(EOSOverlayId overlayId, WebView view)
	{

	}
}
