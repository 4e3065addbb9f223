/*
 * Shows the five card styles as a grid of preview images sized to the current screen and hands the
 * chosen style off for installation. onCreate reads the screen size, an orientation-dependent size
 * correction and the FreeCell flag, then builds a CardsParameters from them and a Resources object
 * that loads previews unscaled. ImageAdapter picks each preview from a table by resolution index
 * and style position. A tap stores the style index in preferences, starts either local generation
 * with CardsetGenerator or a download with DownloadFile, passing the card size index, and then
 * closes this screen.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

@SuppressLint("NewApi")
public class CardsetGrid extends Activity {
	
	private static final int REQUEST_DOWNLOAD = 15085;
	private static final int REQUEST_SVG_DECODE = 15086;
	/**
	 * Id of the download progress dialog built in onCreateDialog.
	 */
	int DIALOG_DOWNLOAD = 0;

	Context ctx = this;

	// 18 resolution entries per cardset style
	private static final int[] previewForResolution = new int[] {
		R.drawable.previewcl40x60,
		R.drawable.previewcl40x60,
		R.drawable.previewcl60x90,
		R.drawable.previewcl60x90,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		R.drawable.previewcl300x450,
		R.drawable.previewcl300x450,
		R.drawable.previewcl300x450,
		R.drawable.previewcl300x450,
		R.drawable.previewcl300x450,
		R.drawable.previewcl300x450,
		R.drawable.previewcl300x450,
		R.drawable.previewcl300x450,
		R.drawable.previewcl300x450,
		R.drawable.previewcl300x450,
		R.drawable.previewcl300x450,
		R.drawable.previewcl300x450,
		R.drawable.previewleg40x60,
		R.drawable.previewleg40x60,
		R.drawable.previewleg60x90,
		R.drawable.previewleg60x90,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		R.drawable.previewleg195x292,
		R.drawable.previewleg195x292,
		R.drawable.previewleg195x292,
		R.drawable.previewleg195x292,
		R.drawable.previewleg195x292,
		R.drawable.previewleg195x292,
		R.drawable.previewleg195x292,
		R.drawable.previewleg195x292,
		R.drawable.previewleg195x292,
		R.drawable.previewleg195x292,
		R.drawable.previewleg195x292,
		R.drawable.previewleg195x292,
		R.drawable.previewshp40x60,
		R.drawable.previewshp40x60,
		R.drawable.previewshp60x90,
		R.drawable.previewshp60x90,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		R.drawable.previewshp195x292,
		R.drawable.previewshp195x292,
		R.drawable.previewshp195x292,
		R.drawable.previewshp195x292,
		R.drawable.previewshp195x292,
		R.drawable.previewshp195x292,
		R.drawable.previewshp195x292,
		R.drawable.previewshp195x292,
		R.drawable.previewshp195x292,
		R.drawable.previewshp195x292,
		R.drawable.previewshp195x292,
		R.drawable.previewshp195x292,
		R.drawable.previewthn40x60,
		R.drawable.previewthn40x60,
		R.drawable.previewthn60x90,
		R.drawable.previewthn60x90,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		R.drawable.previewthn195x292,
		R.drawable.previewthn195x292,
		R.drawable.previewthn195x292,
		R.drawable.previewthn195x292,
		R.drawable.previewthn195x292,
		R.drawable.previewthn195x292,
		R.drawable.previewthn195x292,
		R.drawable.previewthn195x292,
		R.drawable.previewthn195x292,
		R.drawable.previewthn195x292,
		R.drawable.previewthn195x292,
		R.drawable.previewthn195x292,
		R.drawable.previewxxl40x60,
		R.drawable.previewxxl40x60,
		R.drawable.previewxxl60x90,
		R.drawable.previewxxl60x90,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl195x292,
		R.drawable.previewxxl195x292,
		R.drawable.previewxxl195x292,
		R.drawable.previewxxl195x292,
		R.drawable.previewxxl195x292,
		R.drawable.previewxxl195x292,
		R.drawable.previewxxl195x292,
		R.drawable.previewxxl195x292,
		R.drawable.previewxxl195x292,
		R.drawable.previewxxl195x292,
		R.drawable.previewxxl195x292,
		R.drawable.previewxxl195x292};
	
	private static String _prefix;
	private Handler mHandler = new Handler();
	private float _realDensity;
	private int SCREEN_WIDTH;
	private int SCREEN_HEIGHT;
	private Resources _noScaleResouces;
	private CardsParameters cp;
	/**
	 * Size correction read from preferences for the current orientation; it is passed to every
	 * CardsParameters size, index and file-name lookup.
	 */
	private int cardsSizeCorrection;
	private SharedPreferences prefs;
	private GridView gView;
	int CARD_WIDTH;
	int CARD_HEIGHT;
	boolean _isFreeCellCardset;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Id 0 (DIALOG_DOWNLOAD) gives an indeterminate, non-cancellable spinner; any other id
		// yields null.
		case 0:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.downloading));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			dialog = progressDialog;
			break;
		default: 
			dialog = null;
		}
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reports a screen view named CardsetGrid to the application's analytics tracker.
		Tracker t = ((CardGameApplication) getApplication()).getDefaultTracker();
		t.setScreenName("CardsetGrid");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		
		setContentView(R.layout.cardsetgrid);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getTitle());
		gView = (GridView) findViewById(R.id.cardsetgrid);

		
		
		DisplayMetrics _metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(_metrics);

		// The real density is kept in a field before the metrics are forced to density 1 and
		// densityDpi 160, the baseline density, so that _noScaleResouces loads preview bitmaps at
		// their stored pixel size; if the reflective set fails, densityDpi keeps its real value.
		_realDensity = _metrics.density;
		// Let bypass densityDpi to avoid scaling
		_metrics.density = 1f;
		_metrics.scaledDensity = 1f;
		try {
			_metrics.getClass().getField("densityDpi").setInt(_metrics, 160);
		} catch (Exception e) {}
		
		Intent i = getIntent();
		// Defaults of 480 by 320 apply when the caller passes no size, and that pair counts as
		// landscape below.
		SCREEN_WIDTH = i.getIntExtra("SCREEN_WIDTH", 480);
		SCREEN_HEIGHT = i.getIntExtra("SCREEN_HEIGHT", 320);
		_prefix = getIntent().getStringExtra("PREFIX");
		
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Landscape (width greater than height) reads cardsCorrection, otherwise cardsVCorrection;
		// both are stored as strings, so a non-numeric value makes parseInt throw.
		if(SCREEN_WIDTH>SCREEN_HEIGHT) {
			cardsSizeCorrection = Integer.parseInt(prefs.getString("cardsCorrection", "0"));
		} else {
			cardsSizeCorrection = Integer.parseInt(prefs.getString("cardsVCorrection", "0"));
		}
		_isFreeCellCardset = i.getBooleanExtra("IS_FREECELL", false);
		cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT, _isFreeCellCardset);
		_noScaleResouces = new Resources(getAssets(), _metrics, getResources().getConfiguration());
		
		int resIndex = previewForResolution[cp.getResolutionIndex(SCREEN_WIDTH, SCREEN_HEIGHT)];
		((BitmapDrawable) _noScaleResouces.getDrawable(resIndex)).getBitmap();
		// Each column is three card widths plus 16 pixels, matching the three-card-wide cells that
		// ImageAdapter creates.
		gView.setColumnWidth(cp.getCardsWidth(cardsSizeCorrection) * 3 + 16);
		gView.setAdapter(new ImageAdapter(this));

		gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {

				// The grid position is the style index 0..4, in the same order as the preview
				// table.
				download(i);
			}
		});

	}

	/**
	 * Saves the chosen style under the key cardset with commit, which writes synchronously before
	 * the next activity is started.
	 */
	public void download(int cardset) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("cardset", cardset);
		editor.commit();

		String cardSetName = cp.getCardsetFileName(cardsSizeCorrection);
		int cardSizeIndex = cp.getCorrectedIndex(cardsSizeCorrection);
		// Build.VERSION.SDK holds the API level as a string; above GINGERBREAD, the first style is
		// rendered on the device instead of being downloaded.
		if ((Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.GINGERBREAD) && (cardset == 0)) {
			Intent i = new Intent(this, CardsetGenerator.class);
			i.putExtra("CARDS_SIZE", cardSizeIndex);
			i.putExtra("PREFIX", _prefix);
			startActivityForResult(i, REQUEST_SVG_DECODE);
		} else {
			// Other styles, and any style on older levels, are fetched from the URL that
			// CardsParameters builds for this correction and style.
			String url = cp.getCardsetFileURL(cardsSizeCorrection, cardset);
			Intent i = new Intent(this, DownloadFile.class);
			i.putExtra("CARDSET_NAME", cardSetName);
			i.putExtra("CARDS_SIZE", cardSizeIndex);
			i.putExtra("URL", url);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(i, REQUEST_DOWNLOAD);
		}

		// This screen closes right after launching the next activity.
		finish();
	}

	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		/**
		 * Five items, one per cardset style in previewForResolution.
		 */
		public int getCount() {
			return 5;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			// The preview index is the resolution index plus position times 18; for example,
			// resolution index 4 at position 2 gives entry 40, previewshp90x135. The resolution
			// index must stay within 0..17, or the lookup reaches another style or runs past the
			// table.
			int resIndex = previewForResolution[cp.getResolutionIndex(SCREEN_WIDTH, SCREEN_HEIGHT) + position * 18];
			BitmapDrawable d = (BitmapDrawable) _noScaleResouces.getDrawable(resIndex);
			ImageView imageView;
			if (convertView == null) { // if it's not recycled, initialize some attributes
				imageView = new ImageView(mContext);
				// Each cell is three card widths wide and one card high; CENTER_INSIDE shrinks a
				// larger preview to fit without cropping.
				imageView.setLayoutParams(new GridView.LayoutParams(cp.getCardsWidth(cardsSizeCorrection)*3, cp.getCardsHeight(cardsSizeCorrection)));
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				// A recycled view keeps the size and scale type set when it was created; only its
				// drawable is swapped below.
				imageView = (ImageView) convertView;
			}

			imageView.setImageDrawable(d);
			return imageView;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Fades in the next screen and fades out this one when it pauses.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
