/*
 * Subclass of StubActivity that adds no members of its own.
 */
package com.quameto.android.solitaires;

public class DoubletsActivity extends StubActivity
{
};
