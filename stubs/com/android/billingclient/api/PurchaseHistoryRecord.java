// Stand-in for a Play Billing purchase history record: the product id of a past purchase.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
	private final String sku;

	PurchaseHistoryRecord(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
