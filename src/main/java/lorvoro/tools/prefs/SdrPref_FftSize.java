package lorvoro.tools.prefs;

import lorvoro.sdr.javasdr.SDRMessageFromClient;
import lorvoro.sdr.javasdr.SDRMessageFromServer;
import lorvoro.sdr.javasdr.SDRRadio;

public class SdrPref_FftSize extends SdrListPref {
	private static final String KEY = "prefFftSizes";
	public SdrPref_FftSize() {
		super(KEY, SDRMessageFromServer.FFT_SIZE_CHANGED);
	}

	@Override
	protected boolean onIdSet(int id) {
		// The list entry text must exactly match an FFT_SIZE constant name, or valueOf throws.
		sendMessageToServer(SDRMessageFromClient.SET_FFT_SIZE, SDRRadio.FFT_SIZE.valueOf(getValues()[id].toString()));
		return false;
	}

	@Override
	protected void onReceiveFromServer(SDRMessageFromServer msg, long val1, long val2, Object obj) {
		switch (msg) {
		case FFT_SIZE_CHANGED:
			setValueId( getIdFor(obj) );
			break;

		default:
			// Any message other than FFT_SIZE_CHANGED is treated as an error.
			throw new RuntimeException("Unexpected message");
		}

	}
}
