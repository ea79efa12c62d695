/*
 * Tests the app against the rtl_tcp process from RunAppRobolectricTest.startStandIn. The first
 * test plays the part of the driver app: it reads the port from the intent the app sends, starts
 * the server on it and answers RESULT_OK; it then confirms that the gains dialog's commands appear
 * in the server's log and that killing the server brings up the disconnect dialog. The second test
 * stores two presets and checks that the scan moves past the first and stays on the second. Audio
 * is counted through the shared listener field, and close() removes it and kills the process.
 */
package lorvoro.androsdr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ToggleButton;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import lorvoro.tools.gui.dialogs.DialogDisconnected;
import lorvoro.tools.gui.dialogs.DialogInfo;

/**
 * Jobs 3, 8, 14 and 17 against the stand-in rtl_tcp server: the driver app answers RESULT_OK and
 * the radio plays from its port; the gains dialog's commands reach the tuner; a dropped connection
 * shows the disconnect dialog; the preset scan; power off.
 */
@RunWith(RobolectricTestRunner.class)
public class TunerRobolectricTest {
	private final AndroidSystem sys = new AndroidSystem();
	/**
	 * Total bytes the app has written to AudioTrack; only the first test registers the listener
	 * that feeds it.
	 */
	private final AtomicLong audioBytes = new AtomicLong();
	private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> audioBytes.addAndGet(data.length);
	/**
	 * Stays null if a test fails before starting the server, which is why close() checks it.
	 */
	private Process standIn;
	/** The commands the stand-in obeys: rtl_tcp's, the Android extensions and the RSP ones. */
	static final int[] STAND_IN_COMMANDS = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d,
			0x7e, 0x7f, 0x80, 0x1f, 0x20, 0x21, 0x22, 0x23, 0x24};

	@After
	public void close() {
		ShadowAudioTrack.removeAudioDataListener(audio);
		sys.close();
		if (standIn != null)
			standIn.destroy();
	}

	@Test
	public void driverAppAnswersOkAndGainsReachTheTuner() throws Exception {
		sys.installDriverApp();
		ShadowAudioTrack.addAudioDataListener(audio);
		FragmentActivity a = sys.launch().get();
		a.findViewById(R.id.onoffbutton).performClick();
		sys.pump();
		// the driver app starts rtl_tcp on the port it is asked for, and answers
		Intent asked = shadowOf(a).peekNextStartedActivityForResult().intent;
		Matcher port = Pattern.compile("-p (\\d+)").matcher(asked.getDataString());
		assertTrue(port.find());
		// The server can only start now, because the app picks the port.
		standIn = RunAppRobolectricTest.startStandIn(Integer.parseInt(port.group(1)), null);
		sys.answer(a, Activity.RESULT_OK, new Intent().putExtra("supportedTcpCommands", STAND_IN_COMMANDS));
		// 32000 bytes is well over a trace, so audio must be flowing from the server's samples.
		assertTrue(sys.waitFor(5000, () -> audioBytes.get() > 32000));
		ToggleButton power = a.findViewById(R.id.onoffbutton);
		assertTrue(sys.waitFor(1000, power::isChecked)); // lit while the radio plays

		a.findViewById(R.id.gainsbtn).performClick();
		sys.pump();
		CheckBox auto = AndroidSystem.alert(a).findViewById(R.id.autoGC);
		// Flipping the current value turns manual gain on whatever state was saved before.
		auto.setChecked(!auto.isChecked()); // manual gain
		((SeekBar)AndroidSystem.alert(a).findViewById(R.id.manualGC)).setProgress(40, true);
		AndroidSystem.alert(a).findViewById(R.id.ppm_right).performClick();
		((CheckBox)AndroidSystem.alert(a).findViewById(R.id.srp_biast)).toggle();
		File log = new File("target/rtl_tcp-" + port.group(1) + ".log");
		// The log is read afresh on each poll; read returns "" while the file cannot be read,
		// which keeps the condition false until the lines appear.
		assertTrue(sys.waitFor(3000, () -> read(log).contains("command TCP_SET_GAIN_MODE 1")
				&& read(log).contains("command TCP_ANDROID_GAIN_BY_PERCENTAGE 40") && read(log).contains("command TCP_SET_FREQ_CORRECTION 1")
				&& read(log).contains("command RSP_TCP_COMMAND_SET_BIAST")));
		AndroidSystem.alert(a).dismiss();

		// the stand-in goes away mid-stream
		standIn.destroy();
		assertTrue(sys.waitFor(5000, () -> AndroidSystem.dialog(a) instanceof DialogDisconnected));
		// The power button goes dark as well once the connection is lost.
		assertTrue(sys.waitFor(1000, () -> !power.isChecked()));
	}

	@Test
	public void presetScanSkipsTheQuietPresetAndStopsOnTheStation() throws Exception {
		int port;
		// Same free-port choice as in RunAppRobolectricTest, reached here by the fully qualified
		// name.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		standIn = RunAppRobolectricTest.startStandIn(port, null);
		FragmentActivity a = sys.launch().get();
		ToggleButton scan = a.findViewById(R.id.scan);
		scan.performClick();
		sys.pump();
		// the radio is off: the scan warns
		assertTrue(AndroidSystem.dialog(a) instanceof DialogInfo);
		assertFalse(scan.isChecked());

		sys.openRemote(a, "127.0.0.1:" + port);
		View surface = a.findViewById(R.id.sdrareadisplay);
		// the user shows the SNR strip and sets the squelch at -4 dB: the station is above it,
		// the noise elsewhere below
		ViewGroup buttons = (ViewGroup)a.findViewById(R.id.prefsbutton).getParent();
		// Clicks the view just before the prefs button in its parent, so this depends on the order
		// of the buttons in the layout.
		buttons.getChildAt(buttons.indexOfChild(a.findViewById(R.id.prefsbutton)) - 1).performClick();
		sys.pump();
		View strip = a.findViewById(R.id.snrdisplay);
		assertEquals(View.VISIBLE, strip.getVisibility());
		// The strip spans 36 dB, from -35 dB at the bottom to +1 dB at the top, so 5/36 of the
		// height down from the top is +1 - 5 = -4 dB.
		float y = strip.getHeight() * 5 / 36f; // the strip shows -35 dB at its foot to +1 dB at its top
		// A down and an up at the same point 50 ms apart make a tap that sets the squelch.
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, strip.getWidth() / 2f, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, strip.getWidth() / 2f, y, 0));
		sys.pump();
		for (String mhz : new String[] {"95", "100.2"}) {
			a.findViewById(R.id.jumpfreq).performClick();
			sys.pump();
			sys.typeAndOk(a, mhz);
			LinearLayout place = a.findViewById(R.id.presetsplace);
			// The last child of the presets row is clicked, and the same frequency is typed into
			// the dialog that opens, so each frequency is stored as a preset.
			place.getChildAt(place.getChildCount() - 1).performClick();
			sys.pump();
			sys.typeAndOk(a, mhz);
		}
		scan.performClick();
		sys.pump();
		assertTrue(scan.isChecked());
		// The scan has to reach 95.0 first and then move on to 100.2.
		assertTrue(sys.waitFor(10000, () -> textOf(surface).startsWith("95.0")));
		assertTrue(sys.waitFor(10000, () -> textOf(surface).startsWith("100.2")));
		// A condition that never holds makes this a plain 3 s wait, after which the scan must
		// still be parked on 100.2.
		sys.waitFor(3000, () -> false);
		assertTrue(textOf(surface).startsWith("100.2"));
		assertTrue(scan.isChecked());
		// power off: the radio stops, and the scan with it; the power button goes dark
		ToggleButton power = a.findViewById(R.id.onoffbutton);
		assertTrue(power.isChecked());
		power.performClick();
		assertTrue(sys.waitFor(3000, () -> !scan.isChecked() && !power.isChecked()));
	}

	/**
	 * Turns the checked exception from PlayRobolectricTest.vfoText into an unchecked one, so it
	 * can be called inside waitFor lambdas.
	 */
	private static String textOf(View surface) {
		try {
			return PlayRobolectricTest.vfoText(surface);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Any failure, such as a log not yet created, gives an empty string; bytes are decoded with
	 * the platform charset.
	 */
	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}
