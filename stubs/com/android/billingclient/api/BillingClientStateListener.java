// Stand-in for com.android.billingclient.api.BillingClientStateListener (first Play Billing API).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
