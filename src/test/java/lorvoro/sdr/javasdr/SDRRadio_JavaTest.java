package lorvoro.sdr.javasdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import lorvoro.localization.DefaultTranslator;
import lorvoro.localization.TranslatorJava;
import lorvoro.tools.MessageClient;

/**
 * The desktop radio as JavaSDRGUI starts it: from an IQ WAV file made here, through Java Sound's
 * "default" device (the pom points ALSA at the stand-in stubs/asound.conf, which writes the audio
 * to $JAVASDR_AUDIO_FILE), recording audio and baseband into the working folder once the test's
 * own call has set the pro licence.
 */
public class SDRRadio_JavaTest {
	private static final int RATE = 256000;
	private final List<Object[]> messages = new ArrayList<Object[]>();
	private final MessageClient<SDRMessage> client = new MessageClient<SDRMessage>(new SDRMessage[] {SDRMessage.PLAYING,
			SDRMessage.STOPPED, SDRMessage.EXCEPTION, SDRMessage.RECORDING_STATE, SDRMessage.RECORDING_STOPPED}) {
		@Override
		protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
			synchronized (messages) {
				messages.add(new Object[] {msg, val1, val2, obj});
			}
		}
	};

	/** The first message of that kind with that val1 (any, if null), within 5 s. */
	private Object[] await(SDRMessage msg, Long val1) throws InterruptedException {
		for (int w = 0; w < 500; w++) {
			synchronized (messages) {
				for (Object[] m : messages)
					if (m[0] == msg && (val1 == null || val1.equals(m[1])))
						return m;
			}
			Thread.sleep(10);
		}
		fail("No " + msg + " " + val1 + " in " + messages.size() + " messages");
		return null;
	}

	private File stop(int recorder) throws InterruptedException {
		synchronized (messages) {
			messages.clear();
		}
		client.sendMessageToServer(SDRMessage.RECORDING_STATE, 0, recorder);
		return new File((String) await(SDRMessage.RECORDING_STOPPED, (long) recorder)[3]);
	}

	@Test
	public void playsAFileToTheSoundDeviceAndRecordsAudioAndBaseband() throws Exception {
		DefaultTranslator.setDefaultTranslator(new TranslatorJava());
		// 4 s of a carrier at +20 kHz
		final File iq = File.createTempFile("desktop", ".wav");
		try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(iq)))) {
			o.write(EngineWavRecorder.header(RATE, RATE * 16L));
			for (int i = 0; i < RATE * 4; i++) {
				final double p = 2 * Math.PI * 20000 * i / RATE;
				o.writeShort(Short.reverseBytes((short) (10000 * Math.cos(p))));
				o.writeShort(Short.reverseBytes((short) (10000 * Math.sin(p))));
			}
		}
		final File sound = new File(System.getenv("JAVASDR_AUDIO_FILE"));
		sound.delete();
		final SDRRadio_Java radio = new SDRRadio_Java();
		radio.registerClient(client);
		File audio = null, baseband = null;
		try {
			radio.startFromFile(iq);
			await(SDRMessage.PLAYING, 1L);
			client.sendMessageToServer(SDRMessage.PRO_VERSION, 1);
			client.sendMessageToServer(SDRMessage.RECORDING_STATE, 1, SDRRadio.RECORDER_ID_AUDIO);
			client.sendMessageToServer(SDRMessage.RECORDING_STATE, 1, SDRRadio.RECORDER_ID_BASEBAND);
			Thread.sleep(1000);
			audio = stop(SDRRadio.RECORDER_ID_AUDIO);
			baseband = stop(SDRRadio.RECORDER_ID_BASEBAND);
			client.sendMessageToServer(SDRMessage.STOP);
			await(SDRMessage.STOPPED, null);
			synchronized (messages) {
				for (Object[] m : messages)
					if (m[0] == SDRMessage.EXCEPTION)
						throw (Exception) m[3];
			}

			assertTrue("audio reached the sound device", sound.length() > 4000);
			final File here = new File(".").getCanonicalFile();
			assertEquals(here, audio.getParentFile());
			assertEquals(here, baseband.getParentFile());
			assertEquals(32000, new SDRFilter_FileSrc("a", null, audio, 15).getSampleRate());
			assertEquals(RATE, new SDRFilter_FileSrc("b", null, baseband, 15).getSampleRate());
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
