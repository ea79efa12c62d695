package lorvoro.sdr.javasdr;

import lorvoro.localization.DefaultTranslator;
import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionLicense;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;

/**
 * Runs the chain of filters that SDRRadio builds.
 * (API skeleton: the engine fills it in.)
 */
abstract class SDRRunnerNative {

	protected abstract void handlePlaying();

	protected abstract void handleStopped();

	public abstract void announceExceptionCaught(Exception e);

	void add(SDRFilter filter) throws SDRException {
		add(filter, true);
	}

	void add(SDRFilter filter, boolean last) throws SDRException {
	}

	void purge() throws SDRException {
	}

	void execute() throws SDRException {
	}

	void stop() throws SDRException {
	}

	boolean isRunning() {
		return false;
	}

	boolean getProVersion() {
		return false;
	}

	void proVersionSet(boolean pro) {
	}

	void changeParam(int filterId, int paramType, long valLong, long valLong2, Object valObj) throws SDRException {
	}

	void changeParamString(int filterId, int paramType, String val, long val2) throws SDRException {
	}

	void changeParamIntArray(int filterId, int paramType, int[] array, int size) throws SDRException {
	}

	void changeParamFloatArray(int filterId, int paramType, float[] array, int size) throws SDRException {
	}

	void testException(int type, int messageId, int filterId) {
		String message = DefaultTranslator.get(messageId);
		testException(type, message == null ? "Untranslated." : message, filterId);
	}

	void testException(int type, String message, int filterId) {
		Exception e = createException(type, message);
		if (e != null)
			announceExceptionCaught(e);
	}

	/**
	 * The engine's error types: 1 SDRException, 2 SDRExceptionWarning, 3 SDRExceptionLicense,
	 * 4 IllegalStateException; 0 is no error.
	 */
	static Exception createException(int type, String message) {
		switch (type) {
		case 0:
			return null;
		case 2:
			return new SDRExceptionWarning(message);
		case 3:
			return new SDRExceptionLicense(message);
		case 4:
			return new IllegalStateException(message);
		default:
			return new SDRException(message);
		}
	}
}
