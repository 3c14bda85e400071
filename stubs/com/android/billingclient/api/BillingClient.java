// Stand-in for com.android.billingclient.api.BillingClient of the first Play Billing API (int codes:
// 0 OK, 1 user canceled). No Play Store here: an in-memory store that sells nothing and owns nothing
// unless a test registers a product or lets a purchase go through.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {

    // the store: sku -> price, skus whose next purchase goes through, owned purchases
    private static final Map<String, String> products = new HashMap<>();
    private static final Set<String> buyable = new HashSet<>();
    private static final List<Purchase> owned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only (nothing in main code calls it): the store sells sku at price. */
    public static void addTestProduct(String sku, String price) {
        products.put(sku, price);
    }

    /** For tests only (nothing in main code calls it): the next purchase of sku goes through. */
    public static void allowTestPurchase(String sku) {
        buyable.add(sku);
    }

    /** For tests only (nothing in main code calls it): empties the store. */
    public static void resetTestStore() {
        products.clear();
        buyable.clear();
        owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always answers 0 on the main looper and never calls onBillingServiceDisconnected; the
     * library binds to the Play billing service and can fail.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(0);
            }
        });
    }

    public void endConnection() {
        // no service connection to close
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(0, new ArrayList<>(owned));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList())
            if (products.containsKey(sku))
                list.add(new SkuDetails(sku, products.get(sku)));

        handler.post(new Runnable() {
            public void run() {
                responseListener.onSkuDetailsResponse(0, list);
            }
        });
    }

    /**
     * Returns 0 at once and shows no screen, and the result comes later on the main looper; the
     * library opens the Play purchase flow.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSkuDetails().getSku();

        handler.post(new Runnable() {
            public void run() {
                // unpaid: the flow ends cancelled unless a test let this purchase through
                if (buyable.remove(sku)) {
                    Purchase purchase = new Purchase(sku);
                    owned.add(purchase);

                    List<Purchase> list = new ArrayList<>();
                    list.add(purchase);
                    listener.onPurchasesUpdated(0, list);
                } else
                    listener.onPurchasesUpdated(1, null);
            }
        });
        return 0;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null listener passes here, unlike the library's build(), which throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
