/*
 * Inflates one of two menu layouts, chosen by screen size, and uses `activated` as the only flag
 * for whether the upper panel is GONE or VISIBLE. activate and collapse do nothing when already in
 * that state, and each calls its hook, which is empty here. Nothing works until inflateMenu has
 * run, and outside touches collapse the menu only if the host passes its touches to
 * onParentTouchEvent.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.quameto.android.russiancell.R;

/**
 * The in-game overlay menu: a menu button that opens the upper panel with the commands,
 * a touch outside the open panel collapses it.
 */
public class QuametoMenu implements MenuActivationListener {
	final Context context;
	final ViewGroup parentView;
	private final MenuTouchEventFilter menuTouchEventFilter;

	View menu;
	View upperPanel;
	private boolean activated;
	private final Rect menuRect = new Rect();

	QuametoMenu(Context context, @NonNull ViewGroup parentView, MenuTouchEventFilter menuTouchEventFilter) {
		this.context = context;
		this.parentView = parentView;
		this.menuTouchEventFilter = menuTouchEventFilter;
	}

	public void inflateMenu(@Nullable ViewStub mediumLayoutStub, @Nullable ViewStub largeLayoutStub) {
		// The size buckets are ordered constants, so large and xlarge screens both count as large.
		boolean large = (context.getResources().getConfiguration().screenLayout
				& android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
		// The large stub is used on large screens and whenever no medium stub is given. For
		// example, a normal-size screen with both stubs gets the medium one. At least one stub
		// must be non-null.
		ViewStub stub = (large && largeLayoutStub != null) || mediumLayoutStub == null ? largeLayoutStub : mediumLayoutStub;
		menu = stub.inflate();
		upperPanel = menu.findViewById(R.id.upperPanel);
		upperPanel.setVisibility(View.GONE);
		menu.findViewById(R.id.menuButton).setOnClickListener(v -> {
			if (activated)
				collapse();
			else
				activate();
		});
	}

	boolean isActivated() {
		return activated;
	}

	void activate() {
		// A null menu means inflateMenu has not run, so there is no panel to show.
		if (activated || menu == null)
			return;
		activated = true;
		upperPanel.setVisibility(View.VISIBLE);
		onActivated();
	}

	void collapse() {
		if (!activated)
			return;
		activated = false;
		upperPanel.setVisibility(View.GONE);
		onCollapsed();
	}

	@Override
	public void onActivated() {
	}

	@Override
	public void onCollapsed() {
	}

	void setLeftHandled(boolean leftHandled) {
		if (menu == null)
			return;
		ViewGroup.LayoutParams lp = menu.getLayoutParams();
		// Gravity changes only when the menu sits in a CoordinatorLayout; with any other parent
		// the position stays as it is.
		if (lp instanceof CoordinatorLayout.LayoutParams) {
			((CoordinatorLayout.LayoutParams) lp).gravity = Gravity.BOTTOM | (leftHandled ? Gravity.LEFT : Gravity.RIGHT);
			menu.requestLayout();
		}
	}

	// a touch outside the open menu closes it; true when the touch was used so
	boolean onParentTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN decides, so the later events of the same gesture return false and are
		// not consumed here.
		if (!activated || ev.getActionMasked() != MotionEvent.ACTION_DOWN)
			return false;
		if (menuTouchEventFilter != null && menuTouchEventFilter.mustIgnoreMenuTouchEvent(ev))
			return false;
		// The bounds are read again on every check because the menu can move, for example after
		// setLeftHandled.
		menu.getGlobalVisibleRect(menuRect);
		if (menuRect.contains((int) ev.getRawX(), (int) ev.getRawY()))
			return false;
		// True tells the caller that this touch was used up by closing the menu.
		collapse();
		return true;
	}
}
