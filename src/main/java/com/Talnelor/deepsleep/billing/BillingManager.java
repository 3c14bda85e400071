/*
 * Wraps a BillingClient built with the caller's purchase listener and connects it at once. The
 * set-up result is stored and then fed through that same listener: the owned in-app purchases on
 * success, or a null list with the failure code, so the listener runs once for each set-up. SKU
 * queries and purchase flows go through this client, and purchase results also reach that
 * listener.
 */
package com.Talnelor.deepsleep.billing;

import com.Talnelor.deepsleep.MainActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Connects the billing client when created. A successful set-up hands the owned in-app purchases
 * to the listener and loads the premium SKU; a failed one sets the error message and lets the
 * listener decide from the saved state.
 */
public class BillingManager {

    private final MainActivity activity;
    private final BillingClient billingClient;

    /**
     * Last set-up code; -1 until connected and after a disconnect.
     */
    private int billingClientResponseCode = -1;

    public BillingManager(final MainActivity activity, final PurchasesUpdatedListener listener) {
        this.activity = activity;

        billingClient = BillingClient.newBuilder(activity).setListener(listener).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Stored before the listener runs, so getBillingClientResponseCode already shows
                // this set-up's code.
                billingClientResponseCode = responseCode;

                // 0 is the billing library's OK code.
                if (responseCode == 0) {
                    // owned purchases
                    Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
                    // The query's own code is passed on, so a failed query falls back to the saved
                    // premium state just like a failed set-up.
                    listener.onPurchasesUpdated(result.getResponseCode(), result.getPurchasesList());

                    activity.refreshPremiumSku();
                } else {
                    activity.setBillingErrorMessage(responseCode);

                    // premium comes from the saved state
                    listener.onPurchasesUpdated(responseCode, null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Back to -1, the same value as before the first set-up.
                billingClientResponseCode = -1;
            }
        });
    }

    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    public void querySkuDetailsAsync(String type, List<String> skus, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        billingClient.querySkuDetailsAsync(params, listener);
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // The purchase result arrives through the listener passed to the constructor, not here.
        billingClient.launchBillingFlow(activity, params);
    }

    public void destroy() {
        billingClient.endConnection();
    }
}
