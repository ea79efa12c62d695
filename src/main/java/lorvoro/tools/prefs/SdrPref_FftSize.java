/*
 * Binds a list preference of FFT sizes to the radio server: picking an entry sends it as an
 * FFT_SIZE value, and an FFT_SIZE reply selects the matching entry.
 */
package lorvoro.tools.prefs;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadio;

public class SdrPref_FftSize extends SdrListPref {
	private static final String KEY = "prefFftSizes";
	public SdrPref_FftSize() {
		super(KEY, SDRMessage.FFT_SIZE);
	}

	@Override
	protected boolean onIdSet(int id) {
		// Each list value's text must exactly match an FFT_SIZE constant name, or valueOf throws
		// IllegalArgumentException.
		sendMessageToServer(SDRMessage.FFT_SIZE, SDRRadio.FFT_SIZE.valueOf(getValues()[id].toString()));
		return false;
	}

	@Override
	protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
		switch (msg) {
		case FFT_SIZE:
			setValueId( getIdFor(obj) );
			break;

		default:
			// Any message other than FFT_SIZE is treated as an error.
			throw new RuntimeException("Unexpected message");
		}

	}
}
