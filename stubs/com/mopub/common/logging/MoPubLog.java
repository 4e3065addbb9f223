// Stand-in for the MoPub SDK log settings: the log level.
package com.mopub.common.logging;

public final class MoPubLog {
	private MoPubLog() {
	}

	public enum LogLevel {
		INFO
	}
}
