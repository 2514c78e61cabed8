// Stand-in for Google Play services' ConnectionResult (the SDK is not served here).
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
