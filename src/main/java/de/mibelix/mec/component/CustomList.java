package de.mibelix.mec.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Die Klasse CustomList ermöglicht die Nutzung einer Auto-Größe-ListView.
 * Bei inneralb von Scroll-Views ist diese Klasse zu nutzen. 
 *
 */

public class CustomList extends ListView {

	/**
	 * Measured height depends on the layout height; with WRAP_CONTENT the list grows to show every
	 * row instead of scrolling inside a parent scroll view.
	 */
	public CustomList(Context context) {
		super(context);
	}
	
	public CustomList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int spec;
		// Layout params must already be set. MAX_VALUE>>2 is the largest size a MeasureSpec holds,
		// since its top two bits carry the mode.
		if(this.getLayoutParams().height == LayoutParams.WRAP_CONTENT)
			spec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
		else
			spec = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, spec);
	}
	
}
