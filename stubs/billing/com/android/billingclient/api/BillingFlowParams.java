// Stand-in for Google Play Billing (com.android.billingclient:billing is not served by the
// registries this build reaches), written from this app's calls. It answers as a device with no store: setup and the
// purchase flow report BILLING_UNAVAILABLE, there are no products and nothing was ever bought.

package com.android.billingclient.api;

/**
 * The product BillingClient.launchBillingFlow would sell.
 */
public final class BillingFlowParams {

    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
