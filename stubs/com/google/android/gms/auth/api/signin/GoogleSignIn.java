// Stand-in for Google Sign-In: no Google account exists here, so nobody is or gets signed in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
	private GoogleSignIn() {
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return null;
	}

	public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
		return account != null;
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}
}
