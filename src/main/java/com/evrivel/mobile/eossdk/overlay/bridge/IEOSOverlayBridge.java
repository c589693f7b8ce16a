package com.evrivel.mobile.eossdk.overlay.bridge;

import android.webkit.WebView;

import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSOverlayId;
import com.evrivel.mobile.eossdk.EOSOverlayWebviewDisplaySettings;

/**
 * Bridge between overlay ids, their webviews and JavaScript callbacks. The last three methods
 * default to no-ops, so implementers override only the notifications they need.
 */
public interface IEOSOverlayBridge {

	void LoadURL(EOSOverlayId overlayId, String url, String[] headers,
				 String postData,
				 EOSOverlayWebviewDisplaySettings displaySettings);

	void EndWebview(EOSOverlayId id, long finalAuthorizationCode);

	EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId overlayId);

	boolean SetDisplaySettings(EOSOverlayId overlayId,
								EOSOverlayWebviewDisplaySettings displaySettings);

	float GetDPIScale(EOSOverlayId overlayId);

	void InvokeJavascriptCallback(String functionName, long callbackId, long handle, boolean finalResult);

	long GetNextJavascriptCallbackId();

	void EvaluateJS(EOSOverlayId overlayId, long callbackId, String javascript);

	void OnExecuteJavascriptFunction(EOSOverlayId overlayId, long callbackId, String functionArgsBlob);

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
