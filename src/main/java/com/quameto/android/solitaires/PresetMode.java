/*
 * Lists the five preset modes, usable only within this package.
 */
package com.quameto.android.solitaires;

enum PresetMode {
	LEGACY, RANDOM, CUSTOM, DIFFICULTY, INCREMENTAL
}
