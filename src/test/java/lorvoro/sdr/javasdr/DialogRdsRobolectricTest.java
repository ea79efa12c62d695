package lorvoro.sdr.javasdr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import androidx.fragment.app.FragmentActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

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
		float[] rds = RdsDemodulatorTest.mpx(RATE, 8, RdsDemodulatorTest.groups());
		try (OutputStream o = new BufferedOutputStream(new FileOutputStream(iq))) {
			o.write(EngineWavRecorder.header(RATE, rds.length * 4L));
			double p = 0;
			for (float v : rds) {
				p += 2 * Math.PI * 30000 * v / RATE;
				int r = (int)(9000 * Math.cos(p)), q = (int)(9000 * Math.sin(p));
				o.write(new byte[] {(byte)r, (byte)(r >> 8), (byte)q, (byte)(q >> 8)});
			}
		}
		FragmentActivity a = sys.launch().get();
		sys.openFile(a, iq);
		a.findViewById(R.id.advancedrds).performClick();
		sys.pump();
		assertTrue(AndroidSystem.dialog(a) instanceof DialogRds);
		assertTrue(sys.waitFor(8000, () -> AndroidSystem.dialog(a) instanceof DialogRds
				&& String.valueOf(shadowOf(AndroidSystem.alert(a)).getTitle()).matches(".*demo.*[12].*")));
		assertTrue(sys.waitFor(8000, () -> AndroidSystem.dialog(a) instanceof DialogPro));
	}
}
