// Stand-in for Play Games' saved game: the snapshot's contents.
package com.google.android.gms.games.snapshot;

public interface Snapshot {
	SnapshotContents getSnapshotContents();
}
