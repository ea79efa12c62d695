package lorvoro.tools.linking;

import android.app.Activity;
import android.content.Context;

import info.welbedor.billing.payment_tools.IPurchaseState;

/** Interface for all the ways one app can communicate with another
 */
interface AppMarketStrategy {
	/**
	 * Every method receives the store-specific id string parsed for the app, not a store name.
	 */
	void install(Context context, String packageName);
    boolean launch(Context context, String packageName);
    void purchase(Activity activity, String flavor, IPurchaseState.OnPurchaseResult callback);
}
