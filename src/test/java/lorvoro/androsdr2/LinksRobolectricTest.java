package lorvoro.androsdr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lorvoro.tools.gui.dialogs.DialogYesNo;

/** Job 16: the app links: the Aerial TV entry, and the "app store moved" prompt. */
@RunWith(RobolectricTestRunner.class)
public class LinksRobolectricTest {
	private final AndroidSystem sys = new AndroidSystem();

	@After
	public void close() {
		sys.close();
	}

	@Test
	public void aerialTvEntryOpensItsStorePage() throws Exception {
		FragmentActivity a = sys.launch().get();
		a.findViewById(R.id.modulation).performClick();
		sys.pump();
		assertEquals(a.getString(R.string.aerial_tv), AndroidSystem.alert(a).getListView().getItemAtPosition(6));
		sys.chooseItem(a, 6);
		// not installed: its store page opens
		assertEquals("market://details?id=lorvoro.aerialtv", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void appStoreMovedPromptOffersTheNewStore() throws Exception {
		// links synced earlier say that the app now lives in another store
		try (OutputStream o = sys.app.openFileOutput("APP_LINKS", Context.MODE_PRIVATE)) {
			o.write("{\"GOOGLE_PLAY\": {\"SDR_TOUCH\": {\"AMAZON\": \"lorvoro.androsdr2\"}}}".getBytes("UTF-8"));
		}
		sys.app.getSharedPreferences("FileSyncer_APP_LINKS", Context.MODE_PRIVATE).edit().putLong("PREF_LAST_SYNC_EPOCH", System.currentTimeMillis()).commit();
		FragmentActivity a = sys.launch().get();
		assertTrue(AndroidSystem.dialog(a) instanceof DialogYesNo);
		AndroidSystem.alert(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		sys.pump();
		assertEquals("amzn://apps/android?p=lorvoro.androsdr2", shadowOf(sys.app).getNextStartedActivity().getDataString());
	}
}
