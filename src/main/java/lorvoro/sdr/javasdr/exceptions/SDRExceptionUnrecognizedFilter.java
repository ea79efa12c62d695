/*
 * A separate SDRException subtype holding only a message, which can be caught by its type.
 */
package lorvoro.sdr.javasdr.exceptions;

public class SDRExceptionUnrecognizedFilter extends SDRException {

	private static final long serialVersionUID = -7739701875698210050L;

	public SDRExceptionUnrecognizedFilter(String text) {
		super(text);
	}

}
