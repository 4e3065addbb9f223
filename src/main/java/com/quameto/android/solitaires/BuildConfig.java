package com.quameto.android.solitaires;

// This build's configuration (Russian Cell).
public final class BuildConfig {
	public static final boolean IsCardBackPresent = true;
	public static final boolean IsSqueezingPiles = true;
	public static final boolean IsFreecellDeck = false;
}
