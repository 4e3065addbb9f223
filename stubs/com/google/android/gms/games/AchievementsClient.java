// Stand-in for Play Games' achievements client: hands the signed-in player the intent of the achievements screen
// (no screen here answers it).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
	private final GoogleSignInAccount account;

	AchievementsClient(GoogleSignInAccount account) {
		this.account = account;
	}

	public Task<Intent> getAchievementsIntent() {
		return account == null ? Games.unavailable() : Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
	}
}
