/*
 * An EditText that drops focus when Back or Enter is pressed and also hides the soft keyboard on
 * Enter; both key hooks still pass the event on to the platform widget afterwards, so default key
 * handling is kept.
 */
package de.mibelix.mec.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

/**
 * Die Klasse EditText überschreibt die standardmäßige Android-Klasse EditText.
 * Bei Zurück bzw. Enter wird der Fokus entfernt und bei Enter die Tastatur ausgeblendet.
 *
 */

public class EditText extends android.widget.EditText {

    public EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context) {
        super(context);
    }
    
    /**
     * Pre-IME handling sees Back before the soft keyboard consumes it to close itself, so focus is
     * cleared even while the keyboard is open.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    		this.clearFocus();
    	
        return super.onKeyPreIme(keyCode, event);
    }  

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_ENTER) {
			this.clearFocus();
			
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
