/*
 * Static entry points that rebuild an EOSOverlayId from two longs and forward each overlay request
 * to a single shared bridge object. Launch-preference calls go to EOSPreferences instead. The list
 * of valid domains is held in a volatile field that is swapped as a whole. Native methods carry
 * browser status, load results and JavaScript results out of Java.
 */
package com.evrivel.mobile.eossdk;

import com.evrivel.mobile.eossdk.overlay.bridge.IEOSOverlayBridge;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class EOSOverlay
{
	// The overlay to operate on when running overlay functions
	public static final IEOSOverlayBridge OverlaySelector = new EOSOverlayWidgetManager();

	// Domains considered valid for the overlay
	private static volatile List<String> validDomains = Collections.emptyList();

	public enum BrowserStatus
	{
		BEGIN_LOAD, // Begin load
		END_LOAD,   // End load
		LOAD_ERROR, // Error loading
		CLOSED,  // Closed
		CRASHED, // Crashed
	}

	public static List<String> GetValidDomains()
	{
		// Returns the stored list itself. A list from Arrays.asList is fixed-size and backed by
		// the caller's array, so later changes to that array show through here.
		return validDomains;
	}

	public static boolean SetDisplaySettings(long idHigh, long idLow, EOSOverlayWebviewDisplaySettings displaySettings)
	{
		// A new EOSOverlayId is built from the two halves on every call, so no id object is cached
		// between calls.
		return OverlaySelector.SetDisplaySettings(new EOSOverlayId(idHigh, idLow), displaySettings);
	}

	public static EOSOverlayWebviewDisplaySettings GetDisplaySettings(long idHigh, long idLow)
	{
		return OverlaySelector.GetDisplaySettings(new EOSOverlayId(idHigh, idLow));
	}

	public static void LoadURL(long idHigh, long idLow, String url, String[] cookies, String domainToUseForCookies, EOSOverlayWebviewDisplaySettings displaySettings)
	{
		OverlaySelector.LoadURL(new EOSOverlayId(idHigh, idLow), url, cookies, domainToUseForCookies, displaySettings);
	}

	public static void EndWebview(long idHigh, long idLow, long webviewUniqueId)
	{
		OverlaySelector.EndWebview(new EOSOverlayId(idHigh, idLow), webviewUniqueId);
	}

	public static void EvaluateJS(long idHigh, long idLow, long requestId, String script)
	{
		OverlaySelector.EvaluateJS(new EOSOverlayId(idHigh, idLow), requestId, script);
	}

	public static void InvokeJavascriptCallback(String functionName, long instanceId, long callbackId, boolean bSucceeded)
	{
		OverlaySelector.InvokeJavascriptCallback(functionName, instanceId, callbackId, bSucceeded);
	}

	public static boolean GetEnabledForNextLaunch()
	{
		return EOSPreferences.GetEnabledForNextLaunch();
	}

	public static void SetEnabledForNextLaunch(boolean bEnabled)
	{
		EOSPreferences.SetEnabledForNextLaunch(bEnabled);
	}

	public static float GetDPIScale(long idHigh, long idLow)
	{
		return OverlaySelector.GetDPIScale(new EOSOverlayId(idHigh, idLow));
	}

	/**
	 * Package-private; it only forwards to the bridge's own Cleanup.
	 */
	static void Cleanup()
	{
		EOSOverlay.OverlaySelector.Cleanup();
	}

	public static void SetValidDomains(String[] domains)
	{
		// A null array becomes an empty list. For example, {"a","b"} yields a two-element list
		// that wraps the given array without copying it.
		EOSOverlay.validDomains = (domains != null) ? Arrays.asList(domains) : Collections.emptyList();
	}

	// Native functions
	public static native void RequestReloadSocialOverlay();
	/**
	 * The status is passed to native code as the enum object itself, not as an ordinal.
	 */
	public static native void OnBrowserStatusChange(long idHigh, long idLow, EOSOverlay.BrowserStatus status);
	public static native void OnLoadURL(long idHigh, long idLow, boolean success);
	public static native void OnExecuteJavascriptFunction(long idHigh, long idLow, String json);
	public static native void OnEvaluateJavascriptResult(long idHigh, long idLow, long id, String json);
}
