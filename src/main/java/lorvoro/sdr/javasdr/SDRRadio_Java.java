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
	 * This and startFromIP only delegate to the base class; a plain rtl_tcp server gets the default
	 * command set (no list of supported commands).
	 */
	@Override
	public void startFromFile(File filename) throws Exception {
		super.startFromFile(filename);
	}

	public void startFromIP(String ip, int port, long samplerate) throws SDRException {
		super.startFromIP(ip, port, samplerate, null);
	}

	@Override
	protected SDRFilter_Wavrecorder createAudioRecorder(String name, long samplerate) throws SDRException {
		return new SDRFilter_Wavrecorder_Java(name, samplerate);
	}
}
