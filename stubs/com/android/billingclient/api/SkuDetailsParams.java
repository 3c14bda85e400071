// Stand-in for com.android.billingclient.api.SkuDetailsParams (first Play Billing API).
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private List<String> skus;

    /**
     * Package-private here, while the library's getSkusList is public.
     */
    List<String> getSkusList() {
        return skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            // one kind of product here: in-app
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
