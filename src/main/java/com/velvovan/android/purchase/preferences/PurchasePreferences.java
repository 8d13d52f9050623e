/*
 * Stores one "gold app" flag in an app-private SharedPreferences file. Callers obtain an instance
 * through newInstance and then read or write the flag.
 */
package com.velvovan.android.purchase.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PurchasePreferences {

    private static final String PURCHASE_SETTINGS = "purchase_settings";
    private final SharedPreferences sharedPreferences;


    private PurchasePreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public static PurchasePreferences newInstance(Context context) {
        return new PurchasePreferences(context.getSharedPreferences(
                PURCHASE_SETTINGS, Context.MODE_PRIVATE));
    }

    public boolean getGoldApp() {
        // Returns false until the flag has been written.
        return sharedPreferences.getBoolean("gold_app",false);
    }

    public void setGoldenApp(boolean isGoldenApp){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Uses the same "gold_app" key that getGoldApp reads.
        editor.putBoolean("gold_app", isGoldenApp);
        // apply updates memory immediately, so a later getGoldApp sees the new value, while the
        // disk write happens asynchronously.
        editor.apply();
    }
}
