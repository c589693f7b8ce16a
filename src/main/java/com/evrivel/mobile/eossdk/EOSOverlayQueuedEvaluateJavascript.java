/*
 * Holds one script's source, its request id and whether the caller wants a result, so the
 * evaluator can later run it just as it was asked.
 */
package com.evrivel.mobile.eossdk;

/**
 * A script held by EOSOverlayEvaluatorJS until the page has finished loading.
 */
final class EOSOverlayQueuedEvaluateJavascript
{
	final long RequestId;
	final boolean bWantsResult;
	final String Source;

	EOSOverlayQueuedEvaluateJavascript(long requestId, boolean wantsResult, String source)
	{
		RequestId = requestId;
		bWantsResult = wantsResult;
		Source = source;
	}
}
