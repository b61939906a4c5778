/*
 * Drives ForcedKeyboardManager through ShowKeyboard and HideKeyboard on a started activity. It
 * watches the soft keyboard through Robolectric's input method shadow and the messages logged
 * under the Unity tag. It checks that the back key submits the typed name once, that showing again
 * clears the field, and that hiding alone sends no message.
 */
package com.privator.primate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class ForcedKeyboardManagerTest {

    @Test
    public void backKeySubmitsTheTypedNameToUnity() {
        ActivityController<PrimateLauncherActivity> controller =
                Robolectric.buildActivity(PrimateLauncherActivity.class).setup();
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager)
                controller.get().getSystemService(Context.INPUT_METHOD_SERVICE));

        ForcedKeyboardManager.ShowKeyboard();
        // The idle runs the work queued on the main looper, so the field's focus and the keyboard
        // state can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        ForcedEditText field = ForcedKeyboardManager.m_editText;
        assertEquals("", field.getText().toString());
        assertTrue(field.hasFocus());
        assertTrue(keyboard.isSoftInputVisible());

        field.setText("Bonzo");
        // The back key goes through the pre-IME dispatch, the path a back press takes while the
        // soft keyboard is open.
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ForcedKeyboard.OnNameSubmitted(Bonzo)"), Hosts.logs("Unity"));
        assertFalse(keyboard.isSoftInputVisible());

        ForcedKeyboardManager.ShowKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        // The same field is reused, and the second show resets its text to empty.
        assertEquals("", field.getText().toString());
        assertTrue(keyboard.isSoftInputVisible());

        // Hiding alone sends nothing to Unity.
        ForcedKeyboardManager.HideKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard.isSoftInputVisible());
        // Still only the one message from the back key.
        assertEquals(1, Hosts.logs("Unity").size());
        controller.pause().stop().destroy();
    }
}
