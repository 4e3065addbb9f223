/*
 * Declares an activity that adds nothing to StubActivity and inherits all its behaviour.
 */
package com.quameto.android.solitaires;

public class BusyAcesActivity extends StubActivity {

}
