package com.talsaVik;

/**
 * The app's purchase state: starts the billing client once and answers from what
 * it reports through {@link BillingStateController}.
 */
public class UserPurchasesState implements BillingProvider {
    private static UserPurchasesState instance;

    private final BillingManager billingManager;

    public static synchronized UserPurchasesState getInstance() {
        if (instance == null) {
            instance = new UserPurchasesState();
        }
        return instance;
    }

    private UserPurchasesState() {
        // the purchase history carries no signature: only the verified purchases count
        billingManager = new BillingManager(BillingStateController.getInstance().getUpdateListener(),
                (sku, propertyValue) -> {
                });
    }

    @Override
    public BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    public boolean isForeverPurchased() {
        return BillingStateController.getInstance().isForeverPurchased();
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
