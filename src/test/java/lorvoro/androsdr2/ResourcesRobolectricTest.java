/*
 * Checks the compiled resources against the code that uses them, without running the radio.
 * Layouts are inflated with the app theme, and each id the code looks up must exist with the class
 * it is cast to. The preferences screen is opened through a hand-made service binding. The
 * manifest must route the launch and device-attached intents to the main activity, the bundled
 * links must name the expected apps, and every format string must take its callers' arguments with
 * no % left over.
 */
package lorvoro.androsdr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import lorvoro.localization.DefaultTranslator;
import lorvoro.localization.MagicString;
import lorvoro.sdr.javasdr.SDRRadioService;
import lorvoro.tools.ResourcedStringBuilder;
import lorvoro.tools.gui.ConstellationDisplay;
import lorvoro.tools.gui.LabelValueLayout;
import lorvoro.tools.gui.QualityIndicator;
import lorvoro.tools.gui.SDRAreaDisplay_Android;
import lorvoro.tools.gui.SDRControlButton;
import lorvoro.tools.gui.SDRPresetButton;
import lorvoro.tools.gui.SDRsnrDisplay;
import lorvoro.tools.linking.AppStore;
import lorvoro.tools.linking.OtherApps;

/**
 * The resources that aapt makes from src/main/res, as the code uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesRobolectricTest {
	/**
	 * The application Robolectric builds from the manifest; themed wraps it in AppTheme so that
	 * views which resolve theme attributes can be inflated.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final Context themed = new ContextThemeWrapper(app, R.style.AppTheme);

	private View inflate(final int layout) {
		// Inflates with no parent, so the layout's own root view is returned rather than being
		// attached to a group.
		return LayoutInflater.from(themed).inflate(layout, null);
	}

	/** The view the code looks up is there and of the type the code casts it to. */
	private static <T> T find(final View root, final int id, final Class<T> type) {
		// A failure names the id's resource entry, so a missing view reads "freq missing" rather
		// than a bare number; the cast at the end cannot fail once isInstance has passed.
		final View v = root.findViewById(id);
		final String name = root.getResources().getResourceEntryName(id);
		assertNotNull(name + " missing", v);
		assertTrue(name + " is a " + v.getClass().getName(), type.isInstance(v));
		return type.cast(v);
	}

	@Test
	public void mainLayoutHoldsTheViewsSDRTouchMainLooksUp() {
		final View v = inflate(R.layout.activity_sdrtouch_main);
		for (final int id : new int[] { R.id.show_favs, R.id.show_menu, R.id.hide_favs, R.id.hide_menu, R.id.openbtn,
				R.id.modulation, R.id.advancedrds, R.id.jumpfreq, R.id.offsetbtn, R.id.gainsbtn, R.id.prefsbutton,
				R.id.helpbtn, R.id.categorybtn })
			find(v, id, Button.class);
		find(v, R.id.onoffbutton, ToggleButton.class);
		find(v, R.id.scan, ToggleButton.class);
		find(v, R.id.recbtn, ToggleButton.class);
		find(v, R.id.fftbtn, SDRControlButton.class);
		find(v, R.id.presets, LinearLayout.class);
		find(v, R.id.inventory, LinearLayout.class);
		find(v, R.id.presetsplace, LinearLayout.class);
		find(v, R.id.sdrareadisplay, SDRAreaDisplay_Android.class);
		find(v, R.id.snrdisplay, SDRsnrDisplay.class);
		// the SQUELCH toggle beside the FFT one
		assertEquals(2, count((ViewGroup) v, SDRControlButton.class));

		assertTrue(inflate(R.layout.button_template) instanceof Button); // the "+" of the presets bar
		assertTrue(inflate(R.layout.preset_button_template) instanceof SDRPresetButton);
	}

	/**
	 * Counts views of the given type depth first. A match is counted itself and its children are
	 * not searched, so a matching group nested inside another adds 1, not more.
	 */
	private static int count(final ViewGroup g, final Class<?> type) {
		int n = 0;
		for (int i = 0; i < g.getChildCount(); i++) {
			final View c = g.getChildAt(i);
			n += type.isInstance(c) ? 1 : c instanceof ViewGroup ? count((ViewGroup) c, type) : 0;
		}
		return n;
	}

	@Test
	public void dialogLayoutsHoldTheViewsTheirDialogsLookUp() {
		View v = inflate(R.layout.freq_sel_diag); // DialogFreqChooser
		find(v, R.id.negate, Button.class);
		find(v, R.id.freq, EditText.class);
		// rows 0, 1, 2: MHz, kHz, Hz
		assertEquals(3, find(v, R.id.frequnit, Spinner.class).getCount());

		v = inflate(R.layout.agc_diag); // DialogSettings and DiagSettingsRspHelper
		find(v, R.id.audioGCseek, SeekBar.class);
		find(v, R.id.manualGC, SeekBar.class);
		find(v, R.id.autoGC, CheckBox.class);
		find(v, R.id.manualGC_label, View.class);
		find(v, R.id.ppm_correction_label, View.class);
		// The ppm value starts at "0" in the layout, before any dialog code changes it.
		assertEquals("0", find(v, R.id.ppm_value, TextView.class).getText().toString());
		for (final int id : new int[] { R.id.ppm_left, R.id.ppm_right, R.id.ppm_fast_left, R.id.ppm_fast_right })
			find(v, id, Button.class);
		// rows 0 and 1: antenna values 5 and 6
		assertEquals(2, find(v, R.id.srp_antenna, Spinner.class).getCount());
		find(v, R.id.srp_antenna_label, View.class);
		find(v, R.id.srp_biast, CheckBox.class);

		v = inflate(R.layout.rds_diag); // DialogRdsHelper
		find(v, R.id.rds_quality_indicator, QualityIndicator.class);
		find(v, R.id.rds_constellation_display, ConstellationDisplay.class);
		for (final int id : new int[] { R.id.rds_text_QTY, R.id.rds_text_pi, R.id.rds_text_ps, R.id.rds_text_rt,
				R.id.rds_text_pty, R.id.rds_text_country, R.id.rds_text_ct })
			find(v, id, LabelValueLayout.class);
		find(v, R.id.rds_afs, TextView.class);
		find(v, R.id.rds_active_groups, TextView.class);
		// labelview_layout, inflated by LabelValueLayout into itself, shows the android:label
		final View pi = v.findViewById(R.id.rds_text_pi);
		assertEquals(app.getString(R.string.rds_txt_PI), find(pi, R.id.labelview_label, TextView.class).getText().toString());
		find(pi, R.id.labelview_value, TextView.class);
	}

	@Test
	public void preferencesScreenOpensFromMainPreferences() throws Exception {
		// Robolectric creates no service: play the system's part for the bind
		final Intent bind = new Intent(app, SDRRadioService.class);
		// The service is created by hand and its binder registered for its component, so the
		// preferences activity's bindService receives this binder.
		final SDRRadioService service = Robolectric.buildService(SDRRadioService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SDRRadioService.class), service.onBind(bind));
		// setup() drives the activity through create, start, postCreate, resume and visible, so
		// the preferences are built and bound before the lookups.
		final ActivityController<SDRPreferences> c = Robolectric.buildActivity(SDRPreferences.class).setup();
		final SDRPreferences prefs = c.get();

		// each SdrPref found its preference (assign sets the listener) and every entry value parses
		// as that SdrPref reads it (FFT_SIZE names, sample rates, direct sampling modes, steps)
		for (final String key : new String[] { "prefFftSizes", "prefSamplerate", "prefDirectSampling", "prefTuningStep" }) {
			final ListPreference p = (ListPreference) prefs.findPreference(key);
			assertNotNull(key, p.getOnPreferenceChangeListener());
			assertEquals(key, p.getEntries().length, p.getEntryValues().length);
			for (final CharSequence value : p.getEntryValues())
				p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
		}
		// Exactly three sample rates are offered in the list.
		assertEquals(3, ((ListPreference) prefs.findPreference("prefSamplerate")).getEntryValues().length);
		final Preference width = prefs.findPreference("pref_bandwidthSize");
		assertTrue(width instanceof EditTextPreference);
		assertNotNull(width.getOnPreferenceChangeListener());
		assertTrue(prefs.findPreference(SDRPreferences.KEY_PREF_FILTER_WIDTH_ON_LONG_CLICK) instanceof CheckBoxPreference);
		// Torn down in reverse order: first the activity, then the service it was bound to.
		c.pause().stop().destroy();
		service.onDestroy();
	}

	@Test
	public void manifestAndLinksDeclareTheAppAsItsCodeUsesThem() throws Exception {
		assertTrue(app instanceof SDRTouchApplication);
		final PackageManager pm = app.getPackageManager();
		assertEquals(SDRTouchMain.class.getName(), pm.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		// setPackage limits resolution to this app, so only its own activity can answer the
		// device-attached action.
		final Intent attached = new Intent(SDRTouchMain.ACTION_SDR_DEVICE_ATTACHED).setPackage(app.getPackageName());
		assertEquals(SDRTouchMain.class.getName(), pm.resolveActivity(attached, 0).activityInfo.name);
		assertNotNull(pm.getActivityInfo(new ComponentName(app, SDRPreferences.class), 0));
		assertNotNull(pm.getServiceInfo(new ComponentName(app, SDRRadioService.class), 0));

		// the bundled links: this build's store for SDR Touch itself (no "moved" prompt), the driver
		// DialogDriver offers and the Aerial TV entry of the modulation chooser
		final OtherApps links = OtherApps.fromInputStream(app.getResources().openRawResource(R.raw.links));
		assertEquals(AppStore.THIS, links.getAppStoreFor(OtherApps.App.SDR_TOUCH));
		assertTrue(links.isKnown(OtherApps.App.RTL2832U_DRIVER));
		assertTrue(links.isKnown(OtherApps.App.AERIAL_TV));
	}

	/** Formats as the caller does and checks that every argument shows and no % is left. */
	private static void assertFormats(final String formatted, final Object... shown) {
		// A % left behind means a placeholder was not filled or a literal percent was not escaped;
		// with no shown values, only this check applies.
		assertFalse(formatted, formatted.contains("%"));
		for (final Object s : shown)
			assertTrue(formatted + " lacks " + s, formatted.contains(s.toString()));
	}

	@Test
	public void everyFormattedStringTakesItsCallersArguments() throws Exception {
		// Context.getString(id, args): SDRTouchMain
		assertFormats(app.getString(R.string.common_saved, "/sdcard/rec.wav"), "/sdcard/rec.wav");
		// A long is passed, as the caller passes seconds, and must be accepted by the string's
		// placeholder.
		assertFormats(app.getString(R.string.common_seconds, 42L), "42");
		for (final int id : new int[] { R.string.preset_actions_delete_confirm, R.string.actions_rename,
				R.string.category_actions_delete, R.string.category_actions_delete_confirm,
				R.string.presets_import_overwrite_confirm, R.string.presets_import_file_not_found,
				R.string.presets_update_confirm_less_than_10 })
			assertFormats(app.getString(id, "News"), "News");
		assertFormats(app.getString(R.string.presets_update_confirm_more_than_10, 12), "12");
		// String.format(getString(...), ...): ErrorTranslator, DialogRds
		assertFormats(String.format(app.getString(R.string.exception_LIBUSB_GENERIC), "LIBUSB_ERROR_BUSY"), "LIBUSB_ERROR_BUSY");
		assertFormats(String.format(app.getString(R.string.RDS_Dialog_demo_title), 299), "299");
		// ResourcedString.getText(args) with the prefixes and postfixes their callers give
		assertFormats(ResourcedStringBuilder.buildFor(R.string.snr_text).getText(12.5f), "12.5");
		assertFormats(ResourcedStringBuilder.buildFor(R.string.squelch_value_text).getText(-3.5f), "-3.5");
		assertFormats(ResourcedStringBuilder.buildFor(R.string.accessibility_filter_width).getText("12.500 kHz"), "12.500 kHz");
		assertFormats(ResourcedStringBuilder.buildFor(R.string.rds_af_transmitter).getText("98.5"), "98.5");
		assertFormats(ResourcedStringBuilder.buildFor(R.string.rds_af_transmitter_current).getText("98.5"), "98.5");
		assertFormats(ResourcedStringBuilder.buildFor(R.string.category_file_cannot_parse_preset).getText("News"), "News");
		for (final int id : new int[] { R.string.category_file_cannot_be_imported, R.string.category_file_partially_imported,
				R.string.category_file_cannot_be_imported_old_version })
			assertFormats(ResourcedStringBuilder.buildFor(id).getText(new Object[0]));
		// The whole-MHz and Hz parts go in separately: 100.3 MHz is 100 and 300000, zero-padded to
		// six digits as "100.300000 ", followed by the unit string.
		assertFormats(ResourcedStringBuilder.buildFor("%d.%06d ", R.string.common_mhz).getText(100L, 300000L), "100.300000 ");
		// In the same way, 12.5 kHz is 12 and 500, padded to three digits as "12.500 ".
		assertFormats(ResourcedStringBuilder.buildFor("%d.%03d ", R.string.common_khz).getText(12L, 500L), "12.500 ");
		assertFormats(ResourcedStringBuilder.buildFor("%d ", R.string.common_hz).getText(50L), "50 ");
		final String size = ResourcedStringBuilder.buildFor("%.1f ", R.string.common_MB).getText(2.5);
		// The recording text takes a prefix, the string and a postfix whose two %s receive the
		// time and the size string built just above, for example "01:40" and "2.5 " plus the MB
		// unit.
		assertFormats(ResourcedStringBuilder.buildFor("\u25cf ", R.string.recording_text, " %s (%s)").getText("01:40", size), "01:40", "2.5");
		assertFormats(ResourcedStringBuilder.buildFor("%d ", R.string.common_KB).getText(640L), "640");

		// AndroidTranslator (set by SDRTouchApplication): a string for every MagicString constant
		int count = 0;
		// Walks every public field of MagicString; each must be a static int, since getInt(null)
		// reads it without an instance.
		for (final Field f : MagicString.class.getFields()) {
			final int id = f.getInt(null);
			// Three constants take an argument: the unsupported sampling rate takes a long, and
			// the two file errors take a file name; all the others take none.
			final String text = id == MagicString.EXCEPTION_UNSUPPORTED_SAMPLING_RATE ? DefaultTranslator.get(id, 2048001L)
					: id == MagicString.EXCEPTION_FILE_CANNOT_BE_OPENED || id == MagicString.EXCEPTION_FILE_DOES_NOT_EXIST
							? DefaultTranslator.get(id, "iq.wav") : DefaultTranslator.get(id);
			assertFalse(f.getName(), text.isEmpty() || text.equals(f.getName()));
			// Every string contains "", so for constants without an argument only the % check can
			// fail here.
			assertFormats(text, id == MagicString.EXCEPTION_UNSUPPORTED_SAMPLING_RATE ? "2048001"
					: id == MagicString.EXCEPTION_FILE_CANNOT_BE_OPENED || id == MagicString.EXCEPTION_FILE_DOES_NOT_EXIST ? "iq.wav" : "");
			count++;
		}
		// 0x25 is 37 fields; a new or removed MagicString constant fails this count, so a change
		// to MagicString also needs this number changed.
		assertEquals(0x25, count);
	}
}
