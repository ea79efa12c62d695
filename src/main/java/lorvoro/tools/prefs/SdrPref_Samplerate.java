/*
 * Shows which sample rate is selected in the list and disables the list while playing. The picked
 * rate is kept in shared preferences under prefSamplerate and is not sent from here.
 */
package lorvoro.tools.prefs;

import android.content.SharedPreferences;

import lorvoro.sdr.javasdr.SDRMessage;

public class SdrPref_Samplerate extends SdrListPref {
	private static final long DEFAULT_SAMPLERATE = 1_024_000;
    private static final String KEY = "prefSamplerate";

    public static long obtainFromSharedPref(SharedPreferences sharedPreferences) {
        // Falls back to 1,024,000 when nothing is stored; a stored string that is not a whole
        // number makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(sharedPreferences.getString(KEY, String.valueOf(DEFAULT_SAMPLERATE)));
    }

    public SdrPref_Samplerate() {
        super(KEY, SDRMessage.SAMPLERATE, SDRMessage.PLAYING);
    }

    @Override
    protected void onReceiveFromServer(SDRMessage message, long value, long value2, Object extra) {
        switch (message) {
            case SAMPLERATE:
                // A rate that is not among the entry values gives -1, which setValueId ignores.
                setValueId(getIdFor(value));
                break;
            case PLAYING:
                // The list is enabled only when PLAYING reports 0.
                setEnabled(value == 0);
                break;
            default:
                throw new RuntimeException("Unexpected message");
        }
    }

    @Override
    protected boolean onIdSet(int id) {
        // Returning true lets the framework store the pick under the key that obtainFromSharedPref
        // reads.
        return true;
    }
}
