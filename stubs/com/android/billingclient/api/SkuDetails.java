// Stand-in for the Play Billing product details: the product id and type of a product the store knows.
package com.android.billingclient.api;

public class SkuDetails {
	final String sku;
	final String type;

	SkuDetails(String sku, String type) {
		this.sku = sku;
		this.type = type;
	}
}
