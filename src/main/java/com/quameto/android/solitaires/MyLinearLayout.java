/*
 * A linear layout that hides its subtree from accessibility: it adds no children for accessibility
 * and adds no content to the events it dispatches.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class MyLinearLayout extends LinearLayout {

	public MyLinearLayout(Context context) {
		super(context);
	}
	
	@Override
	public void addChildrenForAccessibility(ArrayList<View> children) {}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) { return false; };
}
