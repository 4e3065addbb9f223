/*
 * Holds one integer constant assigned in a static initializer.
 */
package com.google.android.gms.internal.base;

public final class zaq {
	public static final int zab;

	static {
		zab = 2;
	}
}
