// Stand-in for Google Sign-In's account: the local player's id and the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import java.util.Set;

public final class GoogleSignInAccount {
	private final String id;
	final Set<String> grantedScopes;

	GoogleSignInAccount(String id, Set<String> grantedScopes) {
		this.id = id;
		this.grantedScopes = grantedScopes;
	}

	public String getId() {
		return id;
	}
}
