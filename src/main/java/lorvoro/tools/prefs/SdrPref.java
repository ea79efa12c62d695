/*
 * Base for preferences that are also message clients. It registers as the change listener of an
 * Android Preference, keeps that preference and its activity, and runs UI updates on that
 * activity's UI thread. assign must run before any setter has an effect; until then, or once the
 * activity is finishing, runOnActivityUIThread returns false and drops the update. Subclasses
 * override onAssignPref to read the assigned preference.
 */
package lorvoro.tools.prefs;

import android.app.Activity;
import android.preference.Preference;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.MessageClient;

public abstract class SdrPref extends MessageClient<SDRMessage> implements Preference.OnPreferenceChangeListener {
    private final String key;
    /**
     * Null until assign; subclasses cast it to their own preference type.
     */
    protected Preference pref;
    protected Activity activity;

    public SdrPref(String key, SDRMessage... sdrMessages) {
        super(sdrMessages);
        this.key = key;
    }

    protected void onAssignPref(Preference pref) {
    }

    public void assign(Activity activity, Preference preference) {
        preference.setOnPreferenceChangeListener(this);
        // Stored before the isPreferenceSet check so that the hook below sees it.
        this.pref = preference;
        this.activity = activity;

        if (isPreferenceSet())
            onAssignPref(preference);
    }

    public boolean setEnabled(final boolean enabled) {
        return runOnActivityUIThread(new Runnable() {
            @Override
            public void run() {
                SdrPref.this.pref.setEnabled(enabled);
            }
        });
    }

    /**
     * Activity.runOnUiThread runs the runnable at once when called on the UI thread and otherwise
     * queues it, so true does not mean the update has finished.
     */
    protected boolean runOnActivityUIThread(final Runnable runnable) {
        if (!arePreferencesAccessible())
            return false;

        activity.runOnUiThread(runnable);
        return true;
    }

    protected boolean isPreferenceSet() {
        return pref != null;
    }

    private boolean arePreferencesAccessible() {
        return this.isPreferenceSet() && activity != null && !activity.isFinishing();
    }

    public String getKey() {
        return key;
    }
}
