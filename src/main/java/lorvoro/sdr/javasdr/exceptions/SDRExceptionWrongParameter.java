/*
 * An SDRException subtype with just message text, so callers can catch this case on its own.
 */
package lorvoro.sdr.javasdr.exceptions;

public class SDRExceptionWrongParameter extends SDRException
{
	private static final long serialVersionUID = -2737825395404316906L;

	public SDRExceptionWrongParameter(String text)
	{
		super(text);
	}
}
