// Stand-in for Play Games' leaderboards client: the leaderboards intent task fails (no Play Games here).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
	LeaderboardsClient() {
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		return Games.unavailable();
	}
}
