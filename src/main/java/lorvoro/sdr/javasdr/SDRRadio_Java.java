package lorvoro.sdr.javasdr;

import java.io.File;

import javax.sound.sampled.LineUnavailableException;

import lorvoro.sdr.javasdr.exceptions.SDRException;

public class SDRRadio_Java extends SDRRadio {

	@Override
	protected SDRFilter createAudioSink(String name) throws SDRException {
		try {
			// The audio sink runs at 32000 Hz.
			return new SDRFilter_ctojavaAudio(name, 32000);
		} catch (LineUnavailableException e) {
			throw new SDRException(e);
		}
	}

	/**
	 * rtl_tcp's own commands and the gain in percent that the window's gain slider sends (an
	 * rtl_tcp server ignores a command it does not know).
	 */
	private static final int[] RTL_TCP_COMMANDS = new int[SDRSourceFilter.COMMAND.DEFAULT_RTL_TCP_COMMANDS.size() + 1];
	static {
		int i = 0;
		for (SDRSourceFilter.COMMAND c : SDRSourceFilter.COMMAND.DEFAULT_RTL_TCP_COMMANDS)
			RTL_TCP_COMMANDS[i++] = c.getCode();
		RTL_TCP_COMMANDS[i] = SDRSourceFilter.COMMAND.TCP_ANDROID_GAIN_BY_PERCENTAGE.getCode();
	}

	/**
	 * This only delegates to the base class; startFromIP adds the commands the rtl_tcp server takes.
	 */
	@Override
	public void startFromFile(File filename) throws Exception {
		super.startFromFile(filename);
	}

	public void startFromIP(String ip, int port, long samplerate) throws SDRException {
		super.startFromIP(ip, port, samplerate, RTL_TCP_COMMANDS);
	}

	@Override
	protected SDRFilter_Wavrecorder createAudioRecorder(String name, long samplerate) throws SDRException {
		return new SDRFilter_Wavrecorder_Java(name, samplerate);
	}
}
