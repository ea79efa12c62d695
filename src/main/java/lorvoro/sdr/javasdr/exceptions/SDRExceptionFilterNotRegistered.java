/*
 * A separate SDRException subtype carrying only text, so a handler can single out this case.
 */
package lorvoro.sdr.javasdr.exceptions;

public class SDRExceptionFilterNotRegistered extends SDRException {

	private static final long serialVersionUID = 8158616338691480797L;

	public SDRExceptionFilterNotRegistered(String text) {
		super(text);
	}

}
