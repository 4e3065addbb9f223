/*
 * Activity with no code of its own; everything comes from StubActivity.
 */
package com.quameto.android.solitaires;

public class KlondikeActivity extends StubActivity {
}
