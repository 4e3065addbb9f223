/*
 * Preference screen for choosing the game background: one of two bundled pictures, a gallery
 * picture that is cropped to the screen, or a plain colour. A bundled picture is decoded and
 * scaled on a worker thread by processSelectedPicture, which writes a private JPEG and then, on
 * the UI thread, closes the progress dialog, re-enables the screen and clears busy. A gallery pick
 * goes from onActivityResult to doCrop and back to onActivityResult, which copies the cropped file
 * into that same private JPEG. The screen is disabled while work is pending, and onKeyDown uses
 * the static busy flag to ignore Back during processing.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.droid4you.util.cropimage.CropImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BackgroundSettings extends PreferenceActivity implements ColorPickerActivity.OnColorChangedListener {
	/**
	 * SELECT_PICTURE is an activity request code and DIALOG_PROGRESS is a dialog id, so sharing
	 * the value 1 does not clash.
	 */
	static final int SELECT_PICTURE = 1;
	static final int DIALOG_PROGRESS = 1;
	/**
	 * Static, so it is shared by every instance; processSelectedPicture sets it and its UI-thread
	 * runnable clears it, and onKeyDown reads it.
	 */
	static boolean busy = false;
	private static final int REQUEST_CODE_CROP_IMAGE = 2;
	
	/**
	 * Gallery image handed to the cropper; mImageCaptureOutUri is the private file the cropper
	 * writes to, which is copied and then deleted.
	 */
	private Uri mImageCaptureInUri;
	private Uri mImageCaptureOutUri;
	Intent _data;
	/**
	 * Set by the orientation check in doCrop and processSelectedPicture; when true, the output
	 * file name gets a "V" prefix.
	 */
	boolean _isPortraitMode;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs before
		// super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	      addPreferencesFromResource(R.xml.pref_backgrnd);
	      setContentView(R.layout.list);
		// With the title bar removed, the layout's own TextView shows the activity title.
		TextView title=(TextView)findViewById(R.id.title);
		title.setText(getTitle());
	}
	   
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    // The progress dialog cannot be cancelled and has no measured progress; removeDialog in
	    // processSelectedPicture is the only place that closes it.
	    if(id==DIALOG_PROGRESS) {
		      ProgressDialog progress = new ProgressDialog(this);
		      progress.setMessage(getString(R.string.procbackgr));
		      progress.setCancelable(false);
		      progress.setIndeterminate(true);
	    	dialog=progress;
	    } else {
		      dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}
	   
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean result=false;
		String key = preference.getKey();
		
		// A preference with no key does nothing and returns false.
		if (key!=null) {
			if(key.equals("backgroundCustom")) {
				
				// Stays disabled until onActivityResult re-enables it after the pick or the crop
				// finishes.
				getPreferenceScreen().setEnabled(false);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				Editor prefs = preferences.edit();
				prefs.putBoolean("backgroundOn", true);
				prefs.commit();
				Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				try {
					startActivityForResult(i, SELECT_PICTURE);
				} catch (ActivityNotFoundException e) {
					Toast toast = Toast.makeText(this, getString(R.string.noApplication), Toast.LENGTH_LONG); 
					toast.show();
				}
				
				result=true;
				
			} else if(key.equals("backgroundOn")) {
				
				getPreferenceScreen().setEnabled(false);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				Editor prefs = preferences.edit();
				// The dialog is shown on the UI thread before the worker starts, so the worker can
				// close it through runOnUiThread when it ends.
				showDialog(DIALOG_PROGRESS);
				new Thread() {
					@Override
					public void run() {
						processSelectedPicture(R.drawable.background);
					}
				}.start();
				prefs.putBoolean("backgroundOn", true);
				prefs.commit();
				result=true;
				
			} else if(key.equals("backgroundLegOn")) {
				getPreferenceScreen().setEnabled(false);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				Editor prefs = preferences.edit();
				showDialog(DIALOG_PROGRESS);
				new Thread() {
					@Override
					public void run() {
						processSelectedPicture(R.drawable.backgroundleg);
					}
				}.start();
				prefs.putBoolean("backgroundOn", true);
				prefs.commit();
				result=true;
				
			} else if(key.equals("backgroundOff")) {

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				Editor prefs = preferences.edit();
				prefs.putBoolean("backgroundOn", false);
				
				// The colour is saved under the PREFIX extra plus "backGroundColor", with
				// 0xff007f00 passed as the default colour.
				Intent intent = new Intent(this, ColorPickerActivity.class);
				String _prefix = getIntent().getStringExtra("PREFIX");
				intent.putExtra("prefId", _prefix+"backGroundColor");
				intent.putExtra("defColor", 0xff007f00);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				
				prefs.commit();
				result=true;
				
			} else {
				// Any other key closes the activity and returns false.
				finish();
			}
		}
		return result;
	}
	
	/**
	 * An id of 0 decodes the cropped custom picture at mImageCaptureOutUri; any other id is
	 * treated as a drawable resource. Failures are printed, and the normal path always ends by
	 * restoring the UI on the main thread.
	 */
	void processSelectedPicture(int id) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String _prefix = getIntent().getStringExtra("PREFIX");
		// The orientation preference is stored as a string, so it is parsed here, with portrait as
		// the default.
		int orientation=Integer.parseInt(preferences.getString(_prefix+"screenOrientation",""+Configuration.ORIENTATION_PORTRAIT));
		busy=true;
		Uri uri = null;
		SharedPreferences.Editor prefs = preferences.edit();
		// backgroundCustom is cleared first and set again only after the new JPEG has been
		// written, so a failed decode leaves it false.
		prefs.putBoolean("backgroundCustom", false);
		prefs.commit();
		if(id==0) {//Custom picture
			uri = mImageCaptureOutUri;
		}
	    try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float w = metrics.widthPixels;
			float h = metrics.heightPixels;
			
			//Swap the dimensions depending on the current and the chosen orientation
			_isPortraitMode=w<h;
			// When the display's shape matches the chosen orientation, width and height are
			// swapped and the flag is flipped. For example, a 1080x1920 display with a portrait
			// preference gives w=1920, h=1080 and _isPortraitMode false.
			if((_isPortraitMode && orientation==Configuration.ORIENTATION_PORTRAIT)||(!_isPortraitMode && orientation==Configuration.ORIENTATION_LANDSCAPE)) {	
				_isPortraitMode=!_isPortraitMode;
				float _w=w;
				w=h;
				h=_w;
			}
			BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
			// A bounds-only pass reads the image size without allocating pixels.
			bitmap_options.inJustDecodeBounds=true;
			InputStream is=null;
			if(id==0) {//Custom picture	
				is=getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(is,null,bitmap_options);  
			} else {//Predefined pictures
				BitmapFactory.decodeResource(getResources(),id,bitmap_options);
			}
            float screenRatio=w/h;
            float bitmapRatio=bitmap_options.outWidth/(float)bitmap_options.outHeight;
            float dimMax=1;
            // The image is fitted along its tighter side. For example, on a 1920x1080 target a
            // 4000x3000 image has ratio 1.33 < 1.78, so dimMax = 4000/1920 ≈ 2.08.
            if(screenRatio<bitmapRatio) {
            	dimMax=bitmap_options.outHeight/h;
            } else {
            	dimMax=bitmap_options.outWidth/w;
            }
            bitmap_options.inJustDecodeBounds=false;
            bitmap_options.inPreferredConfig=Bitmap.Config.ARGB_8888;
            // The sample size is the largest power of two up to 8 that does not exceed dimMax, so
            // the decoded image stays at least as large as the target along the fitted side; 2.08
            // gives 2, a 2000-pixel width.
            bitmap_options.inSampleSize=dimMax>=8f?8:dimMax>=4f?4:dimMax>=2f?2:1;
            Bitmap bm=null;
    	    if(id==0) {
        		//Decode custom picture
            	//Try up to 10 times while there is not enough memory
            	for(int i=0;i<10;i++) {
            		// Each attempt needs a fresh stream because a decode consumes it; the first
            		// close releases the stream from the bounds pass.
            		is.close();
            		is=getContentResolver().openInputStream(uri);
            		try {
            			bm = BitmapFactory.decodeStream(is,null,bitmap_options);
            		} catch(Throwable e) {
            			bm=null;
            			System.gc();
            		}
        			if(bm!=null) {
            			break;
            		}
        			//if still not enough memory
        			//try Bitmap.Config.RGB_565, then a bigger sample size
        			if(i==3) {
        				bitmap_options.inPreferredConfig=Bitmap.Config.RGB_565;
        			} else if(i==5) {
        				bitmap_options.inSampleSize*=2;
        			}
            	}
        	} else {
            	//Decode predefined picture
            	bm = MyBitmap.decodeResource(getResources(), id, bitmap_options);
            	if(bm==null) {
        			MyBitmap.showNoMemoryAlert(this,true);
            	}
        	}
            if(bm!=null) {
            	Bitmap newBm = null;
            	// The scale uses the same side that chose dimMax, so the result matches the target
            	// on that side; in the example, 1920/2000 = 0.96.
            	float koef=h/bm.getHeight();
            	if(screenRatio<bitmapRatio) {
                	koef=h/bm.getHeight();
                } else {
                	koef=w/bm.getWidth();
                }
        		newBm = MyBitmap.resizeBitmap(bm, h, w, koef);
            	if(newBm==null) {
        			MyBitmap.showNoMemoryAlert(this,true);
        			return;
            	}
            	System.gc();
				if(newBm!=null) {
					try {
						// The file is written at JPEG quality 90 to app-private storage as
						// "customBackground.jpg", or "VcustomBackground.jpg" when _isPortraitMode
						// is true.
						FileOutputStream fos = openFileOutput((_isPortraitMode ? "V" : "")+"customBackground.jpg", Context.MODE_PRIVATE);
						newBm.compress(CompressFormat.JPEG, 90, fos);
						fos.flush();
						fos.close();
						
						//Set new background after
						//custom jpeg has been successfully written
						prefs.putBoolean("backgroundCustom", true);
						prefs.putBoolean("backgroundOn", true);
						prefs.commit();
		 			} catch (Throwable e) {
							e.printStackTrace();
					}
				}
				newBm.recycle();
				System.gc();
            } 
	    } catch(Throwable e) {
	    	e.printStackTrace();
	    }
		// Dialog and view changes must run on the UI thread, and busy is cleared only after the
		// screen is re-enabled.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
	   			try {
					   removeDialog(DIALOG_PROGRESS);
				} catch(Exception e) {
					e.printStackTrace();
			   	}
			   	getPreferenceScreen().setEnabled(true);
				busy=false;
			}
		});
	}
	
	/**
	 * Asks the cropper for an output size and aspect ratio equal to the oriented screen size. With
	 * return-data false, the result is written to mImageCaptureOutUri instead of being returned in
	 * the intent.
	 */
	private void doCrop() {
		Intent intent = new Intent(this, CropImage.class);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String _prefix = getIntent().getStringExtra("PREFIX");
		int orientation=Integer.parseInt(preferences.getString(_prefix+"screenOrientation",""+Configuration.ORIENTATION_PORTRAIT));
		float w = metrics.widthPixels;
		float h = metrics.heightPixels;
		_isPortraitMode=w<h;
		if((_isPortraitMode && orientation==Configuration.ORIENTATION_PORTRAIT)||(!_isPortraitMode && orientation==Configuration.ORIENTATION_LANDSCAPE)) {	
			_isPortraitMode=!_isPortraitMode;
			float _w=w;
			w=h;
			h=_w;
		}
		intent.putExtra("imageUri", mImageCaptureInUri);
		intent.putExtra("outputX", (int)w);
		intent.putExtra("outputY", (int)h);
		intent.putExtra("aspectX", (int)w);
		intent.putExtra("aspectY", (int)h);
		intent.putExtra("scaleUpIfNeeded",true);
		intent.putExtra("scale",true);
		
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureOutUri);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
	private File createNewFile(String prefix){
		// A null or empty prefix falls back to "IMG_". The file sits in the app's files directory
		// and its name carries the current time in milliseconds. Only an existing file is deleted
		// and recreated here, so the caller creates it otherwise.
		if(prefix==null || "".equalsIgnoreCase(prefix)){
			prefix="IMG_";
		}
		File newFile = new File(getFileStreamPath(prefix+ System.currentTimeMillis() + ".jpg").toString());
		if (newFile.exists()) {
			newFile.delete();
			try {
				newFile.createNewFile();
			}catch (IOException e){
				Log.e("CardsBack", "Crash at createNewFile");
			}
		}
		return newFile;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // A cancelled pick falls through to the final branch, which only re-enables the screen.
	    if (requestCode == SELECT_PICTURE && resultCode==Activity.RESULT_OK) {
			_data=data;
	        mImageCaptureInUri = data.getData();
			File f = createNewFile("BKGR_CROP_");
			try {
				f.createNewFile();
			} catch (IOException e) {}
			mImageCaptureOutUri=Uri.fromFile(f);
			doCrop();
	    } else if(requestCode==REQUEST_CODE_CROP_IMAGE) {
			// A crop result that is neither OK nor cancelled is reported with the no-memory alert.
			if(resultCode!=Activity.RESULT_OK && resultCode!=Activity.RESULT_CANCELED) {
				MyBitmap.showNoMemoryAlert(this,true);
				getPreferenceScreen().setEnabled(true);
			} else if(resultCode==Activity.RESULT_OK) {
				String path=null;
				try {
					path = mImageCaptureOutUri.getPath();
				} catch( NullPointerException e) {
					MyBitmap.showNoMemoryAlert(this, true);
					getPreferenceScreen().setEnabled(true);
					return;
				}
				BufferedInputStream bis=null;
				BufferedOutputStream bos=null;
				// Copies the cropped file in 1 KB chunks to the private background file, choosing
				// the name from the _isPortraitMode value set in doCrop; the temporary crop file
				// is deleted in finally.
				try {
					bis = new BufferedInputStream(new FileInputStream(path));
					FileOutputStream fos = openFileOutput((_isPortraitMode ? "V" : "")+"customBackground.jpg", Context.MODE_PRIVATE);
					bos = new BufferedOutputStream(fos);
					byte[] buffer=new byte[1024];
					int count;
					while((count=bis.read(buffer))!=-1) {
						bos.write(buffer, 0, count);
					}
				} catch (IOException e) {
				} finally {
					try {
						if(bis!=null) bis.close();
						if(bos!=null) bos.close();
						File f = new File(mImageCaptureOutUri.getPath());
						if(f.exists()) f.delete();
					} catch (IOException e){} catch(NullPointerException e) {};
				}
			}
			getPreferenceScreen().setEnabled(true);
		} else {
	        getPreferenceScreen().setEnabled(true);
		}
	}
	
	@Override
	public void colorChanged(int color) {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed while a picture is being processed, so the activity cannot close
			// mid-write.
			if(busy) {
				return true;
			}
		} 
		return super.onKeyDown(keyCode, msg);
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen uses a fade transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
