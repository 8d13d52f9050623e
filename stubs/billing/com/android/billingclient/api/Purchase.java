// Stand-in for Google Play Billing (com.android.billingclient:billing is not served by the
// registries this build reaches), written from this app's calls. It answers as a device with no store: setup and the
// purchase flow report BILLING_UNAVAILABLE, there are no products and nothing was ever bought.

package com.android.billingclient.api;

import java.util.List;

/**
 * A bought product. The stand-in never creates one, since nothing can be bought without a store.
 */
public final class Purchase {

    /**
     * States of a purchase.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    /**
     * Answer of BillingClient.queryPurchases.
     */
    public static final class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    private Purchase(String sku, String purchaseToken, int purchaseState, boolean acknowledged) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
