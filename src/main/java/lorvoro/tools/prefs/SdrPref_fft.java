/*
 * Links the FFT size list to the radio, with entry values that are SDRRadio.FFT_SIZE constant
 * names in both directions.
 */
package lorvoro.tools.prefs;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadio;

public class SdrPref_fft extends SdrListPref {
    private static final String KEY = "prefFftSizes";

    public SdrPref_fft() {
        super(KEY, SDRMessage.FFT_SIZE);
    }

    @Override
    protected boolean onIdSet(int id) {
        // valueOf throws IllegalArgumentException when an entry value is not a constant name.
        SDRRadio.FFT_SIZE fftSize = SDRRadio.FFT_SIZE.valueOf(getValues()[id].toString());
        sendMessageToServer(SDRMessage.FFT_SIZE, fftSize);
        return false;
    }

    @Override
    protected void onReceiveFromServer(SDRMessage message, long value, long value2, Object extra) {
       switch (message) {
            case FFT_SIZE:
                // The size arrives in extra, not in value, and is matched by its toString text; a
                // null extra throws.
                setValueId(getIdFor(extra));
                return;
        }
        throw new RuntimeException("Unexpected message");
    }
}
