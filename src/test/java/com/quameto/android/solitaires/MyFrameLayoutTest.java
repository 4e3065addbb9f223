package com.quameto.android.solitaires;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyFrameLayoutTest {
	@Test
	public void hidesItsChildrenFromAccessibility() {
		MyFrameLayout layout = new MyFrameLayout(RuntimeEnvironment.getApplication());
		TextView child = new TextView(layout.getContext());
		child.setText("K");
		layout.addView(child);
		ArrayList<View> children = new ArrayList<>();
		layout.addChildrenForAccessibility(children);
		assertTrue(children.isEmpty());
		assertFalse(layout.dispatchPopulateAccessibilityEvent(AccessibilityEvent.obtain()));
	}
}
