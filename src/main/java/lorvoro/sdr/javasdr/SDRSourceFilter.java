/*
 * Lets a source filter forward tuner commands without resending unchanged values. queueCommand
 * checks the command against the driver's list of codes and skips a value equal to the last one
 * stored in sent. It then calls the sendCommand hook, which does nothing here and is overridden by
 * concrete sources. The COMMAND codes are matched by number, so a driver list of plain ints works
 * with these constants.
 */
package lorvoro.sdr.javasdr;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lorvoro.sdr.javasdr.exceptions.SDRException;

/**
 * A filter that brings samples into the chain. The tuner commands it accepts come from the
 * driver's list of supported command codes, or the default rtl_tcp set where that list is null.
 */
abstract class SDRSourceFilter extends SDRFilter {

	enum COMMAND {
		TCP_SET_FREQ(0x01), TCP_SET_SAMPLE_RATE(0x02), TCP_SET_GAIN_MODE(0x03), TCP_SET_GAIN(0x04),
		TCP_SET_FREQ_CORRECTION(0x05), TCP_SET_IF_TUNER_GAIN(0x06), TCP_SET_TEST_MODE(0x07),
		TCP_SET_AGC_MODE(0x08), TCP_SET_DIRECT_SAMPLING(0x09), TCP_SET_OFFSET_TUNING(0x0a),
		TCP_SET_RTL_XTAL(0x0b), TCP_SET_TUNER_XTAL(0x0c), TCP_SET_TUNER_GAIN_BY_ID(0x0d),
		// extension codes of this project, understood by the driver app and the stand-in
		TCP_ANDROID_EXIT(0x7e), TCP_ANDROID_GAIN_BY_PERCENTAGE(0x7f), TCP_ANDROID_ENABLE_16_BIT_SIGNED(0x80),
		RSP_TCP_COMMAND_SET_ANTENNA(0x1f), RSP_TCP_COMMAND_SET_LNASTATE(0x20), RSP_TCP_COMMAND_SET_IF_GAIN_R(0x21),
		RSP_TCP_COMMAND_SET_AGC_SETPOINT(0x22), RSP_TCP_COMMAND_SET_NOTCH(0x23), RSP_TCP_COMMAND_SET_BIAST(0x24);

		/**
		 * Holds only the thirteen standard codes, so the project and RSP extensions are never
		 * accepted when the driver gives no list.
		 */
		static final List<COMMAND> DEFAULT_RTL_TCP_COMMANDS = Collections.unmodifiableList(Arrays.asList(
				TCP_SET_FREQ, TCP_SET_SAMPLE_RATE, TCP_SET_GAIN_MODE, TCP_SET_GAIN, TCP_SET_FREQ_CORRECTION,
				TCP_SET_IF_TUNER_GAIN, TCP_SET_TEST_MODE, TCP_SET_AGC_MODE, TCP_SET_DIRECT_SAMPLING,
				TCP_SET_OFFSET_TUNING, TCP_SET_RTL_XTAL, TCP_SET_TUNER_XTAL, TCP_SET_TUNER_GAIN_BY_ID));

		private final int code;

		COMMAND(int code) {
			this.code = code;
		}

		int getCode() {
			return code;
		}
	}

	private final int[] supported;
	/**
	 * Holds the last value passed to sendCommand for each command, stored only after the call
	 * returns; a send that throws leaves the old entry, so the same value is tried again next
	 * time.
	 */
	private final Map<COMMAND, Long> sent = new EnumMap<COMMAND, Long>(COMMAND.class);

	SDRSourceFilter(String name, int filterType, int[] supportedCommands) {
		super(name, filterType);
		supported = supportedCommands;
	}

	boolean isSupported(COMMAND cmd) {
		// A null list falls back to the defaults, while an empty array supports nothing.
		if (supported == null)
			return COMMAND.DEFAULT_RTL_TCP_COMMANDS.contains(cmd);
		for (int c : supported)
			if (c == cmd.getCode())
				return true;
		return false;
	}

	/**
	 * Sends a supported command to the source; unsupported ones are dropped, and so is a value
	 * equal to the last one sent for the same command unless force is set.
	 */
	void queueCommand(COMMAND cmd, long val, boolean force) throws SDRException {
		if (!isSupported(cmd))
			return;
		Long last = sent.get(cmd);
		if (!force && last != null && last == val)
			return;
		sendCommand(cmd, val);
		sent.put(cmd, val);
	}

	protected void sendCommand(COMMAND cmd, long val) throws SDRException {
	}

	/**
	 * Samples to read at a time for a buffer of buffer_ms at the given rate.
	 */
	static long calculateReadAtATime(long buffer_ms, long samplerate) {
		// The division truncates toward zero: 50 ms at 2048000 gives 102400 samples, and 1 ms at
		// 1500 gives 1.
		return buffer_ms * samplerate / 1000;
	}

	abstract long getSampleRate();

	abstract long getSupportedFequency(long freq);

	abstract boolean isInteractive();
}
