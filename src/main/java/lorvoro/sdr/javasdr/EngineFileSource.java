/*
 * Streams a recorded I/Q file as the chain's source. start opens the file and skips a byte offset.
 * Each read fills up to readAtATime frames, converts them to floats in -1..1 by the configured
 * type, and then waits until those samples are due at the file's rate. A short final read gives a
 * partial block. An empty read ends the stream, or throws if the file yielded no samples at all.
 */
package lorvoro.sdr.javasdr;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lorvoro.localization.MagicString;
import lorvoro.sdr.javasdr.exceptions.SDRException;

/**
 * Engine side of SDRFilter_FileSrc (type 2): plays interleaved I/Q samples of a file (float,
 * int8, int16, uint8 or uint16, little-endian) in real time at the file's sample rate, and ends
 * the chain at the end of the file.
 */
final class EngineFileSource extends EngineSource {

	private String fileName, type = "int16";
	private long skip, rate;
	private int readAtATime = 4096, bytesPerValue = 2;
	private InputStream in;
	private byte[] bytes = new byte[0];
	private final Block block = new Block();
	private boolean any;

	EngineFileSource(SDRRunnerNative runner, SDRFilter filter) {
		super(runner, filter);
	}

	@Override
	void setString(int index, String val, long val2) throws SDRException {
		switch (index) {
		case SDRFilter_FileSrc.PARAM_STRING_FILENAME:
			fileName = val;
			// val2 bytes are skipped from the start of the file on every start.
			skip = val2;
			break;
		case SDRFilter_FileSrc.PARAM_STRING_TYPE:
			if (val.equals("float"))
				bytesPerValue = 4;
			else if (val.equals("int8") || val.equals("uint8"))
				bytesPerValue = 1;
			else if (val.equals("int16") || val.equals("uint16"))
				bytesPerValue = 2;
			else
				throw SDRRunnerNative.engineException(2, MagicString.EXCEPTION_FILE_UNSUPPORTED);
			// type is stored only after its size is known, so an unsupported name leaves the
			// previous format in place.
			type = val;
			break;
		default:
			throw wrongParameter(index);
		}
	}

	@Override
	void setParam(int index, long val1, long val2, Object obj) throws SDRException {
		switch (index) {
		case SDRFilter_FileSrc.PARAM_SAMPLERATE:
			rate = val1;
			break;
		case SDRFilter_FileSrc.PARAM_READ_AT_A_TIME:
			readAtATime = (int) Math.max(1, val1);
			break;
		default:
			throw wrongParameter(index);
		}
	}

	@Override
	void start() throws SDRException {
		// Closes any stream left from an earlier run before reopening.
		stop();
		try {
			in = new BufferedInputStream(new FileInputStream(fileName), 1 << 16);
			// skip may skip less than asked, so it loops; a non-positive return ends the loop, and
			// an offset past the end then shows up as an empty first read.
			for (long left = skip; left > 0;) {
				long n = in.skip(left);
				if (n <= 0)
					break;
				left -= n;
			}
		} catch (IOException e) {
			throw SDRRunnerNative.engineException(2, MagicString.EXCEPTION_NATIVE_CANNOT_OPEN_FILE, fileName);
		}
		resetPace();
		// Cleared so that an empty first read is reported as an unplayable file, not as a normal
		// end.
		any = false;
	}

	@Override
	Block read() throws Exception {
		// A frame is one I/Q pair: 4 bytes for 16-bit types, 8 for float and 2 for 8-bit types.
		// The default 4096 int16 frames ask for 16384 bytes.
		int frame = bytesPerValue * 2, want = readAtATime * frame, got = 0;
		if (bytes.length < want)
			bytes = new byte[want];
		try {
			int n;
			// Loops because a read may return fewer bytes; it stops only when the buffer is full
			// or the stream ends.
			while (got < want && (n = in.read(bytes, got, want - got)) > 0)
				got += n;
		} catch (IOException e) {
			throw SDRRunnerNative.engineException(2, MagicString.EXCEPTION_NATIVE_FILE_IO, fileName);
		}
		// A trailing partial frame is dropped: 10 bytes of int16 give 2 frames.
		int count = got / frame;
		if (count == 0) {
			if (!any)
				throw SDRRunnerNative.engineException(2, MagicString.EXCEPTION_NATIVE_CANNOT_PLAYBACK_FILE, fileName);
			return null;
		}
		any = true;
		float[] d = block.ensure(count, true);
		byte[] b = bytes;
		int len = count << 1;
		switch (type) {
		case "int16":
			int16(b, d, len);
			break;
		case "uint16":
			for (int i = 0, j = 0; i < len; i++, j += 2)
				d[i] = (((b[j] & 0xff) | ((b[j + 1] & 0xff) << 8)) - 32768) / 32768f;
			break;
		case "int8":
			for (int i = 0; i < len; i++)
				d[i] = b[i] / 128f;
			break;
		case "uint8":
			uint8(b, d, len);
			break;
		default:
			for (int i = 0, j = 0; i < len; i++, j += 4)
				d[i] = Float.intBitsToFloat((b[j] & 0xff) | ((b[j + 1] & 0xff) << 8) | ((b[j + 2] & 0xff) << 16) | (b[j + 3] << 24));
		}
		// Waits after converting, so the block is returned when its samples are due.
		pace(count, rate);
		return block;
	}

	@Override
	void stop() {
		if (in != null)
			try {
				in.close();
			} catch (IOException e) {
			}
		in = null;
	}
}
