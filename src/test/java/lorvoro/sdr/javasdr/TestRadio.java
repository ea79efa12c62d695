/*
 * Provides a radio for engine tests that keeps the audio it plays and writes its recordings into a
 * folder the test chooses. The audio sink appends each sample to heard under that list's lock.
 * listen then drops what came in during a settling time, waits for 8000 fresh samples and scales
 * them to floats, and tone scores them against one frequency. writeIq builds the IQ input files,
 * and MessageLog records subscribed messages so that a test can poll for one of them.
 */
package lorvoro.sdr.javasdr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.tools.MessageClient;

/**
 * What the engine's job tests share: a radio whose audio sink keeps what it hears and whose
 * recorders write into a given folder, IQ WAV files made at run time, and a client that collects
 * the radio's messages.
 */
class TestRadio extends SDRRadio {
	/**
	 * The audio rate in Hz that tone uses to turn a frequency into a phase step per sample: 1000
	 * Hz advances 2π·1000/32000 a sample.
	 */
	static final int AUDIO = 32000;

	/** Fills iq with the I and Q of sample i, each in -1..1. */
	interface Signal {
		void sample(int i, double[] iq);
	}

	/** Writes n samples of the signal as a 16-bit IQ WAV at that rate, as the baseband recorder does. */
	static void writeIq(File file, int rate, int n, Signal signal) throws IOException {
		final byte[] b = new byte[4];
		final double[] iq = new double[2];
		try (OutputStream o = new BufferedOutputStream(new FileOutputStream(file))) {
			// The data length passed to the header is 4 bytes per sample (two 16-bit values),
			// computed as a long; 256000 samples give 1024000 bytes.
			o.write(EngineWavRecorder.header(rate, n * 4L));
			for (int i = 0; i < n; i++) {
				signal.sample(i, iq);
				// Scaling by 32767 maps -1..1 onto the signed 16-bit range; values beyond ±1 are
				// not clamped, and the narrowing to short keeps only the low 16 bits.
				final short r = (short) (iq[0] * 32767), q = (short) (iq[1] * 32767);
				b[0] = (byte) r;
				b[1] = (byte) (r >> 8);
				b[2] = (byte) q;
				b[3] = (byte) (q >> 8);
				o.write(b);
			}
		}
	}

	/** Audio the sink got: the left channel of each frame. */
	final List<Short> heard = new ArrayList<Short>();
	private final File folder;

	TestRadio(File folder) {
		this.folder = folder;
	}

	@Override
	protected SDRFilter_Wavrecorder createAudioRecorder(String id, long rate) throws SDRException {
		return new SDRFilter_Wavrecorder(id, rate) {
			@Override
			File defaultFolder() {
				return folder;
			}
		};
	}

	@Override
	protected SDRFilter createAudioSink(String id) {
		return new SDRFilter_ctojava(id) {
			@Override
			protected void onIntArrayReady(int[] array, int index, int size) {
				// Appends under the lock on heard, which listen also takes to clear and copy the
				// list.
				synchronized (heard) {
					for (int i = 0; i < size; i++)
						heard.add((short) array[i]);
				}
			}
		};
	}

	/** 8000 audio samples heard after settleMs, within waitMs more. */
	float[] listen(long settleMs, int waitMs) throws InterruptedException {
		// Sleeping first and then clearing discards what the pipeline produced while starting, so
		// only settled audio is measured.
		Thread.sleep(settleMs);
		synchronized (heard) {
			heard.clear();
		}
		// Polls every 10 ms for at most waitMs/10 rounds, leaving early once 8000 samples are in;
		// 2000 ms allows 200 rounds.
		for (int w = 0; w < waitMs / 10 && heard.size() < 8000; w++)
			Thread.sleep(10);
		float[] a = new float[8000];
		synchronized (heard) {
			// Fails the test rather than reading past the end when fewer than 8000 samples
			// arrived.
			assertTrue("audio flows", heard.size() >= a.length);
			// Each sample is divided by 16384, so 16384 becomes 1.0; tone returns a ratio, so this
			// scale does not change its result.
			for (int i = 0; i < a.length; i++)
				a[i] = heard.get(i) / 16384f;
		}
		return a;
	}

	/** Share of the audio's power in a tone of that frequency (0..1). */
	static double tone(float[] a, double f) {
		// Correlates the audio with a cosine and a sine at f and sums the total power; for a pure
		// tone A·sin that fits the window, c²+s² ≈ A²N²/4 and p ≈ A²N/2, so the result is about 1.
		double c = 0, s = 0, p = 0;
		for (int i = 0; i < a.length; i++) {
			c += a[i] * Math.cos(2 * Math.PI * f * i / AUDIO);
			s += a[i] * Math.sin(2 * Math.PI * f * i / AUDIO);
			p += a[i] * a[i];
		}
		// Silent audio has p = 0 and returns 0 instead of dividing by zero.
		return p == 0 ? 0 : 2 * (c * c + s * s) / a.length / p;
	}

	/** A client that keeps the messages of the kinds it subscribes to. */
	static class MessageLog extends MessageClient<SDRMessage> {
		/**
		 * Each entry is {msg, val1, val2, obj}; the list is guarded by its own lock, which clear
		 * and find also take.
		 */
		private final List<Object[]> messages = new ArrayList<Object[]>();
		private final int waitMs;

		MessageLog(int waitMs, SDRMessage... kinds) {
			super(kinds);
			this.waitMs = waitMs;
		}

		@Override
		protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
			// Float arrays are copied so that the entry keeps the values they had on arrival, even
			// if the sender later writes into the same array.
			if (obj instanceof float[])
				obj = ((float[]) obj).clone();
			synchronized (messages) {
				messages.add(new Object[] { msg, val1, val2, obj });
			}
		}

		void clear() {
			synchronized (messages) {
				messages.clear();
			}
		}

		/** The first message of that kind (with that val1 unless null) since clear, or null. */
		Object[] find(SDRMessage msg, Long val1) {
			synchronized (messages) {
				for (Object[] m : messages)
					if (m[0] == msg && (val1 == null || val1.equals(m[1])))
						return m;
			}
			return null;
		}

		/** As find, waiting at most waitMs for it. */
		Object[] await(SDRMessage msg, Long val1) throws InterruptedException {
			// Polls every 10 ms, waitMs/10 times (1000 ms gives 100 tries), and fails the test
			// with the count of messages seen when none matched.
			for (int w = 0; w < waitMs / 10; w++) {
				Object[] m = find(msg, val1);
				if (m != null)
					return m;
				Thread.sleep(10);
			}
			fail("No " + msg + " " + val1 + " in " + messages.size() + " messages");
			return null;
		}
	}
}
