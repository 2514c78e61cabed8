/*
 * Sets fixed pixel widths on the first two tabs of a TabHost from the screen width, keeping the
 * first tab's height for both.
 */
package de.mibelix.mec.helper;

import android.graphics.Point;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import de.mibelix.mec.AppActivity;

public class TabHelper {

	// Sizes the first two tabs by screen width; the first one narrower if requested
	@SuppressWarnings("deprecation")
	public static void changeTabsSize(TabHost pTabHost,
			boolean pFirstTabNarrow, AppActivity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);

		// For a 1080-pixel screen the narrow layout gives 430 and 538 pixels (1080 / 2.5 - 2 and
		// 1080 / 2 - 2), the even layout 538 each; the tab widget needs at least two children.
		if (pFirstTabNarrow) {
			ViewGroup.LayoutParams firstTabParams = pTabHost.getTabWidget()
					.getChildAt(0).getLayoutParams();

			// point.x / 2.5 is a double cast to int, so any fraction is dropped before subtracting
			// 2.
			pTabHost.getTabWidget()
					.getChildAt(0)
					.setLayoutParams(
							new LinearLayout.LayoutParams((int) (point.x / 2.5) - 2, firstTabParams.height));

			pTabHost.getTabWidget()
					.getChildAt(1)
					.setLayoutParams(
							new LinearLayout.LayoutParams(point.x / 2 - 2,
									firstTabParams.height));

		} else {
			ViewGroup.LayoutParams firstTabParams = pTabHost.getTabWidget()
					.getChildAt(0).getLayoutParams();

			pTabHost.getTabWidget()
					.getChildAt(0)
					.setLayoutParams(
							new LinearLayout.LayoutParams(point.x / 2 - 2, firstTabParams.height));
			pTabHost.getTabWidget()
					.getChildAt(1)
					.setLayoutParams(
							new LinearLayout.LayoutParams(point.x / 2 - 2, firstTabParams.height));
		}

	}
}
