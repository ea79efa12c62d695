/*
 * Drives the desktop program through its own window. It builds the GUI on the event thread and
 * finds its frame as the JFrame that holds an SDRAreaDisplay. It clicks Start, approves the
 * generated IQ file in the chooser, and checks the written sound, the painted display, the control
 * messages, the squelch error dialog and Stop. A probe client registered on the GUI's server
 * records the radio's messages for await. Swing components are read and changed only through
 * onEdt, until or EventQueue calls, so the test thread never touches them directly.
 */
package lorvoro.sdr.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import lorvoro.sdr.javasdr.FmStationWav;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadio;
import lorvoro.tools.MessageClient;
import lorvoro.tools.gui.SDRAreaDisplay;

/**
 * The desktop program itself (job 18) on a real X display (the README's test command runs under
 * xvfb-run): JavaSDRGUI's window plays an IQ WAV file made here (a WFM station with a 1 kHz tone
 * at the centre, 256000 samples/s) chosen in its own file chooser, its sound going to the stand-in
 * device (the pom points ALSA at stubs/asound.conf, which writes it to $JAVASDR_AUDIO_FILE).
 */
public class JavaSDRGUITest {
	private static final int RATE = 256000;
	/**
	 * Each entry is {msg, val1, obj}: val2 is not kept and obj sits at index 2.
	 */
	private final List<Object[]> messages = new ArrayList<Object[]>();
	private final MessageClient<SDRMessage> probe = new MessageClient<SDRMessage>(SDRMessage.PLAYING, SDRMessage.STOPPED,
			SDRMessage.EXCEPTION, SDRMessage.MODULATION, SDRMessage.BASEBAND_LP_WIDTH) {
		@Override
		protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
			synchronized (messages) {
				messages.add(new Object[] {msg, val1, obj});
			}
		}
	};

	/**
	 * The 90 s timeout bounds the whole run, including every 10 s wait below.
	 */
	@Test(timeout = 90000)
	public void playsAFileChosenInTheWindowTunesShowsErrorsAndStops() throws Exception {
		final File iq = File.createTempFile("gui", ".wav"), sound = new File(System.getenv("JAVASDR_AUDIO_FILE"));
		// RATE * 8 samples make 8 seconds of IQ at 256000 samples/s.
		FmStationWav.write(iq, RATE, RATE * 8, 0);
		// Deleting the sound file first means that its length and contents reflect only this run.
		sound.delete();
		final JavaSDRGUI gui = onEdt(() -> new JavaSDRGUI());
		final JFrame frame = onEdt(() -> {
			JFrame f = null;
			for (Frame w : Frame.getFrames())
				if (w instanceof JFrame && !all(w, SDRAreaDisplay.class).isEmpty())
					f = (JFrame) w;
			f.setVisible(true);
			return f;
		});
		try {
			gui.getServer().registerClient(probe);
			final JButton start = all(frame, JButton.class).get(0);
			final SDRAreaDisplay display = all(frame, SDRAreaDisplay.class).get(0);
			// Painted before playing, as a baseline for the trace and waterfall comparisons.
			final BufferedImage before = paint(display);

			// Start: the file chooser opens; the file is chosen and approved in it.
			EventQueue.invokeLater(start::doClick);
			final JFileChooser chooser = until(() -> showing(JFileChooser.class), "file chooser");
			EventQueue.invokeAndWait(() -> {
				chooser.setSelectedFile(iq);
				chooser.approveSelection();
			});
			await(SDRMessage.PLAYING, 1L, null);
			until(() -> "Stop".equals(start.getText()) ? start : null, "Stop on the start button");
			// Gives the radio 1.5 s to write audio before the file is read.
			Thread.sleep(1500);

			// sound reached the device, not silence
			final byte[] pcm = Files.readAllBytes(sound.toPath());
			// More than 32000 bytes of 16-bit PCM are more than 16000 samples.
			assertTrue("audio written: " + pcm.length, pcm.length > 32000);
			int loud = 0;
			// Reads little-endian 16-bit samples, and the remaining() > 1 test skips a trailing
			// odd byte.
			for (ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN); b.remaining() > 1;)
				if (Math.abs(b.getShort()) > 1000)
					loud++;
			// pcm.length / 20 bytes equals one tenth of the samples: 64000 bytes hold 32000
			// samples and need more than 3200 loud ones.
			assertTrue("loud samples: " + loud, loud > pcm.length / 20);

			// the spectrum trace (white, over the top two fifths) and the waterfall's coloured rows drawn
			final BufferedImage after = paint(display);
			// With a 400 px tall display the split is at row 160: the spectrum lies above it and
			// the waterfall below.
			final int h = after.getHeight(), split = h * 2 / 5;
			// look returns {colours, whites}, so the spectrum must have more than twice the white
			// pixels of the baseline, and the waterfall more than 10 extra colours.
			assertTrue(look(after, 0, split)[1] > 2 * look(before, 0, split)[1]);
			assertTrue(look(after, split, h)[0] > look(before, split, h)[0] + 10);

			// modulation and baseband width from their controls reach the radio
			final JComboBox<?> modulation = all(frame, JComboBox.class).get(0);
			EventQueue.invokeAndWait(() -> modulation.setSelectedItem(SDRRadio.MODULATION.NFM));
			// obj is compared by identity, which works for an enum constant such as NFM.
			await(SDRMessage.MODULATION, null, SDRRadio.MODULATION.NFM);
			EventQueue.invokeAndWait(() -> all(frame, JSlider.class).get(0).setValue(25));
			// A slider value of 25 gives 256000 * 25 / 100 = 64000, and / 8 gives 8000 Hz, which
			// the label shows as Bb 8.00K; 25L keeps the product in long.
			await(SDRMessage.BASEBAND_LP_WIDTH, RATE * 25L / 100 / 8, null);
			final JLabel width = all(frame, JLabel.class).get(0);
			until(() -> "Bb 8.00K".equals(width.getText()) ? width : null, "Bb 8.00K: " + width.getText());

			// a squelch that is no number: the error dialog
			EventQueue.invokeAndWait(() -> all(frame, JTextField.class).get(0).setText("loud"));
			final JButton set = onEdt(() -> all(frame, JButton.class).stream().filter(b -> "set sqlch".equals(b.getText())).findFirst().get());
			// Queued for the same reason as Start, since the error dialog is modal.
			EventQueue.invokeLater(set::doClick);
			final JDialog error = until(() -> {
				final JOptionPane pane = showing(JOptionPane.class);
				return pane == null ? null : (JDialog) SwingUtilities.getWindowAncestor(pane);
			}, "error dialog");
			// The dialog's title is expected to name the exception that the non-numeric text
			// raised.
			assertEquals("NumberFormatException", error.getTitle());
			// Clicks the dialog's first button to close it.
			EventQueue.invokeAndWait(() -> all(error, JButton.class).get(0).doClick());
			until(() -> error.isShowing() ? null : error, "error dialog closed");

			// Stop stops: the sound device gets nothing more
			EventQueue.invokeAndWait(start::doClick);
			await(SDRMessage.STOPPED, null, null);
			until(() -> "Stopped".equals(start.getText()) ? start : null, "Stopped on the start button");
			// The length is taken after STOPPED and checked again 500 ms later; equal lengths mean
			// that nothing was written after Stop.
			final long stopped = sound.length();
			Thread.sleep(500);
			assertEquals(stopped, sound.length());
			// An EXCEPTION message from the radio is rethrown here, so that an engine error fails
			// the test even when every check passed.
			synchronized (messages) {
				for (Object[] m : messages)
					if (m[0] == SDRMessage.EXCEPTION)
						throw (Exception) m[2];
			}
		} finally {
			// Runs even after a failed assertion: it stops the radio through the probe, disposes
			// the frame on the event thread and deletes the IQ file.
			probe.sendMessageToServer(SDRMessage.STOP);
			EventQueue.invokeAndWait(frame::dispose);
			iq.delete();
		}
	}

	/**
	 * Runs the callable on the event thread and returns its value; an exception from the callable
	 * comes back from get wrapped in ExecutionException.
	 */
	private static <T> T onEdt(Callable<T> c) throws Exception {
		final FutureTask<T> task = new FutureTask<T>(c);
		EventQueue.invokeAndWait(task);
		return task.get();
	}

	/** The first non-null answer of the check, asked on the event thread, within 10 s. */
	private static <T> T until(Callable<T> check, String what) throws Exception {
		// 200 tries 50 ms apart, about 10 s plus the time the event thread takes for each check.
		for (int w = 0; w < 200; w++) {
			final T t = onEdt(check);
			if (t != null)
				return t;
			Thread.sleep(50);
		}
		fail("no " + what);
		return null;
	}

	/** The first message of that kind with that val1 and obj (any, if null), within 10 s. */
	private void await(SDRMessage msg, Long val1, Object obj) throws InterruptedException {
		// 1000 rounds of 10 ms, about 10 s; val1 and obj each match anything when null.
		for (int w = 0; w < 1000; w++) {
			synchronized (messages) {
				for (Object[] m : messages)
					if (m[0] == msg && (val1 == null || val1.equals(m[1])) && (obj == null || obj == m[2]))
						return;
			}
			Thread.sleep(10);
		}
		fail("No " + msg + " " + val1 + " " + obj);
	}

	/**
	 * Depth first, including c itself, so get(0) is the first match in component-tree order.
	 */
	private static <T extends Component> List<T> all(Component c, Class<T> type) {
		final List<T> found = new ArrayList<T>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				found.addAll(all(child, type));
		return found;
	}

	/**
	 * Returns the first match in the first showing window that has one, or null when no window
	 * shows that type.
	 */
	private static <T extends Component> T showing(Class<T> type) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && !all(w, type).isEmpty())
				return all(w, type).get(0);
		return null;
	}

	private static BufferedImage paint(SDRAreaDisplay display) throws Exception {
		return onEdt(() -> {
			// print paints into an off-screen image at the display's current size.
			final BufferedImage img = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = img.createGraphics();
			display.print(g);
			g.dispose();
			return img;
		});
	}

	/** The number of colours, and of white pixels, in rows y0 to y1. */
	private static int[] look(BufferedImage img, int y0, int y1) {
		final Set<Integer> set = new HashSet<Integer>();
		int white = 0;
		for (int y = y0; y < y1; y++)
			for (int x = 0; x < img.getWidth(); x++) {
				final int rgb = img.getRGB(x, y);
				set.add(rgb);
				// The mask drops alpha, so only fully white RGB counts.
				if ((rgb & 0xFFFFFF) == 0xFFFFFF)
					white++;
			}
		return new int[] {set.size(), white};
	}
}
