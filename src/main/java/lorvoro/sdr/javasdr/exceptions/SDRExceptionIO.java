/*
 * An SDRException subtype holding a message only, which callers can catch on its own.
 */
package lorvoro.sdr.javasdr.exceptions;

public class SDRExceptionIO extends SDRException {

	private static final long serialVersionUID = -5423547993367730882L;

	@SuppressWarnings("javadoc")
	public SDRExceptionIO(String text) {
		super(text);
	}

}
