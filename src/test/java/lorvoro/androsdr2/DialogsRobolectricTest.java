/*
 * Opens each dialog from the button or menu that opens it in the app, answers it, and checks the
 * result. The help dialog's negative button starts a view intent and its neutral button opens
 * DialogInfo. The driver dialog's positive button opens a store page. The text input adds a
 * preset, and the yes/no answer decides whether that preset is deleted.
 */
package lorvoro.androsdr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lorvoro.tools.gui.dialogs.DialogDriver;
import lorvoro.tools.gui.dialogs.DialogHelp;
import lorvoro.tools.gui.dialogs.DialogInfo;
import lorvoro.tools.gui.dialogs.DialogStringInputChooser;
import lorvoro.tools.gui.dialogs.DialogYesNo;

/** The five dialogs of issue 7, each opened by the app's own caller, answer back to it. */
@RunWith(RobolectricTestRunner.class)
public class DialogsRobolectricTest {
	private final AndroidSystem sys = new AndroidSystem();

	@After
	public void close() {
		sys.close();
	}

	/**
	 * Clicks the given button of the dialog that is showing, then pumps the system so the next
	 * assertion sees what the click led to.
	 */
	private void press(FragmentActivity a, int button) {
		AndroidSystem.alert(a).getButton(button).performClick();
		sys.pump();
	}

	@Test
	public void helpShowsAboutAndThePageAndTheDriverDialogInstallsTheDriver() throws Exception {
		FragmentActivity a = sys.launch().get();
		a.findViewById(R.id.helpbtn).performClick();
		sys.pump();
		assertTrue(AndroidSystem.dialog(a) instanceof DialogHelp);
		press(a, AlertDialog.BUTTON_NEGATIVE);
		// The negative button of the help dialog leaves the app through a started activity; only
		// the intent's action is checked, not its target.
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

		a.findViewById(R.id.helpbtn).performClick();
		sys.pump();
		press(a, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(AndroidSystem.dialog(a) instanceof DialogInfo);
		// The dialog opened from help's neutral button is titled with the app name resource, not a
		// fixed text.
		assertEquals(a.getString(R.string.app_name), shadowOf(AndroidSystem.alert(a)).getTitle().toString());

		// no driver app: the driver dialog offers the driver from the links file's store
		a.findViewById(R.id.onoffbutton).performClick();
		sys.pump();
		assertTrue(AndroidSystem.dialog(a) instanceof DialogDriver);
		press(a, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=lorvoro.rtl_tcp_andro", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void textInputAndYesNoHandTheirAnswersToThePresets() throws Exception {
		FragmentActivity a = sys.launch().get();
		// Waits for the modulation button to show any text, the sign used across these tests that
		// the radio has answered, before the presets bar is touched.
		assertTrue(sys.waitFor(2000, () -> !"".equals(((Button)a.findViewById(R.id.modulation)).getText().toString())));
		ViewGroup presets = a.findViewById(R.id.presetsplace);
		// The "+" button is the last child of the presets bar, so it is found by index rather than
		// by id.
		presets.getChildAt(presets.getChildCount() - 1).performClick(); // "+"
		sys.pump();
		assertTrue(AndroidSystem.dialog(a) instanceof DialogStringInputChooser);
		sys.typeAndOk(a, "Station A");
		// Two children: the new preset at index 0 and the "+" button, still last.
		assertEquals(2, presets.getChildCount());
		Button preset = (Button)presets.getChildAt(0);
		assertEquals("Station A", preset.getText().toString());

		// delete: No keeps the preset, Yes removes it
		deletePreset(a, preset, AlertDialog.BUTTON_NEGATIVE);
		// The No answer must leave both children in place.
		assertEquals(2, presets.getChildCount());
		deletePreset(a, preset, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, presets.getChildCount());
	}

	/**
	 * Long-clicks the preset, picks index 2 of its action menu, expects a DialogYesNo and answers
	 * it with the given button, so both delete cases share one path.
	 */
	private void deletePreset(FragmentActivity a, Button preset, int answer) {
		preset.performLongClick();
		sys.pump();
		sys.chooseItem(a, 2);
		assertTrue(AndroidSystem.dialog(a) instanceof DialogYesNo);
		press(a, answer);
	}
}
