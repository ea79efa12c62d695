/*
 * Tests SDRRadio's engine end to end on a 25-second IQ WAV with FM, AM and single-sideband
 * signals, written once per class. The tests tune and demodulate, measure SNR and apply squelch,
 * find spectrum peaks, and go through the licence countdown and recording. They also read an 8-bit
 * file and check that settings survive a restart. All traffic goes through a MessageLog client: a
 * test clears it before an action and awaits the matching message after, so an older message is
 * not taken for the answer. Further tests cover FFTAutoResizer, SDRRunnerNative's rules for adding
 * filters and MessageServer's unregister callbacks, none of which plays a file.
 */
package lorvoro.sdr.javasdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lorvoro.localization.DefaultTranslator;
import lorvoro.localization.TranslatorJava;
import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionFilterDoesNotExist;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionLicense;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionNoThreadFirst;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionUnrecognizedFilter;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;
import lorvoro.sdr.javasdr.rds.RdsData;
import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageHandler;
import lorvoro.tools.MessageServer;

/**
 * The engine's job, driven through SDRRadio's messages from an IQ WAV made here: at 256000
 * samples/s, a WFM station (1 kHz tone, 15 kHz deviation) at +50 kHz, an AM station (3 kHz tone)
 * at -60 kHz and an USB signal (a 1500 Hz tone over a carrier at -20 kHz), plus noise.
 */
public class SDRRadioJobTest {
	/**
	 * At 256000 samples/s a 2048-point spectrum has bins 125 Hz wide.
	 */
	private static final int RATE = 256000;
	private static File dir, iq;

	private final TestRadio radio = new TestRadio(dir);
	/**
	 * Subscribes to every message so any reply can be awaited.
	 */
	private final TestRadio.MessageLog client = new TestRadio.MessageLog(5000, SDRMessage.values());

	@BeforeClass
	public static void makeFile() throws Exception {
		DefaultTranslator.setDefaultTranslator(new TranslatorJava());
		dir = Files.createTempDirectory("sdrjob").toFile();
		iq = new File(dir, "stations.wav");
		// A fixed seed keeps the noise, and so the measured shares and SNR, the same on every run.
		Random noise = new Random(1);
		double[] fmPhase = { 0 };
		// RATE * 25 samples is 25 s of signal.
		TestRadio.writeIq(iq, RATE, RATE * 25, (i, out) -> {
			double t = (double) i / RATE;
			// The FM phase adds 50 kHz plus 15 kHz times a 1 kHz sine per sample, so the frequency
			// swings between 35 and 65 kHz.
			fmPhase[0] += 2 * Math.PI * (50000 + 15000 * Math.sin(2 * Math.PI * 1000 * t)) / RATE;
			// The envelope 0.12 × (1 + 0.5 cos) is 50% modulation by 3 kHz on the -60 kHz carrier.
			double am = 0.12 * (1 + 0.5 * Math.cos(2 * Math.PI * 3000 * t));
			// The 0.1 tone at -18500 Hz is the single-sideband signal. Tuned to -20 kHz, USB hears
			// it 1500 Hz above; tuned to -17 kHz, LSB hears it 1500 Hz below.
			double re = 0.3 * Math.cos(fmPhase[0]) + am * Math.cos(2 * Math.PI * -60000 * t) + 0.1 * Math.cos(2 * Math.PI * -18500 * t);
			double im = 0.3 * Math.sin(fmPhase[0]) + am * Math.sin(2 * Math.PI * -60000 * t) + 0.1 * Math.sin(2 * Math.PI * -18500 * t);
			out[0] = re + 0.005 * noise.nextGaussian();
			out[1] = im + 0.005 * noise.nextGaussian();
		});
	}

	@AfterClass
	public static void removeFiles() {
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	private void send(SDRMessage msg, long val1, long val2, Object obj) {
		client.sendMessageToServer(msg, val1, val2, obj);
	}

	private Exception awaitException() throws InterruptedException {
		return (Exception) client.await(SDRMessage.EXCEPTION, null)[3];
	}

	/** 8000 audio samples after 0.4 s of settling. */
	private float[] listen() throws InterruptedException {
		return radio.listen(400, 5000);
	}

	private void tune(SDRRadio.MODULATION m, long vfo, long width) {
		send(SDRMessage.MODULATION, 0, 0, m);
		send(SDRMessage.BASEBAND_LP_WIDTH, width, 0, null);
		send(SDRMessage.VFO_FREQ, vfo, 0, null);
	}

	/**
	 * Passes when the tone's share is above 0.5, or below 0.2 when yes is false; a share between
	 * the two fails either way.
	 */
	private void hears(SDRRadio.MODULATION m, long vfo, long width, double f, boolean yes) throws InterruptedException {
		tune(m, vfo, width);
		double share = TestRadio.tone(listen(), f);
		assertTrue(m + " at " + vfo + " width " + width + ": " + f + " Hz share " + share, yes ? share > 0.5 : share < 0.2);
	}

	/** The second spectrum of that size: the first may still be scaled for the old size. */
	private float[] spectrum(int size) throws InterruptedException {
		// Each pass clears the log and waits for the next spectrum, and only frames whose val1
		// equals size are counted. It gives up after 50 spectra.
		for (int w = 0, seen = 0; w < 50; w++) {
			client.clear();
			Object[] m = client.await(SDRMessage.FFT_ARRAY_READY, null);
			// seen is only incremented when the size matches, because the && stops at the first
			// false test.
			if ((Long) m[1] == size && ++seen == 2)
				return (float[]) m[3];
		}
		fail("no spectrum of " + size);
		return null;
	}

	/** A carrier stands out of the spectrum at the bin of its frequency. */
	private static void peak(float[] s, int size, double freq) {
		// The centre bin is 0 Hz. For size 2048 and -60000 Hz: 1024 + (-60000 × 2048 / 256000) =
		// 1024 - 480 = 544.
		int bin = (int) Math.round(size / 2 + freq * size / RATE);
		float[] sorted = java.util.Arrays.copyOf(s, size);
		java.util.Arrays.sort(sorted);
		// The median of a sorted copy stands for the noise floor. The carrier's bin must be above
		// -30 dB and at least 30 dB over that floor.
		float median = sorted[size / 2];
		assertTrue("carrier at " + freq + ": " + s[bin] + " dB", s[bin] > -30 && s[bin] > median + 30);
	}

	private long snr() throws InterruptedException {
		// Waits 300 ms after a retune, then clears the log so the SNR_LEVEL taken is a new one;
		// its value comes in val1.
		Thread.sleep(300);
		client.clear();
		return (Long) client.await(SDRMessage.SNR_LEVEL, null)[1];
	}

	@Test
	public void playsListensRecordsAndStops() throws Exception {
		radio.registerClient(client);
		try {
			// startFromFile throws straight away on a missing file, with the key as the message.
			radio.startFromFile(new File(dir, "missing.wav"));
			fail();
		} catch (SDRExceptionWarning e) {
			assertEquals("EXCEPTION_FILE_DOES_NOT_EXIST", e.getMessage());
		}
		File text = new File(dir, "text.wav");
		// Plain text with no WAV header, which cannot be opened as a recording.
		Files.write(text.toPath(), "not a recording, just some text".getBytes());
		try {
			radio.startFromFile(text);
			fail();
		} catch (SDRExceptionWarning e) {
			assertEquals("EXCEPTION_FILE_CANNOT_BE_OPENED", e.getMessage());
		}

		client.clear();
		radio.startFromFile(iq);
		client.await(SDRMessage.PLAYING, 1L);
		// The spectrum countdown starts at SPECTRUM_DEMO_SECONDS when playback begins.
		client.await(SDRMessage.FFT_SECONDS_REMAIN, (long) SDRRunnerNative.SPECTRUM_DEMO_SECONDS);

		// Demodulation, tuning and width decide what is heard.
		hears(SDRRadio.MODULATION.FM, 50000, 60000, 1000, true);
		hears(SDRRadio.MODULATION.NFM, 50000, 40000, 1000, true);
		// 50 kHz from the FM centre with a 20 kHz width, the tone must not be heard.
		hears(SDRRadio.MODULATION.NFM, 100000, 20000, 1000, false);
		hears(SDRRadio.MODULATION.AM, -60000, 10000, 3000, true);
		// A 40 kHz width at -85 kHz still reaches the carrier 25 kHz away, but the 10 kHz width on
		// the next line does not.
		hears(SDRRadio.MODULATION.AM, -85000, 40000, 3000, true);
		hears(SDRRadio.MODULATION.AM, -85000, 10000, 3000, false);
		hears(SDRRadio.MODULATION.USB, -20000, 5000, 1500, true);
		hears(SDRRadio.MODULATION.LSB, -20000, 5000, 1500, false);
		hears(SDRRadio.MODULATION.LSB, -17000, 5000, 1500, true);
		// CW on the -18500 Hz tone itself must give a 600 Hz note.
		hears(SDRRadio.MODULATION.CW, -18500, 2000, 600, true);

		// SNR rises on the station; squelch mutes below its level.
		tune(SDRRadio.MODULATION.NFM, 50000, 20000);
		long onStation = snr();
		send(SDRMessage.VFO_FREQ, 100000, 0, null);
		long empty = snr();
		// The station must read above -5000 in SNR_LEVEL units, and the empty spot more than 20000
		// below it.
		assertTrue("SNR " + onStation + " on the station, " + empty + " beside", onStation > -5000 && empty < onStation - 20000);
		send(SDRMessage.SQUELCH, 1, 0, null);
		// The threshold lies halfway between the two readings. The VFO is still on the empty +100
		// kHz, so that spot falls below it and the output must be exact zeros.
		send(SDRMessage.SNR_SQUELCH_LEVEL, (onStation + empty) / 2, 0, null);
		for (float v : listen())
			assertEquals(0f, v, 0f);
		// Back on the station the SNR is above the threshold, so the tone passes again.
		send(SDRMessage.VFO_FREQ, 50000, 0, null);
		assertTrue(TestRadio.tone(listen(), 1000) > 0.5);
		send(SDRMessage.SQUELCH, 0, 0, null);

		// Spectrum: carriers at their bins, in the size asked for.
		float[] s = spectrum(2048);
		peak(s, 2048, -60000);
		peak(s, 2048, -18500);
		client.clear();
		send(SDRMessage.FFT_SIZE, 0, 0, SDRRadio.FFT_SIZE.FFT_1024);
		// The radio confirms the new FFT_SIZE with the enum as its object.
		assertEquals(SDRRadio.FFT_SIZE.FFT_1024, client.await(SDRMessage.FFT_SIZE, null)[3]);
		peak(spectrum(1024), 1024, -60000);

		// Licence: the demo counts down and stops the spectrum, not the radio.
		client.clear();
		// Writing the field directly cuts the demo to 2 s, so the countdown reaches 1 and 0
		// quickly.
		radio.sdr.spectrumDemoSecondsLeft = 2;
		client.await(SDRMessage.FFT_SECONDS_REMAIN, 1L);
		client.await(SDRMessage.FFT_SECONDS_REMAIN, 0L);
		Exception e = awaitException();
		assertTrue(e instanceof SDRExceptionLicense);
		assertEquals("EXCEPTION_NATIVE_SPECTRUM_LICENSE", e.getMessage());
		// FFT_ENABLED with val1 0 shows the spectrum was switched off. isRunning below shows the
		// radio keeps playing.
		client.await(SDRMessage.FFT_ENABLED, 0L);
		client.clear();
		send(SDRMessage.FFT_ENABLED, 1, 0, null);
		// Without the pro flag the spectrum cannot be turned back on.
		assertEquals("EXCEPTION_NATIVE_SPECTRUM_NEEDS_KEY", awaitException().getMessage());
		assertTrue(radio.sdr.isRunning());
		client.clear();
		send(SDRMessage.RECORDING_STATE, 1, SDRRadio.RECORDER_ID_AUDIO, null);
		// Recording needs the pro flag too; the recorder id goes in val2.
		assertEquals("EXCEPTION_NATIVE_RECORDING_KEY_NEEDED", awaitException().getMessage());

		// Paid: spectrum again, and recording of audio and baseband.
		send(SDRMessage.PRO_VERSION, 1, 0, null);
		send(SDRMessage.FFT_ENABLED, 1, 0, null);
		peak(spectrum(1024), 1024, -60000);
		tune(SDRRadio.MODULATION.FM, 50000, 60000);
		// 300 ms lets the FM tuning settle before recording, so the audio file starts with the
		// tone.
		Thread.sleep(300);
		send(SDRMessage.RECORDING_STATE, 1, SDRRadio.RECORDER_ID_AUDIO, null);
		send(SDRMessage.RECORDING_STATE, 1, SDRRadio.RECORDER_ID_BASEBAND, null);
		Thread.sleep(1500);
		client.clear();
		send(SDRMessage.RECORDING_STATE, 0, SDRRadio.RECORDER_ID_AUDIO, null);
		// RECORDING_STOPPED carries the path of the written file as its object.
		File audio = new File((String) client.await(SDRMessage.RECORDING_STOPPED, null)[3]);
		client.clear();
		send(SDRMessage.RECORDING_STATE, 0, SDRRadio.RECORDER_ID_BASEBAND, null);
		File baseband = new File((String) client.await(SDRMessage.RECORDING_STOPPED, null)[3]);
		client.clear();
		send(SDRMessage.STOP, 0, 0, null);
		client.await(SDRMessage.STOPPED, null);
		// STOPPED must be followed by PLAYING with val1 0.
		client.await(SDRMessage.PLAYING, 0L);

		// The audio WAV holds the tone at 32 kHz; the baseband WAV plays back to its end.
		assertEquals(TestRadio.AUDIO, new SDRFilter_FileSrc("a", new int[0], audio, 15).getSampleRate());
		byte[] wav = Files.readAllBytes(audio.toPath());
		// A 44-byte header plus 4 bytes per frame. More than 24000 frames are needed so that the
		// 8000 read from frame 16000 exist.
		assertTrue(wav.length > 44 + 4 * 24000);
		float[] a = new float[8000];
		// Starts at frame 16000. Each frame holds two little-endian shorts, and only the first is
		// kept, because the loop's b.getShort() skips the second.
		ByteBuffer b = ByteBuffer.wrap(wav, 44 + 4 * 16000, 4 * a.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < a.length; i++, b.getShort())
			a[i] = b.getShort();
		assertTrue(TestRadio.tone(a, 1000) > 0.5);
		client.clear();
		// The baseband recording played back must report 256000 samples/s, still carry the FM tone
		// and run to its end with STOPPED.
		radio.startFromFile(baseband);
		client.await(SDRMessage.PLAYING, 1L);
		client.await(SDRMessage.SAMPLERATE, (long) RATE);
		assertTrue(TestRadio.tone(listen(), 1000) > 0.5);
		client.await(SDRMessage.STOPPED, null);
	}

	@Test
	public void an8BitWavPlaysAsUnsigned() throws Exception {
		// a carrier at -60 kHz, half scale, in an 8-bit WAV: unsigned around 128, as the format has it
		File u8 = new File(dir, "u8.wav");
		Random noise = new Random(2);
		// Takes a 4-byte-per-frame header and rewrites byte rate, block align and bits per sample
		// at offset 28 to describe 2-byte frames of 8-bit samples.
		byte[] b = java.util.Arrays.copyOf(EngineWavRecorder.header(RATE, RATE * 4L), 44 + RATE * 4);
		ByteBuffer.wrap(b, 28, 8).order(ByteOrder.LITTLE_ENDIAN).putInt(RATE * 2).putShort((short) 2).putShort((short) 8);
		for (int i = 0, j = 44; j < b.length; i++) {
			double p = 2 * Math.PI * -60000 * i / RATE;
			// Unsigned 8-bit: 128 is zero and 64 is half scale, with Gaussian noise of about one
			// unit.
			b[j++] = (byte) Math.round(128 + 64 * Math.cos(p) + noise.nextGaussian());
			b[j++] = (byte) Math.round(128 + 64 * Math.sin(p) + noise.nextGaussian());
		}
		Files.write(u8.toPath(), b);
		radio.registerClient(client);
		radio.startFromFile(u8);
		client.await(SDRMessage.PLAYING, 1L);
		float[] s = spectrum(2048);
		peak(s, 2048, -60000);
		// read as signed, the samples would wrap at the midpoint: a third harmonic at +180 kHz, seen at -76 kHz
		float carrier = s[1024 - 480], harmonic = s[1024 - 608];
		assertTrue(carrier + " dB, harmonic " + harmonic + " dB", harmonic < carrier - 40);
		send(SDRMessage.STOP, 0, 0, null);
	}

	@Test
	public void theDbSpanOfASpectrumThatOnlyRises() {
		// every other value's upper half is sampled, 4 units a dB: -100 dB rising to -20 dB
		int[] raw = new int[2 * 81];
		for (int k = 0; k <= 80; k++)
			raw[2 * k] = (-400 + 4 * k) << 16;
		FFTAutoResizer span = new FFTAutoResizer(1);
		span.analyzeFFT(raw, raw.length);
		assertEquals(-100, span.min_db);
		assertEquals(-20, span.max_db);
	}

	@Test
	public void squelchAndTheConstellationRateHoldAcrossARestart() throws Exception {
		radio.registerClient(client);
		// The rate is set to 10 before playback and to 0 while playing; after the restart the 0
		// must still hold.
		send(SDRMessage.RDS_CONSTELLATION_FPS, 10, 0, null);
		radio.startFromFile(iq);
		client.await(SDRMessage.PLAYING, 1L);
		send(SDRMessage.RDS_CONSTELLATION_FPS, 0, 0, null);
		// +100 kHz holds no station, so squelch at level 0 must keep it muted after the restart.
		tune(SDRRadio.MODULATION.FM, 100000, 20000);
		send(SDRMessage.SQUELCH, 1, 0, null);
		send(SDRMessage.SNR_SQUELCH_LEVEL, 0, 0, null);
		client.clear();
		send(SDRMessage.STOP, 0, 0, null);
		client.await(SDRMessage.STOPPED, null);
		radio.startFromFile(iq);
		client.await(SDRMessage.PLAYING, 1L);
		for (float v : listen())
			assertEquals(0f, v, 0f);
		// find returns null when no RDS_EVENT with that reason was logged since the last clear.
		assertEquals(null, client.find(SDRMessage.RDS_EVENT, (long) RdsData.RDS_EVENT_CONSTELLATION_DATAPOINT));
		send(SDRMessage.STOP, 0, 0, null);
	}

	@Test
	public void runnerRefusesWhatItCannotRun() throws Exception {
		// The callbacks are stubbed out so the runner can be driven on its own.
		SDRRunnerNative runner = new SDRRunnerNative() {
			@Override
			protected void handlePlaying() {
			}

			@Override
			protected void handleStopped() {
			}

			@Override
			public void announceExceptionCaught(Exception e) {
			}
		};
		SDRFilter_Downconv down = new SDRFilter_Downconv("down", RATE, 0);
		try {
			// A filter added before any SDRFilter_Thread is refused, and the failed add leaves its
			// id at -1.
			runner.add(down);
			fail();
		} catch (SDRExceptionNoThreadFirst e) {
			assertEquals(-1, down.getId());
		}
		runner.add(new SDRFilter_Thread("thread"));
		try {
			// An anonymous SDRFilter_minmax subclass is refused as unrecognized.
			runner.add(new SDRFilter_minmax("minmax") {
				@Override
				protected void onMinMaxReady(int min, int max) {
				}
			});
			fail();
		} catch (SDRExceptionUnrecognizedFilter e) {
		}
		runner.add(down);
		// After the thread filter, the same filter is accepted and gets id 1.
		assertEquals(1, down.getId());
		try {
			runner.changeParam(0, 0, 0, 0, null);
			fail();
		} catch (SDRExceptionFilterDoesNotExist e) {
		}
		try {
			// execute fails on this chain and leaves the runner not running.
			runner.execute();
			fail();
		} catch (SDRException e) {
			assertTrue(!runner.isRunning());
		}
	}

	@Test
	public void aClientLeavingTheBusIsSeenOffOnceForEachOfItsMessages() {
		// Counts onUnregisterClient calls for each message type.
		final int[] seenOff = new int[SDRMessage.values().length];
		MessageServer<SDRMessage> bus = new MessageServer<SDRMessage>(SDRMessage.values()) {
			@Override
			protected List<MessageHandler<SDRMessage>> getAndInitHandlers() {
				List<MessageHandler<SDRMessage>> handlers = new ArrayList<MessageHandler<SDRMessage>>();
				// One handler per message type, each counting under its own msg's ordinal.
				for (SDRMessage m : SDRMessage.values())
					handlers.add(new MessageHandler<SDRMessage>(m) {
						@Override
						protected void onUnregisterClient(MessageClient<SDRMessage> c) {
							seenOff[msg.ordinal()]++;
						}
					});
				return handlers;
			}
		};
		MessageClient<SDRMessage> c = new MessageClient<SDRMessage>(SDRMessage.FFT_SIZE, SDRMessage.SQUELCH, SDRMessage.PLAYING);
		bus.registerClient(c);
		// kill must unregister the client, and only the three handlers it subscribed to are told,
		// once each.
		c.kill();
		for (SDRMessage m : SDRMessage.values())
			assertEquals(m.toString(), m == SDRMessage.FFT_SIZE || m == SDRMessage.SQUELCH || m == SDRMessage.PLAYING ? 1 : 0, seenOff[m.ordinal()]);
	}
}
