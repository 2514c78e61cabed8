// Stand-in for Google Play services' AppIndexApi (the SDK is not served here).
// There is no index here to report viewed pages to, so start and end do nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {

    public void start(GoogleApiClient client, Action action) {
    }

    public void end(GoogleApiClient client, Action action) {
    }
}
