/*
 * Covers audio recording while an IQ file plays. With the paid flag set, recording writes a WAV
 * file whose path is announced in a toast. Without the flag, choosing audio shows DialogPro and
 * leaves the record button unchecked. Pressing buy with no store available ends in the sorry
 * toast, and the purchase state stays unpaid.
 */
package lorvoro.androsdr2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import info.welbedor.billing.payment_tools.PersistentBooleanFlag;

import lorvoro.tools.PurchaseStateSingleton;
import lorvoro.tools.gui.dialogs.DialogPro;

/** Jobs 13 and 15: recording; while unpaid it shows the licence dialog; the purchase fails politely. */
@RunWith(RobolectricTestRunner.class)
public class LicenceRobolectricTest {
	private final AndroidSystem sys = new AndroidSystem();

	@After
	public void close() {
		sys.close();
	}

	@Test
	public void withTheKeyAudioIsRecordedToAWavFile() throws Exception {
		// the test's own call marks the app paid
		new PersistentBooleanFlag("PState", sys.app, false).set(true);
		File wav = sys.fmStation(4);
		// The paid flag is written before launch, so the activity reads it as paid from its start.
		FragmentActivity a = sys.launch().get();
		sys.openFile(a, wav);
		ToggleButton rec = a.findViewById(R.id.recbtn);
		rec.performClick();
		sys.pump();
		sys.chooseItem(a, 0); // audio
		// The toggle turns checked only once recording has actually begun, which can lag the menu
		// choice, hence the poll.
		assertTrue(sys.waitFor(3000, rec::isChecked));
		// Lets recording run for about a second: the condition never holds, so waitFor just waits
		// out its timeout, and its result is ignored.
		sys.waitFor(1000, () -> false);
		rec.performClick(); // stop
		assertTrue(sys.waitFor(3000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("kHz.wav")));
		// Keeps the trailing absolute path that ends in .wav, so a toast such as "Saved /x/y.wav"
		// gives "/x/y.wav".
		String path = ShadowToast.getTextOfLatestToast().toString().replaceAll("^.*?(/\\S+\\.wav)$", "$1");
		// More than the 44-byte WAV header plus 32000 bytes, so real samples were written and not
		// just the header.
		assertTrue(new File(path).length() > 44 + 32000);
		assertFalse(rec.isChecked());
	}

	@Test
	public void recordingNeedsTheKeyAndBuyingItFailsPolitelyWithoutAStore() throws Exception {
		File wav = sys.fmStation(4);
		FragmentActivity a = sys.launch().get();
		sys.openFile(a, wav);
		ToggleButton rec = a.findViewById(R.id.recbtn);
		rec.performClick();
		sys.pump();
		sys.chooseItem(a, 0); // audio
		assertTrue(sys.waitFor(3000, () -> AndroidSystem.dialog(a) instanceof DialogPro));
		// The licence dialog must also undo the toggle's own check from the click.
		assertFalse(rec.isChecked());

		AndroidSystem.alert(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // buy
		assertTrue(sys.waitFor(3000, () -> a.getString(R.string.purchase_sorry).equals(ShadowToast.getTextOfLatestToast())));
		// A purchase that failed must not leave the shared purchase state marked as bought.
		assertFalse(PurchaseStateSingleton.PURCHASE_STATE.isPurchased());
	}
}
