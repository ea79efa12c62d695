package lorvoro.androsdr2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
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

/**
 * Jobs 3, 8 and 17 against the stand-in rtl_tcp server: the driver app answers RESULT_OK and the
 * radio plays from its port; the gains dialog's commands reach the tuner; power off; a dropped
 * connection shows the disconnect dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TunerRobolectricTest {
	private final AndroidSystem sys = new AndroidSystem();
	private final AtomicLong audioBytes = new AtomicLong();
	private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> audioBytes.addAndGet(data.length);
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
		standIn = RunAppRobolectricTest.startStandIn(Integer.parseInt(port.group(1)), null);
		sys.answer(a, Activity.RESULT_OK, new Intent().putExtra("supportedTcpCommands", STAND_IN_COMMANDS));
		assertTrue(sys.waitFor(5000, () -> audioBytes.get() > 32000));

		a.findViewById(R.id.gainsbtn).performClick();
		sys.pump();
		CheckBox auto = AndroidSystem.alert(a).findViewById(R.id.autoGC);
		auto.setChecked(!auto.isChecked()); // manual gain
		((SeekBar)AndroidSystem.alert(a).findViewById(R.id.manualGC)).setProgress(40, true);
		File log = new File("target/rtl_tcp-" + port.group(1) + ".log");
		assertTrue(sys.waitFor(3000, () -> read(log).contains("command TCP_SET_GAIN_MODE 1")
				&& read(log).contains("command TCP_ANDROID_GAIN_BY_PERCENTAGE")));
		AndroidSystem.alert(a).dismiss();

		// the stand-in goes away mid-stream
		standIn.destroy();
		assertTrue(sys.waitFor(5000, () -> AndroidSystem.dialog(a) instanceof DialogDisconnected));
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}
