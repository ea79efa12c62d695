/*
 * Adapts a checkbox preference to a boolean callback and lets code off the UI thread set its
 * checkmark. The assigned preference must be a CheckBoxPreference, because both the change value
 * and the setter are cast to that type.
 */
package lorvoro.tools.prefs;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import lorvoro.sdr.javasdr.SDRMessage;

public abstract class SdrBooleanPref extends SdrPref {
    public SdrBooleanPref(String key, SDRMessage... sdrMessages) {
        super(key, sdrMessages);
    }

    public abstract boolean onPreferenceChangeBoolean(boolean newValue);

    /**
     * Returns false and changes nothing when the preference is not accessible; true only means the
     * update was handed to the UI thread.
     */
    public boolean setChecked(final boolean checked) {
        return runOnActivityUIThread(new Runnable() {
            @Override
            public void run() {
                CheckBoxPreference pref = (CheckBoxPreference) SdrBooleanPref.this.pref;
                pref.setChecked(checked);
            }
        });
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return onPreferenceChangeBoolean((Boolean) newValue);
    }
}
