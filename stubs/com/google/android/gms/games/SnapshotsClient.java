// Stand-in for Play Games' saved games client: each saved game of the local player is a file of the app's files
// directory (snapshots/NAME); one player on one device, so there are no conflicts to resolve.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SnapshotsClient {
	private final File dir;
	private final GoogleSignInAccount account;

	SnapshotsClient(Context context, GoogleSignInAccount account) {
		this.dir = new File(context.getFilesDir(), "snapshots");
		this.account = account;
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

	/**
	 * conflictPolicy is ignored here, and the data comes from a local file rather than the Play
	 * Games server.
	 */
	public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
		if (account == null) {
			return Games.unavailable();
		}
		File file = new File(dir, fileName);
		if (!file.exists() && !createIfNotFound) {
			return Tasks.forException(new ApiException(new Status(26570))); // snapshot not found
		}
		try {
			return Tasks.forResult(new DataOrConflict<>(new FileSnapshot(file, file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0])));
		} catch (IOException e) {
			return Tasks.forException(e);
		}
	}

	/**
	 * metadataChange is ignored in this stub, so no description, played time or cover image is
	 * saved, unlike Play Games.
	 */
	public Task<Void> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		if (account == null) {
			return Games.unavailable();
		}
		FileSnapshot saved = (FileSnapshot) snapshot;
		try {
			dir.mkdirs();
			Files.write(saved.file.toPath(), saved.bytes);
			return Tasks.forResult(null);
		} catch (IOException e) {
			return Tasks.forException(e);
		}
	}

	private static class FileSnapshot implements Snapshot, SnapshotContents {
		private final File file;
		private byte[] bytes;

		FileSnapshot(File file, byte[] bytes) {
			this.file = file;
			this.bytes = bytes;
		}

		@Override
		public SnapshotContents getSnapshotContents() {
			return this;
		}

		@Override
		public boolean writeBytes(byte[] content) {
			bytes = content.clone();
			return true;
		}

		@Override
		public byte[] readFully() {
			return bytes.clone();
		}
	}
}
