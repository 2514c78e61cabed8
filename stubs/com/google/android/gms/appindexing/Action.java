// Stand-in for Google Play services' app indexing Action (the SDK is not served here).
// Describes a page the user looks at; with no index here to report it to, it keeps nothing.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
