// Stand-in for Google Play Billing (com.android.billingclient:billing is not served by the
// registries this build reaches), written from this app's calls. It answers as a device with no store: setup and the
// purchase flow report BILLING_UNAVAILABLE, there are no products and nothing was ever bought.

package com.android.billingclient.api;

/**
 * A product on sale. The stand-in never creates one, since there is no store to list products.
 */
public final class SkuDetails {

    private final String sku;
    private final String price;

    private SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Formatted price with its currency.
     */
    public String getPrice() {
        return price;
    }
}
