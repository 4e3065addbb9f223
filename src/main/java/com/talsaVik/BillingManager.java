package com.talsaVik;

import android.app.Activity;
import android.util.Log;

import com.adwhirl.util.AdWhirlUtil;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quameto.android.solitaires.CardGameApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the billing client setup and connection, and delivers purchase and purchase history events
 * to the listeners.
 */
public class BillingManager implements PurchasesUpdatedListener, PurchaseHistoryResponseListener {

    private final BillingClient mBillingClient;
    /**
     * Holds the last constructed instance. getInstance returns null until the first construction.
     */
    private static BillingManager mBillingManager;

    private Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final HistoricalInfoUpdateListetner mHistoricalDataListener;

    /**
     * Holds only purchased items whose signature verified. A full query clears it, and live
     * purchase updates append to it.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    /**
     * Listener to the billing client setup result and to updates of the purchases list
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished(int responseCode);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public interface HistoricalInfoUpdateListetner {
        void onHistoricalDataUpdated(String sku, boolean propertyValue);
    }

    public static BillingManager getInstance() {
        return mBillingManager;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public BillingManager(BillingUpdatesListener updatesListener, HistoricalInfoUpdateListetner historicalUpdatesListener) {
        Log.d("BillingManager", "Creating Billing client.");
        // The instance is registered before the client is built, so getInstance returns it even if
        // setup later fails.
        mBillingManager = this;
        mBillingUpdatesListener = updatesListener;
        mHistoricalDataListener = historicalUpdatesListener;
        BillingClient.Builder builder = BillingClient.newBuilder(CardGameApplication.getAppContext());
        // The Billing Library requires enablePendingPurchases before build().
        builder.enablePendingPurchases();
        builder.setListener(this);
        mBillingClient = builder.build();
        Log.d("BillingManager", "Starting setup.");
        startConnection();
    }

    public void startConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // The listener hears every setup result, including failures. The inventory query
                // runs only on OK.
                mBillingUpdatesListener.onBillingClientSetupFinished(responseCode);
                if (responseCode == BillingClient.BillingResponseCode.OK){
                    Log.d("BillingManager", "Setup successful. Querying inventory.");
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                //Nothing to be done here.
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Non-OK results and null lists are ignored, leaving mPurchases and the listener
        // unchanged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            // The listener gets the whole accumulated list, not just this batch.
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        }
    }

    private void onPurchasesUpdatedLocal(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
        mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
    }

    private void queryPurchasesHistory(String skuType, PurchaseHistoryResponseListener listener) {
        mBillingClient.queryPurchaseHistoryAsync(skuType, listener);
    }

    /**
     * Start a purchase flow
     */
    public int launchBillingFlow(SkuDetails skuDetails) {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetails);
        BillingFlowParams billingFlowParams = builder.build();

        // Launch the billing flow
        BillingResult result = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        // Only the launch result is returned; the purchase itself arrives later through
        // onPurchasesUpdated. setActivity must have been called first.
        return result.getResponseCode();
    }

    /**
     * Query Billing Library for details related to a list of SKUs.
     *
     * @param itemType         Valid options are {@link BillingClient.SkuType#INAPP} or
     *                         {@link BillingClient.SkuType#SUBS}
     * @param skuList Required id assigned in the developer console to the product.
     * @param listener         Listener for query completion.
     */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        // The query runs at once if connected, otherwise after a reconnect. If the reconnect
        // fails, the listener is never called.
        executeServiceRequest(() -> {
            if (mBillingClient != null) {
                SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                skuDetailsParamsBuilder.setSkusList(skuList);
                skuDetailsParamsBuilder.setType(itemType);
                mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), listener);
            }
        });

    }

    /**
     * Handle a purchase
     */
    private void handlePurchase(Purchase purchase) {
        // A purchase that fails the signature check is dropped without notice.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            return;
        }

        // Pending and other states are not recorded here. They count once a later update reports
        // them as purchased.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.d("BillingManager", "Got a verified purchase: " + purchase.getSku());
            mPurchases.add(purchase);
            if (!purchase.isAcknowledged()) {
                // The acknowledge result is not checked; the purchase is already counted as owned.
                acknowledgeNonConsumablePurchasesAsync(purchase);
            }
        }
    }

    /**
     * Handle the result of {@link BillingClient#queryPurchases}.
     */
    private void onQueryPurchasesFinished(List<Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, then quit
        if (mBillingClient == null) {
            return;
        }

        // Update the purchases inventory with new list of purchases
        Log.d("BillingManager", "Query inventory completed.");
        // Clearing first makes the queried list replace the stored one rather than extend it.
        mPurchases.clear();
        onPurchasesUpdatedLocal(purchases);
    }


    /**
     * Acknowledge a non-consumable purchase asynchronously
     */
    private void acknowledgeNonConsumablePurchasesAsync(Purchase purchase) {
        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());
        AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
            }
        });
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    private boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    private void queryPurchases() {
        executeServiceRequest(new Runnable() {
            private boolean queryPurchaseByType(final String type, List<Purchase> outPurchasesList) {
                long time = System.currentTimeMillis();
                // queryPurchases answers synchronously on the calling thread.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(type);
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<Purchase> purchasesList = result.getPurchasesList();
                    if (purchasesList != null) {
                        outPurchasesList.addAll(purchasesList);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void run() {
                // Have we been disposed of in the meantime? If so, quit.
                if (mBillingClient == null) {
                    return;
                }

                // This is true if either query returned OK with a list, even an empty one. An
                // empty OK result therefore still clears the stored purchases.
                boolean isResultsReceived = false;
                List<Purchase> purchasesList = new ArrayList<>();

                // Query for purchases.
                isResultsReceived |= queryPurchaseByType(BillingClient.SkuType.INAPP, purchasesList);
                // Query for subscriptions.
                if (areSubscriptionsSupported()) {
                    isResultsReceived |= queryPurchaseByType(BillingClient.SkuType.SUBS, purchasesList);
                }

                // Report purchases that were found.
                if (isResultsReceived) {
                    onQueryPurchasesFinished(purchasesList);
                }
                // History is queried only when an activity is set and no current purchase was
                // found. The answers arrive in onPurchaseHistoryResponse.
                if (mActivity != null && purchasesList.isEmpty()) {
                    queryPurchasesHistory(BillingClient.SkuType.INAPP, BillingManager.this);
                    if (areSubscriptionsSupported()) {
                        queryPurchasesHistory(BillingClient.SkuType.SUBS, BillingManager.this);
                    }
                }
            }
        });
    }


    /**
     * Starts service connection, proceeds to execute Runnable on success, else does nothing
     *
     * @param executeOnSuccess Runnable to execute on success
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                // If the reconnect fails, the request is dropped with no retry and no callback.
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    /**
     * Util function to prepare for request execution, by ascertaining the client is connected to the store.
     * If the client is not ready, reconnects and then executes the request.
     *
     * @param runnable to be executed when client is successfully connected to the store.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient == null)
            return;
        if (mBillingClient.isReady()) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }


    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // Public key for checking purchase signatures.
            String base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhTW/iCj4vSUtyNuQBJTbz7XLkAHf2Rwazf1JwDq2DhwW4x2InNumqzxqb2mwAr+/616UHiUIQc3hpUZA9jqpdggUi7lH+ReGKqbqt5F9ycUF36McUFiP0X2wpxgWhNMxo7QXrP7pinK9UPRTCF+Ad9MYYe7r8lxXmkFHA0hFNe2mNvP69WsypK2NfXZmY5I8pWHDv+zRyomN2Fj+h3LJZ4XsTug75PLRAgffszzMei69cLW8gRBpn6nYez+vfK1mofLjBvljJVZShfmo/beeBVANTDMOW8fzM5FOSurv/Jaz3sh1LBDJo86aqNHumtr5BaXs3Bd8mlCTBOc2JWkzhwIDAQAB";
            // Any exception during verification counts as an invalid signature and is reported as
            // a non-fatal error.
            return Security.verifyPurchase(base64Key, signedData, signature);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("Got an exception trying to validate a purchase", e);
            return false;
        }
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> list) {
        int responseCode = result.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (PurchaseHistoryRecord record : list) {
                // Every returned record sets its sku to true. No record ever sets false, so a past
                // purchase counts even if it is no longer owned.
                mHistoricalDataListener.onHistoricalDataUpdated(record.getSku(), true);
            }
        }
    }
}
