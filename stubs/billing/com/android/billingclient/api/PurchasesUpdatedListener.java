// Stand-in for Google Play Billing (com.android.billingclient:billing is not served by the
// registries this build reaches), written from this app's calls. It answers as a device with no store: setup and the
// purchase flow report BILLING_UNAVAILABLE, there are no products and nothing was ever bought.

package com.android.billingclient.api;

import java.util.List;

/**
 * Hears the outcome of a purchase flow; purchases is null when nothing was bought.
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
