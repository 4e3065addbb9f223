// Stand-in for the Play Billing product details: none are ever returned here, so it is only passed around.
package com.android.billingclient.api;

public class SkuDetails {
	private SkuDetails() {
	}
}
