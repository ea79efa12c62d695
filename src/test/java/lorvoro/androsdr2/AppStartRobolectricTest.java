/*
 * Runs a cold start end to end: the application object, the main activity with its spectrum and
 * SNR views, the first-run help dialog, the radio's modulation on the screen, and the service's
 * foreground notification. A second AndroidSystem then starts the app again, and the help dialog
 * must not come back.
 */
package lorvoro.androsdr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lorvoro.tools.gui.SDRAreaDisplay_Android;
import lorvoro.tools.gui.SDRsnrDisplay;
import lorvoro.tools.gui.dialogs.DialogHelp;

/** Jobs 1 and 2: the app starts, the main screen opens, help shows once, the service binds. */
@RunWith(RobolectricTestRunner.class)
public class AppStartRobolectricTest {
	private AndroidSystem sys;

	@After
	public void close() {
		sys.close();
	}

	@Test
	public void mainScreenOpensWithHelpOnFirstRunAndBindsTheService() throws Exception {
		sys = new AndroidSystem();
		assertTrue(sys.app instanceof SDRTouchApplication);
		FragmentActivity a = sys.launch().get();
		assertTrue(a instanceof SDRTouchMain);
		assertTrue(a.findViewById(R.id.sdrareadisplay) instanceof SDRAreaDisplay_Android);
		assertTrue(a.findViewById(R.id.snrdisplay) instanceof SDRsnrDisplay);
		assertTrue(AndroidSystem.dialog(a) instanceof DialogHelp);
		assertTrue(AndroidSystem.alert(a).isShowing());
		// the activity's clients are registered with the service's radio
		assertTrue(sys.waitFor(2000, () -> "FM".equals(((android.widget.Button)a.findViewById(R.id.modulation)).getText().toString())));
		assertNotNull(shadowOf(sys.service).getLastForegroundNotification());

		// a second start is no first run: no help
		sys.close();
		// A fresh system for the second start: the dialog lookup must now return null where the
		// first start gave DialogHelp.
		sys = new AndroidSystem();
		FragmentActivity again = sys.launch().get();
		assertEquals(null, AndroidSystem.dialog(again));
	}
}
