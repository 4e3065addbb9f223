// Stand-in for the Play Billing client: connects with OK but nothing is bought; only a test's setPurchasesForTest adds a purchase.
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
		private Builder() {
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			return this;
		}

		public BillingClient build() {
			return new BillingClient();
		}
	}

	private BillingClient() {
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
		handler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>()));
	}

	/** No store screen here: the flow ends as if the user cancelled it. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		return new BillingResult(BillingResponseCode.USER_CANCELED);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
		handler.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
	}

	private static List<Purchase> ownedPurchases(String skuType) {
		List<Purchase> list = purchases.get(skuType);
		return list == null ? new ArrayList<>() : new ArrayList<>(list);
	}
}
