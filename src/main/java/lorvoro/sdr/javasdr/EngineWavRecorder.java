/*
 * Records the blocks of a running chain into a WAV file and hands every block on unchanged.
 * setString opens the file behind 44 placeholder bytes. process turns each block into 16-bit
 * little-endian stereo frames and counts them. finish writes the real header over the placeholder
 * once the stream is closed; it is reached from the stop parameter, a new start, a write failure
 * or the engine's stop. The frame count and the rate give both the header sizes and the seconds
 * reports.
 */
package lorvoro.sdr.javasdr;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import lorvoro.localization.MagicString;
import lorvoro.sdr.javasdr.exceptions.SDRException;

/**
 * Engine side of SDRFilter_Wavrecorder (type 13): writes the blocks passing through as a 16-bit
 * stereo PCM WAV at the filter's sample rate (complex blocks as I/Q, which EngineFileSource
 * plays back; real audio as equal left and right, scaled as the audio sink hears it). Reports
 * the start, every second of recording (seconds, bytes written) and the saved file. Recording
 * needs PRO_VERSION.
 */
final class EngineWavRecorder extends EngineNode {
	private static final int HEADER = 44;

	/**
	 * rate is 32000 until PARAM_SAMPLERATE sets it; frames counts the 4-byte stereo frames of the
	 * open recording.
	 */
	private long rate = 32000, frames;
	private String fileName;
	private OutputStream out;
	/**
	 * Grows to the largest block seen and is then reused, so a steady block size allocates only
	 * once.
	 */
	private byte[] buffer = new byte[0];

	EngineWavRecorder(SDRRunnerNative runner, SDRFilter filter) {
		super(runner, filter);
	}

	@Override
	void setParam(int index, long val1, long val2, Object obj) throws SDRException {
		switch (index) {
		case SDRFilter_Wavrecorder.PARAM_SAMPLERATE:
			rate = val1;
			break;
		case SDRFilter_Wavrecorder.PARAM_STOP:
			finish();
			break;
		default:
			throw wrongParameter(index);
		}
	}

	@Override
	void setString(int index, String val, long val2) throws SDRException {
		if (index != SDRFilter_Wavrecorder.PARAM_STRING_START)
			throw wrongParameter(index);
		if (!runner.getProVersion())
			throw SDRRunnerNative.engineException(3, MagicString.EXCEPTION_NATIVE_RECORDING_KEY_NEEDED);
		// An earlier recording is saved first, so a second start never leaves a file without its
		// header.
		finish();
		try {
			out = new BufferedOutputStream(new FileOutputStream(val), 1 << 16);
			// Placeholder for the header; finish writes the real sizes here once they are known.
			out.write(new byte[HEADER]);
		} catch (IOException e) {
			out = null;
			throw SDRRunnerNative.engineException(2, MagicString.EXCEPTION_NATIVE_CANNOT_CREATE_FILE, val);
		}
		fileName = val;
		frames = 0;
		filter.onParamChanged(SDRFilter_Wavrecorder.PARAM_REC_STARTED, 0, 0, null);
	}

	@Override
	Block process(Block in) throws SDRException {
		if (out == null)
			return in;
		int n = in.count;
		if (buffer.length < n * 4)
			buffer = new byte[n * 4];
		for (int i = 0, j = 0; i < n; i++) {
			int l, r;
			if (in.complex) {
				l = toShort(in.data[2 * i], 32768f);
				r = toShort(in.data[2 * i + 1], 32768f);
			} else
				l = r = toShort(in.data[i], EngineAudioOut.SCALE);
			buffer[j++] = (byte) l;
			buffer[j++] = (byte) (l >> 8);
			buffer[j++] = (byte) r;
			buffer[j++] = (byte) (r >> 8);
		}
		try {
			out.write(buffer, 0, n * 4);
		} catch (IOException e) {
			// What was written so far is closed and saved before the error goes up.
			finish();
			throw SDRRunnerNative.engineException(2, MagicString.EXCEPTION_NATIVE_WRITING_TO_FILE_FAILED, fileName);
		}
		// Reports only when the count of whole seconds changes. At rate 32000, 31000 frames plus a
		// block of 2048 makes 33048, so second 0 becomes 1 and the report carries 1 and 44 + 33048
		// * 4 = 132236 bytes.
		long before = frames / rate;
		frames += n;
		if (frames / rate != before)
			filter.onParamChanged(SDRFilter_Wavrecorder.PARAM_SECONDS_ELAPSED, frames / rate, HEADER + frames * 4, null);
		return in;
	}

	@Override
	void stop() {
		try {
			finish();
		} catch (SDRException e) {
			runner.report(e);
		}
	}

	/**
	 * Closes the recording, if any, with the sizes in its header, and reports it saved.
	 */
	private void finish() throws SDRException {
		if (out == null)
			return;
		try {
			// Closing first flushes the buffered samples, so the later write at offset 0 replaces
			// only the 44 placeholder bytes.
			out.close();
			out = null;
			try (RandomAccessFile f = new RandomAccessFile(fileName, "rw")) {
				f.write(header(rate, frames * 4));
			}
		} catch (IOException e) {
			out = null;
			throw SDRRunnerNative.engineException(2, MagicString.EXCEPTION_NATIVE_WRITING_TO_FILE_FAILED, fileName);
		} finally {
			// Sent even when the header write failed.
			filter.onParamChanged(SDRFilter_Wavrecorder.PARAM_SAVED, 0, 0, null);
		}
	}

	/**
	 * The 44-byte header of a 16-bit stereo PCM WAV.
	 */
	static byte[] header(long rate, long dataBytes) {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(HEADER).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// Standard PCM WAV layout, little-endian. The first size is dataBytes + 36, the file
		// length less 8. Then come format 1, 2 channels, the rate, the byte rate rate * 4 (128000
		// at 32000), 4 bytes per frame and 16 bits per sample.
		b.putInt(0x46464952).putInt((int) (dataBytes + 36)).putInt(0x45564157).putInt(0x20746d66);
		b.putInt(16).putShort((short) 1).putShort((short) 2).putInt((int) rate).putInt((int) rate * 4);
		b.putShort((short) 4).putShort((short) 16).putInt(0x61746164).putInt((int) dataBytes);
		return b.array();
	}
}
