// Stand-in for Google Play services' GooglePlayServicesUtil (the client library is not served
// here): Play services counts as available when its package is installed on the device.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
	static final String GMS_PACKAGE = "com.google.android.gms";
	static final int SERVICE_MISSING = 1;

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return SERVICE_MISSING;
		}
	}

	/**
	 * Only SERVICE_MISSING is recoverable here; the library also accepts outdated or disabled Play
	 * services.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == SERVICE_MISSING;
	}
}
