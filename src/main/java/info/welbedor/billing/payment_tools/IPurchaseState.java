/*
 * Declares how callers work with the pro key: query whether it is owned and its price, ask for a
 * fresh state with refreshPurchaseState, or start a purchase whose outcome arrives through
 * OnPurchaseResult.
 */
package info.welbedor.billing.payment_tools;

import android.app.Activity;
import android.content.Context;

/**
 * The app's purchase state: whether the pro key is owned, its price, and the purchase flow.
 * init must run before any other method.
 */
public interface IPurchaseState {
    interface OnPurchaseResult {
        void onPurchaseSuccessful();
        void onPurchaseFailed();
    }

    void init(Context applicationContext);

    boolean isPurchased();

    /**
     * Null while the store has not told the price.
     */
    String getProKeyPrice();

    void refreshPurchaseState();

    void requestPurchase(Activity activity, OnPurchaseResult callback);
}
