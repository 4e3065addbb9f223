/*
 * Keeps the russiancell high scores and play counts in step between local shared preferences and
 * one Google Play Games saved-game snapshot. loadFromSnapshotAsyncThen opens the snapshot named in
 * init, keeps it in a static field and parses its bytes into gameJSON. syncHiScores then merges
 * local values with the HiScores object inside gameJSON. writeSnapshot serialises gameJSON back
 * into the opened snapshot and commits it. All three steps share the static snapshot and the
 * gameJSON field, and each does nothing unless CardGameApplication.isSignedIn is set.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveGame {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SaveGame S_mInstance;
    /**
     * Opened by loadFromSnapshotAsyncThen and written by writeSnapshot. It is static, so it is
     * shared across instances.
     */
    private static Snapshot snapshot;
    private String mCurrentSaveName;
    private byte[] mSaveGameData;
    private JSONObject gameJSON;

    /**
     * 26 keys: 24 score slots (Vegas, Standard and Simple, each By1 to By4, timed and untimed)
     * plus Played and Won. Each is stored locally under the prefix russiancell and in the snapshot
     * without it.
     */
    private final String[] gameTypes = new String[]{
                    "HiScoreVegasBy1Timed","HiScoreVegasBy2Timed",
                    "HiScoreVegasBy3Timed","HiScoreVegasBy4Timed",
                    "HiScoreVegasBy1","HiScoreVegasBy2",
                    "HiScoreVegasBy3","HiScoreVegasBy4",
                    "HiScoreStandardBy1Timed","HiScoreStandardBy2Timed",
                    "HiScoreStandardBy3Timed","HiScoreStandardBy4Timed",
                    "HiScoreStandardBy1","HiScoreStandardBy2",
                    "HiScoreStandardBy3","HiScoreStandardBy4",
                    "HiScoreSimpleBy1Timed","HiScoreSimpleBy2Timed",
                    "HiScoreSimpleBy3Timed","HiScoreSimpleBy4Timed",
                    "HiScoreSimpleBy1","HiScoreSimpleBy2",
                    "HiScoreSimpleBy3","HiScoreSimpleBy4",
                    "Played","Won"
            };

    public static SaveGame getInstance() {
        if (S_mInstance == null) {
            S_mInstance = new SaveGame();
        }

        return S_mInstance;
    }

	public void init(){
        // Snapshot name used by loadFromSnapshotAsyncThen; it must be set before that call.
        mCurrentSaveName = "russiancellHighScores2";
	}

	void syncHiScores() {
        CardGameApplication.SolitairePreferences highScores = CardGameApplication.getAppPrefs();
        SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();

        if (!CardGameApplication.isSignedIn) {
            return;
        }

		android.util.Log.d("SaveGame", "Syncing HighScores Snapshot");

        JSONObject gameHiScoresJSON = new JSONObject();

		// gameJSON stays null until a non-empty snapshot has been parsed, so a fresh object is
		// used in that case.
		if (gameJSON == null) {
            gameJSON = new JSONObject();
        }

		if (!gameJSON.has("HiScores")) {
            gameHiScoresJSON = new JSONObject();
		} else {
			// If HiScores is present but is not an object, the error is printed and an empty
			// object is merged instead.
			try {
                gameHiScoresJSON = gameJSON.getJSONObject("HiScores");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
            for (String gameType : gameTypes) {
                String localKey = "russiancell" + gameType;
                int localValue = highScores.getInt(localKey, 0);

                // Non-Vegas values outside 0 to 800000 are treated as 0, and this includes Played
                // and Won. Vegas values may be negative and pass unchanged.
                if ((localValue < 0 || localValue > 800000) && !gameType.contains("Vegas")) {
                    localValue = 0;
                }

                if (gameHiScoresJSON.has(gameType)) {
                    int snapshotValueInt = gameHiScoresJSON.getInt(gameType);

                    // cumulative types keep the local value when there is one, others keep the maximum
                    if (gameType.contains("Vegas") || gameType.contains("Played") || gameType.contains("Won")) {
                        if (!highScores.contains(localKey)) {
                            editor.putInt(localKey, snapshotValueInt);
                        } else {
                            gameHiScoresJSON.put(gameType, localValue);
                        }
                    } else {
                        // Example: local 500 and snapshot 700 for HiScoreStandardBy1 store 700
                        // both locally and in the snapshot. A local 900000 counts as 0 and also
                        // yields 700.
                        int saveValue = Math.max(snapshotValueInt, localValue);
                        gameHiScoresJSON.put(gameType, saveValue);
                        editor.putInt(localKey, saveValue);
                    }
                } else {
                    // Keys absent from the snapshot are added only if they exist locally, so unset
                    // defaults of 0 are not uploaded.
                    if (highScores.contains(localKey)) {
                        gameHiScoresJSON.put(gameType, localValue);
                    }
                }
            }

            // Local changes are applied once, after the whole loop. A JSONException partway
            // through skips this apply.
            editor.apply();
		} catch(JSONException e) {
			e.printStackTrace();
		}

        try {
            // The merged object is put back into gameJSON so the next writeSnapshot uploads it.
            gameJSON.put("HiScores", gameHiScoresJSON);
        } catch(JSONException e) {
            e.printStackTrace();
        }
	}
    void writeSnapshot() {
        writeSnapshot(false);
    }
    void writeSnapshot(boolean isEmpty) {

        if (!CardGameApplication.isSignedIn) {
            return;
        }

        try {
            // isEmpty clears gameJSON and writes zero bytes to the snapshot. Otherwise gameJSON is
            // encoded as JSON text with D.UTF_8.
            if (isEmpty) {
                gameJSON = new JSONObject();
                mSaveGameData = new byte[0];
            } else {
                mSaveGameData = gameJSON.toString().getBytes(D.UTF_8);
            }

            // Uses the static snapshot from the last load. Any exception on the way is printed and
            // the write is dropped.
            writeSnapshot(snapshot, mSaveGameData);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
    private void writeSnapshot(Snapshot snapshot, byte[] data) {
		Context context = CardGameApplication.getAppContext();

        // Replaces the snapshot contents with the given bytes before committing.
        snapshot.getSnapshotContents().writeBytes(data);

        // Create the change operation
        SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();

        builder.setDescription("HiScores");

        SnapshotMetadataChange metadataChange = builder.build();
        // The client uses the last signed-in account. commitAndClose below records the HiScores
        // description and closes the snapshot, so a later write needs a fresh open through
        // loadFromSnapshotAsyncThen.
        SnapshotsClient snapshotsClient = Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context));

        // Commit the operation
        snapshotsClient.commitAndClose(snapshot, metadataChange);
    }

    public void loadFromSnapshotAsyncThen(Runnable callback) {
        if (!CardGameApplication.isSignedIn) {
            return;
        }

        Context context = CardGameApplication.getAppContext();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            return;
        }

        // canonical snapshot name .. all saves under this name
        SnapshotsClient snapshotsClient = Games.getSnapshotsClient(context, account);

        // The true argument creates the save if it does not exist yet.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> task = snapshotsClient.open(mCurrentSaveName, true, 3);

        task.continueWith(completedTask -> {
            SnapshotsClient.DataOrConflict snapshotAndMetadata = completedTask.getResult();
            // Stored in the static field that writeSnapshot later writes to.
            snapshot = (Snapshot)snapshotAndMetadata.getData();

            try {
                mSaveGameData = snapshot.getSnapshotContents().readFully();

                android.util.Log.d("SaveGame", "Loading snaphot");

                // Empty contents, as in a newly created save, leave gameJSON unchanged.
                if (mSaveGameData.length > 0) {
                    gameJSON = (new JSONObject( new String(mSaveGameData,D.UTF_8)));
                }

                return snapshot.getSnapshotContents().readFully();
            } catch (IOException ex) {
                android.util.Log.e("SaveGame", "Error while reading Snapshot.", ex);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        });

        // Failures to open the snapshot are only logged.
        task.addOnFailureListener(e -> android.util.Log.e("SaveGame", "Error while opening Snapshot", e));

        // The callback is attached to the open task, not to the parsing continuation, and runs
        // whether the open succeeded or failed. It never runs when the early sign-in or account
        // checks return.
        if (callback != null) {
            task.addOnCompleteListener(completedTask -> callback.run());
        }
    }
}
