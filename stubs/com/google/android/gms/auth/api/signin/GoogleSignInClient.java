// Stand-in for Google Sign-In's client: silent sign-in succeeds only when the player has granted the requested scopes
// before; the sign-in intent opens the stand-in sign-in screen; signOut ends the sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
	private final Context context;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Context context, GoogleSignInOptions options) {
		this.context = context;
		this.options = options;
	}

	public Intent getSignInIntent() {
		String[] scopes = new String[options.scopes.size()];
		int i = 0;
		for (Scope scope : options.scopes) {
			scopes[i++] = scope.getScopeUri();
		}
		return new Intent(context, SignInActivity.class).putExtra("scopes", scopes);
	}

	public Task<GoogleSignInAccount> silentSignIn() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		if (!GoogleSignIn.hasPermissions(account, options.scopes.toArray(new Scope[0]))) {
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
		}
		return Tasks.forResult(account);
	}

	public Task<Void> signOut() {
		GoogleSignIn.state(context).edit().remove("scopes").apply();
		return Tasks.forResult(null);
	}
}
