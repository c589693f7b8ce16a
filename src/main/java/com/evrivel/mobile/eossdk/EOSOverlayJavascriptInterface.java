/*
 * Exposes three methods to page JavaScript in one overlay's WebView. One fetches a fresh callback
 * id from the shared OverlaySelector, one passes a JSON function call and its request id to that
 * selector tagged with this OverlayId, and one reports a fixed navigation height. WebView calls
 * @JavascriptInterface methods on a background thread, not the UI thread.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

public final class EOSOverlayJavascriptInterface {
	@SuppressWarnings("NullableProblems")
	@NonNull
	public final EOSOverlayId OverlayId;

	public EOSOverlayJavascriptInterface(@NonNull EOSOverlayId overlayId) { OverlayId = overlayId; }

	@JavascriptInterface
	public long GetNextJavascriptCallbackId() {
		long javascriptCallbackId = EOSOverlay.OverlaySelector.GetNextJavascriptCallbackId();

		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(OverlayId + " EOSJSBridge.GetNextJavascriptCallbackId: " +
																						", JavascriptCallbackId: " + javascriptCallbackId);
		return javascriptCallbackId;
	}

	@JavascriptInterface
	public void OnExecuteJavascriptFunction(long executeJavascriptFunctionRequestId, String json) {
		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(OverlayId + " EOSOverlayJavascriptInterface.OnExecuteJavascriptFunction: " +
																						", CallbackId: " + executeJavascriptFunctionRequestId +
																						", JSONString: " + EOSLog.Redact(json));
		EOSOverlay.OverlaySelector.OnExecuteJavascriptFunction(OverlayId, executeJavascriptFunctionRequestId, json);
	}

	@JavascriptInterface
	public String GetNavHeight() {
		return "48px";
	}
}
