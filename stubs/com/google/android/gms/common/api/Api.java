// Stand-in for Google Play services' Api (the SDK is not served here).
// Names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
