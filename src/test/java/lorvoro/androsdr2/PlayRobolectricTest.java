/*
 * Plays an IQ file picked through the open dialog and watches the output. Audio that reaches
 * AudioTrack is counted by a Robolectric listener, the spectrum view is drawn into bitmaps and
 * compared band by band, and the VFO text is read by reflection. Two more tests give a port out of
 * range and a picked document whose provider finds no row, and both must show DialogInfo.
 */
package lorvoro.androsdr2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import lorvoro.tools.gui.dialogs.DialogInfo;

/** Job 5: a local IQ file picked through the system picker plays, a picked document that is not there says so; a bad port warns. */
@RunWith(RobolectricTestRunner.class)
public class PlayRobolectricTest {
	private final AndroidSystem sys = new AndroidSystem();
	/**
	 * Total bytes handed to AudioTrack. It is atomic because the listener may run on a thread
	 * other than the test's.
	 */
	private final AtomicLong audioBytes = new AtomicLong();
	/**
	 * The last track written to, kept so the test can check at the end that the radio has released
	 * it.
	 */
	private final AtomicReference<AudioTrack> track = new AtomicReference<>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (t, data, format) -> {
		track.set(t);
		audioBytes.addAndGet(data.length);
	};

	@After
	public void close() {
		// Removes the static listener so this instance's counters don't receive audio from later
		// tests.
		ShadowAudioTrack.removeAudioDataListener(audio);
		sys.close();
	}

	@Test
	public void localFileFromThePickerPlays() throws Exception {
		File wav = sys.fmStation(4);
		ShadowAudioTrack.addAudioDataListener(audio);
		FragmentActivity a = sys.launch().get();
		View surface = a.findViewById(R.id.sdrareadisplay);
		Bitmap before = render(surface);
		sys.openFile(a, wav);
		assertTrue(sys.waitFor(5000, () -> audioBytes.get() > 32000));
		// The bands below are fractions of this height: for h = 1000, the spectrum check covers
		// rows 0 to 399 and the waterfall check rows 500 to 899.
		int h = surface.getHeight();
		// the spectrum (top 40 %) shows the station, and the waterfall below it moves
		assertTrue(sys.waitFor(3000, () -> differ(before, render(surface), 0, h * 4 / 10)));
		// The second check starts from a frame taken during playback, so only a changing waterfall
		// can pass it, not the spectrum's first appearance.
		Bitmap playing = render(surface);
		assertTrue(sys.waitFor(3000, () -> differ(playing, render(surface), h / 2, h * 9 / 10)));
		// the VFO shows the frequency it is tuned to
		assertTrue(vfoText(surface).matches(".*\\d.*"));
		// the file ends, and the radio lets its audio track go
		assertTrue(sys.waitFor(6000, () -> track.get().getState() == AudioTrack.STATE_UNINITIALIZED));
	}

	@Test
	public void aBadPortWarns() throws Exception {
		FragmentActivity a = sys.launch().get();
		// 70000 is above 65535, the largest TCP port, so this address can never be opened.
		sys.openRemote(a, "127.0.0.1:70000");
		assertTrue(AndroidSystem.dialog(a) instanceof DialogInfo);
	}

	@Test
	public void aPickedDocumentTheProviderFindsNoRowForSaysNoFile() throws Exception {
		Robolectric.setupContentProvider(NoRowProvider.class, "stub.documents");
		FragmentActivity a = sys.launch().get();
		a.findViewById(R.id.openbtn).performClick();
		sys.pump();
		sys.chooseItem(a, 0);
		// The picker's result points into the stub provider registered above, whose query returns
		// no row.
		sys.answer(a, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://stub.documents/removed")));
		assertTrue(AndroidSystem.dialog(a) instanceof DialogInfo);
	}

	/** The picker's document provider: the document is gone, so a query finds no row. */
	public static class NoRowProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// An empty cursor that keeps the requested columns but has zero rows.
			return new MatrixCursor(projection);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Draws the view into a new ARGB bitmap of its current size; createBitmap throws if the width
	 * or height is zero, so the view must already be laid out.
	 */
	static Bitmap render(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/**
	 * Compares rows y0 up to, but not including, y1 across the full width of a, returning true at
	 * the first differing pixel; b must be at least as large.
	 */
	static boolean differ(Bitmap a, Bitmap b, int y0, int y1) {
		for (int y = y0; y < y1; y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getPixel(x, y) != b.getPixel(x, y))
					return true;
		return false;
	}

	/**
	 * Reads the display's private area_vfo field and then that object's freq_text string by
	 * reflection; renaming either field makes this throw NoSuchFieldException.
	 */
	static String vfoText(View surface) throws Exception {
		Field area = surface.getClass().getDeclaredField("area_vfo");
		area.setAccessible(true);
		Object vfo = area.get(surface);
		Field text = vfo.getClass().getDeclaredField("freq_text");
		text.setAccessible(true);
		return (String)text.get(vfo);
	}
}
