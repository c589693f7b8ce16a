/*
 * Turns WebView page-load callbacks for one overlay into browser status events sent to EOSOverlay
 * and into calls on the EOSOverlayWebViewClientDelegate. A page start notifies the delegate and
 * then reports BEGIN_LOAD. A finish counts only at full progress, reporting END_LOAD before the
 * delegate's onPageFinished. Main-frame errors report LOAD_ERROR, and a dead render process is
 * passed to the delegate and marked handled. URLs, codes and error text go through EOSLog
 * redaction before logging.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

class EOSOverlayWebViewClient extends WebViewClient {
	@NonNull
	public final EOSOverlayId OverlayId;
	@SuppressWarnings("NullableProblems")
	@NonNull
	private final EOSOverlayWebViewClientDelegate Delegate;

	public EOSOverlayWebViewClient(@NonNull EOSOverlayId overlayId, @NonNull EOSOverlayWebViewClientDelegate delegate) {
		OverlayId = overlayId;
		Delegate = delegate;
	}

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		EOSLog.Get().GetOverlayInternalLogger().Log(OverlayId + " EOSOverlayWebViewClient.onPageStarted, URL: " + EOSLog.Redact(url));
        super.onPageStarted(view, url, favicon);

		Delegate.onPageStarted(url);

		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.BEGIN_LOAD);
    }

    @Override
	public void onPageFinished(WebView view, String url) {
		EOSLog.Get().GetOverlayInternalLogger().Log(OverlayId + " EOSOverlayWebViewClient.onPageFinished, URL: " + EOSLog.Redact(url));
		super.onPageFinished(view, url);

		// onPageFinished can arrive while getProgress is still below 100; such calls are only
		// logged, and END_LOAD and the delegate call wait for a call at 100.
		if (view.getProgress() >= 100) {
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.END_LOAD);

			Delegate.onPageFinished();
		}
	}

   @Override
	public void onLoadResource(@SuppressWarnings("NullableProblems") WebView view, String url) {
		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(OverlayId + " EOSOverlayWebViewClient.onLoadResource, URL: " + EOSLog.Redact(url));
		super.onLoadResource(view, url);
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	@Override
	public void onReceivedError(@SuppressWarnings("NullableProblems") WebView view, @NonNull WebResourceRequest request, WebResourceError error) {
		EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " EOSOverlayWebViewClient.onReceivedError" +
			", IsMainFrame: " + request.isForMainFrame() +
			", Request URL: " + EOSLog.Redact(request.getUrl().toString()) +
			", Error Code: " + EOSLog.RedactInt(error.getErrorCode()) +
			", Error: " + EOSLog.Redact(error.getDescription().toString()));
		super.onReceivedError(view, request, error);

		// Failures of subresources such as images or scripts are only logged; only a main-frame
		// failure marks the whole load as LOAD_ERROR.
		if (request.isForMainFrame()) {
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	@Override
	public void onReceivedHttpError(@SuppressWarnings("NullableProblems") WebView view, @NonNull WebResourceRequest request, WebResourceResponse errorResponse) {
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSOverlayWebViewClient.onReceivedHttpError" +
				", IsMainFrame: " + request.isForMainFrame() +
				", Request URL: " + EOSLog.Redact(request.getUrl().toString()) +
				", Error Status Code: " + EOSLog.RedactInt(errorResponse.getStatusCode()) +
				", Error: " + EOSLog.Redact(errorResponse.getReasonPhrase()));
		super.onReceivedHttpError(view, request, errorResponse);

		// As in onReceivedError, an HTTP error status changes the browser status only when it is
		// for the main frame.
		if (request.isForMainFrame()) {
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
		}
	}

	@Override
	public void onReceivedSslError(@SuppressWarnings("NullableProblems") WebView view, SslErrorHandler handler, SslError error) {
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSOverlayWebViewClient.onReceivedSslError" +
			", URL: " + EOSLog.Redact(error.getUrl()) +
			", Primary Error: " + EOSLog.RedactInt(error.getPrimaryError()) +
			", Error: " + EOSLog.Redact(error.toString()));
		// Never proceed on certificate errors.
		handler.cancel();
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	@Override
	public boolean onRenderProcessGone(@SuppressWarnings("NullableProblems") WebView view, @NonNull RenderProcessGoneDetail detail) {
		// didCrash false means the system ended the renderer rather than it crashing, which is
		// logged here as OOM.
		EOSLog.Get().GetOverlayLogger().Error(OverlayId +
			" EOSOverlayWebViewClient.onRenderProcessGone" +
			", Browser termination unexpected. Sending crashed status" +
			", Detail: " + EOSLog.Redact(detail.toString()) +
			", " + (detail.didCrash() ? "Unexpected crash" : "OOM"));
		super.onRenderProcessGone(view, detail);

		// A WebView whose renderer is gone cannot be used again, so any recreation is left to the
		// delegate.
		Delegate.onRenderProcessGone();
		return true; // We handled the error - we don't want the app to terminate
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	    // Returning false lets this WebView load every navigation itself instead of handing it to
	    // another app.
	    return false;
	}
}
