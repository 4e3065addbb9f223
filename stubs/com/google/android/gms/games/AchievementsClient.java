// Stand-in for Play Games' achievements client: hands the signed-in player the intent of the achievements screen
// (no screen here answers it), and keeps the achievements the player unlocked in the stand-in's own preferences.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class AchievementsClient {
	private final Context context;
	private final GoogleSignInAccount account;

	AchievementsClient(Context context, GoogleSignInAccount account) {
		this.context = context;
		this.account = account;
	}

	public Task<Intent> getAchievementsIntent() {
		return account == null ? Games.unavailable() : Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
	}

	public void unlock(String id) {
		if (account == null) {
			return;
		}
		SharedPreferences state = context.getSharedPreferences("com.google.android.gms.games", Context.MODE_PRIVATE);
		Set<String> unlocked = new HashSet<>(state.getStringSet(account.getId() + ".achievements", new HashSet<>()));
		unlocked.add(id);
		state.edit().putStringSet(account.getId() + ".achievements", unlocked).apply();
	}
}
