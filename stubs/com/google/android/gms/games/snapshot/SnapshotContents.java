// Stand-in for Play Games' saved game contents: the bytes of a snapshot.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
	boolean writeBytes(byte[] content);

	byte[] readFully() throws IOException;
}
