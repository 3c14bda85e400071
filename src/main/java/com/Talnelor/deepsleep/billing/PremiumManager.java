/*
 * Keeps the premium flag for the activity: it starts from the saved value and is updated by the
 * purchase listener handed to billing. Each update saves the flag and switches the UI. Premium
 * hides the premium menu item and the banner; otherwise the menu item shows and the ads are set up
 * the first time.
 */
package com.Talnelor.deepsleep.billing;

import com.Talnelor.deepsleep.MainActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Premium starts from the saved state. Code 0 decides from the purchases, any other code (failed
 * set-up, cancelled purchase) from the saved state. Not premium starts the ads once per activity.
 */
public class PremiumManager {

    private static final String PREMIUM_SKU = "com.Talnelor.deepsleep.premium";

    private final MainActivity activity;

    /**
     * Read at construction, so isPremium gives the last saved answer before billing replies.
     */
    private boolean premium = MainActivity.settings.isPremiumSaved();

    private boolean adsStarted = false;

    public PremiumManager(MainActivity activity) {
        this.activity = activity;
    }

    public boolean isPremium() {
        return premium;
    }

    public PurchasesUpdatedListener getPurchaseListener() {
        return new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                if (responseCode == 0) {
                    premium = false;
                    // Any purchase with the premium SKU makes it true; an empty list with code 0
                    // makes premium false and saves false.
                    for (Purchase purchase : purchases)
                        if (PREMIUM_SKU.equals(purchase.getSku()))
                            premium = true;
                } else
                    premium = MainActivity.settings.isPremiumSaved();

                MainActivity.settings.setPremiumSaved(premium);

                if (premium) {
                    activity.hidePremiumMenuItem();
                    activity.destroyBannerAd();
                } else {
                    activity.showPremiumMenuItem();

                    // start the ads once
                    if (!adsStarted) {
                        adsStarted = true;
                        activity.initAds();
                        activity.requestConsentInfo();
                        activity.setupRewardedVideoAd();
                    }
                }
            }
        };
    }
}
