/*
 * SDRException subtype built from a message only; it has no cause constructor.
 */
package lorvoro.sdr.javasdr.exceptions;

public class SDRExceptionDisconnected  extends SDRException {

	private static final long serialVersionUID = -261170618262312101L;

	public SDRExceptionDisconnected(String s) {
		super(s);
	}

}
