/*
 * Runs the whole app against a separate Java process serving rtl_tcp on a loopback port, then
 * asserts that audio was written and renders the main window to a PNG. The port is picked first,
 * and startStandIn returns only once that process accepts connections, so the app never dials a
 * closed port. Robolectric's AudioTrack shadow reports every buffer the app writes to a listener,
 * which keeps a running byte count. The finally block closes the AndroidSystem, removes the
 * listener and kills the process whichever step failed.
 */
package lorvoro.androsdr2;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Starts the app in its host (see README): the stand-in rtl_tcp server on a free port, the app
 * from its launcher intent; then it opens the stand-in as a user does (Open, remote, host:port),
 * lets it play for run.seconds (default 5) and saves a picture of the main screen to
 * target/main-screen.png. Job 5: the stand-in's host:port plays.
 */
@RunWith(RobolectricTestRunner.class)
public class RunAppRobolectricTest {
	@Test
	public void run() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed at once so the child
		// process can bind that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process standIn = startStandIn(port, null);
		AtomicLong audioBytes = new AtomicLong();
		// Adds each written buffer's length, so any audio at all makes the total positive.
		ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> audioBytes.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(audio);
		AndroidSystem sys = new AndroidSystem();
		try {
			FragmentActivity a = sys.launch().get();
			sys.openRemote(a, "127.0.0.1:" + port);
			long end = System.currentTimeMillis() + 1000 * Long.getLong("run.seconds", 5);
			// The condition is false until the deadline passes, so this just runs the app for
			// run.seconds; with -Drun.seconds=10 the limit is 10000 ms and the deadline is 10 s
			// away.
			sys.waitFor(Long.getLong("run.seconds", 5) * 1000, () -> System.currentTimeMillis() >= end);
			// the stand-in's station plays
			assertTrue(audioBytes.get() > 0);
			View root = a.getWindow().getDecorView();
			// Sized to the decor view's laid-out size; createBitmap rejects a zero width or
			// height, so the window must have been laid out by now.
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			File png = new File("target/main-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, out));
			}
			System.out.println("main screen saved to " + png.getAbsolutePath());
		} finally {
			sys.close();
			ShadowAudioTrack.removeAudioDataListener(audio);
			standIn.destroy();
		}
	}

	/** Starts stubs/RtlTcpStandIn.java on the port; its log goes to target/rtl_tcp-PORT.log. */
	static Process startStandIn(int port, File wav) throws Exception {
		// Uses the JVM running the tests, so the child runs the single source file on the same
		// Java version.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = wav == null ? new ProcessBuilder(java, "stubs/RtlTcpStandIn.java", "" + port)
				: new ProcessBuilder(java, "stubs/RtlTcpStandIn.java", "" + port, wav.getPath());
		// Standard error is merged into standard output, and both go to a per-port log that
		// TunerRobolectricTest searches for the commands it sent.
		Process p = pb.redirectErrorStream(true).redirectOutput(new File("target/rtl_tcp-" + port + ".log")).start();
		long end = System.currentTimeMillis() + 30000;
		// Tries to connect every 100 ms for up to 30 s; the first successful connection is closed
		// by try-with-resources as the method returns.
		while (System.currentTimeMillis() < end) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return p;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		// Kills the child before failing, so it does not outlive the test.
		p.destroy();
		throw new IllegalStateException("the stand-in did not start");
	}
}
