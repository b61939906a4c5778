package com.privator.primate;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.unity3d.player.UnityPlayer;

/**
 * Drops focus, then hides the keyboard using the field's own window token.
 */
final class HideKeyboardRunnable implements Runnable {
	public void run() {
	    ForcedKeyboardManager.m_editText.clearFocus();
	    InputMethodManager inputManager = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputManager.hideSoftInputFromWindow(ForcedKeyboardManager.m_editText.getWindowToken(), 0);
	}
}
