/*
 * Checked exception that carries either a message or a wrapped cause exception.
 */
package lorvoro.sdr.javasdr.exceptions;

public class SDRException  extends Exception {

	private static final long serialVersionUID = 6729013215159515654L;

	public SDRException( String s) {
		super( s);
	}

	public SDRException(Exception e) {
		super( e);
	}
	
}
