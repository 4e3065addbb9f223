// Stand-in for Google Sign-In's client: silent sign-in fails, the sign-in intent is one that no activity here answers.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
	GoogleSignInClient() {
	}

	public Intent getSignInIntent() {
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
	}

	public Task<GoogleSignInAccount> silentSignIn() {
		return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
	}

	public Task<Void> signOut() {
		return Tasks.forResult(null);
	}
}
