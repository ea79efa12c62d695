/*
 * Links the tuning step list to the radio. A pick sends the entry's number as a long TUNING_STEP,
 * and a received TUNING_STEP selects the entry with the same number.
 */
package lorvoro.tools.prefs;

import lorvoro.sdr.javasdr.SDRMessage;

public class SdrPref_tuningStep extends SdrListPref {
    private static final String KEY = "prefTuningStep";

    public SdrPref_tuningStep() {
        super(KEY, SDRMessage.TUNING_STEP);
    }

    @Override
    protected boolean onIdSet(int id) {
        long step = Long.valueOf(getValues()[id].toString());
        sendMessageToServer(SDRMessage.TUNING_STEP, step);
        // Returning false stops the framework from storing the pick itself; the entry shown
        // follows the received step.
        return false;
    }

    @Override
    protected void onReceiveFromServer(SDRMessage message, long value, long value2, Object extra) {
        switch (message) {
            case TUNING_STEP:
                // A step that matches no entry gives -1 and leaves the selection unchanged.
                setValueId(getIdFor(value));
                return;
        }
        throw new RuntimeException("Unexpected message");
    }
}
