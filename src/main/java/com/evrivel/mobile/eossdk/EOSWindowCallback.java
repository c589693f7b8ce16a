/*
 * Wraps an existing Window.Callback and passes every window event through to it unchanged, while
 * also watching key events on the way. dispatchKeyEvent folds the Shift, Ctrl and Alt state and a
 * small set of mapped keys into one static int. Whenever that value changes, it reports the old
 * value as released and the new one as pressed through the native handleInput. Because the
 * combination is static, it is shared by all instances, and resetKeyState clears it for all of
 * them.
 */
package com.evrivel.mobile.eossdk;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public class EOSWindowCallback implements Window.Callback
{

	/**
	 * Ordinals are the key codes packed into the combination sent to handleInput, so reordering or
	 * inserting entries changes every code after that point. The last entry, _MaxKeyType, has
	 * ordinal 102, which stays well below the Shift bit.
	 */
	private enum EOSOverlayKey
	{
		None,	
		Space,
		Backspace,
		Tab,
		Escape,

		PageUp,			
		PageDown,
		End,
		Home,
		Insert,
		Delete,
		
		Left,
		Up,
		Right,
		Down,

		Key0,
		Key1,
		Key2,
		Key3,
		Key4,
		Key5,
		Key6,
		Key7,
		Key8,
		Key9,

		KeyA,
		KeyB,
		KeyC,
		KeyD,
		KeyE,
		KeyF,
		KeyG,
		KeyH,
		KeyI,
		KeyJ,
		KeyK,
		KeyL,
		KeyM,
		KeyN,
		KeyO,
		KeyP,
		KeyQ,
		KeyR,
		KeyS,
		KeyT,
		KeyU,
		KeyV,
		KeyW,
		KeyX,
		KeyY,
		KeyZ,

		Numpad0,
		Numpad1,
		Numpad2,
		Numpad3,
		Numpad4,
		Numpad5,
		Numpad6,
		Numpad7,
		Numpad8,
		Numpad9,

		NumpadAsterisk,
		NumpadPlus,
		NumpadMinus,
		NumpadPeriod,
		NumpadDivide,

		F1,
		F2,
		F3,
		F4,
		F5,
		F6,
		F7,
		F8,
		F9,
		F10,
		F11,
		F12,
		F13,
		F14,
		F15,
		F16,
		F17,
		F18,
		F19,
		F20,
		F21,
		F22,
		F23,
		F24, 

		OemPlus,
		OemComma,
		OemMinus,
		OemPeriod,
		Oem1,
		Oem2,
		Oem3,
		Oem4,
		Oem5,
		Oem6,
		Oem7,
		Oem8,

		_MaxKeyType
	}

	// Keys are encoded by their ordinal in the low bits; modifiers are
	// bit flags placed above them so both fit in one combination value.
	private static final int Shift = 1 << 16;
	private static final int Alt = 1 << 18;
	private static final int Control = 1 << 17;
	
	/**
	 * Bit position where the modifier flags start, since Shift is 1 << 16; key ordinals must fit
	 * below it.
	 */
	private static final int ModifierShift = 16;
	
	/**
	 * Holds the modifier flags and at most one key ordinal. It is static, so it is shared by all
	 * instances.
	 */
	private static int keyCombination;
	private static int previousKeyCombination;
	
	
	/**
	 * Clears both values without calling handleInput. The next event therefore starts from 0, and
	 * no release is reported for anything that was held.
	 */
	static void resetKeyState()
	{
		keyCombination = 0;
		previousKeyCombination = 0;
	}
	
	private final Window.Callback parentCallback;

	/**
	 * Creates a new WindowCallback to wrap the given {@link Window.Callback}.
	 *
	 * @param callback the original callback, to which all events are forwarded.
	 */
	public EOSWindowCallback(Window.Callback callback) {
		parentCallback = callback;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
    
		// Snapshot is taken before the modifier and key bits are updated, so the comparison below
		// covers every change made by this event.
		previousKeyCombination = keyCombination;
		
		// Modifier bits are refreshed from the event's meta state on every event, mapped or not.
		// Pressing Shift alone changes the value from 0 to 65536, and that is reported as pressed.
		setKey(Shift, e.isShiftPressed());
		setKey(Alt, e.isAltPressed());
		setKey(Control, e.isCtrlPressed());
		
		int keyCode = e.getKeyCode();
		EOSOverlayKey keyType = EOSOverlayKey.None;
		// Only F1–F12, KEYCODE_DEL (as Backspace) and Space are mapped; every other code stays
		// None.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_F1:
				keyType = EOSOverlayKey.F1;
				break;
			case KeyEvent.KEYCODE_F2:
				keyType = EOSOverlayKey.F2;
				break;
			case KeyEvent.KEYCODE_F3:
				keyType = EOSOverlayKey.F3;
				break;
			case KeyEvent.KEYCODE_F4:
				keyType = EOSOverlayKey.F4;
				break;
			case KeyEvent.KEYCODE_F5:
				keyType = EOSOverlayKey.F5;
				break;
			case KeyEvent.KEYCODE_F6:
				keyType = EOSOverlayKey.F6;
				break;
			case KeyEvent.KEYCODE_F7:
				keyType = EOSOverlayKey.F7;
				break;
			case KeyEvent.KEYCODE_F8:
				keyType = EOSOverlayKey.F8;
				break;
			case KeyEvent.KEYCODE_F9:
				keyType = EOSOverlayKey.F9;
				break;
			case KeyEvent.KEYCODE_F10:
				keyType = EOSOverlayKey.F10;
				break;
			case KeyEvent.KEYCODE_F11:
				keyType = EOSOverlayKey.F11;
				break;
			case KeyEvent.KEYCODE_F12:
				keyType = EOSOverlayKey.F12;
				break;
			case KeyEvent.KEYCODE_DEL:
				keyType = EOSOverlayKey.Backspace;
				break;
			case KeyEvent.KEYCODE_SPACE:
				keyType = EOSOverlayKey.Space;
				break;
		}

		// The low bits hold one key's ordinal: ACTION_DOWN replaces the held key, and up and other
		// actions clear it only when it is this key. None has ordinal 0, so unmapped keys change
		// only the modifier bits. Example: Shift held plus F1 (ordinal 66) gives 65536 | 66 = 65602.
		int key = keyType.ordinal();
		boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
		if (key != 0 && (down || (keyCombination & (Shift - 1)) == key))
		{
			// Shift - 1 is 0xFFFF, so this clears whatever ordinal was held and leaves the
			// modifier flags. This has to happen before setKey ORs in the new ordinal, or the two
			// ordinals would merge.
			setKey(Shift - 1, false);
			setKey(key, down);
		}
		
		// Repeated ACTION_DOWN events for a held key leave the value unchanged and produce no
		// calls. Example: with Shift held, pressing F1 gives handleInput(65536, false) and then
		// handleInput(65602, true).
		if (previousKeyCombination != keyCombination)
		{
			if (previousKeyCombination != 0)
				handleInput(previousKeyCombination, false);
			
			if (keyCombination != 0)
				handleInput(keyCombination, true);
		}

		// The event is always forwarded, and the parent's result is returned, so tracking never
		// consumes input.
		return parentCallback.dispatchKeyEvent(e);
	}

	/**
	 * Sets or clears the given mask. It is used both for single modifier flags and for ordinals,
	 * which are only ORed in after the ordinal bits have been cleared.
	 */
	private static void setKey( int key, boolean set)
	{
		if (set)
		{
			keyCombination |= key;
		}
		else
		{
			keyCombination &= ~key;
		}
	}
	
	public native void handleInput(int combinedKey, boolean down);
	
	@Override
    public boolean dispatchKeyShortcutEvent(KeyEvent e) {

        return parentCallback.dispatchKeyShortcutEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {

	    return parentCallback.dispatchTouchEvent(e);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent e) {

	    return parentCallback.dispatchTrackballEvent(e);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {

	    return parentCallback.dispatchGenericMotionEvent(e);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent e) {

	    return parentCallback.dispatchPopulateAccessibilityEvent(e);
    }

    @Override
    public View onCreatePanelView(int featureId) {

	    return parentCallback.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {

	    return parentCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {

	    return parentCallback.onPreparePanel(featureId, v, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

	    return parentCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

	    return parentCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {

	    parentCallback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {

	    parentCallback.onContentChanged();
    }

    /**
     * Focus loss is only forwarded. A key held at that moment stays in the combination until a
     * later key event or resetKeyState clears it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

	    parentCallback.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {

	    parentCallback.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {

	    parentCallback.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {

	    parentCallback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {

	    return parentCallback.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {

	    return parentCallback.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {

	    return parentCallback.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {

	    return parentCallback.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {

	    parentCallback.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {

	    parentCallback.onActionModeFinished(mode);
    }
}
