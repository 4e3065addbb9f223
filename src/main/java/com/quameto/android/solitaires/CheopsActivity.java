/*
 * An activity that keeps all of StubActivity's behaviour and adds nothing.
 */
package com.quameto.android.solitaires;

public class CheopsActivity extends StubActivity {
}
