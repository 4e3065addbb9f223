/*
 * Works as a result-only activity: onCreate reads the extras, crops, sets the result and finishes
 * without a layout. crop first decodes only the bounds, then picks a power-of-two sample size,
 * decodes the smaller bitmap, draws the crop scaled into the output bitmap and writes it to
 * private storage. Any exception or undecodable image ends as RESULT_CANCELED.
 */
package com.quameto.android.solitaires.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

// Crops the picked picture ("imageUri") around its centre to aspectX:aspectY, scales it to outputX x outputY
// and saves it to the app's file "output" (JPEG, or PNG for a .png name) with "quality"; then RESULT_OK.
public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		boolean saved = false;
		try {
			saved = crop(intent.getParcelableExtra("imageUri"),
					intent.getIntExtra("outputX", 0), intent.getIntExtra("outputY", 0),
					intent.getIntExtra("aspectX", 1), intent.getIntExtra("aspectY", 1),
					intent.getIntExtra("quality", 100), intent.getStringExtra("output"));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		setResult(saved ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	private boolean crop(Uri uri, int outputX, int outputY, int aspectX, int aspectY, int quality, String output) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(in, null, options);
		}
		if (options.outWidth <= 0 || options.outHeight <= 0 || output == null)
			return false;

		int sample = 1;
		// The sample keeps doubling while the next halving still covers the output size. For
		// example, 4000x3000 to 500x500: at sample 4 the test gives 500x375, so the loop stops at
		// 4 and the decode is 1000x750.
		while (options.outWidth / (sample * 2) >= outputX && options.outHeight / (sample * 2) >= outputY)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap source;
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			source = BitmapFactory.decodeStream(in, null, options);
		}
		if (source == null)
			return false;

		int w = source.getWidth(), h = source.getHeight();
		int cropW = w, cropH = h;
		// The products are taken as longs so they cannot overflow. For example, 1000x750 at 1:1:
		// 1000 > 750, so cropW is 750, cropH is 750, left is 125 and top is 0.
		if ((long) w * aspectY > (long) h * aspectX)
			cropW = (int) ((long) h * aspectX / aspectY);
		else
			cropH = (int) ((long) w * aspectY / aspectX);
		int left = (w - cropW) / 2, top = (h - cropH) / 2;

		Bitmap result = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(source, new Rect(left, top, left + cropW, top + cropH),
				new Rect(0, 0, outputX, outputY), new Paint(Paint.FILTER_BITMAP_FLAG));
		source.recycle();

		try (OutputStream out = openFileOutput(output, Context.MODE_PRIVATE)) {
			// PNG ignores quality; every name that does not end in .png is written as JPEG.
			result.compress(output.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
		}
		result.recycle();
		return true;
	}
}
