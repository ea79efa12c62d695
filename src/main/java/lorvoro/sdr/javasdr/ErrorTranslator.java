/*
 * Turns a numeric failure code from the driver into a localized message. The codes come in two
 * ranges: exit codes 0 to 9 and libusb error codes from -1 to -12, plus -99. Access denial has its
 * own string. Every other libusb error uses one generic format string with the constant's name as
 * its argument. Any code that is not listed, including UNRECOGNIZED_ERROR, gives null, so callers
 * can try other sources for a message.
 */
package lorvoro.sdr.javasdr;

import android.content.res.Resources;

import lorvoro.androsdr2.R;

public class ErrorTranslator{
    /**
     * Exit codes are zero or positive and libusb codes are negative, so one switch covers both
     * sets without any value colliding.
     */
    private static final int EXIT_OK = 0;
    private static final int EXIT_WRONG_ARGS = 1;
    private static final int EXIT_INVALID_FD = 2;
	/**
	 * Public so that DriverLauncher can compare a result code against it and suppress the
	 * no-devices warning.
	 */
	public static final int EXIT_NO_DEVICES = 3;
	private static final int EXIT_FAILED_TO_OPEN_DEVICE = 4;
	private static final int EXIT_CANNOT_RESTART = 5;
	private static final int EXIT_CANNOT_CLOSE = 6;
	private static final int EXIT_UNKNOWN = 7;
	private static final int EXIT_SIGNAL_CAUGHT = 8;
	private static final int EXIT_NOT_ENOUGH_POWER=9;
	
	/**
	 * Libusb error values are all negative; -99 stands apart from the -1 to -12 run.
	 */
	private static final int LIBUSB_ERROR_IO=-1;
	private static final int LIBUSB_ERROR_INVALID_PARAM=-2;
	private static final int LIBUSB_ERROR_ACCESS=-3;
	private static final int LIBUSB_ERROR_NO_DEVICE=-4;
	private static final int LIBUSB_ERROR_NOT_FOUND=-5;
	private static final int LIBUSB_ERROR_BUSY=-6;
	private static final int LIBUSB_ERROR_TIMEOUT=-7;
	private static final int LIBUSB_ERROR_OVERFLOW=-8;
	private static final int LIBUSB_ERROR_PIPE=-9;
	private static final int LIBUSB_ERROR_INTERRUPTED=-10;
	private static final int LIBUSB_ERROR_NO_MEM=-11;
	private static final int LIBUSB_ERROR_NOT_SUPPORTED=-12;
	private static final int LIBUSB_ERROR_OTHER = -99;
	
	/**
	 * Used as the default when a result carries no code; it matches no case, so translation gives
	 * null.
	 */
	public static final int UNRECOGNIZED_ERROR = Integer.MAX_VALUE;
	
	
	/**
	 * The Resources argument must be non-null, since every listed case reads a string from it.
	 */
	static final String translateToString(int exit_code, Resources r){
		switch (exit_code) {
			case LIBUSB_ERROR_ACCESS:
				return r.getString(R.string.exception_LIBUSB_ERROR_ACCESS);
			case LIBUSB_ERROR_BUSY:
				// For -6 the generic resource is used as a format string and "LIBUSB_ERROR_BUSY"
				// is passed as its only argument.
				return String.format(r.getString(R.string.exception_LIBUSB_GENERIC), "LIBUSB_ERROR_BUSY");
			case LIBUSB_ERROR_INTERRUPTED:
				return String.format(r.getString(R.string.exception_LIBUSB_GENERIC), "LIBUSB_ERROR_INTERRUPTED");
			case LIBUSB_ERROR_INVALID_PARAM:
				return String.format(r.getString(R.string.exception_LIBUSB_GENERIC), "LIBUSB_ERROR_INVALID_PARAM");
			case LIBUSB_ERROR_NO_DEVICE:
				return String.format(r.getString(R.string.exception_LIBUSB_GENERIC), "LIBUSB_ERROR_NO_DEVICE");
			case LIBUSB_ERROR_NO_MEM:
				return String.format(r.getString(R.string.exception_LIBUSB_GENERIC), "LIBUSB_ERROR_NO_MEM");
			case LIBUSB_ERROR_NOT_FOUND:
				return String.format(r.getString(R.string.exception_LIBUSB_GENERIC), "LIBUSB_ERROR_NOT_FOUND");
			case LIBUSB_ERROR_NOT_SUPPORTED:
				return String.format(r.getString(R.string.exception_LIBUSB_GENERIC), "LIBUSB_ERROR_NOT_SUPPORTED");
			case LIBUSB_ERROR_OTHER:
				return String.format(r.getString(R.string.exception_LIBUSB_GENERIC), "LIBUSB_ERROR_OTHER");
			case LIBUSB_ERROR_OVERFLOW:
				return String.format(r.getString(R.string.exception_LIBUSB_GENERIC), "LIBUSB_ERROR_OVERFLOW");
			case LIBUSB_ERROR_PIPE:
				return String.format(r.getString(R.string.exception_LIBUSB_GENERIC), "LIBUSB_ERROR_PIPE");
			case LIBUSB_ERROR_TIMEOUT:
				return String.format(r.getString(R.string.exception_LIBUSB_GENERIC), "LIBUSB_ERROR_TIMEOUT");
			case LIBUSB_ERROR_IO:
				return String.format(r.getString(R.string.exception_LIBUSB_GENERIC), "LIBUSB_ERROR_IO");
			case EXIT_CANNOT_CLOSE:
				return r.getString(R.string.exception_CANNOT_CLOSE);
			case EXIT_CANNOT_RESTART:
				return r.getString(R.string.exception_CANNOT_RESTART);
			case EXIT_FAILED_TO_OPEN_DEVICE:
				return r.getString(R.string.exception_FAILED_TO_OPEN_DEVICE);
			case EXIT_INVALID_FD:
				return r.getString(R.string.exception_INVALID_FD);
			case EXIT_NO_DEVICES:
				return r.getString(R.string.exception_NO_DEVICES);
			case EXIT_NOT_ENOUGH_POWER:
				return r.getString(R.string.exception_NOT_ENOUGH_POWER);
			// EXIT_OK still maps to a message, because this method only translates and does not
			// judge success.
			case EXIT_OK:
				return r.getString(R.string.exception_OK);
			case EXIT_SIGNAL_CAUGHT:
				return r.getString(R.string.exception_SIGNAL_CAUGHT);
			case EXIT_UNKNOWN:
				return r.getString(R.string.exception_UNKNOWN);
			case EXIT_WRONG_ARGS:
				return r.getString(R.string.exception_WRONG_ARGS);
		}
		// Codes outside both sets, such as 10 or -13, reach here and give null.
		return null;
	}

}
