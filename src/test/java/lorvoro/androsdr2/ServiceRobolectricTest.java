/*
 * Drives the app through the AndroidSystem helper to check the radio service's lifetime, controls
 * that span two activity instances, and the warning shown for a file that cannot be read as IQ
 * data. Each test launches activities, lets queued work run with pump, and polls with waitFor for
 * results that arrive asynchronously.
 */
package lorvoro.androsdr2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import lorvoro.tools.gui.dialogs.DialogInfo;

/**
 * Job 2: the radio service plays on while nobody is bound, stops itself after; start errors reach
 * the screen; a screen's controls stay connected while another screen comes and goes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRobolectricTest {
	/**
	 * JUnit creates a new test object for each method, so every test gets its own AndroidSystem,
	 * which close() releases afterwards.
	 */
	private final AndroidSystem sys = new AndroidSystem();

	@After
	public void close() {
		sys.close();
	}

	@Test
	public void playsOnUnboundAndStopsItselfWhenTheRadioStops() throws Exception {
		File wav = sys.fmStation(2);
		ActivityController<? extends FragmentActivity> c = sys.launch();
		sys.openFile(c.get(), wav);
		// the user leaves the screen: the radio plays on in the foreground service
		c.pause().stop().destroy();
		// Lets the callbacks queued by the teardown run before the service's shadow state is read.
		sys.pump();
		assertFalse(shadowOf(sys.service).isStoppedBySelf());
		assertFalse(shadowOf(sys.service).isForegroundStopped());
		// the file ends
		assertTrue(sys.waitFor(6000, () -> shadowOf(sys.service).isStoppedBySelf()));
	}

	@Test
	public void aSecondScreenComingAndGoingLeavesTheFirstOnesControlsConnected() throws Exception {
		FragmentActivity a = sys.launch().get();
		// a second main screen, as when a dongle is attached while the app runs, and it goes
		sys.launch().pause().stop().destroy();
		sys.pump();
		ToggleButton fft = a.findViewById(R.id.fftbtn);
		// The state before the click is recorded, so the test passes whether the button starts
		// checked or not.
		boolean on = fft.isChecked();
		fft.performClick();
		assertTrue(sys.waitFor(2000, () -> fft.isChecked() != on));
	}

	@Test
	public void aFileThatIsNoIqWavWarns() throws Exception {
		// The name ends in .wav but the content is plain text, so only the content can make the
		// app reject it.
		File text = new File(sys.app.getCacheDir(), "notes.wav");
		try (FileOutputStream o = new FileOutputStream(text)) {
			o.write("no samples here".getBytes("UTF-8"));
		}
		FragmentActivity a = sys.launch().get();
		sys.openFile(a, text);
		assertTrue(sys.waitFor(2000, () -> AndroidSystem.dialog(a) instanceof DialogInfo));
	}
}
