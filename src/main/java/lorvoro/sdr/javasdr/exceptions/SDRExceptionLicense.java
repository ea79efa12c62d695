/*
 * Message-only SDRException subtype that callers can catch separately from other SDR errors.
 */
package lorvoro.sdr.javasdr.exceptions;

public class SDRExceptionLicense  extends SDRException {

	private static final long serialVersionUID = -261171618262302100L;

	public SDRExceptionLicense(String s) {
		super(s);
	}

}
