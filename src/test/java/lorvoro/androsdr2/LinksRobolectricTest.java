/*
 * Tests the app links data. The modulation chooser's store entry opens a store page when its app
 * is missing. A saved links file that places the app in another store makes start-up ask, with a
 * yes/no prompt, to open that store. A daily FileSyncer whose download breaks off keeps the last
 * complete file. The last test runs a local HTTP server so each download's body is under its
 * control.
 */
package lorvoro.androsdr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lorvoro.tools.FileSyncer;
import lorvoro.tools.gui.dialogs.DialogYesNo;

/** Job 16: the app links: the Aerial TV entry, the "app store moved" prompt, and their daily download. */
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
		// Index 6 of the modulation list is the store entry; the label check catches a reordered
		// list before the click.
		assertEquals(a.getString(R.string.aerial_tv), AndroidSystem.alert(a).getListView().getItemAtPosition(6));
		sys.chooseItem(a, 6);
		// not installed: its store page opens
		assertEquals("market://details?id=lorvoro.aerialtv", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void appStoreMovedPromptOffersTheNewStore() throws Exception {
		// links synced earlier say that the app now lives in another store
		try (OutputStream o = sys.app.openFileOutput("APP_LINKS", Context.MODE_PRIVATE)) {
			// The file the app reads for its links is written before launch; its JSON lists
			// another store for this app.
			o.write("{\"GOOGLE_PLAY\": {\"SDR_TOUCH\": {\"AMAZON\": \"lorvoro.androsdr2\"}}}".getBytes("UTF-8"));
		}
		// Marks the links as synced just now, so the launch works from the written file rather
		// than fetching a new one.
		sys.app.getSharedPreferences("FileSyncer_APP_LINKS", Context.MODE_PRIVATE).edit().putLong("PREF_LAST_SYNC_EPOCH", System.currentTimeMillis()).commit();
		FragmentActivity a = sys.launch().get();
		assertTrue(AndroidSystem.dialog(a) instanceof DialogYesNo);
		AndroidSystem.alert(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		sys.pump();
		// This intent is read from the application's shadow, not the activity's, because it is
		// started through the application context.
		assertEquals("amzn://apps/android?p=lorvoro.androsdr2", shadowOf(sys.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void aDownloadCutOffKeepsTheLinksOfTheLastOne() throws Exception {
		// a links server on this machine; the connection drops partway through the second download
		final AtomicBoolean drop = new AtomicBoolean();
		// Port 0 lets the system pick a free port; the sync URL below reads it back with
		// getAddress().getPort().
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// A response length of 0 makes the server send the body chunked, with no length
			// announced in advance.
			ex.sendResponseHeaders(200, 0);
			// Once drop is set, only the start of a JSON object is sent before the handler throws,
			// so the exchange is never closed normally.
			ex.getResponseBody().write((drop.get() ? "{\"GOOGLE" : "{\"GOOGLE_PLAY\": {}}").getBytes("UTF-8"));
			ex.getResponseBody().flush();
			if (drop.get())
				throw new IOException("connection lost");
			ex.close();
		});
		server.start();
		try {
			FileSyncer links = FileSyncer.daily("LINKS", R.raw.links, "http://127.0.0.1:" + server.getAddress().getPort() + "/links.json");
			sync(links);
			drop.set(true);
			// a day later
			sys.app.getSharedPreferences("FileSyncer_LINKS", Context.MODE_PRIVATE).edit().clear().commit();
			sync(links);
			try (InputStream in = links.getLatestFile(sys.app)) {
				// These are the bytes of the first, complete download; the cut-off body must not
				// have replaced them.
				assertEquals("{\"GOOGLE_PLAY\": {}}", new String(in.readAllBytes(), "UTF-8"));
			}
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Runs one sync and blocks until its callback counts the latch down. The test fails if that
	 * takes more than 10 seconds, not only if the sync itself fails.
	 */
	private void sync(FileSyncer links) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		links.sync(sys.app, done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}
}
