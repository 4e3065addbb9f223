// Stand-in for Play Games' achievements client: the achievements intent task fails (no Play Games here).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class AchievementsClient {
	AchievementsClient() {
	}

	public Task<Intent> getAchievementsIntent() {
		return Games.unavailable();
	}
}
