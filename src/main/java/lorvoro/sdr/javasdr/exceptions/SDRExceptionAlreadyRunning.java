/*
 * A distinct SDRException subtype holding only a message, which callers can catch by type.
 */
package lorvoro.sdr.javasdr.exceptions;

public class SDRExceptionAlreadyRunning extends SDRException {

	private static final long serialVersionUID = 8158616338691480797L;

	public SDRExceptionAlreadyRunning(String text) {
		super(text);
	}

}
