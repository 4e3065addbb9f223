// Stand-in for Play Games' saved games client: opening and committing snapshots fail (no Play Games here).
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

public class SnapshotsClient {
	SnapshotsClient() {
	}

	public static class DataOrConflict<T> {
		private final T data;

		DataOrConflict(T data) {
			this.data = data;
		}

		public T getData() {
			return data;
		}
	}

	public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
		return Games.unavailable();
	}

	public Task<Void> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		return Games.unavailable();
	}
}
