/*
 * Keeps the app's ad-removal purchase state in one lazily created instance. BillingManager feeds
 * it through its UpdateListener, and the rest of the app is told of changes by intent broadcasts.
 * Each purchase update recomputes the yearly and forever flags from the full purchase list and
 * then broadcasts that purchases changed.
 */
package com.talsaVik;

import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.talsaVik.skulist.row.ForeverDelegate;
import com.quameto.android.solitaires.CardGameApplication;

import java.util.List;

public class BillingStateController {
    private final UpdateListener mUpdateListener;
    private static BillingStateController billingStateController;

    private boolean mForever;
    private boolean mYearly;
    /**
     * Purchase time of the yearly subscription, as returned by Purchase.getPurchaseTime().
     */
    private long purchaseTime;

    public static BillingStateController getInstance(){
        if (billingStateController == null){
            billingStateController = new BillingStateController();
        }
        return billingStateController;
    }

    private BillingStateController(){
        mUpdateListener = new UpdateListener();
    }

    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }

    public boolean isForeverPurchased() {
        return mForever;
    }

    public boolean isYearlySubscribed() {
        return mYearly;
    }

    public long getSubscriptionTime() {
        return purchaseTime;
    }

    /**
     * Carries the billing setup response code in the result_code extra.
     */
    private void broadcastBillingManagerSetupFinished(int code){
        Intent intent = new Intent("com.quameto.solitaire.billing.setup.finished");
        intent.putExtra("result_code", code);
        CardGameApplication.getLbm().sendBroadcast(intent);
    }

    private void broadcastPurchasesUpdated(){
        Intent intent = new Intent("com.quameto.solitaire.billing.purchases.updated");
		CardGameApplication.getLbm().sendBroadcast(intent);
    }

    class UpdateListener implements BillingManager.BillingUpdatesListener {
        private UpdateListener() {}

        @Override
        public void onBillingClientSetupFinished(int code) {
            broadcastBillingManagerSetupFinished(code);
        }

        /**
         * Both flags are reset first, so a purchase missing from this list turns its flag off. If
         * several yearly purchases appear, the time of the last one is kept. purchaseTime is not
         * reset here, so read it only when isYearlySubscribed() is true.
         */
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            mYearly = false;
            mForever = false;
            for (Purchase purchase : purchases){
                String sku = purchase.getSku();
                if ("remove.ads.year".equals(sku)){
                    Log.d("MainViewController", "You are Yearly subscribed! Congratulations!!!");
                    purchaseTime = purchase.getPurchaseTime();
                    mYearly = true;
                }else if (ForeverDelegate.SKU_ID.equals(sku)){
                    Log.d("MainViewController", "You are Premium! Congratulations!!!");
                    mForever = true;
                }
            }
            // Sent after every update, even when no known SKU matched, so listeners can read the
            // flags again.
            broadcastPurchasesUpdated();
        }
    }
}
