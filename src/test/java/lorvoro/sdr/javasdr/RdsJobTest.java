/*
 * Builds a 12-second IQ recording with two FM carriers and plays it through a TestRadio. A client
 * listening for RDS_EVENT and STOPPED checks the decoded station text, the sync reports and the
 * constellation frame stream. The client callback appends one [reason, inSync] pair per event and
 * keeps the latest RdsData, both under the events lock, and count and station read them from the
 * test thread under that same lock. The client is registered before playback starts, and
 * modulation, width and VFO are set after it. The test then turns the constellation rate on and
 * off, and retunes to the carrier without RDS to check that sync is not regained.
 */
package lorvoro.sdr.javasdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import lorvoro.localization.DefaultTranslator;
import lorvoro.localization.TranslatorJava;
import lorvoro.sdr.javasdr.rds.RdsAf;
import lorvoro.sdr.javasdr.rds.RdsData;
import lorvoro.tools.MessageClient;

/**
 * The RDS job through SDRRadio's messages, from an IQ WAV made here at 512000 samples/s: a WFM
 * station at -100 kHz carries RdsDemodulatorTest's groups, one at +100 kHz has none.
 */
public class RdsJobTest {
	/**
	 * The last check expects no STOPPED event, so the 12 s recording has to outlast every wait in
	 * the test.
	 */
	private static final int RATE = 512000, SECONDS = 12;

	/** RDS_EVENT reasons with the sync state at that moment, and the last RdsData. */
	private final List<long[]> events = new ArrayList<long[]>();
	private RdsData data;
	/**
	 * STOPPED is logged with reason -1, so count(-1, -1) counts how often playback ended.
	 */
	private final MessageClient<SDRMessage> client = new MessageClient<SDRMessage>(SDRMessage.RDS_EVENT, SDRMessage.STOPPED) {
		@Override
		protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
			synchronized (events) {
				if (msg == SDRMessage.STOPPED) {
					events.add(new long[] { -1, 0 });
					return;
				}
				// The message object is cast to RdsData on every RDS_EVENT and the last one
				// received is kept for station() to read.
				data = (RdsData) obj;
				// val1 is the event reason; the sync flag is sampled when the event is delivered,
				// so later changes do not alter earlier entries.
				events.add(new long[] { val1, data.isInSync() ? 1 : 0 });
			}
		}
	};

	private static void write(File iq) throws Exception {
		// mpx gives one float per output sample at RATE, so rds.length sets how many IQ samples
		// are written.
		final float[] rds = RdsDemodulatorTest.mpx(RATE, SECONDS, RdsDemodulatorTest.groups());
		// A fixed seed makes the noise, and so the decode, the same on every run.
		final Random noise = new Random(3);
		// Running phases of the two carriers, kept in an array so the lambda can advance them
		// sample by sample.
		final double[] p = new double[2];
		TestRadio.writeIq(iq, RATE, rds.length, (i, out) -> {
			final double t = (double) i / RATE;
			// Carrier at -100 kHz, frequency-modulated by the MPX samples at 30 kHz per unit.
			p[0] += 2 * Math.PI * (-100000 + 30000 * rds[i]) / RATE;
			// Carrier at +100 kHz carrying a 19 kHz pilot at 3 kHz deviation and a 1 kHz tone at
			// 15 kHz deviation, with no RDS in its modulation.
			p[1] += 2 * Math.PI * (100000 + 3000 * Math.sin(2 * Math.PI * 19000 * t) + 15000 * Math.sin(2 * Math.PI * 1000 * t)) / RATE;
			// Each carrier has amplitude 0.3, so their sum peaks at 0.6 before Gaussian noise of
			// standard deviation 0.005 is added.
			out[0] = 0.3 * (Math.cos(p[0]) + Math.cos(p[1])) + 0.005 * noise.nextGaussian();
			out[1] = 0.3 * (Math.sin(p[0]) + Math.sin(p[1])) + 0.005 * noise.nextGaussian();
		});
	}

	/**
	 * inSync below zero matches either sync state; otherwise only entries whose flag equals it are
	 * counted.
	 */
	private int count(long reason, long inSync) {
		int n = 0;
		synchronized (events) {
			for (long[] e : events) {
				n += e[0] == reason && (inSync < 0 || e[1] == inSync) ? 1 : 0;
			}
		}
		return n;
	}

	/** The decoded station, as the RDS dialog and labels show it. */
	private String station() {
		synchronized (events) {
			if (data == null) {
				return null;
			}
			// Holds the RdsData's own monitor as well while its fields are read.
			synchronized (data) {
				final Calendar ct = data.getCT();
				// Fields are joined with '|'. The month gets +1 because Calendar.MONTH starts at
				// 0, and a missing RT or CT appends the text null.
				final StringBuilder s = new StringBuilder(Integer.toHexString(data.getPI())).append('|').append(data.getPS()).append('|')
						.append(data.getRT() == null ? null : data.getRT().trim()).append('|')
						.append(ct == null ? null : ct.get(Calendar.DAY_OF_MONTH) + "." + (ct.get(Calendar.MONTH) + 1) + "." + ct.get(Calendar.YEAR) + " "
								+ ct.get(Calendar.HOUR_OF_DAY) + ":" + ct.get(Calendar.MINUTE) + " " + ct.getTimeZone().getID())
						.append('|');
				for (RdsAf.Transmitter tr : data.getAf().getTransmitters()) {
					for (RdsAf.Frequency f : tr.getFrequencies()) {
						// Each frequency is divided by 100000, so 97500000 Hz is written as 975.
						s.append(f.getFreqHz() / 100000).append(' ');
					}
				}
				// The last field is true when getQuality() is 5 or less.
				return s.append('|').append(data.getQuality() <= 5).toString();
			}
		}
	}

	@Test
	public void rdsOfAStationThroughTheRadio() throws Exception {
		DefaultTranslator.setDefaultTranslator(new TranslatorJava());
		final File iq = File.createTempFile("rds", ".wav");
		final SDRRadio radio = new TestRadio(iq.getParentFile());
		try {
			// The client is registered before startFromFile, so no early event is missed.
			write(iq);
			radio.registerClient(client);
			radio.startFromFile(iq);
			client.sendMessageToServer(SDRMessage.MODULATION, 0, 0, SDRRadio.MODULATION.FM);
			// A 120 kHz low-pass keeps the station at -100 kHz; the other carrier is 200 kHz away.
			client.sendMessageToServer(SDRMessage.BASEBAND_LP_WIDTH, 120000, 0, null);
			client.sendMessageToServer(SDRMessage.VFO_FREQ, -100000, 0, null);
			final String expected = "d3c2|RDS TEST|Radio text from the RDS test|15.3.2024 11:30 GMT+01:00|975 995 1025 |true";
			// Polls every 100 ms for up to about 10 s. It stops early once the expected text is
			// decoded or once playback has stopped.
			for (int w = 0; w < 100 && !expected.equals(station()) && count(-1, -1) == 0; w++) {
				Thread.sleep(100);
			}
			assertEquals(expected, station());
			assertTrue(count(RdsData.RDS_EVENT_STATUS_CHANGED, 1) > 0);

			// constellation frames only while a rate is set
			assertEquals(0, count(RdsData.RDS_EVENT_CONSTELLATION_DATAPOINT, -1));
			// At 10 frames per second for 1 s about 10 frames are expected, and the check below
			// allows 5 to 15.
			client.sendMessageToServer(SDRMessage.RDS_CONSTELLATION_FPS, 10, 0, null);
			Thread.sleep(1000);
			client.sendMessageToServer(SDRMessage.RDS_CONSTELLATION_FPS, 0, 0, null);
			// The 300 ms pause lets frames still in flight arrive before they are counted.
			Thread.sleep(300);
			final int frames = count(RdsData.RDS_EVENT_CONSTELLATION_DATAPOINT, -1);
			assertTrue(frames + " frames", frames >= 5 && frames <= 15);
			// Locks the constellation buffer so size and points are read from the same frame.
			synchronized (data.getConstellation()) {
				final int[] points = data.getConstellation().getData();
				// The size counts ints at two per point, so this is 119 points.
				assertEquals(2 * 119, data.getConstellation().getSize());
				long x = 0;
				for (int i = 0; i < points.length; i += 2) {
					assertTrue(Math.abs(points[i]) <= 32767 && Math.abs(points[i + 1]) <= 32767);
					x += Math.abs(points[i]);
				}
				// The mean absolute x over the 119 points has to be above 8000, so the points are
				// spread well away from the origin.
				assertTrue(x / 119 > 8000);
			}
			Thread.sleep(500);
			// No frame may arrive once the rate is back at 0.
			assertEquals(frames, count(RdsData.RDS_EVENT_CONSTELLATION_DATAPOINT, -1));

			// the station without RDS: sync lost on retune and never regained
			final int syncs = count(RdsData.RDS_EVENT_STATUS_CHANGED, 1);
			client.sendMessageToServer(SDRMessage.VFO_FREQ, 100000, 0, null);
			// The 2.5 s gives the decoder time to report sync again; the count of in-sync status
			// changes must stay the same.
			Thread.sleep(2500);
			assertEquals(syncs, count(RdsData.RDS_EVENT_STATUS_CHANGED, 1));
			assertFalse(data.isInSync());
			// No STOPPED was logged, so the absence of sync is not caused by playback ending.
			assertEquals(0, count(-1, -1));
		} finally {
			// The engine is stopped and the WAV is deleted even when an assertion fails.
			radio.sdr.stop();
			iq.delete();
		}
	}
}
