/*
 * Plays a 4-second IQ WAV with one carrier at +20 kHz through SDRRadio_Java and records audio and
 * baseband for about a second. It then checks that sound reached the file named by
 * JAVASDR_AUDIO_FILE and that both recordings land in the working folder with the right sample
 * rates and sizes. The client logs only the messages the test awaits. Any EXCEPTION received is
 * rethrown, so the test fails with the radio's own error. The input and recorded files are deleted
 * in the finally block.
 */
package lorvoro.sdr.javasdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import lorvoro.localization.DefaultTranslator;
import lorvoro.localization.TranslatorJava;

/**
 * The desktop radio as JavaSDRGUI starts it: from an IQ WAV file made here, through Java Sound's
 * "default" device (the pom points ALSA at the stand-in stubs/asound.conf, which writes the audio
 * to $JAVASDR_AUDIO_FILE), recording audio and baseband into the working folder once the test's
 * own call has set the pro licence.
 */
public class SDRRadio_JavaTest {
	private static final int RATE = 256000;
	private final TestRadio.MessageLog client = new TestRadio.MessageLog(5000, SDRMessage.PLAYING, SDRMessage.STOPPED,
			SDRMessage.EXCEPTION, SDRMessage.RECORDING_STATE, SDRMessage.RECORDING_STOPPED);

	private File stop(int recorder) throws InterruptedException {
		client.clear();
		// val2 selects the recorder. Awaiting RECORDING_STOPPED with that id as val1 returns the
		// path of the file just closed.
		client.sendMessageToServer(SDRMessage.RECORDING_STATE, 0, recorder);
		return new File((String) client.await(SDRMessage.RECORDING_STOPPED, (long) recorder)[3]);
	}

	@Test
	public void playsAFileToTheSoundDeviceAndRecordsAudioAndBaseband() throws Exception {
		DefaultTranslator.setDefaultTranslator(new TranslatorJava());
		// 4 s of a carrier at +20 kHz
		final File iq = File.createTempFile("desktop", ".wav");
		TestRadio.writeIq(iq, RATE, RATE * 4, (i, out) -> {
			final double p = 2 * Math.PI * 20000 * i / RATE;
			// Amplitude 10000 on a 32767 scale.
			out[0] = 10000.0 / 32767 * Math.cos(p);
			out[1] = 10000.0 / 32767 * Math.sin(p);
		});
		final File sound = new File(System.getenv("JAVASDR_AUDIO_FILE"));
		// Any earlier sound file is removed so its length reflects this run only.
		sound.delete();
		final SDRRadio_Java radio = new SDRRadio_Java();
		radio.registerClient(client);
		File audio = null, baseband = null;
		try {
			radio.startFromFile(iq);
			client.await(SDRMessage.PLAYING, 1L);
			client.sendMessageToServer(SDRMessage.PRO_VERSION, 1);
			client.sendMessageToServer(SDRMessage.RECORDING_STATE, 1, SDRRadio.RECORDER_ID_AUDIO);
			client.sendMessageToServer(SDRMessage.RECORDING_STATE, 1, SDRRadio.RECORDER_ID_BASEBAND);
			Thread.sleep(1000);
			audio = stop(SDRRadio.RECORDER_ID_AUDIO);
			baseband = stop(SDRRadio.RECORDER_ID_BASEBAND);
			client.sendMessageToServer(SDRMessage.STOP);
			client.await(SDRMessage.STOPPED, null);
			// Any error the radio reported is thrown here, so the test fails with it and not with
			// a later size check.
			final Object[] error = client.find(SDRMessage.EXCEPTION, null);
			if (error != null)
				throw (Exception) error[3];

			// More than 4000 bytes shows audio was written to the device.
			assertTrue("audio reached the sound device", sound.length() > 4000);
			final File here = new File(".").getCanonicalFile();
			assertEquals(here, audio.getParentFile());
			assertEquals(here, baseband.getParentFile());
			assertEquals(32000, new SDRFilter_FileSrc("a", null, audio, 15).getSampleRate());
			assertEquals(RATE, new SDRFilter_FileSrc("b", null, baseband, 15).getSampleRate());
			// 44 header bytes plus 4 per frame: over 16000 frames is over half a second at 32000
			// Hz, and the baseband likewise needs over RATE / 2 frames.
			assertTrue(audio.length() > 44 + 4 * 16000);
			assertTrue(baseband.length() > 44 + 4 * RATE / 2);
		} finally {
			iq.delete();
			if (audio != null)
				audio.delete();
			if (baseband != null)
				baseband.delete();
		}
	}
}
