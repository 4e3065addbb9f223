package com.quameto.android.solitaires;

import android.content.Context;
import android.view.View;

// The duel bar's countdown view; MultiplayBar only removes it from its layout.
public class CountDownTimer extends View {
	public CountDownTimer(Context context) {
		super(context);
	}
}
