/* Stand-in for Google Play services' ConnectionResult (the real library is not served here):
 * only the codes that Principal and GooglePlayServicesUtil use. */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
