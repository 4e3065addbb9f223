// Stand-in for Play services' GoogleApiAvailability: Play services are present, as on an ordinary device, unless a test says otherwise.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();
	private static int status = ConnectionResult.SUCCESS;

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	/** For tests only: the status that isGooglePlayServicesAvailable answers from now on. */
	public static void setStatusForTest(int newStatus) {
		status = newStatus;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return status;
	}
}
