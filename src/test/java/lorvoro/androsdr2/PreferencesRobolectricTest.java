/*
 * Opens the preferences activity from the main screen's button and sets list and text preferences
 * through their own change listeners. It checks that each value is kept, that direct sampling
 * stays enabled, and that the chosen sample rate is later sent to the driver when the radio is
 * powered on. The driver app is installed first, so power-on sends a request instead of opening
 * the driver dialog.
 */
package lorvoro.androsdr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the preferences screen sets the radio's FFT size, tuning step, direct sampling, filter width and sample rate. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesRobolectricTest {
	private final AndroidSystem sys = new AndroidSystem();

	@After
	public void close() {
		sys.close();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void preferencesReachTheRadio() throws Exception {
		sys.installDriverApp();
		FragmentActivity a = sys.launch().get();
		a.findViewById(R.id.prefsbutton).performClick();
		// The preferences activity is launched from the intent the main screen recorded, so it
		// starts with whatever that screen put into it.
		PreferenceActivity p = sys.<PreferenceActivity>launch(shadowOf(a).getNextStartedActivity()).get();
		// each list shows a value only once the radio has answered with it
		for (String[] choice : new String[][] {{"prefFftSizes", "FFT_4096"}, {"prefTuningStep", "1000"}, {"prefDirectSampling", "1"}, {"prefSamplerate", "2048000"}}) {
			ListPreference list = (ListPreference)p.findPreference(choice[0]);
			choose(list, choice[1]);
			// The key serves as the failure message, naming which preference did not keep its
			// value.
			assertEquals(choice[0], choice[1], list.getValue());
		}
		// the tuner takes direct sampling, so the list stays open for the next change
		assertTrue(p.findPreference("prefDirectSampling").isEnabled());
		EditTextPreference width = (EditTextPreference)p.findPreference("pref_bandwidthSize");
		choose(width, "50000");
		assertEquals("50000", width.getText());
		// the sample rate is asked of the driver at power on
		a.findViewById(R.id.onoffbutton).performClick();
		sys.pump();
		// The power-on request's data string must carry the rate chosen above, 2048000, after
		// "-s".
		assertTrue(shadowOf(a).getNextStartedActivityForResult().intent.getDataString().contains("-s 2048000"));
	}

	/** What a list or text preference does with the user's answer. */
	private void choose(Preference pref, String value) {
		// Calls the listener as the framework does before saving. The value is stored only when
		// the listener returns true, so a refused value leaves the preference unchanged and the
		// caller's assertEquals fails.
		if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
			if (pref instanceof ListPreference)
				((ListPreference)pref).setValue(value);
			else
				((EditTextPreference)pref).setText(value);
		}
		// Pumps after every choice, so the next assertion sees what the choice set off.
		sys.pump();
	}
}
