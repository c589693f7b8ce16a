/*
 * WebView subclass for one overlay that decides which touches reach the page. onTouchEvent
 * converts each touch to density-independent units and passes it to WebView only when it falls
 * inside the current hit area and the view is enabled and clickable. performClick applies the same
 * enabled and clickable gate. The hit area comes from SetDisplaySettings, which can replace or
 * clear it at any time, and destroy also removes the view from its parent.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class EOSOverlayWebView extends WebView {
	@SuppressWarnings("NullableProblems")
	@NonNull
	final EOSOverlayId OverlayId;

	@Nullable
	private EOSOverlayWebviewDisplaySettings DisplaySettings;

	private final float Density;

	public float GetDensity() { return Density; }

	public EOSOverlayWebView(@NonNull Context context, @NonNull EOSOverlayId overlayId) {
		super(context);

		OverlayId = overlayId;

		Density = context.getResources().getDisplayMetrics().density;
	}

	public boolean SetDisplaySettings(@Nullable EOSOverlayWebviewDisplaySettings displaySettings) {
		DisplaySettings = displaySettings;
		return true;
	}

	/**
	 * With no settings every touch is rejected, and with bHitBox false every touch is accepted.
	 * Otherwise a non-null AdditionalHitBoxes list replaces HitBox entirely. HitBox is tested only
	 * when that list is null, and an empty list rejects every touch.
	 */
	private boolean isWithinDisplaySettingsHitBox(float x, float y) {
		if (DisplaySettings == null) {
			return false;
		}
		if (!DisplaySettings.bHitBox) {
			return true;
		}
		if (DisplaySettings.AdditionalHitBoxes != null) {
			for (Rect hitBox : DisplaySettings.AdditionalHitBoxes) {
				if (isWithinDisplaySettingsHitBox(x, y, hitBox)) {
					return true;
				}
			}
			return false;
		}
		return isWithinDisplaySettingsHitBox(x, y, DisplaySettings.HitBox);
	}
	private static boolean isWithinDisplaySettingsHitBox(float x, float y, @NonNull Rect hitBox) {
		// Edges are inclusive, and right and bottom are added to left and top rather than compared
		// directly.
		if ((x < hitBox.left) || (x > hitBox.left + hitBox.right) ||
			(y < hitBox.top) || (y > hitBox.top + hitBox.bottom)) {
			return false;
		}
		return true;
	}

	// Only hand touches inside the hit box to the WebView, and only while it is enabled and clickable.
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		// Coordinates are rounded to the nearest whole unit: x 301 at density 2 gives 150.5 + 0.5
		// = 151.
		float xPixel = (int) (event.getX() / Density + 0.5f);
		float yPixel = (int) (event.getY() / Density + 0.5f);
		boolean bWithin = isWithinDisplaySettingsHitBox(xPixel, yPixel);

		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(OverlayId + " onTouchEvent" +
				", isWithinHitBox: " + bWithin +
				", isEnabled: " + isEnabled() +
				", isClickable: " + isClickable() +
				", X: " + xPixel +
				", Y: " + yPixel +
				", Density: " + Density);
		if (bWithin && isEnabled() && isClickable()) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	// Guard against events further up the chain from interacting with the webview when we don't want it to be interactable
	@Override
	public boolean performClick() {
		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(OverlayId + " performClick" +
				", isEnabled: " + isEnabled() +
				", isClickable: " + isClickable());
		if (isEnabled() && isClickable()) {
			return super.performClick();
		}
		return false;
	}

	@Override
	public void destroy() {
		super.destroy();
		// Detach the destroyed webview from its parent.
		if (getParent() != null)
		{
			((ViewGroup)getParent()).removeView(this);
		}
	}
}
