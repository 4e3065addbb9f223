/*
 * Shows the in-app products for one game and handles buying them through IabHelper. onCreate
 * filters the product resources by the PREFIX extra into parallel arrays indexed by list position,
 * then starts billing setup; a successful setup queries the inventory. The inventory listener
 * fills price, description, type and purchase state for each row and records owned items in shared
 * preferences, and ProductsAdapter draws each row from those arrays. A click launches a purchase
 * whose payload is a digest of the prefix, and a purchase counts only when its payload matches
 * that digest. Clearing mHelper in onDestroy makes the billing callbacks quit.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adwhirl.util.DeviceInfoUtils;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ShopActivity extends ListActivity{
    /**
     * Dialog ID for the blocking progress dialog built in onCreateDialog.
     */
    private static final int DIALOG_WAIT = 9;
	String TAG = "Klondike Shop"; 
	Context ctx;
	/**
	 * Parallel arrays with one entry per shown product; index i in each describes list row i.
	 */
	String[] shopStringsOut;
	String[] shopValuesOut;
	String[] price;
	String[] description;
	/**
	 * Purchase state per row: 0 purchased, 1 canceled, 2 refunded, and 3 for rows with no verified
	 * purchase.
	 */
	int[] purchaseState;
	Long[] purchaseData;
	String[] type;
	/**
	 * ARGB colors; COLOR_INVISIBLE has zero alpha, so text drawn in it cannot be seen.
	 */
	final int COLOR_DISABLED = 0xff7f7f7f;
    final int COLOR_GREEN = 0xff007f00;
    final int COLOR_RED = 0xff7f0000;
    final int COLOR_YELLOW = 0xff7f7f00;
    final int COLOR_INVISIBLE = 0x00000000;
	String _prefix = "";
	/**
	 * Indexed by purchase state, so 0, 1 and 2 map to the purchased, canceled and refunded texts;
	 * rows look it up only for those three states.
	 */
	final int[] purchaceStateConstants = {R.string.shop_purchased, R.string.shop_canceled, R.string.shop_refunded,0};
	IabHelper mHelper;
	/**
	 * Holds the text "null" until the inventory listener records a purchased or canceled SKU; rows
	 * whose value contains it get state-based text.
	 */
	String purchasedADsku = "null";
	
	
	/**
	 * Starts a purchase for the clicked row, and does nothing once onDestroy has cleared mHelper.
	 */
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		if (mHelper == null) return;
		String value = shopValuesOut[position]; 
		// The SKU is the text between the first and the last dot, so
		// "all.remove.ads.forever.nonconsumable" gives "remove.ads.forever". The same rule is used
		// in onCreate and in the inventory listener.
		String sku = value.substring(value.indexOf(".")+1, value.lastIndexOf("."));
		
		// verifyDeveloperPayload later compares each returned purchase with this same value.
		String payload = DeviceInfoUtils.getMD5digest( _prefix);
		
    	try {
  			// Values ending in "subscriptions" are bought as subscriptions; the others use the
  			// helper's default item type. Any exception from the launch is only printed.
  			if ((value.endsWith("subscriptions"))) mHelper.launchPurchaseFlow(this, sku, "subs", RC_REQUEST, mPurchaseFinishedListener, payload);
  			else mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reports a screen view to analytics.
		Tracker t = ((CardGameApplication)getApplication()).getDefaultTracker();
        t.setScreenName("ShopActivity");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        
		ctx = this;
        String base64EncodedPublicKey = getString(R.string.HEXString); 
        // _prefix must be set here, before the filter loop matches values against it.
        _prefix = getIntent().getStringExtra("PREFIX"); 
        mHelper = new IabHelper(this, base64EncodedPublicKey);
                
	    Resources res = getResources();
	    String[] shopStringsIn = res.getStringArray(R.array.shopStrings);
		ArrayList<String> stringsOut = new ArrayList<String>();
		ArrayList<String> valuesOut = new ArrayList<String>();
		
		for (int i=0; i<shopStringsIn.length;i++) {
			// shopStrings and shopValues are paired by index, so both arrays must have the same
			// length and order.
			String value = res.getStringArray(R.array.shopValues)[i];
			// Keeps products whose value starts with "all" or with the game prefix, except that
			// the pyramid game never lists the "all.remove.ads.forever.nonconsumable" item.
			if (value.startsWith("all")||value.startsWith(_prefix)) {	
				if (!((_prefix.equals("pyramid")) && (value.equals("all.remove.ads.forever.nonconsumable")))) {
					stringsOut.add(res.getStringArray(R.array.shopStrings)[i]);
					valuesOut.add(res.getStringArray(R.array.shopValues)[i]);
				}
			}
		}

		int productsCount = stringsOut.size();
		shopStringsOut = stringsOut.toArray(new String[productsCount]);
		shopValuesOut = valuesOut.toArray(new String[productsCount]);
		// These row arrays hold nulls until the inventory listener fills them.
		price = new String[productsCount];
		description = new String[productsCount];
		purchaseState = new int[productsCount];
		purchaseData = new Long[productsCount];
		type = new String[productsCount];
		for (int i=0;i<shopValuesOut.length;i++) {
			// skuArray follows the order of shopValuesOut and is passed to the inventory query, so
			// details are fetched for every shown product.
			skuArray.add(shopValuesOut[i].substring(shopValuesOut[i].indexOf(".")+1, shopValuesOut[i].lastIndexOf(".")));
		}

		productsList = new ProductsAdapter(this,R.layout.shop_row, shopStringsOut);
	    setContentView(R.layout.list);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(getTitle());
	    setListAdapter(productsList);
	    getListView().setTextFilterEnabled(true);
	    
	    // debug logging off
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
            	if (mHelper == null) return;
				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				mHelper.queryInventoryAsync(true, skuArray, mGotInventoryListener);
            }
        });

	}

	/**
	 * Runs when the purchase flow returns through onActivityResult. A failed purchase only removes
	 * the wait dialog, and a payload mismatch also logs a PurchaseFailed event. A verified
	 * purchase logs PurchaseCompleted, disables remove-ads rows when its SKU names them, and
	 * queries the inventory again so the rows show the new state.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
			Tracker t = ((CardGameApplication)getApplication()).getDefaultTracker();

        	// if we were disposed of in the meantime, quit.
    		if (mHelper == null){ 
    			return;
    		}
    		if (result.isFailure()) {
                complain("Error purchasing: " + result);  
                setWaitScreen(false);
    		}else if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
    			t.send(new HitBuilders.EventBuilder().setCategory("Sales").setAction("PurchaseFailed").setLabel(purchase.getSku()).setValue(0).build());
    		}else {
    			t.send(new HitBuilders.EventBuilder().setCategory("Sales").setAction("PurchaseCompleted").setLabel(purchase.getSku()).setValue(1).build());
		        if (purchase.getSku().contains("remove.ads"))
		        	if (verifyDeveloperPayload(purchase)) {
		        		disableAdsProducts();
		    		}	
		        mHelper.queryInventoryAsync(mGotInventoryListener);
		        setWaitScreen(false);
    		}
        }
    };
    
    /**
     * Removes the wait dialog after a consume attempt, whether it succeeded or not.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
	        // if we were disposed of in the meantime, quit.
    		if (mHelper == null) return;
			
			if (!result.isSuccess()) {
				complain("Error while consuming: " + result);
			}
			setWaitScreen(false);
		}
	};

    /**
     * Request code passed to launchPurchaseFlow; handleActivityResult recognizes results that
     * carry it.
     */
    static final int RC_REQUEST = 10003;
	/**
	 * Rebuilds every row from the inventory. Each row is first reset to empty text, state 3 and
	 * time 0, so a product missing from the inventory shows as unowned.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			
			// if we were disposed of in the meantime, quit.
    		if (mHelper == null) return;

			if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
			
			for (int i=0; i<shopValuesOut.length; i++) {
				price[i]="";
				description[i]="";
				type[i]="";
				purchaseState[i] = 3;
				purchaseData[i] = Long.parseLong("0");
				type[i]="";
				// Check for items we own.
				String sku = shopValuesOut[i].substring(shopValuesOut[i].indexOf(".")+1, shopValuesOut[i].lastIndexOf("."));
				// Either lookup can return null, and a null one leaves the row's reset values in
				// place.
				Purchase p = inventory.getPurchase(sku);
				SkuDetails details = inventory.getSkuDetails(sku);
    			
				if (details!=null) {
					price[i] = details.getPrice();
					description[i] = details.getDescription();
					type[i] = details.getType();
				}
				
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);  
				SharedPreferences.Editor editor = prefs.edit();

		        // Only purchases with a matching payload count. States 0 and 1 record the SKU and
		        // store 1 under the prefix followed by "solExists", and only state 0 disables the
		        // remove-ads rows. A refunded purchase stores 0.
		        if (p != null && verifyDeveloperPayload(p)) {
		        	purchaseState[i] = p.getPurchaseState();
		        	purchaseData[i] = p.getPurchaseTime();
		            if (p.getPurchaseState() < 2) {
		        		// With several owned products, the last matching row in list order wins.
		        		purchasedADsku = sku;
		        		
		            	if(p.getPurchaseState() == 0){ 
		        			disableAdsProducts();
		            	}
		            	editor.putInt(_prefix+"solExists", 1);
		            }
		            else 
		            	editor.putInt(_prefix+"solExists", 0);
		            editor.commit();
		            
		            }
		        	setWaitScreen(false);
				}
				// Redraws the list once, after all rows are updated.
				productsList.notifyDataSetChanged();
			}
	}; 
	
	ArrayList<String> skuArray = new ArrayList<String>();
    ProductsAdapter productsList = null;
	/**
	 * Positions never put here read as enabled, so only rows turned off by disableAdsProducts are
	 * disabled.
	 */
	private SparseBooleanArray enabledItems = new SparseBooleanArray();
	
	/**
	 * Draws rows from the parallel arrays; the row layout must contain shop_text1 through
	 * shop_text4.
	 */
	class ProductsAdapter extends ArrayAdapter<String>{
        public ProductsAdapter(ShopActivity shopActivity, int listItem,String[] stringArray) {
        	// The labels from shopStringsOut fill shop_text1; getView sets the other three views.
        	super(ShopActivity.this,listItem,R.id.shop_text1,stringArray);
        }

        @Override
        public boolean areAllItemsEnabled() {
        	return false;
        }
        
        @Override
        public boolean isEnabled(int position) {
        	return enabledItems.get(position, true);	//true - default 
        }
        
		@Override
		public android.view.View getView(int position, View convertView, ViewGroup parent) {
			// super.getView reuses convertView, so a recycled row keeps its earlier text and
			// colors unless this method sets them again.
			View view = super.getView(position, convertView, parent);
			view.setEnabled(isEnabled(position));
			TextView text1 = (TextView) view.findViewById(R.id.shop_text1);
            TextView text2 = (TextView) view.findViewById(R.id.shop_text2);
            TextView text3 = (TextView) view.findViewById(R.id.shop_text3);
            TextView text4 = (TextView) view.findViewById(R.id.shop_text4);
            
            // Disabled rows grey out their title and description and hide the price and date
            // texts.
            if(!view.isEnabled()){
            	text1.setTextColor(COLOR_DISABLED);
            	text2.setTextColor(COLOR_INVISIBLE);
            	text3.setTextColor(COLOR_DISABLED);
            	text4.setTextColor(COLOR_INVISIBLE);
            }
            
			
    		if (shopValuesOut[position].contains(purchasedADsku)) {
    			// Subscriptions show by state: 0 shows the renewal and purchase dates in green, 1
    			// the expiration date in yellow, 2 refunded in red, and any other state the price.
    			// Other products show text only for states 0 and 2.
    			if (type[position].equals("subs")) {
    				if (purchaseState[position] == 0) {
    					// endSubsDate adds a year to the purchase time stored by the inventory
    					// listener.
    					text3.setText(getString(R.string.shop_renewal)+" "+endSubsDate(purchaseData[position]));
        				text2.setText(getString(purchaceStateConstants[purchaseState[position]]));
        				text4.setText(purchaseDate(purchaseData[position])); 
                        text2.setTextColor(COLOR_GREEN);
                        text4.setTextColor(COLOR_GREEN);
    				} else if (purchaseState[position] == 1) { 
    					text3.setText(getString(R.string.shop_expiration)+" "+endSubsDate(purchaseData[position]));
        				text2.setText(getString(purchaceStateConstants[purchaseState[position]]));
                        text2.setTextColor(COLOR_YELLOW);
    				} else if (purchaseState[position] == 2) {
    					if (description[position] != null) text3.setText(description[position]);
        				text2.setText(getString(purchaceStateConstants[purchaseState[position]]));
        				text2.setTextColor(COLOR_RED);
    				} else {
    					if (price[position] != null) text2.setText(price[position]);
        				if (description[position] != null) text3.setText(description[position]);
    				}
    			} else {
    				if (purchaseState[position] == 0) {
        				text2.setText(getString(purchaceStateConstants[purchaseState[position]]));
        				text4.setText(purchaseDate(purchaseData[position])); 
                        text2.setTextColor(COLOR_GREEN);
                        text4.setTextColor(COLOR_GREEN);
        				if (description[position] != null) text3.setText(description[position]);
    				}	
    				if (purchaseState[position] == 2) {
        				text2.setText(getString(purchaceStateConstants[purchaseState[position]]));
        				text2.setTextColor(COLOR_RED);
    					if (description[position] != null) text3.setText(description[position]);
    				}
    			}
    		} else {
				// Rows that do not contain the recorded SKU show their price and description.
				if (price[position] != null) text2.setText(price[position]);
	    		if (description[position] != null) text3.setText(description[position]);
    		}
			return view;
		}
	}
	
	void complain(String message) {
    }

    /**
     * Shows the message in a GreenHolo-themed dialog whose single OK button closes it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.GreenHolo));
        bld.setMessage(message);
        bld.setNeutralButton(R.string.okBut, null);
        bld.create().show();
    }
    
    /**
     * removeDialog also drops the cached dialog, so the next show rebuilds it through
     * onCreateDialog.
     */
    void setWaitScreen(boolean show) {
        if (show) {
        	showDialog(DIALOG_WAIT);
		} else {
            removeDialog(DIALOG_WAIT);
		}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_WAIT:
                // Cannot be dismissed with the back key and shows a spinner, so it stays until
                // setWaitScreen(false).
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }
    
    /**
     * Purchase flow results come back here and go to the helper first; only results the helper
     * does not handle reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
 
    /**
     * Disables every row whose value contains "remove.ads", such as
     * "all.remove.ads.forever.nonconsumable", and redraws the list.
     */
    void disableAdsProducts(){
    	for (int i=0; i<shopValuesOut.length; i++){
    		if (shopValuesOut[i].contains("remove.ads")){ 
       			enabledItems.put(i, false);
    		}
    	}
    	productsList.notifyDataSetChanged();
    } 
    
    /**
     * True only when the purchase payload equals the digest of the current prefix, so a purchase
     * whose payload was built from a different prefix fails.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return payload.equals(DeviceInfoUtils.getMD5digest(_prefix));
	}
    
	/**
	 * Disposes of the helper and clears the field, which makes pending billing callbacks and later
	 * clicks return early.
	 */
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

    
    /**
     * Formats a millisecond timestamp as a medium-style date in the default locale.
     */
    private String purchaseDate(Long time) {
    	DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    	return f.format(new Date(time));
    }
    
    /**
     * Adds 365 calendar days to the purchase time, so a span containing a leap day ends one day
     * before the same calendar day a year later.
     */
    private String endSubsDate(Long time){
    	Calendar c = Calendar.getInstance();
    	c.setTime(new Date(time));
    	 
    	c.add(Calendar.DATE, 365);
    	DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    	 
    	return f.format(c.getTime());
    }

	/**
	 * Applies a fade animation as the activity leaves.
	 */
	@Override
    protected void onPause() {
		super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
