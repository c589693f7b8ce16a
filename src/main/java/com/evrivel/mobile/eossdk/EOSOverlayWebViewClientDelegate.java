/*
 * Lets the web view client report page events without knowing the browser class; EOSOverlayBrowser
 * implements it.
 */
package com.evrivel.mobile.eossdk;

/**
 * Told by EOSOverlayWebViewClient when a page starts and finishes loading, and when the renderer
 * is lost.
 */
interface EOSOverlayWebViewClientDelegate
{
	void onPageStarted(String url);

	void onPageFinished();

	void onRenderProcessGone();
}
