/*
 * Links a text-entry preference to the radio: user edits reach onValueWritten as strings, and
 * setValue writes text back on the activity's UI thread.
 */
package lorvoro.tools.prefs;

import android.preference.EditTextPreference;
import android.preference.Preference;

import lorvoro.sdr.javasdr.SDRMessage;

public abstract class SdrEditPref extends SdrPref {
    public SdrEditPref(String key, SDRMessage... sdrMessages) {
        super(key, sdrMessages);
    }

    protected abstract boolean onValueWritten(CharSequence value);

    private final EditTextPreference getEditPref() {
        // Null before assign. setValue reaches it only after runOnActivityUIThread has checked
        // that a preference is set.
        return isPreferenceSet() ? (EditTextPreference) pref : null;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The boolean result tells the framework whether to store the typed value.
        return onValueWritten(newValue.toString());
    }

    public boolean setValue(final CharSequence value) {
        return runOnActivityUIThread(() -> getEditPref().setText(value.toString()));
    }
}
