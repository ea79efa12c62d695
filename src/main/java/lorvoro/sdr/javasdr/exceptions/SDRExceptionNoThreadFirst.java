/*
 * A distinct SDRException subtype with only a message, so this case can be caught separately.
 */
package lorvoro.sdr.javasdr.exceptions;

public class SDRExceptionNoThreadFirst extends SDRException {
	
	private static final long serialVersionUID = 5508258359855723765L;

	public SDRExceptionNoThreadFirst(String text) {
		super(text);
	}

}
