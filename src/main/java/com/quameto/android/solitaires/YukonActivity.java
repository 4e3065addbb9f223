package com.quameto.android.solitaires;

/**
 * Stays empty: StubActivity derives the game class name YukonGame from this class name.
 */
public class YukonActivity extends StubActivity {
    
}
