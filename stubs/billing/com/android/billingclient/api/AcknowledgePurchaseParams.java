// Stand-in for Google Play Billing (com.android.billingclient:billing is not served by the
// registries this build reaches), written from this app's calls. It answers as a device with no store: setup and the
// purchase flow report BILLING_UNAVAILABLE, there are no products and nothing was ever bought.

package com.android.billingclient.api;

/**
 * The purchase BillingClient.acknowledgePurchase confirms.
 */
public final class AcknowledgePurchaseParams {

    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
