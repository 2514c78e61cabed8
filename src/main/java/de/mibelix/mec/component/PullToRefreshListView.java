package de.mibelix.mec.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Die Klasse PullToRefreshListView ist eine ListView mit der Schnittstelle OnRefreshListener für das Neuladen.
 *
 */

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshListView(Context context) {
        super(context);
    }
}
