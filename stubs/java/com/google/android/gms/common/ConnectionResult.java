// Stand-in for Google Play services' ConnectionResult (only served as a large AAR tree): the type
// that GoogleApiClient.OnConnectionFailedListener receives.
package com.google.android.gms.common;

public class ConnectionResult {
}
