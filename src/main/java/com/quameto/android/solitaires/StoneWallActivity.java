/*
 * No code of its own; StubActivity picks the game class from this name.
 */
package com.quameto.android.solitaires;

public class StoneWallActivity extends StubActivity {

}
