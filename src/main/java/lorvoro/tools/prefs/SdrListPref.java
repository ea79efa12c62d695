/*
 * Maps a list preference's entry values to their zero-based positions, so subclasses work with an
 * index both when the user picks and when a server value is shown. The entry values are copied
 * when the preference is assigned; before that the array is empty and every lookup gives -1.
 * setValueId ignores negative ids, so a server value that matches no entry leaves the selection
 * unchanged.
 */
package lorvoro.tools.prefs;

import android.preference.ListPreference;
import android.preference.Preference;

import lorvoro.sdr.javasdr.SDRMessage;

public abstract class SdrListPref extends SdrPref {
    private CharSequence[] values = new CharSequence[0];

    public SdrListPref(String key, SDRMessage... sdrMessages) {
        super(key, sdrMessages);
    }

    protected abstract boolean onIdSet(int id);

    @Override
    public void onAssignPref(Preference pref) {
        // assign calls this only once a preference is set, so getListPref is not null here.
        values = getListPref().getEntryValues();
    }

    private final ListPreference getListPref() {
        return isPreferenceSet() ? (ListPreference) pref : null;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Guards against this listener being attached to a different preference.
        if (!preference.equals(getListPref()))
            throw new RuntimeException("Unexpected preference!");

        // newValue is an entry value string, and findIndexOfValue gives its position, or -1 if it
        // is absent.
        int index = getListPref().findIndexOfValue(newValue.toString());
        if (index == -1)
            throw new RuntimeException("Unexpected preference value " + newValue);

        // The result of onIdSet decides whether the framework stores the new value.
        return onIdSet(index);
    }

    protected CharSequence[] getValues() {
        return values;
    }

    /**
     * Linear search with String.equals. For example, with values {"256000","1024000"},
     * getIdFor(1024000L) becomes "1024000" and returns 1.
     */
    protected int getIdFor(String value) {
        if (value == null)
            return -1;

        for (int i = 0; i < values.length; i++) {
            if (value.equals(values[i]))
                return i;
        }
        return -1;
    }

    protected int getIdFor(long value) {
        return getIdFor(String.valueOf(value));
    }

    /**
     * Throws NullPointerException on a null value, unlike the String overload.
     */
    protected int getIdFor(Object value) {
        return getIdFor(value.toString());
    }

    /**
     * Negative ids, such as the -1 from getIdFor, return false without touching the preference.
     */
    public boolean setValueId(final int id) {
        if (id < 0)
            return false;

        return SdrListPref.this.runOnActivityUIThread(new Runnable() {
            @Override
            public void run() {
                SdrListPref.this.getListPref().setValueIndex(id);
            }
        });
    }
}
