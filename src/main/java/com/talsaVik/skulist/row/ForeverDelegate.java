package com.talsaVik.skulist.row;

import com.talsaVik.BillingConstants;

/**
 * The "remove ads forever" in-app item.
 */
public class ForeverDelegate {
    public static final String SKU_ID = BillingConstants.SKU_FOREVER;
}
