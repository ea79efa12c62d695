/*
 * Wraps the Play Billing client for one-time (INAPP) products: checking ownership, fetching
 * product details, launching purchases and acknowledging them. Each public call first goes through
 * reconnectIfNeeded, which connects or retries and then runs the query on a shared single-thread
 * executor. Purchase results arrive in the client's update listener, which reports to the
 * PurchaseListener stored under the product id by launchPurchaseFlow and then removes it.
 * Successful purchases found either by a flow or by an ownership query are acknowledged if not yet
 * acknowledged.
 */
package info.welbedor.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class BillingWrapper {
    private static final String TAG = "GPy";
    /**
     * Shared by every instance: connected work, retry waits and purchase announcements all run on
     * this one thread in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    interface OnPurchaseQueryResult {
        void purchaseValid();
        void purchaseInvalid();
        void neverPurchased();
    }

    public interface OnProductDetailsQueryResult {
        void onProductDetails(ProductDetails productDetails);
        void unknownProductDetails();
    }

    public interface PurchaseListener {
        void purchaseValid();
        void purchaseFailedOrCanceled();
    }

    private final BillingClient billingClient;
    /**
     * Holds at most one pending listener per product id; each entry is removed when its outcome is
     * announced, so a listener is told at most once through this map.
     */
    private final Map<String, PurchaseListener> purchaseListeners = new ConcurrentHashMap<>();

    BillingWrapper(Context context) {
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener((billingResult, list) -> {
                    // A null or empty list means the flow produced no purchase, so every pending
                    // listener is failed rather than one matched by id.
                    if (list != null && !list.isEmpty()) {
                        for (Purchase purchase : list) {
                            boolean isPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                            for (String id : purchase.getProducts()) {
                                // Success needs both an OK response and the PURCHASED state; a
                                // pending purchase with an OK code is reported as failed or
                                // canceled.
                                if (billingResult.getResponseCode() == BillingResponseCode.OK && isPurchased) {
                                    Log.v(TAG, "Product " + id + " purchased!");
                                    EXECUTOR.execute(() -> announceSuccessfulPurchase(purchase, id));
                                } else {
                                    if (billingResult.getResponseCode() != BillingResponseCode.OK) Log.v(TAG, "Product " + id + " purchase flow did not return OK code");
                                    if (!isPurchased) Log.v(TAG, "Product " + id + " purchase flow state was not Purchased");
                                    EXECUTOR.execute(() -> announceFailedOrCanceledPurchase(id));
                                }
                        }
                    }
                } else {
                    Log.v(TAG, "No products purchased via purchase flow");
                        // With no purchase list there is no product id to match, so this fails all
                        // registered listeners.
                        EXECUTOR.execute(this::announceFailedOrCanceled);
                    }
                }).build();
    }

    /**
     * Starts with 3 retries, which allows up to four timed waits before onConnectionFailure runs.
     */
    private void reconnectIfNeeded(Runnable runInNewThread, Runnable onConnectionFailure) {
        reconnectIfNeeded(runInNewThread, onConnectionFailure, 3);
    }

    /**
     * Either runs runInNewThread on the executor once connected or runs onConnectionFailure;
     * retries counts down only on the path where the client is ready but not connected.
     */
    private void reconnectIfNeeded(Runnable runInNewThread, Runnable onConnectionFailure, int retries) {
        if (retries < 0) {
            Log.v(TAG, "No more retries, failing");
            onConnectionFailure.run();
            return;
        }

        // A client that is not ready starts a fresh connection; the outcome arrives in the state
        // listener rather than being returned here.
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingResponseCode.OK) {
                        Log.v(TAG, "Setup finished OK");
                        EXECUTOR.execute(runInNewThread);
                    } else {
                        Log.v(TAG, "Setup failed");
                        onConnectionFailure.run();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.v(TAG, "Service disconnected");
                    // A disconnect reported on this connection is treated as a failure for the
                    // request that started it.
                    onConnectionFailure.run();
                }
            });
        } else {
            // The client can report ready while its connection state is something other than
            // CONNECTED; that case is retried after a delay.
            if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
                EXECUTOR.execute(runInNewThread);
            } else {
                EXECUTOR.execute(() -> {
                    Log.v(TAG, "Cannot connect to GPay, " + retries + " retries left");
                    // The wait grows as retries fall: 3 gives 1000-900=100 ms, 2 gives 400 ms, 1
                    // gives 700 ms, 0 gives 1000 ms; the 100 ms floor keeps the wait positive.
                    final long waitTimeMs = 1000L - retries * 300L;
                    try {
                        Thread.sleep(Math.max(100L, waitTimeMs));
                        reconnectIfNeeded(runInNewThread, onConnectionFailure, retries - 1);
                    } catch (InterruptedException ignored) {}
                });
            }
        }
    }

    /**
     * Queries all owned INAPP purchases and reports through exactly one of the three
     * OnPurchaseQueryResult callbacks, or billingServiceFailure if no connection is made.
     */
    public void isPurchased(String productId, OnPurchaseQueryResult result, Runnable billingServiceFailure) {
        reconnectIfNeeded(() -> {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient
                    .queryPurchasesAsync(queryPurchasesParams,
                            (billingResult, list) -> {
                                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                    checkPurchaseStateAndInvokeCallback(productId, list, result);
                                } else {
                                    Log.v(TAG, "Product " + productId + " purchase state couldn't be fetched");
                                    // A failed query reports neverPurchased, not purchaseInvalid,
                                    // so callers can tell "unknown" apart from "not owned".
                                    result.neverPurchased();
                                }
                            });
        }, billingServiceFailure);
    }

    /**
     * Asks for the details of a single INAPP product; the callback gets either the matching
     * ProductDetails or unknownProductDetails.
     */
    public void getProductDetails(String productId, OnProductDetailsQueryResult result, Runnable billingServiceFailure) {
        reconnectIfNeeded(() -> {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()))
                            .build();

            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            for (ProductDetails productDetails : productDetailsList) {
                                // Ids are compared ignoring case, as in containsProductId.
                                if (productDetails.getProductId().equalsIgnoreCase(productId)){
                                    result.onProductDetails(productDetails);
                                    return;
                                }
                            }
                        }
                        // Reached both on a non-OK response and when no returned entry matches the
                        // id.
                        result.unknownProductDetails();
                    }
            );
        }, billingServiceFailure);
    }

    /**
     * Fetches the product details first, since the billing flow needs a ProductDetails object,
     * then registers the listener and opens the purchase screen.
     */
    public void launchPurchaseFlow(Activity activity, String product_id, PurchaseListener purchaseListener, Runnable billingServiceFailure) {
        getProductDetails(product_id,
                new OnProductDetailsQueryResult() {
                    @Override
                    public void onProductDetails(ProductDetails productDetails) {
                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                Collections.singletonList(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                .setProductDetails(productDetails)
                                                .build()
                                );

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        // The listener must be stored before launchBillingFlow so the update
                        // listener can find it; a second launch for the same id replaces the
                        // earlier listener, which then never hears back.
                        if (purchaseListeners.put(product_id, purchaseListener) != null) {
                            Log.w(TAG, "Previous purchase listener for " + product_id + " was canceled");
                        }

                        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            Log.v(TAG, "Launched purchase flow for " + product_id);
                        } else {
                            Log.v(TAG, "Purchase of " + product_id + " failed to launch flow");
                            // Removes and fails the listener just stored, because no purchase
                            // update will follow a flow that did not launch.
                            announceFailedOrCanceledPurchase(product_id);
                        }
                    }

                    @Override
                    public void unknownProductDetails() {
                        Log.v(TAG, "Purchase of " + product_id + " failed as product details cannot be fetched");
                        // Called directly because the listener was never put in the map on this
                        // path.
                        purchaseListener.purchaseFailedOrCanceled();
                    }
                },
                billingServiceFailure);
    }


    /**
     * Notifies and removes the listener for the product, then acknowledges; a purchase with no
     * waiting listener is logged and not acknowledged here.
     */
    private void announceSuccessfulPurchase(Purchase purchase, String productId) {
        PurchaseListener listener = purchaseListeners.remove(productId);
        if (listener == null) {
            Log.e(TAG, "Successful purchase of " + productId + " but no lister!");
            return;
        }
        listener.purchaseValid();
        acknowledgePurchase(purchase);
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Only completed, not yet acknowledged purchases are acknowledged, so repeat ownership
        // checks do not acknowledge the same purchase again.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            // Acknowledgement needs its own connection check because it can run long after the
            // query that found the purchase.
            reconnectIfNeeded(() ->
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            Log.d(TAG, "Acked purchase");
                        } else {
                            Log.e(TAG, "Failed ot ack purchase");
                        }
                    }),
            () -> Log.d(TAG, "Failed to ack purchase due to connection failure"));
        }
    }

    /**
     * Fails only the listener for this product id; other pending listeners stay registered.
     */
    private void announceFailedOrCanceledPurchase(String productId) {
        PurchaseListener listener = purchaseListeners.remove(productId);
        if (listener == null) {
            Log.w(TAG, "Failed purchase of " + productId + " but no lister!");
            return;
        }
        listener.purchaseFailedOrCanceled();
    }

    /**
     * Used when a flow returns no purchases: every pending listener is told the purchase failed or
     * was canceled, and the map is emptied.
     */
    private void announceFailedOrCanceled() {
        if (purchaseListeners.isEmpty()) {
            Log.e(TAG, "No purchase listeners to announce failed event to!");
            return;
        }

        synchronized (purchaseListeners) {
            for (PurchaseListener listener : purchaseListeners.values()) {
                listener.purchaseFailedOrCanceled();
            }
            purchaseListeners.clear();
        }
    }

    /**
     * Picks the first purchase that lists the product and is in the PURCHASED state; a pending or
     * missing purchase yields purchaseInvalid.
     */
    private void checkPurchaseStateAndInvokeCallback(String productId, List<Purchase> list, OnPurchaseQueryResult result) {
        Purchase purchased = null;
        for (Purchase purchase : list) {
            boolean isMatchingProduct = containsProductId(productId, purchase);
            boolean state = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
            if (isMatchingProduct && state) {
                purchased = purchase;
                break;
            }
        }
        if (purchased != null) {
            // Purchased
            Log.v(TAG, "Product " + productId + " purchased");
            result.purchaseValid();
            // A completed purchase found by a query is acknowledged here too, covering purchases
            // that did not reach a flow listener.
            acknowledgePurchase(purchased);
        } else {
            // Not purchased
            Log.v(TAG, "Product " + productId + " unfinished/ refunded");
            result.purchaseInvalid();
        }
    }

    /**
     * A purchase can list several products, so each id is checked, ignoring case.
     */
    private boolean containsProductId(String productId, Purchase purchase) {
        for (String id : purchase.getProducts()) {
            if (id.equalsIgnoreCase(productId)) {
                return true;
            }
        }
        return false;
    }
}
