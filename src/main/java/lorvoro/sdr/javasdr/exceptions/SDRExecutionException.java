package lorvoro.sdr.javasdr.exceptions;

/**
 * An exception related to execution of the filter.
 */
public class SDRExecutionException extends Exception {
	private static final long serialVersionUID = 1173407336791349570L;

	/**
	 * Reported exception type: SDR execution.
	 */
	public final static int SDR_EXEC = 100;

	/**
	 * Reported exception type: SDR execution - no data.
	 */
	public final static int SDR_EXEC_ERR_NO_DATA = SDR_EXEC + 1;

	/**
	 * Reported exception type: SDR parameter error.
	 */
	public final static int SDR_EXEC_ERR_INVALID_PARAMETER = SDR_EXEC + 2;

	/**
	 * Reported exception type: SDR Input/Output error.
	 */
	public final static int SDR_EXEC_ERR_IO = SDR_EXEC + 3;

	/**
	 * Reported exception type: internal SDR error.
	 */
	public final static int SDR_EXEC_ERR_BUG = SDR_EXEC + 4;
	
	/**
	 * Reported exception type: SDR execution - license expired.
	 */
	public final static int SDR_EXEC_LICENSE = SDR_EXEC + 5;

	/**
	 * This class extends Exception, not SDRException, so SDRException handlers do not catch it.
	 * The codes above run from 101 to 105, and only exc_id and filter_id are kept.
	 */
	public SDRExecutionException(String text, int exc_id, int thread_id,
			int filter_id) {
		super(text);
		this.filter_id = filter_id;
		this.exc_id = exc_id;
	}

	/**
	 * Gets the ID of the filter that reported the problem.
	 */
	public final int filter_id;

	/**
	 * Gets the type of this exception.
	 */
	public final int exc_id;
}
