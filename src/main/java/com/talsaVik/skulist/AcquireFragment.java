/*
 * While the fragment is resumed, it hands its activity to the shared BillingManager, listens on
 * the local broadcast manager for purchase updates and queries the forever item's details. Each of
 * these ends in updateState, which sets the status text and the Buy button. onPause undoes the
 * registration and clears the activity, so the two lifecycle methods must stay paired.
 */
package com.talsaVik.skulist;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.quameto.android.russiancell.R;
import com.quameto.android.solitaires.CardGameApplication;
import com.talsaVik.UserPurchasesState;
import com.talsaVik.skulist.row.ForeverDelegate;

import java.util.Collections;

/**
 * The purchase screen (a settings header): the "remove ads forever" item and its Buy button.
 */
public class AcquireFragment extends Fragment {
    private TextView status;
    private Button buy;
    private SkuDetails foreverDetails;

    private final BroadcastReceiver purchasesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateState();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_acquire, container, false);
        status = view.findViewById(R.id.acquireStatus);
        buy = view.findViewById(R.id.acquireBuy);
        // Buy is enabled only once details have arrived, and they are never reset to null, so a
        // click always passes loaded details.
        buy.setOnClickListener(v -> UserPurchasesState.getInstance().getBillingManager().launchBillingFlow(foreverDetails));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final UserPurchasesState purchases = UserPurchasesState.getInstance();
        purchases.getBillingManager().setActivity(getActivity());
        CardGameApplication.getLbm().registerReceiver(purchasesReceiver,
                new IntentFilter("com.quameto.solitaire.billing.purchases.updated"));
        purchases.getBillingManager().querySkuDetailsAsync(BillingClient.SkuType.INAPP,
                Collections.singletonList(ForeverDelegate.SKU_ID), (result, list) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && list != null && !list.isEmpty()) {
                        // A failed or empty answer keeps any earlier details, so the button stays
                        // as it was.
                        foreverDetails = list.get(0);
                    }
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(this::updateState);
                    }
                });
        // Shows the current state at once, before the query answers.
        updateState();
    }

    @Override
    public void onPause() {
        CardGameApplication.getLbm().unregisterReceiver(purchasesReceiver);
        UserPurchasesState.getInstance().getBillingManager().setActivity(null);
        super.onPause();
    }

    private void updateState() {
        // A purchase takes precedence: once bought, Buy stays disabled even when details are
        // loaded.
        if (UserPurchasesState.getInstance().isForeverPurchased()) {
            status.setText(R.string.remove_ads_purchased);
            buy.setEnabled(false);
        } else if (foreverDetails == null) {
            status.setText(R.string.remove_ads_unavailable);
            buy.setEnabled(false);
        } else {
            status.setText(R.string.remove_ads_forever);
            buy.setEnabled(true);
        }
    }
}
