/*
 * Chooses the Android sinks for the radio's chain: audio goes to SDRFilter_ctojavaAudio_Android at
 * AUDIO_SAMP_RATE, and recordings to SDRFilter_Wavrecorder_Android at the rate given.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

/**
 * The radio of the Android app: audio goes to an AudioTrack, recordings to the public recordings
 * folder.
 */
public class SDRRadio_Android extends SDRRadio {

	@Override
	protected SDRFilter createAudioSink(String name) throws SDRException {
		return new SDRFilter_ctojavaAudio_Android(name, AUDIO_SAMP_RATE);
	}

	@Override
	protected SDRFilter_Wavrecorder createAudioRecorder(String name, long samplerate) throws SDRException {
		return new SDRFilter_Wavrecorder_Android(name, samplerate);
	}
}
