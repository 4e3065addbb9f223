package com.talsaVik;

import com.quameto.android.solitaires.D;

/**
 * Helper class that holds the constants for purchase items.
 */
public final class BillingConstants {

    /**
     * Product id of the permanent ad-removal item. It differs when D.pyramidGame is set.
     */
    public static final String SKU_FOREVER = D.pyramidGame ? "remove.ads.forever2" : "remove.ads.forever";
}
