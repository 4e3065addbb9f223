// Stand-in for Google Sign-In: one local player, kept in the stand-in's own preferences. The player is signed in
// once the sign-in screen (SignInActivity) has answered, with the scopes it granted, until the client's signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
	private GoogleSignIn() {
	}

	static SharedPreferences state(Context context) {
		return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		SharedPreferences state = state(context);
		Set<String> scopes = state.getStringSet("scopes", null);
		return scopes == null ? null : new GoogleSignInAccount(state.getString("id", null), scopes);
	}

	public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
		if (account == null) {
			return false;
		}
		for (Scope scope : scopes) {
			if (!account.grantedScopes.contains(scope.getScopeUri())) {
				return false;
			}
		}
		return true;
	}

	// reads the sign-in screen's answer: the account, or none when the screen was left without signing in
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String id = data == null ? null : data.getStringExtra("id");
		// In this stub, leaving without signing in fails with SIGN_IN_REQUIRED; the real library
		// reports SIGN_IN_CANCELLED (12501) in that case.
		if (id == null) {
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
		}
		return Tasks.forResult(new GoogleSignInAccount(id, new HashSet<>(Arrays.asList(data.getStringArrayExtra("scopes")))));
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient(context, options);
	}
}
