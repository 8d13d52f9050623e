/*
 * An abstract base activity that connects to Google Play Billing, finds whether the in-app product
 * SKU_GOLD_VERSION is owned, and keeps that answer in PurchasePreferences. onCreate builds the
 * purchase dialog and the preferences, then calls initialize. When the connection is set up,
 * backgroundPurchaseCheck runs. It passes each owned purchase to handlePurchase and then fetches
 * the product price for the dialog. Later purchases arrive through onPurchasesUpdated and take the
 * same handlePurchase path. Subclasses read the result through isGoldUser and can open
 * popupPurchase to sell the upgrade.
 */
package com.velvovan.android.purchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.velvovan.android.purchase.preferences.PurchasePreferences;

import java.util.ArrayList;
import java.util.List;

public abstract class PurchaseSyncActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Bundle key under which mIsGoldUser survives activity recreation.
     */
    public static final String IS_GOLD = "is_gold";
    /**
     * Key read by loadData from the activity's own private preferences file.
     */
    public static final String GOLD_APP = "gold_app";
    public static final int RESULT_CODE = 1;
    /**
     * Product id matched against purchases and SKU details. handlePurchase and getPrices compare
     * it ignoring case, while the thank-you check uses an exact match.
     */
    public final static String SKU_GOLD_VERSION = "pdf_merger_pro";

    public BillingClient billingClient;
    public AlertDialog popupPurchase;
    public PurchasePreferences purchasePreferences;
    /**
     * Fallback answer for isGoldUser, used only while purchasePreferences is null.
     */
    private boolean mIsGoldUser = false;
    public SkuDetails goldSkuDetails;

    /**
     * The client is built with this activity as its purchase listener, so every purchase outcome
     * reaches onPurchasesUpdated.
     */
    public void initialize() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        billingClient.startConnection(new BillingClientStateListener() {
            // Runs for any setup result, including a failed one, because the response code is not
            // checked here.
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Query purchases once setup has finished.
                backgroundPurchaseCheck();

            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed purchase, or a null list, changes no stored state.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }

    }

    /**
     * Only a PURCHASED state grants gold; any other state of the gold SKU, such as a pending one,
     * stores false. So a pending purchase reads as not gold until it arrives again as PURCHASED.
     */
    public void handlePurchase(Purchase purchase) {

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            // Grant entitlement to the user.
            if (!purchase.isAcknowledged()) {
                // An unacknowledged purchase is acknowledged here, and the thank-you alert only
                // appears in the acknowledge callback. Already-acknowledged purchases, such as
                // those re-read at startup, show no alert.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    if(purchase.getSku().equals(SKU_GOLD_VERSION)) {
                        alert(getString(R.string.thank_you_gold_user));
                    }
                });
            }

            // The flag is saved right away, without waiting for the acknowledgement to finish.
            if(purchase.getSku().equalsIgnoreCase(SKU_GOLD_VERSION)) {
                saveGoldApp();
            }
        } else {
            if(purchase.getSku().equalsIgnoreCase(SKU_GOLD_VERSION)) {
                saveNotGoldenApp();
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_GOLD, mIsGoldUser);
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
        popupPurchase = purchaseShowDialog();
        purchasePreferences = PurchasePreferences.newInstance(this);


        // The bundle is null on a first launch, so the field keeps its false default.
        if (outState != null) {
            mIsGoldUser = outState.getBoolean(IS_GOLD, false);
        }
        // loadData runs after the restore, so the value from the preferences file replaces the one
        // restored from the bundle.
        loadData();
        // Billing starts last, because its callbacks use popupPurchase and purchasePreferences.
        initialize();
    }


    public void backgroundPurchaseCheck() {

        // These params are only used by the price query at the end, after the owned purchases are
        // handled.
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_GOLD_VERSION);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);


        // This returns the client's local list of owned in-app purchases at once, without a
        // callback.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if(result.getPurchasesList() != null) {
            for (Purchase purchase : result.getPurchasesList()) {
                handlePurchase(purchase);
            }
        }

        // The price lookup is asynchronous; its list may be null, which getPrices tolerates.
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                        getPrices(skuDetailsList);
                });
    }


    /**
     * Keeps the gold SkuDetails for the buy button and puts the formatted price into the dialog
     * text. If the list is null or lacks the SKU, the dialog keeps its price-less message and
     * goldSkuDetails stays null.
     */
    public void getPrices(List<SkuDetails> skuDetailsList) {

        if(skuDetailsList != null) {
            for (SkuDetails skuDetail : skuDetailsList) {
                if (skuDetail.getSku().equalsIgnoreCase(SKU_GOLD_VERSION)) {
                    String price = skuDetail.getPrice();
                    goldSkuDetails = skuDetail;
                    popupPurchase.setMessage(getString(R.string.locked_page_move, price));
                }
            }
        }
    }



    /**
     * Prefixes the message with the localized purchase-error label and shows it as an alert.
     */
    public void complain(String message) {
        alert(getString(R.string.error_purchase_label) + message);
    }

    public void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setPositiveButton(R.string.ok_dialog, null);
        AlertDialog alertDialog = bld.create();
        alertDialog.show();
    }

    public void saveGoldApp() {
        if (purchasePreferences != null) {
            purchasePreferences.setGoldenApp(true);
        }
    }

    public void saveNotGoldenApp() {
        if (purchasePreferences != null) {
            purchasePreferences.setGoldenApp(false);
        }
    }

    public void loadData() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        mIsGoldUser = sp.getBoolean(GOLD_APP, false);
    }

    /**
     * After onCreate the preferences object is set, so the stored preference normally decides and
     * mIsGoldUser is only the fallback.
     */
    public boolean isGoldUser() {
        if (purchasePreferences != null) {
            return purchasePreferences.getGoldApp();
        }

        return mIsGoldUser;
    }


    /**
     * Null details mean the price query had not succeeded; that case and any exception thrown
     * while launching both show the network error. The purchase outcome comes back through
     * onPurchasesUpdated, not from this method.
     */
    public void onStartPurchase(SkuDetails skuDetails) {

        try {
            if(skuDetails != null) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                billingClient.launchBillingFlow(this, flowParams).getResponseCode();
            } else {
                complain(getString(R.string.error_network));
            }
        } catch (Exception e) {
            complain(getString(R.string.error_network));
        }
    }

    /**
     * Built once in onCreate. The buy button reads goldSkuDetails only when tapped, so it uses
     * whatever getPrices has stored by then.
     */
    public AlertDialog purchaseShowDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.purchase_title))
                .setMessage(getString(R.string.locked_file_move_without_price))
                .setIcon(R.drawable.ic_lock)
                .setPositiveButton(R.string.buy_gold_label,
                        (dialog, id) -> onStartPurchase(goldSkuDetails))
                .setNeutralButton(R.string.cancel_string,
                        (dialog, id) -> dialog.dismiss());

        return builder.create();
    }
}
