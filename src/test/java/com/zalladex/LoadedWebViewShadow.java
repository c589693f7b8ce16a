/*
 * A Robolectric shadow for WebView whose getProgress always gives 100 and whose onTouchEvent
 * always reports the touch as handled; it applies only in tests whose configuration lists it.
 */
package com.zalladex;

import android.view.MotionEvent;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view reports no load progress and takes no touch; the pages the tests play
 * have all loaded and take every touch that reaches them, as a real web view's do.
 */
@Implements(WebView.class)
public class LoadedWebViewShadow extends ShadowWebView {
	@Implementation
	protected int getProgress() {
		return 100;
	}

	@Implementation(methodName = "onTouchEvent")
	protected boolean takeTouch(MotionEvent event) {
		return true;
	}
}
