package com.quameto.android.solitaires;

/**
 * Stays empty: StubActivity derives the game class name TwoWaysGame from this class name.
 */
public class TwoWaysActivity extends StubActivity {
	

    

}
