package de.mibelix.mec.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Die Klasse TextView ersetzt die standardmäßige Android-Klasse TextView in den Layouts.
 *
 */

public class TextView extends android.widget.TextView {

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView(Context context) {
        super(context);
    }
}
