/*
 * Encodes RDS groups into a synthetic FM multiplex, runs them through RdsDemodulator, and captures
 * every parameter and constellation frame it reports. Capture forwards each report to an
 * SDRFilter_Demodulator set to FM, which passes decoded results back as RdsData, so the tests
 * check both the demodulator's raw output and the decoded PS, RT, CT and AF. The group builder,
 * the block checkword and mpx are also used by DialogRdsRobolectricTest to make its IQ file.
 */
package lorvoro.sdr.javasdr;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.rds.RDSDecoder;
import lorvoro.sdr.javasdr.rds.RdsAf;
import lorvoro.sdr.javasdr.rds.RdsData;

import org.junit.Assert;
import org.junit.Test;

/**
 * RdsDemodulator on MPX signals that the test encodes, its output read through
 * SDRFilter_Demodulator and RDSDecoder as the engine joins them.
 */
public class RdsDemodulatorTest {
	static final int PI = 0xD3C2;
	static final String PS = "RDS TEST";
	static final String RT = "Radio text from the RDS test";
	/** 15 March 2024, sent as 10:30 UTC with offset +1 h. */
	static final int MJD = 60384;
	/** AF method A: 97.5, 99.5 and 102.5 MHz. */
	static final int[] AF = { 100, 120, 150 };
	/**
	 * The offset words for blocks A to D, by block index; each is XORed into its block's
	 * checkword.
	 */
	private static final int[] OFFSETS = { 0x0FC, 0x198, 0x168, 0x1B4 };
	private static final int RATE = 256000;

	/** One cycle of groups, blocks A-D each: 4 x 0A (PS, AF), 8 x 2A (RT), 1 x 4A (CT); PTY 10. */
	static int[][] groups() {
		final List<int[]> g = new ArrayList<>();
		// AF method A: the first word holds 224 plus the count (227) above AF[0]; codes map to
		// 87.5 MHz plus 0.1 MHz per step, so 100 gives 97.5 MHz.
		final int[] af = { (224 + AF.length) << 8 | AF[0], AF[1] << 8 | AF[2] };
		for (int s = 0; s < 4; s++) {
			// Block B: group type 0A, PTY 10 at bit 5 and the segment in the low two bits; block D
			// carries two PS characters.
			g.add(new int[] { PI, 10 << 5 | s, af[s & 1], PS.charAt(2 * s) << 8 | PS.charAt(2 * s + 1) });
		}
		// "\r" ends the text, and padding to 32 characters fills the eight 4-character segments of
		// the 2A groups.
		final String rt = String.format("%-32s", RT + "\r");
		for (int s = 0; s < 8; s++) {
			g.add(new int[] { PI, 2 << 12 | 10 << 5 | s, rt.charAt(4 * s) << 8 | rt.charAt(4 * s + 1), rt.charAt(4 * s + 2) << 8 | rt.charAt(4 * s + 3) });
		}
		// 4A clock time: the top two MJD bits end block B, the low 15 go into C above the hour's
		// top bit (0 for hour 10); D holds hour 10, minute 30 and an offset of 2 half-hours.
		g.add(new int[] { PI, 4 << 12 | 10 << 5 | MJD >> 15, (MJD & 0x7FFF) << 1, 10 << 12 | 30 << 6 | 2 });
		return g.toArray(new int[0][]);
	}

	/** Remainder of info * x^10 by the RDS generator polynomial, by long division. */
	private static int check(int info) {
		long v = (long) info << 10;
		// Clears each set bit from 25 down to 10 by XORing in the shifted generator, which leaves
		// the 10-bit remainder.
		for (int i = 25; i >= 10; i--) {
			if ((v >> i & 1) != 0) {
				v ^= 0x5B9L << (i - 10);
			}
		}
		return (int) v;
	}

	/**
	 * Composite signal: pilot, a tone in L+R and L-R, a little noise and, unless groups is null,
	 * RDS sending the groups over and over (errors: {group number, block, bits flipped}).
	 */
	static float[] mpx(int rate, double seconds, int[][] groups, int[]... errors) {
		// RDS runs at 1187.5 bit/s; two spare bits keep the index (int) bits in range at the last
		// sample.
		final boolean[] level = new boolean[(int) (seconds * 1187.5) + 2];
		boolean e = false;
		for (int k = 0; k < level.length && groups != null; k++) {
			// 26 bits make a block and 104 a group, so k/104 counts groups and b picks the block
			// within one.
			final int b = k / 26 % 4, word = groups[k / 104 % groups.length][b];
			int block = word << 10 | (check(word) ^ OFFSETS[b]);
			// Each error flips bits of one block of one group number, so it affects only the first
			// pass through the cycle.
			for (int[] err : errors) {
				if (err[0] == k / 104 && err[1] == b) {
					block ^= err[2];
				}
			}
			// Differential coding: the level toggles on every 1 bit, taken from the most
			// significant bit down.
			e ^= (block >> (25 - k % 26) & 1) != 0;
			level[k] = e;
		}
		// A fixed seed makes the noise, and so each test, repeat exactly.
		final Random random = new Random(1);
		final float[] out = new float[(int) (seconds * rate)];
		for (int n = 0; n < out.length; n++) {
			final double t = (double) n / rate, bits = t * 1187.5, w = 2 * Math.PI * t;
			// One sine cycle per bit, signed by the level, gives the biphase symbols at ±0.05.
			final double rds = groups == null ? 0 : (level[(int) bits] ? 0.05 : -0.05) * Math.sin(2 * Math.PI * bits);
			// Pilot at 19 kHz, a 1 kHz tone in L+R, a 1.5 kHz tone on 38 kHz for L-R, RDS on 57
			// kHz at 1 rad of phase, and Gaussian noise.
			out[n] = (float) (0.09 * Math.sin(w * 19000) + 0.3 * Math.sin(w * 1000) + 0.2 * Math.sin(w * 1500) * Math.sin(w * 38000)
					+ rds * Math.cos(w * 57000 + 1) + 0.01 * random.nextGaussian());
		}
		return out;
	}

	/** What reaches the listener, and what RDSDecoder makes of it. */
	private static final class Capture implements RdsDemodulator.Listener, RDSDecoder.RDSDecoderCallback {
		final List<long[]> params = new ArrayList<>();
		final List<int[]> frames = new ArrayList<>();
		final SDRFilter_Demodulator filter = new SDRFilter_Demodulator("demod", RATE, 0, SDRRadio.MODULATION.FM, this);
		final RdsDemodulator rds = new RdsDemodulator(RATE, this);
		RdsData data;
		int resets;

		@Override
		public void onParam(int param, long valLong, long valLong2) {
			// Every parameter is recorded and then passed to the filter, whose decoder reports
			// back through onChanged.
			params.add(new long[] { param, valLong, valLong2 });
			try {
				filter.onParamChanged(param, valLong, valLong2, null);
			} catch (SDRException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public void onArray(int param, int[] array, int filled) {
			// Constellation frames are expected only under parameter 150; the copy keeps just the
			// filled part.
			Assert.assertEquals(150, param);
			frames.add(java.util.Arrays.copyOf(array, filled));
			try {
				filter.onIntArrayReady(array, param, filled);
			} catch (SDRException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public void onChanged(int what, RdsData obj) {
			data = obj;
			// Counts the decoder's reset events, which syncLostWithTheSignalAndOnReset checks.
			resets += what == RdsData.RDS_EVENT_RESET ? 1 : 0;
		}

		void feed(float[] mpx) {
			final float[] chunk = new float[4096];
			for (int i = 0; i < mpx.length; i += chunk.length) {
				// The last chunk may be shorter, and only its first n values are passed.
				final int n = Math.min(chunk.length, mpx.length - i);
				System.arraycopy(mpx, i, chunk, 0, n);
				rds.process(chunk, n);
			}
		}

		List<long[]> of(int param) {
			final List<long[]> l = new ArrayList<>();
			for (long[] p : params) {
				if (p[0] == param) {
					l.add(p);
				}
			}
			return l;
		}
	}

	@Test
	public void decodesGroupsPsRtCtAf() {
		final Capture c = new Capture();
		c.rds.setConstellationFps(10);
		final int[][] groups = groups();
		// one-bit and two-bit errors, corrected
		c.feed(mpx(RATE, 4, groups, new int[] { 5, 2, 1 << 13 }, new int[] { 9, 3, 3 << 4 }, new int[] { 17, 1, 1 << 20 }));

		Assert.assertEquals(1, c.of(101).size());
		Assert.assertEquals(1, c.of(101).get(0)[1]);
		Assert.assertEquals(1, c.of(102).size());
		Assert.assertEquals(PI, c.of(102).get(0)[1]);
		final List<long[]> bcd = c.of(103);
		// Four seconds is about 4750 bits, or about 45 groups, so more than 40 must come through.
		Assert.assertTrue(bcd.size() > 40);
		int expected = -1;
		for (long[] g : bcd) {
			// flags: B, C and D valid; and the groups follow the cycle
			Assert.assertEquals(7, g[2]);
			if (expected < 0) {
				// Block B is unique within the cycle, so the first group reported fixes the
				// position in it.
				while (groups[++expected][1] != (g[1] & 0xFFFF)) {
				}
			}
			final int[] want = groups[expected];
			// Parameter 103 packs block B in the low 16 bits, C above it and D from bit 32.
			Assert.assertEquals(want[1] | (long) want[2] << 16 | (long) want[3] << 32, g[1]);
			expected = (expected + 1) % groups.length;
		}
		final List<long[]> err = c.of(104);
		Assert.assertArrayEquals(new long[] { 104, 0, 46 }, err.get(err.size() - 1));

		// constellation: ten frames a second on the ±32767 scale, the carrier on the I axis
		Assert.assertTrue(c.frames.size() >= 36);
		final int[] last = c.frames.get(c.frames.size() - 1);
		Assert.assertEquals(2 * 119, last.length);
		long x = 0, y = 0;
		for (int i = 0; i < last.length; i += 2) {
			x += Math.abs(last[i]);
			y += Math.abs(last[i + 1]);
		}
		// The mean |I| lies between 12000 and 20000, and the summed |Q| is under a fifth of the
		// summed |I|.
		Assert.assertTrue(x / 119 > 12000 && x / 119 < 20000 && y * 5 < x);

		final RdsData d = c.data;
		Assert.assertTrue(d.isInSync());
		Assert.assertEquals(PI, d.getPI());
		Assert.assertEquals(0, d.getQuality());
		Assert.assertEquals(PS, d.getPS());
		Assert.assertEquals(RT, d.getRT().trim());
		final Calendar ct = d.getCT();
		// 10:30 UTC with +1 h gives 11:30 in GMT+01:00.
		Assert.assertEquals("GMT+01:00 2024-3-15 11:30", ct.getTimeZone().getID() + " " + ct.get(Calendar.YEAR) + "-"
				+ (ct.get(Calendar.MONTH) + 1) + "-" + ct.get(Calendar.DAY_OF_MONTH) + " " + ct.get(Calendar.HOUR_OF_DAY) + ":" + ct.get(Calendar.MINUTE));
		final StringBuilder afs = new StringBuilder();
		for (RdsAf.Transmitter t : d.getAf().getTransmitters()) {
			for (RdsAf.Frequency f : t.getFrequencies()) {
				afs.append(f.getFreqHz()).append(' ');
			}
		}
		Assert.assertEquals("97500000 99500000 102500000 ", afs.toString());
	}

	@Test
	public void aNewRadiotextAfterAShortOneStartsClean() {
		final Capture c = new Capture();
		// Sync and PI are given directly, so the decoder accepts the 2A groups that follow without
		// any signal.
		c.onParam(101, 1, 0);
		c.onParam(102, PI, 0);
		rt(c, 0, "Old radiotext\r  ");
		// The A/B flag changes, so nothing of the longer old text may remain.
		rt(c, 1, "New\r");
		Assert.assertEquals("New", c.data.getRT().trim());
	}

	/** The text's 2A groups, four characters each, with that A/B flag, as the receiver hands them on. */
	private static void rt(Capture c, int ab, String text) {
		for (int s = 0; s < text.length() / 4; s++) {
			// Packed as the demodulator reports parameter 103, with flags 7 for valid B, C and D.
			c.onParam(103, 2 << 12 | 10 << 5 | ab << 4 | s | (long) (text.charAt(4 * s) << 8 | text.charAt(4 * s + 1)) << 16
					| (long) (text.charAt(4 * s + 2) << 8 | text.charAt(4 * s + 3)) << 32, 7);
		}
	}

	@Test
	public void noRdsGivesNoSync() {
		final Capture c = new Capture();
		c.feed(mpx(RATE, 4, null));
		Assert.assertTrue(c.of(101).isEmpty());
		Assert.assertTrue(c.of(102).isEmpty());
		Assert.assertTrue(c.of(103).isEmpty());
		// Parameter 104's first report is 46 when no RDS is present.
		Assert.assertEquals(46, c.of(104).get(0)[1]);
		Assert.assertTrue(c.frames.isEmpty());
	}

	@Test
	public void syncLostWithTheSignalAndOnReset() {
		final Capture c = new Capture();
		final float[] rds = mpx(RATE, 2, groups());
		c.feed(rds);
		c.feed(mpx(RATE, 2, null));
		c.feed(rds);
		c.rds.reset();
		c.feed(rds);
		final StringBuilder s = new StringBuilder();
		for (long[] p : c.params) {
			if (p[0] == 101 || p[0] == 102) {
				s.append(p[0]).append('=').append(Long.toHexString(p[1])).append(' ');
			}
		}
		// Silence drops sync and its return restores it without a new PI; only reset() makes the
		// PI come again.
		Assert.assertEquals("101=1 102=d3c2 101=0 101=1 101=0 101=1 102=d3c2 ", s.toString());
		// the same station again: what was decoded stays
		Assert.assertEquals(1, c.resets);
	}
}
