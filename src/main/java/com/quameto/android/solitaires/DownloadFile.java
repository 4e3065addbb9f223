/*
 * Downloads the card set of a given type for the current card size on a background thread, saves
 * it to app storage and selects it. It then finishes with RESULT_OK, or with RESULT_CANCELED and a
 * toast after any failure. Callers start it with startForResult, and the result comes back under
 * REQUEST_DOWNLOAD.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.quameto.android.russiancell.R;

import java.io.InputStream;
import java.net.URL;

// Downloads the card set of a type for the current card size, then selects it.
public class DownloadFile extends Activity {
	static final int REQUEST_DOWNLOAD = 0x3AED;

	static void startForResult(Activity activity, int cardsetType) {
		activity.startActivityForResult(new Intent(activity, DownloadFile.class).putExtra("cardsetType", cardsetType), REQUEST_DOWNLOAD);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.downloading);
		setContentView(text);

		final int type = getIntent().getIntExtra("cardsetType", 0);
		final CardsParameters params = CardsParameters.cardsParameters;
		// The card size is read once on the UI thread, so the URL and the saved file name both
		// refer to the same size.
		final int w = params.getCardWidth(), h = params.getCardHeight();
		new Thread(() -> {
			boolean ok;
			// The URL is the type's prefix plus the size suffix; try-with-resources closes the
			// stream on every path.
			try (InputStream in = new URL(params.getCardsetFileURLPrefix(type) + params.getCardsetSuffix(w, h)).openStream()) {
				// A width that takes more than one sheet arrives as a zip and is unpacked into
				// files; a single sheet is stored as sheet 0's file.
				if (CardsParameters.getSheetsCountForWidth(w) > 1)
					Utils.saveUnzippedFilesFromStream(in);
				else
					AdWhirlUtil.streamToFile(in, getFileStreamPath(CardsParameters.getSavedSheetFileName(0, w, h)));
				// Selected only after the files are saved, so a failed download leaves the
				// previous selection in place.
				params.setSelectedCardset(type);
				ok = true;
			} catch (Throwable e) {
				AdWhirlUtil.NonFatalError.collectReport("card set download failed", e);
				ok = false;
			}
			final boolean done = ok;
			// The toast, result and finish run on the main thread.
			DeviceInfoUtils.executeOnMainLoop(() -> {
				if (!done)
					Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
				setResult(done ? RESULT_OK : RESULT_CANCELED);
				finish();
			});
		}).start();
	}
}
