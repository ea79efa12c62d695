/*
 * Checks power-on. With no driver app, the on/off button opens the driver dialog. With one
 * installed, the app asks it for a result through an intent whose data has the iqsrc scheme and
 * whose package is the stub driver, and a failing answer becomes a warning dialog. Launching the
 * main activity with the device-attached action asks the driver at once, without a tap.
 */
package lorvoro.androsdr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lorvoro.tools.gui.dialogs.DialogDriver;
import lorvoro.tools.gui.dialogs.DialogInfo;

/** Jobs 3 and 4: power on through the driver app, or the driver dialog; auto start on attach. */
@RunWith(RobolectricTestRunner.class)
public class DriverRobolectricTest {
	private final AndroidSystem sys = new AndroidSystem();

	@After
	public void close() {
		sys.close();
	}

	@Test
	public void withoutADriverAppTheDriverDialogShows() throws Exception {
		FragmentActivity a = sys.launch().get();
		a.findViewById(R.id.onoffbutton).performClick();
		sys.pump();
		assertTrue(AndroidSystem.dialog(a) instanceof DialogDriver);
	}

	@Test
	public void aDriverErrorShowsAsAWarning() throws Exception {
		// Must run before launch, so the activity finds the driver app from its first start.
		sys.installDriverApp();
		FragmentActivity a = sys.launch().get();
		a.findViewById(R.id.onoffbutton).performClick();
		sys.pump();
		// Peek rather than get, so the same request is still pending when sys.answer replies to it
		// below.
		Intent asked = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals("iqsrc", asked.getData().getScheme());
		assertEquals("stub.driver", asked.getPackage());
		sys.answer(a, Activity.RESULT_CANCELED, new Intent().putExtra("detailed_exception_code", 4)); // failed to open the device
		// The warning may appear only after the result has been handled, so the test polls up to
		// 2000 ms for DialogInfo instead of checking at once.
		assertTrue(sys.waitFor(2000, () -> AndroidSystem.dialog(a) instanceof DialogInfo));
	}

	@Test
	public void pluggingInADongleStartsTheDriver() throws Exception {
		sys.installDriverApp();
		// The intent carries an explicit class, so it reaches SDRTouchMain directly. The test then
		// checks that starting with this action alone sends the iqsrc request to the driver.
		FragmentActivity a = sys.<FragmentActivity>launch(new Intent(SDRTouchMain.ACTION_SDR_DEVICE_ATTACHED).setClass(sys.app, SDRTouchMain.class)).get();
		assertEquals("iqsrc", shadowOf(a).getNextStartedActivityForResult().intent.getData().getScheme());
	}
}
