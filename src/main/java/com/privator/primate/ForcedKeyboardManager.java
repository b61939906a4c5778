package com.privator.primate;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.unity3d.player.UnityPlayer;

/*
 *  Shows and hides the soft keyboard for Unity, and hands the typed name back to Unity
 */
public class ForcedKeyboardManager {

  private static final String UNITY_KEYBOARD_OBJECT_NAME = "ForcedKeyboard";
  private static final String UNITY_KEYBOARD_SUBMIT_FUNC = "OnNameSubmitted";

  /**
   * Created for UnityPlayer.currentActivity and added to its content the first time the keyboard
   * is shown there.
   */
  static ForcedEditText m_editText;

  /*
   * These are public functions intended to be called from Unity
   */
  public static void ShowKeyboard(){
    final Activity activity = UnityPlayer.currentActivity;
    activity.runOnUiThread(new Runnable() {
      public void run() {
        if (m_editText == null) {
          m_editText = new ForcedEditText(activity);
          activity.addContentView(m_editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        new ShowKeyboardRunnable().run();
      }
    });
  }

  public static void HideKeyboard(){
    UnityPlayer.currentActivity.runOnUiThread(new HideKeyboardRunnable());
  }

  /**
   * Sends the typed name to Unity and hides the keyboard.
   */
  public static void SubmitName(){
    UnityPlayer.UnitySendMessage(UNITY_KEYBOARD_OBJECT_NAME, UNITY_KEYBOARD_SUBMIT_FUNC, m_editText.getText().toString());
    HideKeyboard();
  }

  /**
   * Needs m_editText and UnityPlayer.currentActivity set. Old text is cleared and focus taken before
   * the keyboard is forced open.
   */
  static final class ShowKeyboardRunnable implements Runnable {
    public void run() {
      ForcedKeyboardManager.m_editText.setText("");
      ForcedKeyboardManager.m_editText.requestFocus();
      InputMethodManager inputManager = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
      // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
      inputManager.showSoftInput(ForcedKeyboardManager.m_editText, InputMethodManager.SHOW_FORCED);
    }
  }

  /**
   * Drops focus, then hides the keyboard using the field's own window token.
   */
  static final class HideKeyboardRunnable implements Runnable {
    public void run() {
      ForcedKeyboardManager.m_editText.clearFocus();
      InputMethodManager inputManager = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(ForcedKeyboardManager.m_editText.getWindowToken(), 0);
    }
  }
}
