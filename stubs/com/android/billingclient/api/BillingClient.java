// Stand-in for the Play Billing client: connects with OK and knows every product it is asked about, but nothing is bought:
// the purchase flow ends as if the user cancelled it. Only a test's setPurchasesForTest adds a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
	private static final Map<String, List<Purchase>> purchases = new HashMap<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener listener;
	private boolean ready;

	public interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
	}

	public interface SkuType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	public interface FeatureType {
		String SUBSCRIPTIONS = "subscriptions";
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		private Builder() {
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	/** For tests only: the purchases of this type that the store holds from now on (none resets it). */
	public static void setPurchasesForTest(String skuType, Purchase... owned) {
		purchases.put(skuType, Arrays.asList(owned));
	}

	public boolean isReady() {
		return ready;
	}

	public void startConnection(BillingClientStateListener stateListener) {
		handler.post(() -> {
			ready = true;
			stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
		});
	}

	public BillingResult isFeatureSupported(String feature) {
		return new BillingResult(BillingResponseCode.OK);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), ownedPurchases(skuType));
	}

	public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
		List<PurchaseHistoryRecord> records = new ArrayList<>();
		for (Purchase purchase : ownedPurchases(skuType)) {
			records.add(new PurchaseHistoryRecord(purchase.getSku()));
		}
		handler.post(() -> historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.skusList) {
			details.add(new SkuDetails(sku, params.skuType));
		}
		handler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
	}

	/** No store screen here: the flow answers with the purchases a test put in the store, else as if the user cancelled it. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		List<Purchase> bought = new ArrayList<>();
		for (Purchase purchase : ownedPurchases(params.skuDetails.type)) {
			if (purchase.getSku().equals(params.skuDetails.sku)) {
				bought.add(purchase);
			}
		}
		handler.post(() -> listener.onPurchasesUpdated(
				new BillingResult(bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK), bought.isEmpty() ? null : bought));
		return new BillingResult(BillingResponseCode.OK);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
		handler.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
	}

	private static List<Purchase> ownedPurchases(String skuType) {
		List<Purchase> list = purchases.get(skuType);
		return list == null ? new ArrayList<>() : new ArrayList<>(list);
	}
}
