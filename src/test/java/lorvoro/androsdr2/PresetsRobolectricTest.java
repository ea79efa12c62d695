/*
 * Works the presets bar and the category menu as a user would: jumping to frequencies; adding,
 * tuning, renaming, deleting, exporting and importing presets; and adding, renaming and deleting
 * categories. Helpers set and read the tuned frequency through the jump dialog, and pick category
 * menu items by their distance from the end, since the categories come first and their count
 * varies. Restarting the system checks what survives, and a hand-built activity presses presets
 * before the radio answers.
 */
package lorvoro.androsdr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import lorvoro.tools.gui.SDRPresetButton;
import lorvoro.tools.gui.dialogs.DialogYesNo;

/** Job 14: presets and categories; the last category and the settings survive a restart. */
@RunWith(RobolectricTestRunner.class)
public class PresetsRobolectricTest {
	private AndroidSystem sys = new AndroidSystem();
	/**
	 * The main activity the helpers act on, so every test must set it before calling them.
	 */
	private FragmentActivity a;

	@After
	public void close() {
		sys.close();
	}

	@Test
	public void presetsAddTuneRenameDeleteExportImport() throws Exception {
		a = sys.launch().get();
		LinearLayout place = addPreset("Radio A");
		SDRPresetButton preset = (SDRPresetButton)place.getChildAt(0);
		assertEquals("Radio A", preset.getText().toString());
		// The preset was saved at 100.2 MHz; jumping to 90 first proves that the click tunes back.
		jump("90");
		preset.performClick();
		sys.pump();
		assertEquals("100.2", shownFrequency());

		preset.performLongClick();
		sys.pump();
		sys.chooseItem(a, 1); // rename
		sys.typeAndOk(a, "Radio B");
		assertEquals("Radio B", ((Button)place.getChildAt(0)).getText().toString());

		categoryMenu(-2); // export all
		assertTrue(ShadowToast.getTextOfLatestToast().contains("SDRTouchPresets.xml"));
		// importing would overwrite "Radio B": the app asks first
		categoryMenu(-1);
		assertTrue(AndroidSystem.dialog(a) instanceof DialogYesNo);
		yes();
		// The imported file holds "Radio B", so after the overwrite there is still one preset plus
		// "+".
		assertEquals(2, place.getChildCount());
		// the overwritten preset keeps its place: a second export shows its order
		categoryMenu(-2);
		// The second export is answered with yes, since a dialog asks before it goes on.
		yes();
		assertTrue(new String(Files.readAllBytes(presetsFile().toPath())).contains("order=\"1\""));
		((Button)place.getChildAt(0)).performLongClick();
		sys.pump();
		sys.chooseItem(a, 2); // delete
		yes();
		assertEquals(1, place.getChildCount());
		// With the only preset deleted, importing the exported file brings "Radio B" back.
		categoryMenu(-1); // import
		assertEquals("Radio B", ((Button)place.getChildAt(0)).getText().toString());
	}

	@Test
	public void aPresetTunesBackWithTheConverterOffsetItWasSavedWith() throws Exception {
		a = sys.launch().get();
		a.findViewById(R.id.offsetbtn).performClick();
		sys.pump();
		// A converter offset of 125 is typed into the offset dialog, then the preset is saved at
		// 226.5. Jumping to 200 and clicking the preset must show 226.5 again, so the offset saved
		// with the preset is applied on the way back.
		sys.typeAndOk(a, "125");
		jump("226.5");
		LinearLayout place = a.findViewById(R.id.presetsplace);
		place.getChildAt(place.getChildCount() - 1).performClick();
		sys.pump();
		sys.typeAndOk(a, "Up-converted");
		jump("200");
		place.getChildAt(0).performClick();
		sys.pump();
		assertEquals("226.5", shownFrequency());
	}

	@Test
	public void categoriesAddRenameDeleteAndTheLastOneSurvivesARestart() throws Exception {
		a = sys.launch().get();
		Button cat = a.findViewById(R.id.categorybtn);
		String root = cat.getText().toString();
		categoryMenu(-3); // add
		sys.typeAndOk(a, "News");
		assertEquals("News", cat.getText().toString());
		a.findViewById(R.id.modulation).performClick();
		sys.pump();
		sys.chooseItem(a, 2); // AM

		// the user leaves; the app and its service are started again
		sys.close();
		sys = new AndroidSystem();
		a = sys.launch().get();
		cat = a.findViewById(R.id.categorybtn);
		assertEquals("News", cat.getText().toString());
		assertEquals("AM", ((Button)a.findViewById(R.id.modulation)).getText().toString());

		categoryMenu(-5); // rename: after the categories come rename, delete, add, export, import
		sys.typeAndOk(a, "Talk");
		assertEquals("Talk", cat.getText().toString());
		categoryMenu(-4); // delete
		yes();
		// Deleting the shown category falls back to the one the button showed at start.
		assertEquals(root, cat.getText().toString());
	}

	@Test
	public void aFileCategoryUnknownHereAddsItsPresetsAndReplacesNoStoredOne() throws Exception {
		a = sys.launch().get();
		LinearLayout place = addPreset("Radio A");
		// a file from another phone: its preset id is the one "Radio A" has here
		Files.write(presetsFile().toPath(), ("<sdr_presets version=\"1\"><category id=\"7\" name=\"Away\">"
				+ "<preset id=\"1\" name=\"Radio Z\" freq=\"90000000\" centfreq=\"90000000\" offset=\"0\" order=\"1\" filter=\"100000\" dem=\"0\"/>"
				+ "</category></sdr_presets>").getBytes());
		// The import must add the file's unknown category instead of overwriting the stored preset
		// with the same id, so the shown bar still starts with "Radio A".
		categoryMenu(-1); // import
		assertEquals("Radio A", ((Button)place.getChildAt(0)).getText().toString());
	}

	@Test
	public void presetsPressedBeforeTheRadioHasAnsweredDoNotEndTheApp() throws Exception {
		a = sys.launch().get();
		LinearLayout place = addPreset("Radio A");
		sys.close();
		sys = new AndroidSystem();
		// the screen is up again, and the radio service has not answered yet
		ActivityController<SDRTouchMain> c = Robolectric.buildActivity(SDRTouchMain.class).create().start().postCreate(null).resume();
		a = c.get();
		place = a.findViewById(R.id.presetsplace);
		place.getChildAt(0).performLongClick();
		place.getChildAt(1).performClick(); // "+"
		sys.pump();
		place.getChildAt(0).performLongClick();
		sys.pump();
		// The long-click menu still opens in full, with three items, the same menu whose index 1
		// renames and index 2 deletes.
		assertEquals(3, AndroidSystem.alert(a).getListView().getCount());
		c.pause().stop().destroy();
	}

	/** Jumps to 100.2 MHz and adds a preset there under the name: "+" ends the row of presets. */
	private LinearLayout addPreset(String name) {
		jump("100.2");
		LinearLayout place = a.findViewById(R.id.presetsplace);
		place.getChildAt(place.getChildCount() - 1).performClick();
		sys.pump();
		sys.typeAndOk(a, name);
		return place;
	}

	private static File presetsFile() {
		// The public Documents folder holds SDRTouchPresets.xml, the file that export writes and
		// import reads; the tests read and write it here directly.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SDRTouchPresets.xml");
	}

	/**
	 * Opens the jump dialog and types the value in MHz, for example "100.2", then OK.
	 */
	private void jump(String mhz) {
		a.findViewById(R.id.jumpfreq).performClick();
		sys.pump();
		sys.typeAndOk(a, mhz);
	}

	/**
	 * Reads the tuned frequency from the jump dialog's text field, then dismisses the dialog
	 * without OK, so nothing is retuned.
	 */
	private String shownFrequency() {
		a.findViewById(R.id.jumpfreq).performClick();
		sys.pump();
		String shown = ((EditText)AndroidSystem.alert(a).findViewById(R.id.freq)).getText().toString();
		AndroidSystem.alert(a).dismiss();
		sys.pump();
		return shown;
	}

	/** Taps the category button and the item that many places from the end of its menu. */
	private void categoryMenu(int fromEnd) {
		a.findViewById(R.id.categorybtn).performClick();
		sys.pump();
		// Counts from the end of the menu: with N items, fromEnd -1 picks index N-1, the last item
		// (import), and -5 picks N-5 (rename).
		sys.chooseItem(a, AndroidSystem.alert(a).getListView().getCount() + fromEnd);
	}

	/**
	 * Presses the positive button of the dialog that is showing and pumps, as the yes of every
	 * confirmation here.
	 */
	private void yes() {
		AndroidSystem.alert(a).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		sys.pump();
	}
}
