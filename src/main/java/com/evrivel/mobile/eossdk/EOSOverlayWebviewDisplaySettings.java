/*
 * Plain fields held by reference, so changes made after the settings were handed over count from
 * the next touch on.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Rect;

/**
 * Where an overlay web view takes touches, filled by the native side. With bHitBox false the whole
 * view takes them; otherwise only HitBox does, or AdditionalHitBoxes when they are set.
 */
public class EOSOverlayWebviewDisplaySettings
{
	public boolean bHitBox;
	/**
	 * Starts as an empty Rect, so it is never null unless a caller assigns null.
	 */
	public Rect HitBox = new Rect();
	public Rect[] AdditionalHitBoxes;
}
