/*
 * Immutable holder of one item's bitmap.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;

class RecyclerItemObject {
	private final Bitmap image;

	RecyclerItemObject(Bitmap image) {
		this.image = image;
	}

	Bitmap getImage() {
		return image;
	}

	String getName() {
		return null;
	}
}
