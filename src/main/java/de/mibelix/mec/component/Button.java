package de.mibelix.mec.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Die Klasse Button ersetzt die standardmäßige Android-Klasse Button in den Layouts.
 *
 */

public class Button extends android.widget.Button {

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context) {
        super(context);
    }
}
