package com.privator.primate;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

public class ForcedEditText extends EditText{
	public ForcedEditText(Context context){
		super(context);
	}
	
	//Called before the IME sees the key; the back key submits the name
	public boolean onKeyPreIme(int keyCode, KeyEvent event){
		boolean handled = false;
		// Back is consumed here, so it submits the name rather than just closing the keyboard.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			ForcedKeyboardManager.SubmitName();
			handled = true;
		}
		else{
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
}
