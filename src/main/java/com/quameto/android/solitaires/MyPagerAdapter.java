package com.quameto.android.solitaires;

import androidx.viewpager.widget.PagerAdapter;

// base of the pager adapters (DemoOverlay's description pages)
public abstract class MyPagerAdapter extends PagerAdapter {
	public MyPagerAdapter() {
		super();
	}
}
