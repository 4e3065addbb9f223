/*
 * Swiping is blocked by returning false from both touch hooks before ViewPager sees the event, so
 * drags neither start nor move a page while paging is off.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

// a ViewPager whose swiping can be switched off
public class MyViewPager extends ViewPager {
	private boolean _pagingEnabled = true;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		_pagingEnabled = enabled;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled, the event is left to the views below, and setCurrentItem still changes
		// pages because only touch handling is overridden.
		return _pagingEnabled && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return _pagingEnabled && super.onInterceptTouchEvent(ev);
	}
}
