// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener (first Play Billing API).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
