/*
 * Builds PNG card sheets for one card size on the device, cutting and rounding each of the 52
 * cards from a bundled source image and drawing them onto larger bitmaps while a progress dialog
 * shows how far it has got. onCreate reads the size index from the launching intent, fixes the
 * screen orientation and starts the Generate task. Its background step fills the shared sheet and
 * sheetCanvas fields card by card through drawCardToSheet, then writes either one file or four
 * part files into app-private storage. onPostExecute closes the dialog and ends the activity with
 * RESULT_OK, or with RESULT_CANCELED after deleting every file name the task could have written.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class CardsetGenerator extends Activity {
	
	private static final String tempName = "cardset.bin";
	public static final int progress_bar_type = 0; 
	private ProgressDialog pDialog;
	/**
	 * cardValue (0..12) and cardSuit (0..3) give the position of the next card to render; because
	 * they are fields, in the large-card path they carry over from one sheet to the next.
	 */
	private int cardValue;
	private int cardSuit;
	private Canvas sheetCanvas;
	private Bitmap sheet;
	private int cardW;
	private int cardH;
	private Context _ctx;
	/**
	 * Set by a failed PNG write or by finishWithError; doInBackground turns it into result -1.
	 */
	public boolean error;
	private String _url;
	private String _name;
	private String _prefix;
	private boolean _isPaused;
	private RoundedBitmap rounder;
	private int cardSizeIndex;
	SharedPreferences prefs;
	private int valueCounter;
	
	public CardsetGenerator(){
		rounder = new RoundedBitmap();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_ctx = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Intent curIntent = getIntent();
		
        _name = curIntent.getStringExtra("CARDSET_NAME");
        
        _prefix = getIntent().getStringExtra("PREFIX");
        cardSizeIndex = curIntent.getIntExtra("CARDS_SIZE", 0);
        // cardSizeIndex picks the pixel size of one card and also the layout: an index below 14
        // puts all cards on one sheet, while 14 or more splits them over four.
        cardH = (int) D.cardHeightForResolution[cardSizeIndex];
        cardW = (int) D.cardWidthForResolution[cardSizeIndex];
		mLockScreenRotation();

		// Must be inited from first
		cardSuit = 0;
		cardValue = 0;
		
		// Runs generation on a background thread; the dialog, progress and result callbacks come
		// back on the UI thread.
		new Generate().execute();

	}
	

	/**
	 * Locks the activity to the sensor variant of its current orientation, so a 180° turn is still
	 * followed but a switch between portrait and landscape, which would recreate the activity
	 * during generation, is not; a square or undefined orientation leaves it unlocked.
	 */
	private void mLockScreenRotation() {
		// Stop the screen orientation changing during an event
	    try {
	    	Integer.parseInt(Build.VERSION.SDK);
	    } catch(NumberFormatException e) {
	        e.printStackTrace();
	    }
        switch (this.getResources().getConfiguration().orientation)
        {
        case Configuration.ORIENTATION_PORTRAIT:
            new OrientationHelper().setPortraitOrientation(this);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            new OrientationHelper().setLandscapeOrientation(this);
            break;
        default:
            break;
        }
	}

	class OrientationHelper {
		public void setPortraitOrientation(Activity a) {
	        a.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		public void setLandscapeOrientation(Activity a) {
	        a.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}
	
	/**
	 * Dismisses the progress dialog when the activity leaves the screen; the isShowing check
	 * avoids dismissing a dialog that is not up.
	 */
	protected void onStop(){
		super.onStop();
	    if (pDialog != null) {
			if(pDialog.isShowing())
				dismissDialog(progress_bar_type);
	    }
	}
	@Override
    protected Dialog onCreateDialog(int id) {
        // Only progress_bar_type yields a dialog: horizontal, 0..100 and not cancellable, so the
        // user cannot back out mid-generation. If building it throws NullPointerException, control
        // falls into default and null is returned.
        switch (id) {
        case progress_bar_type:
			try {
				pDialog = new ProgressDialog(this);
	            pDialog.setMessage(getString(R.string.preparing));
	            pDialog.setIndeterminate(false);
	            pDialog.setMax(100);
	            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pDialog.setCancelable(false);
	            pDialog.show();
	            return pDialog;
	        } catch (NullPointerException e) {
	        }
        default:
            return null;
        }
    }

	public class Generate extends AsyncTask<Void, String, Integer>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// Metrics with density 1 and densityDpi 160, the Android baseline density, make the
			// Resources built below decode the source sheet at its stored pixel size instead of
			// scaling it for the screen.
			DisplayMetrics _metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(_metrics);

			_metrics.setTo(_metrics);
			_metrics.density = 1f;
			_metrics.scaledDensity = 1f;
			// Let bypass densityDpi to avoid scaling
			try {
				_metrics.getClass().getField("densityDpi").setInt(_metrics, 160);
			} catch (Exception e) {
				finishWithError();
			}
			Bitmap sourceSheet = MyBitmap.decodeResource(new Resources(getAssets(), _metrics, getResources().getConfiguration()), R.drawable.sourcecardset300x450);
			
			// Single-sheet case: the sheet is 8 columns by 7 rows; for example, value 9 of suit 2
			// lands at column 6, row 2 (see drawCardToSheet).
			if(cardSizeIndex<14){
				cardSuit = 0;
				cardValue = 0;
				sheet = MyBitmap.createBitmap(cardW * 8, cardH * 7, Bitmap.Config.ARGB_8888);
				if(sheet == null) return -1; 
				sheetCanvas = new Canvas(sheet);
				Bitmap card;
				// Cards are taken suit 0..3 within each value 0..12, 52 in all; the loop ends once
				// cardValue reaches 13.
				while (cardSuit + cardValue * 4 < 4 * 13) {
					card = rounder.getRoundedCard(sourceSheet, cardValue, cardSuit, cardW, cardH, 0xffc8c8c8);
					if(card == null) return -1;
					drawCardToSheet(card, cardValue, cardSuit);
					// Progress is the number of finished cards times 1.9, so the 52nd card reports
					// 98 and the final publish raises it to 100.
					publishProgress("" + (int) ((cardSuit + 1 + cardValue * 4) * 1.9));
					cardSuit++;
					if (cardSuit == 4) {
						cardValue++;
						cardSuit = 0;
					}
				if (cardValue >= 13 || cardSuit >= 4)
					break;
				}
				writeCardSet();
			} else {
				// Large cards are split into four sheets holding 4, 3, 4 and 2 card values
				byte iter = 0;
				int pieces = 4;
				int[] vles = new int[4];
				vles[0] = 4;
				vles[1] = 3;
				vles[2] = 4;
				vles[3] = 2;
				cardSuit = 0;
				cardValue = 0;
				while (iter < pieces){
					valueCounter = 0;
					sheet = MyBitmap.createBitmap(cardW * 4, cardH * vles[iter], Bitmap.Config.ARGB_8888);
					if(sheet == null) return -1; 
					sheetCanvas = new Canvas(sheet);
					Bitmap card;
					// valueCounter is reset for each sheet, so this loop leaves after vles[iter]
					// full values and the next sheet resumes from the carried cardValue.
					while (cardSuit + cardValue * 4 < 4 * 13) {
						card = rounder.getRoundedCard(sourceSheet, cardValue, cardSuit, cardW, cardH, 0xffc8c8c8);
						if(card == null) return -1;
						drawCardToSheet(card, cardValue, cardSuit);
						publishProgress("" + (int) ((cardSuit + 1 + cardValue * 4) * 1.9));
						cardSuit++;
						if (cardSuit == 4) {
							valueCounter++;
							cardValue++;
							cardSuit = 0;
						}
						if (valueCounter >= vles[iter] || cardSuit >= 4)
							break;
					}
					// Each piece is saved as cards{W}x{H}n-{iter}.png before the next iteration
					// replaces the sheet field.
					writeCardsetPart(iter);
					iter++;
				}
			}
			publishProgress(new String[]{"100"});
			// A write failure flagged in error turns a completed loop into result -1.
			return error ? -1 : 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (pDialog != null) {
				if(pDialog.isShowing())
					dismissDialog(progress_bar_type);
		    }
			if(result == 1) finishWithOK();
			else finishWithError();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			if (pDialog != null) {
				if(pDialog.isShowing())
					pDialog.setProgress(Integer.parseInt(progress[0]));
		    }
		}

		/**
		 * Maps a card to its cell on the current sheet. For large cards, values 0-3, 4-6, 7-10 and
		 * 11-12 each restart at row 0 on their own sheet (value 8 goes to row 1), and suits stay
		 * in columns 0..3. For small cards, values 7-12 move to columns 4..7 and rows 0..5, beside
		 * values 0-6.
		 */
		private void drawCardToSheet(Bitmap card, int cardValue, int cardSuit) {
			int _cardValue = cardValue;
			int _cardSuit = cardSuit;
			if (cardSizeIndex > 13){
				if (cardValue > 10)	_cardValue = cardValue - 11;
				else {
					if (cardValue > 6) _cardValue = cardValue - 7;
					else _cardValue = (cardValue>3)?(cardValue-4):cardValue;
				}
			} else {
				if(cardValue>6) {
					_cardValue = cardValue - 7;
					_cardSuit = cardSuit + 4;
				}
			}
			try {
				sheetCanvas.drawBitmap(card, cardW * _cardSuit, cardH * _cardValue, null);
			} catch (Exception e) {
				e.printStackTrace();
				finishWithError();
			}
		}

		private void writeCardSet() {
			try {
				// The single sheet is named cardset{W}x{H}n.png, for example cardset60x90n.png for
				// 60 by 90 cards.
				String cardFileName = String.format(Locale.US, "cardset%dx%d%s.%s", (int) cardW,
						(int) cardH, "n", "png");
				FileOutputStream outputStream = openFileOutput(cardFileName, Context.MODE_PRIVATE);
				// PNG at quality 100; if compress returns false, error is set, but the stream is
				// still closed.
				if (!sheet.compress(Bitmap.CompressFormat.PNG, 100, outputStream))
					error = true;
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				finishWithError();
			}
		}
		
		private void writeCardsetPart(int i) {
			String tmpImg = String.format(Locale.US, "cards%dx%dn-%d.%s", (int) cardW, (int) cardH, i, "png");
			try {
				FileOutputStream outputStream = openFileOutput(tmpImg, Context.MODE_PRIVATE);
				if (!sheet.compress(Bitmap.CompressFormat.PNG, 100, outputStream))
					error = true;
				outputStream.close();
			} catch (IOException e) {
				finishWithError();
			}
		}
		
		private void finishWithOK() {
			Intent _result = new Intent();
			setResult(RESULT_OK, _result);
			finish();
		}

		/**
		 * Deletes both naming schemes for the current size, the single sheet and all four parts,
		 * so no partial cardset is left whichever path ran.
		 */
		private void finishWithError() {
			error = true;
			deleteFile(String.format(Locale.US, "cardset%dx%d%s.%s", cardW, cardH, "n", "png"));
			for (int i = 0; i < 4; i++)
				deleteFile(String.format(Locale.US, "cards%dx%dn-%d.%s", cardW, cardH, i, "png"));
			Intent _result = new Intent();
			setResult(RESULT_CANCELED, _result);
			finish();
		}
	}
}
