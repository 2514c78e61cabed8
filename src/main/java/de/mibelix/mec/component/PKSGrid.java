package de.mibelix.mec.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Die Klasse PKSGrid ermöglicht die Nutzung einer Auto-Größe-GridView.
 * Bei inneralb von Scroll-Views ist diese Klasse zu nutzen. 
 *
 */

public class PKSGrid extends GridView {

	/**
	 * A grid that sizes itself to all its cells when its layout height is WRAP_CONTENT.
	 */
	public PKSGrid(Context context) {
		super(context);
	}
	
	public PKSGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PKSGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int spec;
		// Layout params must already be set. MAX_VALUE>>2 is the largest size a MeasureSpec can
		// carry besides its two mode bits.
		if(this.getLayoutParams().height == LayoutParams.WRAP_CONTENT)
			spec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
		else
			spec = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, spec);
	}
	
}
