// Stand-in for Google Play services' GooglePlayServicesUtil (the SDK is not served here).
// The stand-ins of this package serve every caller, so Play services count as available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
