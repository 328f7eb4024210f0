// Stand-in for Google Play services' ConnectionResult (the client library is not served here):
// only the constant that the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
