/*
 * Routes JavaScript for one overlay browser through one of two evaluators: a deferring one that
 * queues each request in DeferredEvaluateJSSource, and a forwarding one that runs it on the
 * WebView and reports results back to EOSOverlay. The constructor starts in deferred mode, Defer
 * and Forward swap ActiveEvaluator, and callers reach the current one through Get. Switching to
 * forwarding does not drain the queue by itself. Queued requests run in insertion order only when
 * EvaluatePending is called on the forwarding evaluator, which then clears the list. While
 * deferred, EvaluatePending does nothing, since the deferring evaluator keeps the interface's
 * empty default.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.WebView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class EOSOverlayEvaluatorJS {
	@SuppressWarnings("NullableProblems")
	@NonNull
	private final WebView WebView;

	@SuppressWarnings("NullableProblems")
	@NonNull
	private final EOSOverlayId OverlayId;

	private final ArrayList<EOSOverlayQueuedEvaluateJavascript> DeferredEvaluateJSSource = new ArrayList<>();
	private final IEvaluatorJS DeferredEvaluator = new IEvaluatorJS() {
		@Override
		public boolean EvaluateJS(long executeJavascriptRequestId, boolean bExpectsResponse, @NonNull String javascriptSource) {
			// Returns what ArrayList.add returns, which is true, so a deferred request reports
			// success even though nothing has run yet.
			return DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(executeJavascriptRequestId, bExpectsResponse, javascriptSource));
		}
	};
	private final IEvaluatorJS ForwardedEvaluator = new IEvaluatorJS() {
		@Override
		public boolean EvaluateJS(long executeJavascriptRequestId, boolean bExpectsResponse, @NonNull String javascriptSource) {
			WebView.evaluateJavascript(javascriptSource, evalOutput -> {
				EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS (Completed)" +
																	 ", RequestId: " + executeJavascriptRequestId +
																	 ", bWantsResult: " + bExpectsResponse +
																	 ", EvalOutput: " + EOSLog.Redact(evalOutput));
				// The output is sent back only when the request asked for a result; otherwise it
				// is only logged above.
				if (bExpectsResponse) {
					EOSOverlay.OnEvaluateJavascriptResult(OverlayId.InstanceId, OverlayId.BrowserId, executeJavascriptRequestId, evalOutput);
				}
			});
			return true;
		}

		@Override
		public void EvaluatePending() {
			for (EOSOverlayQueuedEvaluateJavascript pending : DeferredEvaluateJSSource) {
				EvaluateJS(pending.RequestId, pending.bWantsResult, pending.Source);
			}
			DeferredEvaluateJSSource.clear();
		}
	};
	@NonNull
	private IEvaluatorJS ActiveEvaluator;

	public EOSOverlayEvaluatorJS(@NonNull WebView webView, @NonNull EOSOverlayId overlayId) {
		ActiveEvaluator = DeferredEvaluator;

		WebView = webView;
		OverlayId = overlayId;
	}

	@NonNull
	public IEvaluatorJS Get() { return ActiveEvaluator; }

	public boolean IsDeferred() { return ActiveEvaluator == DeferredEvaluator; }

	public boolean IsForwarded() { return ActiveEvaluator == ForwardedEvaluator; }

	public IEvaluatorJS Defer() { return ActiveEvaluator = DeferredEvaluator; }

	public IEvaluatorJS Forward() { return ActiveEvaluator = ForwardedEvaluator; }

	public interface IEvaluatorJS {
		boolean EvaluateJS(long executeJavascriptRequestId, boolean bExpectsResponse, @NonNull String javascriptSource);

		default void EvaluatePending() { }
	}
}
