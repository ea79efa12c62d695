/*
 * An SDRException subtype with just a message, so this case can be caught apart from others.
 */
package lorvoro.sdr.javasdr.exceptions;

public class SDRExceptionFilterDoesNotExist extends SDRException {

	private static final long serialVersionUID = 5508258359855723765L;

	public SDRExceptionFilterDoesNotExist(String text) {
		super(text);
	}

}
