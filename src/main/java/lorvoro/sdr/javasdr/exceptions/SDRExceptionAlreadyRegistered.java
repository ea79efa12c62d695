/*
 * A separate SDRException subtype, so callers can catch this case alone; it carries only message
 * text.
 */
package lorvoro.sdr.javasdr.exceptions;

public class SDRExceptionAlreadyRegistered extends SDRException {

	private static final long serialVersionUID = 8158616338691480797L;

	public SDRExceptionAlreadyRegistered(String text) {
		super(text);
	}

}
