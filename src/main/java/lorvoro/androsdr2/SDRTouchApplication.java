/*
 * Loads the native SDRTouch library when the class loads, then at creation installs the
 * Android-backed translator, builds localized strings from resources and initializes purchase
 * state.
 */
package lorvoro.androsdr2;

import android.app.Application;
import android.content.res.Configuration;

import java.util.Locale;

import lorvoro.localization.AndroidTranslator;
import lorvoro.localization.DefaultTranslator;
import lorvoro.tools.PurchaseStateSingleton;
import lorvoro.tools.ResourcedStringBuilder;

public class SDRTouchApplication extends Application
{
    static {
        System.loadLibrary("SDRTouch");
    }
    /**
     * Locale the strings were last loaded for; a configuration change to a different locale
     * reloads them and updates this field, so a change that keeps the same locale reloads nothing.
     */
    private Locale current_locale = Locale.getDefault();

    public void onCreate() {
        super.onCreate();
        DefaultTranslator.setDefaultTranslator(new AndroidTranslator(getApplicationContext()));
        ResourcedStringBuilder.reload(getApplicationContext().getResources());
        PurchaseStateSingleton.PURCHASE_STATE.init(getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // if the locale has changed reload resources
        if (!current_locale.equals(config.locale)) {
            current_locale = config.locale;
            ResourcedStringBuilder.reload(getApplicationContext().getResources());
        }
    }
}
