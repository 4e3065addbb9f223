package com.quameto.android.solitaires;

/**
 * Adds nothing of its own; all behaviour comes from StubActivity.
 */
public class PyramidActivity extends StubActivity
{
}
