/*
 * Holds the single shared purchase-state object, typed as the billing interface.
 */
package lorvoro.tools;

import info.welbedor.billing.payment_tools.IPurchaseState;

public class PurchaseStateSingleton {
    public static final IPurchaseState PURCHASE_STATE = new PurchaseStateWrapper();
}
