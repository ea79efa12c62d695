/*
 * SDRException subtype built from either a message or a wrapped cause, which callers can catch
 * apart from other SDR errors.
 */
package lorvoro.sdr.javasdr.exceptions;

public class SDRExceptionWarning  extends SDRException {

	private static final long serialVersionUID = 6729013215159515654L;

	public SDRExceptionWarning(String s) {
		super( s);
	}

	public SDRExceptionWarning(Exception e) {
		super( e);
	}
	
}
