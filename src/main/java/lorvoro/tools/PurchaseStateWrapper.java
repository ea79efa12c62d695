/*
 * Counts the app as purchased if the billing library says so or if, at each refresh, a separate
 * key package is found that is signed like this app.
 */
package lorvoro.tools;

import android.content.Context;
import android.content.pm.PackageManager;

import info.welbedor.billing.PurchaseState;

class PurchaseStateWrapper extends PurchaseState {
    private boolean isProKeyInstalled = false;

    @Override
    public boolean isPurchased() {
        return super.isPurchased() || isProKeyInstalled;
    }

    @Override
    protected void onPostRefreshPurchaseState(Context c) {
        try {
            PackageManager pm = c.getPackageManager();
            pm.getPackageInfo("lorvoro.androsdr.key", 0);
            // getPackageInfo throws when the package is absent, and the catch then records false.
            isProKeyInstalled = pm.checkSignatures(c.getPackageName(), "lorvoro.androsdr.key") == PackageManager.SIGNATURE_MATCH;
        } catch(Throwable ignored) {
            isProKeyInstalled = false;
        }
    }
}
