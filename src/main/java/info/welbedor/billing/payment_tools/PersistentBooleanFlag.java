/*
 * Wraps one named boolean in a private preferences file that every flag shares, reading the stored
 * value on each get and writing it on each set.
 */
package info.welbedor.billing.payment_tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A boolean kept in the app's SharedPreferences under its name, so it survives restarts.
 */
public class PersistentBooleanFlag {
    /**
     * All flags use this one file, so two flags built with the same name read and write the same
     * stored value.
     */
    private static final String PREFS_NAME = "payment_tools";
    private final String name;
    private final boolean defaultValue;
    private final SharedPreferences prefs;

    public PersistentBooleanFlag(String name, Context context, boolean defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean get() {
        return prefs.getBoolean(name, defaultValue);
    }

    public void set(boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after set already returns the new value.
        prefs.edit().putBoolean(name, value).apply();
    }
}
