/*
 * Declares one check that decides whether a given motion event must be ignored.
 */
package com.quameto.android.solitaires;

import android.view.MotionEvent;

interface MenuTouchEventFilter {
	boolean mustIgnoreMenuTouchEvent(MotionEvent ev);
}
