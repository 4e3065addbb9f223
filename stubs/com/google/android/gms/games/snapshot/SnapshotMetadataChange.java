// Stand-in for Play Games' saved game metadata change: holds the description.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
	private final String description;

	private SnapshotMetadataChange(String description) {
		this.description = description;
	}

	public static final class Builder {
		private String description;

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange(description);
		}
	}
}
