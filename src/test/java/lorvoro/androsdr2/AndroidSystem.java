/*
 * A test harness for Robolectric runs. The constructor builds the one SDRRadioService and
 * registers its binder, so the app's bindService reaches it. launch builds and sets up activities,
 * and pump idles the main looper and feeds queued start intents to that service. The other helpers
 * act as a user on the dialog tagged "dialog" or answer the activity's requests. Each ends with
 * pump, so the effects have run before a test checks them.
 */
package lorvoro.androsdr2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import lorvoro.sdr.javasdr.FmStationWav;
import lorvoro.sdr.javasdr.SDRRadioService;

/**
 * The host side of a run under Robolectric, which creates no services by itself: it plays the
 * Android system's part, and no more. It creates the radio service, hands it the bind and the
 * start intents that the app sends, and starts the activity that the launcher intent names.
 */
public class AndroidSystem {
	public final Application app = RuntimeEnvironment.getApplication();
	public final SDRRadioService service;
	private final ShadowApplication shadowApp = shadowOf(app);
	private int startId = 0;
	private Intent lastStart;
	/**
	 * Newest first, so close tears down the latest activity before the older ones.
	 */
	private final ArrayList<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	public AndroidSystem() {
		Intent bind = new Intent(app, SDRRadioService.class);
		// One service serves the whole run; create runs its onCreate before the app can bind.
		service = Robolectric.buildService(SDRRadioService.class, bind).create().get();
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, SDRRadioService.class), service.onBind(bind));
		// the user has allowed the app's storage access
		shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Starts the app as the launcher does. */
	public ActivityController<? extends FragmentActivity> launch() throws Exception {
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity the intent names. */
	@SuppressWarnings("unchecked")
	public <A extends Activity> ActivityController<A> launch(Intent intent) throws Exception {
		Class<A> cls = (Class<A>)Class.forName(intent.getComponent().getClassName());
		// setup drives the activity through create, start, post-create, resume and visible.
		ActivityController<A> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(0, c);
		pump();
		return c;
	}

	/** The user leaves the app, and the system destroys the service. */
	public void close() {
		for (ActivityController<? extends Activity> c : controllers)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		service.onDestroy();
		pump();
	}

	/**
	 * Hands the service the start intents sent so far, then runs what waits on the main thread.
	 * Robolectric records a bind among the started services too: the app binds with the very
	 * intent it has just started the service with, and that entry is no second start.
	 */
	public void pump() {
		boolean started;
		do {
			// Idling runs what the app posted, which may send new start intents; the outer loop
			// repeats while a start was delivered, since onStartCommand may post more work.
			shadowOf(Looper.getMainLooper()).idle();
			started = false;
			Intent i;
			while ((i = shadowApp.getNextStartedService()) != null) {
				// Starts aimed at other services are consumed without being delivered.
				if (i != lastStart && SDRRadioService.class.getName().equals(i.getComponent().getClassName())) {
					// Each start gets a new, increasing startId, as the system would give.
					service.onStartCommand(i, 0, ++startId);
					started = true;
				}
				lastStart = i;
			}
		} while (started);
	}

	/** Pumps until the condition holds, for at most ms milliseconds. */
	public boolean waitFor(long ms, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked after each pump, so it is tried at least once even when ms is 0
		// or less; checks are about 20 ms apart.
		long end = System.currentTimeMillis() + ms;
		do {
			pump();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	public static DialogFragment dialog(FragmentActivity a) {
		// Gives null when no fragment with that tag is shown; a dialog shown under another tag is
		// not found.
		return (DialogFragment)a.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	public static AlertDialog alert(FragmentActivity a) {
		DialogFragment f = dialog(a);
		// The cast assumes the fragment built an AlertDialog.
		return f == null ? null : (AlertDialog)f.getDialog();
	}

	/** Taps item i of the list dialog shown. */
	public void chooseItem(FragmentActivity a, int i) {
		// Needs a list dialog on screen; when alert returns null, this fails.
		shadowOf(alert(a)).clickOnItem(i);
		pump();
	}

	/** Types the text into the text dialog shown and presses its positive button. */
	public void typeAndOk(FragmentActivity a, String text) {
		AlertDialog d = alert(a);
		// The text goes to the first EditText in depth-first order of the dialog's views.
		firstEditText(d.getWindow().getDecorView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pump();
	}

	private static EditText firstEditText(View v) {
		if (v instanceof EditText)
			return (EditText)v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				EditText e = firstEditText(((ViewGroup)v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/** Open, remote, host:port: as a user opens an rtl_tcp server. */
	public void openRemote(FragmentActivity a, String hostPort) {
		a.findViewById(R.id.openbtn).performClick();
		pump();
		// Item 1 of the open list is the remote choice, and item 0 is the local file.
		chooseItem(a, 1);
		typeAndOk(a, hostPort);
	}

	/** Installs a driver app: an activity that opens iqsrc:// URIs. */
	public void installDriverApp() {
		ComponentName driver = new ComponentName("stub.driver", "stub.driver.DriverActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Both the scheme and the default category are needed for an implicit VIEW intent to
		// resolve to this activity.
		filter.addDataScheme("iqsrc");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(driver);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(driver, filter);
	}

	/** Open, local file, and the system picker answers with the file: as a user opens an IQ file. */
	public void openFile(FragmentActivity a, File f) {
		a.findViewById(R.id.openbtn).performClick();
		pump();
		chooseItem(a, 0);
		answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	/** Answers the activity's last startActivityForResult as the started app would. */
	public void answer(Activity a, int resultCode, Intent data) {
		// Takes the next pending startActivityForResult, so each request is answered once, in
		// order.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, resultCode, data);
		pump();
	}

	/** Writes an IQ WAV file at 256 kHz: an FM station with a 1 kHz tone, 50 kHz above the centre. */
	public File fmStation(double seconds) throws IOException {
		File f = new File(app.getCacheDir(), "fm.wav");
		// The sample count is 256000 times seconds, truncated: 0.5 s gives 128,000. The same file
		// name is used on every call.
		FmStationWav.write(f, 256000, (int)(256000 * seconds), 50000);
		return f;
	}
}
