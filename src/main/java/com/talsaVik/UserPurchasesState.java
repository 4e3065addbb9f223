package com.talsaVik;

import com.talsaVik.skulist.row.ForeverDelegate;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's purchase state: starts the billing client once and answers from what
 * it reports through {@link BillingStateController}.
 */
public class UserPurchasesState implements BillingProvider {
    private static UserPurchasesState instance;

    private final BillingManager billingManager;
    // items found in the purchase history (asked for when no current purchase is found)
    private final Set<String> historicalSkus = Collections.synchronizedSet(new HashSet<>());

    public static synchronized UserPurchasesState getInstance() {
        if (instance == null) {
            instance = new UserPurchasesState();
        }
        return instance;
    }

    private UserPurchasesState() {
        billingManager = new BillingManager(BillingStateController.getInstance().getUpdateListener(),
                (sku, propertyValue) -> {
                    if (propertyValue) {
                        historicalSkus.add(sku);
                    } else {
                        historicalSkus.remove(sku);
                    }
                });
    }

    @Override
    public BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    public boolean isForeverPurchased() {
        return BillingStateController.getInstance().isForeverPurchased()
                || historicalSkus.contains(ForeverDelegate.SKU_ID);
    }

    @Override
    public boolean isYearlySubscribed() {
        return BillingStateController.getInstance().isYearlySubscribed();
    }

    @Override
    public long getSubscriptionTime() {
        return BillingStateController.getInstance().getSubscriptionTime();
    }
}
