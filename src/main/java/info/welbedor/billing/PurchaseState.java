/*
 * Tracks whether the pro key product is owned, keeping the answer in a persistent boolean flag and
 * its display price in memory. init must run first, since it creates the BillingWrapper and the
 * flag that the other methods use. refreshPurchaseState starts an ownership query and a price
 * query, both answering later through callbacks, while requestPurchase runs the purchase flow and
 * sets the flag on success.
 */
package info.welbedor.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;

import info.welbedor.billing.payment_tools.IPurchaseState;
import info.welbedor.billing.payment_tools.PersistentBooleanFlag;

public abstract class PurchaseState implements IPurchaseState {
    private static final String PRO_KEY_PRODUCT_ID = "sdrtouch_pro_key";
    private static final String TAG = "PurchaseState";
    /**
     * Stays null until a product details query returns a one-time offer; it is written from
     * billing callbacks and read by getProKeyPrice, hence volatile.
     */
    private volatile String proKeyPrice = null;

    private volatile BillingWrapper billingWrapper;
    private PersistentBooleanFlag isPurchased;
    private Context applicationContext = null;

    @Override
    public void init(Context applicationContext) {
        billingWrapper = new BillingWrapper(applicationContext);
        // The flag defaults to false, so a new install counts as not purchased until a query or
        // purchase sets it.
        isPurchased = new PersistentBooleanFlag("PState", applicationContext, false);
        this.applicationContext = applicationContext;
    }

    @Override
    public boolean isPurchased() {
        return isPurchased.get();
    }

    @Override
    public String getProKeyPrice() {
        return proKeyPrice;
    }

    private void changeProKeyPrice(String proKeyPrice) {
        Log.d(TAG, "Pro key price is " + proKeyPrice);
        this.proKeyPrice = proKeyPrice;
    }

    @Override
    public void refreshPurchaseState() {
        // Shared by both queries below; a connection failure only logs and leaves the stored flag
        // and price unchanged.
        Runnable onServiceUnavailable = () -> Log.v(TAG, "Billing service unavailable");

        billingWrapper.isPurchased(PRO_KEY_PRODUCT_ID, new BillingWrapper.OnPurchaseQueryResult() {
            @Override
            public void purchaseValid() {
                Log.d(TAG, "Pro key purchase valid");
                isPurchased.set(true);
            }

            @Override
            public void purchaseInvalid() {
                Log.e(TAG, "Pro key purchase invalid, revoking");
                // Only an OK query that finds no completed purchase clears the flag; failed
                // queries go to neverPurchased instead.
                isPurchased.set(false);
            }

            @Override
            public void neverPurchased() {
                Log.d(TAG, "Pro key never purchased or unknown, ignoring");
            }
        }, onServiceUnavailable);

        billingWrapper.getProductDetails(PRO_KEY_PRODUCT_ID, new BillingWrapper.OnProductDetailsQueryResult() {
            @Override
            public void onProductDetails(ProductDetails productDetails) {
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                if (oneTimePurchaseOfferDetails != null) {
                    String formattedPrice = oneTimePurchaseOfferDetails.getFormattedPrice();
                    changeProKeyPrice(formattedPrice);
                } else {
                    Log.v(TAG, "Pro key price not in product details");
                }
            }

            @Override
            public void unknownProductDetails() {
                Log.v(TAG, "Pro key price unavailable");
            }
        }, onServiceUnavailable);

        // The hook runs right after both queries are started, not after their results arrive, so
        // the flag and price may still hold earlier values.
        if (applicationContext != null) {
            onPostRefreshPurchaseState(applicationContext);
        }
    }

    protected abstract void onPostRefreshPurchaseState(Context applicationContext);

    @Override
    public void requestPurchase(Activity activity, OnPurchaseResult callback) {
        billingWrapper.launchPurchaseFlow(activity, PRO_KEY_PRODUCT_ID, new BillingWrapper.PurchaseListener() {
            @Override
            public void purchaseValid() {
                Log.d(TAG, "Purchase successful");
                isPurchased.set(true);
                callback.onPurchaseSuccessful();
            }

            @Override
            public void purchaseFailedOrCanceled() {
                Log.e(TAG, "Purchase failed on canceled");
                // A failure is not reported when the flag already says the key is owned, so the
                // caller is not told a purchase failed for a key it already has.
                if (!isPurchased()) {
                    callback.onPurchaseFailed();
                }
            }
        }, () -> {
            if (!isPurchased()) {
                callback.onPurchaseFailed();
            }
        });
    }
}
