/*
 * A ListView that, when its layout height is WRAP_CONTENT, measures with an AT_MOST limit instead
 * of the parent's spec; any other height uses the given spec unchanged.
 */
package de.mibelix.mec.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoticesList extends ListView {

	public NoticesList(Context context) {
		super(context);
	}
	
	public NoticesList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NoticesList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// with WRAP_CONTENT measure the full height of all entries
		int spec;
		// The layout params must already be set here; Integer.MAX_VALUE>>2 is the largest size
		// that fits beside the two mode bits of a MeasureSpec.
		if(this.getLayoutParams().height == LayoutParams.WRAP_CONTENT)
			spec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
		else
			spec = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, spec);
	}
	
}
