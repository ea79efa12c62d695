/*
 * An SDRException subtype carrying message text alone, so handlers can tell this case apart by
 * type.
 */
package lorvoro.sdr.javasdr.exceptions;

public class SDRExceptionOnlyOneInstanceAllowed extends SDRException {

	private static final long serialVersionUID = 8890823992724892145L;

	public SDRExceptionOnlyOneInstanceAllowed(String text) {
		super(text);
	}

}
