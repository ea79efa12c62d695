/*
 * Checks the modulation chooser and the two frequency dialogs through the UI. The helpers enter
 * and shown reopen a dialog after each change and read its field back, so a value counts only if
 * the app keeps it. Every click is followed by pump, so the dialog exists before
 * AndroidSystem.alert fetches it.
 */
package lorvoro.androsdr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lorvoro.tools.gui.dialogs.DialogInfo;

/** Jobs 6 and 7: the modulation chooser, jump to a frequency, converter offset. */
@RunWith(RobolectricTestRunner.class)
public class TuningRobolectricTest {
	private final AndroidSystem sys = new AndroidSystem();

	@After
	public void close() {
		sys.close();
	}

	@Test
	public void modulationChooserSetsTheRadiosModulation() throws Exception {
		FragmentActivity a = sys.launch().get();
		Button mod = a.findViewById(R.id.modulation);
		mod.performClick();
		sys.pump();
		// WFM, NFM, AM, LSB, USB, CW, and Aerial TV, which the links file knows
		assertEquals(7, AndroidSystem.alert(a).getListView().getCount());
		// Index 2 in that order is AM, which hides the RDS button; index 0, WFM, shows it again
		// and the button reads "FM".
		sys.chooseItem(a, 2);
		assertEquals("AM", mod.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.advancedrds).getVisibility());
		mod.performClick();
		sys.pump();
		sys.chooseItem(a, 0);
		assertEquals("FM", mod.getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.advancedrds).getVisibility());
	}

	@Test
	public void jumpAndOffsetRetuneAndABadNumberWarns() throws Exception {
		FragmentActivity a = sys.launch().get();
		assertEquals("101.5", enter(a, R.id.jumpfreq, "101.5"));
		a.findViewById(R.id.jumpfreq).performClick();
		sys.pump();
		// Text that is not a number must give a warning rather than a new frequency.
		sys.typeAndOk(a, "abc");
		assertTrue(AndroidSystem.dialog(a) instanceof DialogInfo);
		// the jump dialog opened over the warning replaces it, so none is left once it closes
		assertEquals("101.5", shown(a, R.id.jumpfreq));
		assertNull(AndroidSystem.dialog(a));
		// a 125 MHz up-converter: the offset is shown on top of the tuner's frequency
		assertEquals("125.0", enter(a, R.id.offsetbtn, "125"));
		assertEquals("226.5", enter(a, R.id.jumpfreq, "226.5"));
	}

	/** Types the value into the frequency dialog that the button opens; returns what it shows then. */
	private String enter(FragmentActivity a, int button, String value) {
		a.findViewById(button).performClick();
		sys.pump();
		sys.typeAndOk(a, value);
		// The dialog is reopened, so the value checked is the one the app stored, not the one just
		// typed.
		return shown(a, button);
	}

	/** What the frequency dialog that the button opens shows; closes it again. */
	private String shown(FragmentActivity a, int button) {
		a.findViewById(button).performClick();
		sys.pump();
		String shown = ((EditText)AndroidSystem.alert(a).findViewById(R.id.freq)).getText().toString();
		AndroidSystem.alert(a).dismiss();
		// Lets the dismissal finish, so the next findViewById or alert call does not see this
		// dialog.
		sys.pump();
		return shown;
	}
}
