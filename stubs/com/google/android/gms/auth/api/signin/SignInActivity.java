// Stand-in for Google Sign-In's sign-in screen: there is one local player, so it signs that player in with the
// requested scopes at once and answers its caller with the account, as the real screen does when the user picks it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

public class SignInActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences state = GoogleSignIn.state(this);
		String id = state.getString("id", String.valueOf(new Random().nextLong() & Long.MAX_VALUE));
		String[] scopes = getIntent().getStringArrayExtra("scopes");
		state.edit().putString("id", id).putStringSet("scopes", new HashSet<>(Arrays.asList(scopes))).apply();
		setResult(RESULT_OK, new Intent().putExtra("id", id).putExtra("scopes", scopes));
		finish();
	}
}
