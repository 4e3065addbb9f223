// Stand-in for Play Games: the clients of the signed-in local player; without an account their tasks fail with SIGN_IN_REQUIRED.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Each factory wraps the given account in a new stub client; getLeaderboardsClient ignores its
 * context, and unavailable() is the shared failed task the clients return.
 */
public final class Games {
	public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

	private Games() {
	}

	public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
		return new SnapshotsClient(context, account);
	}

	public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
		return new LeaderboardsClient(account);
	}

	public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
		return new AchievementsClient(context, account);
	}

	static <T> Task<T> unavailable() {
		return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
	}
}
