// Stand-in for Google Sign-In's account: never created here, since no Google account exists.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
	private final String id;

	private GoogleSignInAccount(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
