/*
 * Handles browser-chrome callbacks for one overlay WebView. Console output goes to the overlay
 * logger by level, and pop-up window requests become external-browser launches. Dialogs,
 * permission prompts, geolocation and file pickers are logged as unexpected and refused or left to
 * default handling. For a pop-up, onCreateWindow hands WebView a throwaway mLinkWebView whose
 * client intercepts the first URL it is asked to load. That URL is launched through the current
 * Activity or, if launching throws, copied to the clipboard and possibly toasted.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.PersistableBundle;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;

public final class EOSOverlayWebChromeClient extends WebChromeClient {
	@NonNull
	public final EOSOverlayId OverlayId;

	// Ensure one toast at a time. Used when a link is clicked.
	private Toast mToast = null;
	// Used for creating a separate no-op WebView for parsing the url of a link clicked.
	private WebView mLinkWebView = null;

	public EOSOverlayWebChromeClient(@NonNull EOSOverlayId overlayId) { OverlayId = overlayId; }

	/**
	 * Does nothing when no link WebView exists; otherwise it destroys it and clears the field, so
	 * a repeated call is a no-op.
	 */
	public void destroyLinkWebView() {
		if (mLinkWebView != null) {
			mLinkWebView.destroy();
			mLinkWebView = null;
		}
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(OverlayId + " EOSWebChromeClient onProgressChanged: " + newProgress + "%");
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		String message = OverlayId + " EOSWebChromeClient, [console] " + EOSLog.Redact(consoleMessage.message()) + " at " + consoleMessage.lineNumber() + ": " + consoleMessage.sourceId();
		switch (consoleMessage.messageLevel()) {
			case DEBUG:
				EOSLog.Get().GetOverlayInternalLogger().Verbose(message);
				break;
			case TIP:
			case LOG:
				EOSLog.Get().GetOverlayInternalLogger().Log(message);
				break;
			case WARNING:
				EOSLog.Get().GetOverlayInternalLogger().Warning(message);
				break;
			case ERROR:
				EOSLog.Get().GetOverlayInternalLogger().Error(message);
				break;
		}
		// Returning true marks the message as handled, so WebView does not also print it to its
		// own log.
		return true;
	}

	// Open links in an external browser; if that fails, copy the link and show it in a toast.
	@Override
	public boolean onCreateWindow(@NonNull WebView view, boolean isDialog, boolean isUserGesture, @NonNull Message resultMsg) {
		// Destroy the old one here so that when we return it's not in use by the old callback.
		destroyLinkWebView();

		// The link WebView is never put in a layout; it only receives the new window's first
		// navigation so its URL can be read in shouldOverrideUrlLoading.
		mLinkWebView = new WebView(view.getContext());
		mLinkWebView.setWebViewClient(
				new WebViewClient() {
					@SuppressLint("QueryPermissionsNeeded")
					@Override
					public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
						// Try to launch an external web browser if it exists
						Intent externalUrl = new Intent()
								.setAction(Intent.ACTION_VIEW)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
								.addCategory(Intent.CATEGORY_BROWSABLE)
								.setData(request.getUrl());
						// Any exception from startActivity, such as no app being able to handle
						// the URL, lands in the catch, which copies the URL instead.
						try {
							Activity activity = EOSSDK.GetActivity();
							if (activity != null) {
								activity.startActivity(externalUrl);
							}
							else {
								EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " EOSWebChromeClient.onCreateWindow: no activity available");
								return false;
							}
						}
						catch(Exception e) {
							EOSLog.Get().GetEOSLogger().Error("Unable to find activity for launching URL. " + e.getMessage());
							String message = request.getUrl().toString();

							ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
							if (clipboard != null) {
								ClipData clip = ClipData.newPlainText("epic_url", message);

								// Mark the copied link as not sensitive.
								PersistableBundle extras = new PersistableBundle();
								// From API 33 the platform constant is used; older levels put the
								// same key as a literal string.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
									extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false);
								}
								else {
									@SuppressWarnings("deprecation") String EXTRA_IS_SENSITIVE = "android.content.extra.IS_SENSITIVE";
									extras.putBoolean(EXTRA_IS_SENSITIVE, false);
								}
								clip.getDescription().setExtras(extras);

								clipboard.setPrimaryClip(clip);
							}

							// Notify users that a link has been clicked, and show them the link that was clicked.
							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
							{
								// Cancelling the previous toast keeps only one on screen when
								// several links fail in a row. Toasts are shown only up to Android
								// 12L because Android 13 and later show their own notice when
								// something is copied.
								if (mToast != null) {
									mToast.cancel();
								}
								mToast = Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG);
								mToast.show();
							}
							return false;
						}
						finally {
							// Here view is the link WebView passed to this callback, not the
							// overlay WebView. This runs on every path out of the try, so each
							// intercepted navigation uses up the link WebView and the next pop-up
							// builds a new one.
							view.destroy();
							mLinkWebView = null;
						}
						// After a successful launch, true tells the link WebView not to load the
						// URL itself.
						return true;
					}
				});

		((WebView.WebViewTransport) resultMsg.obj).setWebView(mLinkWebView);
		// Sending the message hands mLinkWebView to WebView as the new window, which WebView then
		// navigates, triggering the client above.
		resultMsg.sendToTarget();
		return true;
	}

	/**
	 * Each JS dialog callback here (alert, confirm, prompt, before-unload) only logs an error and
	 * returns false, leaving the result to WebView's default handling.
	 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onJsAlert");
	   return false;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onJsConfirm");
	   return false;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onJsPrompt");
	   return false;
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onJsBeforeUnload");
	   return false;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsShowPrompt");
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsHidePrompt");
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onPermissionRequest");
		// Denying answers the request explicitly, so the page gets a refusal rather than a request
		// left pending.
		request.deny();
	}

	@Override
	public void onPermissionRequestCanceled(PermissionRequest request) {
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onPermissionRequestCanceled");
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, @NonNull FileChooserParams fileChooserParams) {
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onShowFileChooser");
		// Returning false means filePathCallback is never invoked from here and no picker opens.
		return false;
	}
}
