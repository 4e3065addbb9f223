// Stand-in for Play services' ImageManager: no Play services to fetch from, so every load answers the placeholder.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public final class ImageManager {
	private final Context context;

	public interface OnImageLoadedListener {
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private ImageManager(Context context) {
		this.context = context;
	}

	public static ImageManager create(Context context) {
		return new ImageManager(context.getApplicationContext());
	}

	public void loadImage(OnImageLoadedListener listener, Uri uri, int defaultResId) {
		new Handler(Looper.getMainLooper()).post(() ->
				listener.onImageLoaded(uri, defaultResId == 0 ? null : context.getDrawable(defaultResId), false));
	}
}
