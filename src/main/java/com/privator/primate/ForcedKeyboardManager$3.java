package com.privator.primate;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.unity3d.player.UnityPlayer;

/**
 * Needs m_editText and UnityPlayer.currentActivity set. Old text is cleared and focus taken before
 * the keyboard is forced open.
 */
final class ShowKeyboardRunnable implements Runnable {
	public void run() {
	    ForcedKeyboardManager.m_editText.setText("");
	    ForcedKeyboardManager.m_editText.requestFocus();
	    InputMethodManager inputManager = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
	    inputManager.showSoftInput(ForcedKeyboardManager.m_editText, InputMethodManager.SHOW_FORCED);
	}
}
