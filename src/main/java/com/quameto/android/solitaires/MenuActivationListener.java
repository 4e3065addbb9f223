package com.quameto.android.solitaires;

/**
 * Callbacks for overlay menu state changes, activation and collapse.
 */
interface MenuActivationListener {
	/** @brief overlay menu was activated */
	void onActivated();
	/** @brief overlay menu was collapsed */
	void onCollapsed();
}
