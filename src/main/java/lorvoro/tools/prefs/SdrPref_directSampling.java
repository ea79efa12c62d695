/*
 * Links the direct sampling list to the radio. A pick sends the entry's integer mode, and a
 * DIRECT_SAMPLING report selects the matching entry and sets whether the list can be used.
 */
package lorvoro.tools.prefs;

import lorvoro.sdr.javasdr.SDRMessage;

public class SdrPref_directSampling extends SdrListPref {
	private static final String KEY = "prefDirectSampling";
	
	public SdrPref_directSampling() {
		super(KEY, SDRMessage.DIRECT_SAMPLING);
	}
	
	@Override
	protected boolean onIdSet(int id) {
		// Entry values must be integer text, or Integer.valueOf throws NumberFormatException.
		int mode = Integer.valueOf(getValues()[id].toString());
		sendMessageToServer(SDRMessage.DIRECT_SAMPLING, mode);
        // Returning false stops the framework from storing the pick; the selection changes through
        // setValueId when DIRECT_SAMPLING is received.
        return false;
	}

    @Override
    protected void onReceiveFromServer(SDRMessage message, long value, long value2, Object extra) {
        switch (message) {
            case DIRECT_SAMPLING:
                setValueId(getIdFor(value));
                // Only Boolean.TRUE in extra enables the list; null or any other value disables
                // it.
                setEnabled(Boolean.TRUE.equals(extra));
                return;
        }
        throw new RuntimeException("Unexpected message");
    }

}
