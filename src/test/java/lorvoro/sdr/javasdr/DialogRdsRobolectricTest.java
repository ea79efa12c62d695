/*
 * Builds an IQ file by frequency-modulating an RDS-bearing MPX signal from RdsDemodulatorTest,
 * plays it and opens the RDS dialog. With a demo balance of 2 s stored beforehand, the first test
 * waits for the dialog title to count down while RDS is in sync, and then for the pro dialog. The
 * second test plays silence and checks that the radio keeps running with the RDS dialog still
 * open.
 */
package lorvoro.sdr.javasdr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lorvoro.androsdr2.AndroidSystem;
import lorvoro.androsdr2.R;
import lorvoro.tools.gui.dialogs.DialogPro;
import lorvoro.tools.gui.dialogs.DialogRds;

/** Job 12: the RDS dialog counts the demo down while RDS is in sync, then the pro dialog shows. */
@RunWith(RobolectricTestRunner.class)
public class DialogRdsRobolectricTest {
	/**
	 * 256 kHz, used both for the MPX signal and as the IQ file's sample rate.
	 */
	private static final int RATE = 256000;
	private final AndroidSystem sys = new AndroidSystem();

	@After
	public void close() {
		sys.close();
	}

	@Test
	public void demoCountsDownThenTheProDialogShows() throws Exception {
		// the user has 2 s of the RDS demo left from earlier
		sys.app.getSharedPreferences("DialogRds", 0).edit().putInt("secsRem", 2).commit();
		File iq = new File(sys.app.getCacheDir(), "rds.wav");
		// Eight seconds of MPX carrying the standard group cycle.
		float[] rds = RdsDemodulatorTest.mpx(RATE, 8, RdsDemodulatorTest.groups());
		double[] p = { 0 };
		TestRadio.writeIq(iq, RATE, rds.length, (i, out) -> {
			// Frequency modulation: the phase advances by 2π·30000·mpx/RATE each sample, giving 30
			// kHz deviation per unit of MPX.
			p[0] += 2 * Math.PI * 30000 * rds[i] / RATE;
			// The amplitude is 9000 on the 16-bit scale, about 0.27 of full scale.
			out[0] = 9000.0 / 32767 * Math.cos(p[0]);
			out[1] = 9000.0 / 32767 * Math.sin(p[0]);
		});
		FragmentActivity a = sys.launch().get();
		sys.openFile(a, iq);
		a.findViewById(R.id.advancedrds).performClick();
		sys.pump();
		assertTrue(AndroidSystem.dialog(a) instanceof DialogRds);
		assertTrue(sys.waitFor(8000, () -> AndroidSystem.dialog(a) instanceof DialogRds
				&& String.valueOf(shadowOf(AndroidSystem.alert(a)).getTitle()).matches(".*demo.*[12].*")));
		assertTrue(sys.waitFor(8000, () -> AndroidSystem.dialog(a) instanceof DialogPro));
	}

	@Test
	public void aSilentFilePlaysOnWithTheConstellationShown() throws Exception {
		File iq = new File(sys.app.getCacheDir(), "silent.wav");
		// 4·RATE samples give four seconds of zeros.
		TestRadio.writeIq(iq, RATE, 4 * RATE, (i, out) -> out[0] = out[1] = 0);
		FragmentActivity a = sys.launch().get();
		sys.openFile(a, iq);
		a.findViewById(R.id.advancedrds).performClick();
		ToggleButton power = a.findViewById(R.id.onoffbutton);
		assertTrue(sys.waitFor(2000, power::isChecked));
		// batches of zeros at 10 a second halve the constellation's averages to nothing in 1.4 s
		assertFalse(sys.waitFor(2500, () -> !power.isChecked()));
		assertTrue(AndroidSystem.dialog(a) instanceof DialogRds);
	}
}
