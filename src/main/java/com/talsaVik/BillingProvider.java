package com.talsaVik;

/**
 * Generic interface of any activity that wants to support in-app billing. This
 * interface is used to access the underlying {@link BillingManager} instance.
 */
public interface BillingProvider {

    /**
     * @return <code>BillingManager</code> instance managed by the activity.
     */
    BillingManager getBillingManager();

    /**
     * @return true if user has purchased the forever item
     */
    boolean isForeverPurchased();

    /**
     * @return true if user is subscribed for Yearly currently
     */
    boolean isYearlySubscribed();

    /**
     *
     * @return long time when subscription was done
     */
    long getSubscriptionTime();
}
