/*
 * Keeps a registry of overlay browsers keyed by overlay id and serves the bridge calls that
 * create, drive and close them. LoadURL, EndWebview, EvaluateJS and InvokeJavascriptCallback do
 * cheap checks on the calling thread, then post a FutureTask through EOSSDK.RunOnUiThread. That
 * task looks up, creates or ends the browser. Callback ids come from an incrementing counter.
 * OnExecuteJavascriptFunction records which overlay sent each id, and InvokeJavascriptCallback
 * removes that record to route the answer back, so each callback id resolves at most once. Cleanup
 * ends every registered browser and empties both maps.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.util.Log;

import com.evrivel.mobile.eossdk.overlay.bridge.IEOSOverlayBridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * EOSOverlayWidgetManager implements the overlay bridge interface for controlling embedded overlay browsers
 */
public final class EOSOverlayWidgetManager implements IEOSOverlayBridge
{
	/**
	 * Holds at most one browser per overlay id; putIfAbsent and remove make registering and
	 * unregistering atomic across threads.
	 */
	private final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> Browsers = new ConcurrentHashMap<>();
	/**
	 * Starts at 0, so the first id handed out is 0, then 1, 2 and so on.
	 */
	private final AtomicLong NextJavascriptCallbackId = new AtomicLong();

	/** Call IDs mapped to the overlay IDs of senders */
	private final ConcurrentHashMap<Long, EOSOverlayId> CallbackBrowsers = new ConcurrentHashMap<>();

	/**
	 * Construct a new instance of the overlay widget manager
	 */
	public EOSOverlayWidgetManager()
	{
		EOSLog.Get().GetOverlayLogger().Log("Starting embedded " + EOSOverlayWidgetManager.class.getSimpleName());
	}

	/**
	 * Returns false if the id is already mapped and leaves the first overlay in place, e.g. a
	 * second store for id 7 keeps the overlay from the first store.
	 */
	public boolean StoreOverlayIdForCallback(EOSOverlayId OverlayId, long CallbackId)
	{
		return CallbackBrowsers.putIfAbsent(CallbackId, OverlayId) == null;
	}

	/**
	 * Removes while reading, so a second lookup of the same id returns null.
	 */
	public EOSOverlayId RetrieveOverlayIdForCallback(long CallbackId)
	{
		return CallbackBrowsers.remove(CallbackId);
	}

	public EOSOverlayBrowser FindBrowser(EOSOverlayId OverlayId)
	{
		return Browsers.get(OverlayId);
	}

	/**
	 * Register a browser to our database
	 * @param OverlayBrowser The browser object
	 * @return True if this is the browser has not been seen before, false otherwise
	 */
	public boolean RegisterBrowser(EOSOverlayBrowser OverlayBrowser, EOSOverlayId OverlayId)
	{
		// An existing browser under this id is kept; false means the given browser was not stored.
		return Browsers.putIfAbsent(OverlayId, OverlayBrowser) == null;
	}

	/**
	 * Unregister a browser to our database
	 * @param OverlayBrowser The browser object
	 * @return True if this is the browser was registered before, false otherwise
	 */
	public boolean UnregisterBrowser(EOSOverlayBrowser OverlayBrowser)
	{
		// Removes by the browser's own OverlayId, so whatever browser is stored under that id is
		// dropped, even if it is another instance.
		return Browsers.remove(OverlayBrowser.OverlayId) != null;
	}

	@Override
	public long GetNextJavascriptCallbackId()
	{
		return NextJavascriptCallbackId.getAndIncrement();
	}

	@Override
	public void OnExecuteJavascriptFunction(EOSOverlayId OverlayId, long CallbackId, String ScriptToExecute)
	{
		// A duplicate callback id stops the script from being forwarded, so the pending callback
		// keeps pointing at its first sender.
		if (!StoreOverlayIdForCallback(OverlayId, CallbackId))
		{
			// The fresh Exception only supplies a stack trace of the calling path for the log.
			EOSLog.Get().GetOverlayLogger().Error(OverlayId + " " + EOSOverlayWidgetManager.class.getSimpleName() + ".OnExecuteJavascriptFunction, StoreOverlayIdForCallback failed, CallbackId: " + CallbackId + ", \n" + Log.getStackTraceString(new Exception()));
			return;
		}

		// Pass through to the EOSOverlay static
		EOSOverlay.OnExecuteJavascriptFunction(OverlayId.InstanceId, OverlayId.BrowserId, ScriptToExecute);
	}

	@Override
	public void LoadURL(EOSOverlayId OverlayId, final String Url, String[] Cookies, String DomainToUseForCookies, final EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		// Checked on the calling thread so a missing activity is reported at once as a failed
		// load, with no task posted.
		if (EOSSDK.GetActivity() == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " " + EOSOverlayWidgetManager.class.getSimpleName() + ".LoadURL: no activity available");

			EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
			return;
		}

		final EOSOverlayWebviewDisplaySettings DisplaySettingsToUse;
		if (DisplaySettings == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " " + EOSOverlayWidgetManager.class.getSimpleName() + ".LoadURL: no DisplaySettings, creating default ones instead");
			DisplaySettingsToUse = new EOSOverlayWebviewDisplaySettings();
		}
		else
		{
			DisplaySettingsToUse = DisplaySettings;
		}

		// Runs on the UI thread; NewBrowser checks the activity again because it can disappear
		// before the task runs.
		FutureTask<?> LoadURLTask = new FutureTask<>(() -> {
			final EOSOverlayBrowser OverlayBrowser = NewBrowser(OverlayId, Url, DomainToUseForCookies, DisplaySettingsToUse);
			if (OverlayBrowser != null)
			{
				OverlayBrowser.LoadURL(Url, Cookies, DisplaySettingsToUse);
			} else {
				// No browser could be created, report the failed load
				EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
			}

			return null;
		});

		// Returns without waiting; the outcome reaches EOSOverlay later, either from the browser
		// or as a failed OnLoadURL.
		EOSSDK.RunOnUiThread(LoadURLTask);
	}

	private EOSOverlayBrowser NewBrowser(EOSOverlayId OverlayId, String Url, String DomainToUseForCookies, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		final Activity Activity = EOSSDK.GetActivity();
		if (Activity == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " " + EOSOverlayWidgetManager.class.getSimpleName() + ".NewBrowser: no activity available");
			return null;
		}

		// A browser already open for this id is ended and unregistered first, so the register
		// below normally finds the slot empty.
		final EOSOverlayBrowser OverlayBrowser = FindBrowser(OverlayId);
		if (OverlayBrowser != null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " " + EOSOverlayWidgetManager.class.getSimpleName() + ".NewBrowser, Received LoadURL request with browser already open. Closing existing browser, URL: " + EOSLog.Redact(Url));
			OverlayBrowser.EndWebview(false);
			UnregisterBrowser(OverlayBrowser);
		}

		final EOSOverlayBrowser NewOverlayBrowser = new EOSOverlayBrowser(Activity, OverlayId, DomainToUseForCookies, DisplaySettings);

		// A failed register is only logged; the new browser is still returned and loaded.
		if(!RegisterBrowser(NewOverlayBrowser, OverlayId))
		{
			EOSLog.Get().GetOverlayLogger().Error(OverlayId + " " + EOSOverlayWidgetManager.class.getSimpleName() + ".NewBrowser, Failed to create new Browser");
		}

		return NewOverlayBrowser;
	}

	@Override
	public void EndWebview(EOSOverlayId OverlayId, long UnusedRequestId)
	{
		// Lookup, ending and unregistering all happen inside the UI-thread task; the request id is
		// not used.
		EOSSDK.RunOnUiThread(new FutureTask<>(() -> {
			EOSOverlayBrowser OverlayBrowser = FindBrowser(OverlayId);
			if (OverlayBrowser == null)
			{
				EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " " + EOSOverlayWidgetManager.class.getSimpleName() + ".EndWebview, No such browser can be found");
				return null;
			}

			// Ended before being dropped from the map, so FindBrowser still sees it while the
			// webview shuts down.
			OverlayBrowser.EndWebview(false);
			UnregisterBrowser(OverlayBrowser);

			return null;
		}));
	}

	@Override
	public boolean SetDisplaySettings(EOSOverlayId OverlayId, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		// Null settings are replaced with defaults before the lookup, so a missing browser still
		// yields false.
		if (DisplaySettings == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " " + EOSOverlayWidgetManager.class.getSimpleName() + ".SetDisplaySettings: no DisplaySettings, creating default ones instead");
			DisplaySettings = new EOSOverlayWebviewDisplaySettings();
		}

		EOSOverlayBrowser OverlayBrowser = FindBrowser(OverlayId);
		if (OverlayBrowser == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " " + EOSOverlayWidgetManager.class.getSimpleName() + ".SetDisplaySettings, No such browser can be found");
			return false;
		}
		// Applied on the calling thread, unlike the posted tasks in LoadURL and EvaluateJS.
		OverlayBrowser.SetDisplaySettings(DisplaySettings);
		return true;
	}

	@Override
	public EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId OverlayId)
	{
		EOSOverlayBrowser OverlayBrowser = FindBrowser(OverlayId);
		if (OverlayBrowser == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " " + EOSOverlayWidgetManager.class.getSimpleName() + ".GetDisplaySettings, No such browser can be found");
			return null;
		}
		return OverlayBrowser.GetDisplaySettings();
	}

	@Override
	public void EvaluateJS(EOSOverlayId OverlayId, long RequestId, String Js)
	{
		if (EOSSDK.GetActivity() == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " " + EOSOverlayWidgetManager.class.getSimpleName() + ".EvaluateJS: no activity available, RequestId: " + RequestId);
			// The failure result is JSON with isOk false, so the request with this RequestId still
			// gets an answer.
			EOSOverlay.OnEvaluateJavascriptResult(OverlayId.InstanceId, OverlayId.BrowserId, RequestId, "{\"isOk\":false,\"error\":\"no activity available\"}");
			return;
		}

		FutureTask<?> EvaluateJsTask = new FutureTask<>(() -> {
			EOSOverlayBrowser OverlayBrowser = FindBrowser(OverlayId);
			if (OverlayBrowser == null)
			{
				EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " " + EOSOverlayWidgetManager.class.getSimpleName() + ".EvaluateJS, Eval JS Failed because no such browser can be found, RequestId: " + RequestId);
				EOSOverlay.OnEvaluateJavascriptResult(OverlayId.InstanceId, OverlayId.BrowserId, RequestId, "{\"isOk\":false,\"error\":\"no such browser\"}");
				return false;
			}

			// The task's boolean result is never read here, since nothing waits on the FutureTask.
			return OverlayBrowser.EvaluateJS(RequestId, true, Js);
		});
		EOSSDK.RunOnUiThread(EvaluateJsTask);
	}

	@Override
	public void InvokeJavascriptCallback(String FunctionName, long InstanceId, long CallbackId, boolean bSucceeded)
	{
		FutureTask<?> CallbackTask = new FutureTask<>(() -> {
			// The mapping is removed before the checks below, so a callback that fails them is
			// consumed and cannot be answered later.
			EOSOverlayId OverlayId = RetrieveOverlayIdForCallback(CallbackId);
			if(OverlayId == null)
			{
				EOSLog.Get().GetOverlayLogger().Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId) + EOSOverlayWidgetManager.class.getSimpleName() + ".InvokeJavascriptCallback, No such callback can be found, CallbackId: " + CallbackId);
				return false;
			}

			// Rejects a callback whose stored sender belongs to another instance than the caller
			// names.
			if(OverlayId.InstanceId != InstanceId)
			{
				EOSLog.Get().GetOverlayLogger().Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId) + EOSOverlayWidgetManager.class.getSimpleName() + ".InvokeJavascriptCallback, Mismatch between stored InstanceId and calling InstanceId, Stored OverlayId: " + OverlayId + ", CallbackId: " + CallbackId);
				return false;
			}

			EOSOverlayBrowser OverlayBrowser = FindBrowser(OverlayId);
			if (OverlayBrowser == null)
			{
				EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " " + EOSOverlayWidgetManager.class.getSimpleName() + ".InvokeJavascriptCallback, No such browser can be found");
				return false;
			}

			return OverlayBrowser.InvokeJavascriptCallback(FunctionName, CallbackId, bSucceeded);
		});
		EOSSDK.RunOnUiThread(CallbackTask);
	}

	@Override
	public void Cleanup()
	{
		// Runs on the calling thread rather than through RunOnUiThread; every browser is ended
		// before both maps are cleared.
		for (EOSOverlayBrowser Browser : Browsers.values())
		{
			Browser.EndWebview(false);
		}
		Browsers.clear();
		CallbackBrowsers.clear();
	}

	@Override
	public float GetDPIScale(EOSOverlayId OverlayId)
	{
		EOSOverlayBrowser Browser = FindBrowser(OverlayId);
		if(Browser != null)
		{
			return Browser.GetDPIScale();
		}
		EOSLog.Get().GetOverlayLogger().Error("Failed to get DPI scale for " + OverlayId);
		// NaN marks a missing browser; callers must test with Float.isNaN, because NaN never
		// equals itself.
		return Float.NaN;
	}
}
