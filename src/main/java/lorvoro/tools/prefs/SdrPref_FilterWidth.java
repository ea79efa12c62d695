/*
 * Keeps the baseband low-pass width preference in step with the radio: typed integers are sent as
 * BASEBAND_LP_WIDTH, and a received BASEBAND_LP_WIDTH value is written back into the field.
 */
package lorvoro.tools.prefs;

import lorvoro.sdr.javasdr.SDRMessage;

public class SdrPref_FilterWidth extends SdrIntEditPref {
    public SdrPref_FilterWidth() {
        super("pref_bandwidthSize", SDRMessage.BASEBAND_LP_WIDTH);
    }

    @Override
    protected boolean onIntWritten(int value) {
        sendMessageToServer(SDRMessage.BASEBAND_LP_WIDTH, value);
        // Returning false stops the framework from storing the typed text; the field changes only
        // through setValue when the width comes back.
        return false;
    }

    @Override
    protected void onReceiveFromServer(SDRMessage message, long value, long value2, Object extra) {
        switch (message) {
            case BASEBAND_LP_WIDTH:
                // Narrowing the long to int keeps only its low 32 bits.
                setValue((int) value);
                return;
        }
        // Any other message is rejected with an exception.
        throw new RuntimeException("Unexpected message");
    }
}
