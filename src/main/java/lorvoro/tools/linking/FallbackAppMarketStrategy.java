/*
 * Opens store pages and launches installed apps through plain intents, and hands purchases to the
 * shared purchase state. install first tries a URI built from intentPrefix and falls back to one
 * built from webPrefix when no activity can handle the first; launch tells the caller through its
 * result whether the package could be started.
 */
package lorvoro.tools.linking;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import info.welbedor.billing.payment_tools.IPurchaseState;

import lorvoro.tools.PurchaseStateSingleton;

class FallbackAppMarketStrategy implements AppMarketStrategy {
	private final String intentPrefix, webPrefix;
	
	FallbackAppMarketStrategy(String intentPrefix, String webPrefix) {
		this.intentPrefix = intentPrefix;
		this.webPrefix = webPrefix;
	}
	
	@Override
	public void install(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
        // Starting an activity from a context that is not an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
			intent.setData(Uri.parse(intentPrefix + packageName));
			context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
        	intent.setData(Uri.parse(webPrefix + packageName));
        	context.startActivity(intent);
        }
	}
	
	@Override
	public boolean launch(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// A null intent means the package is not installed or has no launchable activity;
		// returning false lets callers such as StartOrInstallApp fall back to installing.
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void purchase(Activity activity, String flavor, IPurchaseState.OnPurchaseResult result) {
        PurchaseStateSingleton.PURCHASE_STATE.requestPurchase(activity, result);
	}
}
