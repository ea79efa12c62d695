/*
 * Builds the desktop display as the GUI does, with a spectrum-and-waterfall area, a linear scale,
 * a scale painter and a VFO area, all on a real SDRRadio_Java. Data goes straight into the
 * spectrum area's onReceiveFromServer, and the composed display is printed into an image for pixel
 * checks. A click on the VFO area must reach the radio as a VFO_FREQ message seen by a registered
 * client. A second test checks one entry of a grey colour table.
 */
package lorvoro.tools.gui.areas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadio_Java;
import lorvoro.tools.ColorTransferFunctionCreator;
import lorvoro.tools.ColorTransferFunctionCreator.ColorIndexPair;
import lorvoro.tools.MessageClient;
import lorvoro.tools.gui.SDRAreaDisplay;

import org.junit.Assert;
import org.junit.Test;

/**
 * The desktop spectrum display as JavaSDRGUI builds it, on a real SDRRadio_Java with no source:
 * the radio reports 1024000 samples/s at 100 MHz, so across 1024 px each pixel is 1000 Hz and the
 * centre is x 512.
 */
public class GuiAreaTest {
	/**
	 * SPECTRUM_H is 0.4 × 400, the height fraction passed to the spectrum area, the scale and the
	 * painter.
	 */
	private static final int W = 1024, H = 400, SPECTRUM_H = 160;

	@Test
	public void drawsSpectrumWaterfallAndVfoAndAClickTunes() {
		final SDRRadio_Java radio = new SDRRadio_Java();
		final ImageDrawerArea fft = new ImageDrawerArea(new Color(62, 59, 90), Color.WHITE, 0.4);
		final VFOArea vfo = new VFOArea(Color.WHITE);
		final SDRAreaDisplay display = new SDRAreaDisplay(radio, new GuiArea[] {fft, new LinearScale(Color.WHITE, 0, 0.4),
				new ScalePainter(0, Color.WHITE, 0.4, 0.02), vfo});
		display.setBounds(0, 0, W, H);

		// one strong bin at +256 kHz in a -90 dB floor, on a -100..0 dB span
		final float[] bins = new float[2048];
		Arrays.fill(bins, -90f);
		// 2048 bins over 1.024 MHz are 500 Hz each, so bin 1536 is +256 kHz and lands at x 512 +
		// 256 = 768.
		bins[1024 + 512] = -10f;
		fft.onReceiveFromServer(SDRMessage.SPECTRUM_DB_SPAN, -100, 0, null);
		fft.onReceiveFromServer(SDRMessage.FFT_ARRAY_READY, bins.length, 0, bins);
		BufferedImage img = paint(display);

		// the trace: at the peak's column it reaches the top tenth, elsewhere it stays near the floor
		Assert.assertTrue(whiteIn(img, 768, 0, SPECTRUM_H / 10 + 2));
		// Column 257 is -255 kHz on the -90 dB floor, 10% up at about row 144, so rows 0 to 129
		// must hold no white.
		Assert.assertFalse(whiteIn(img, 257, 0, SPECTRUM_H - 30));
		// the waterfall's newest row, right under the spectrum: bright at the peak, dark on the floor
		Assert.assertTrue(brightness(img.getRGB(768, SPECTRUM_H)) > 3 * brightness(img.getRGB(257, SPECTRUM_H)));
		// the filter band (FM, 100 kHz each side of the VFO) is shaded over the black waterfall
		Assert.assertTrue(brightness(img.getRGB(560, 300)) > brightness(img.getRGB(700, 300)));

		// a click outside the band tunes the radio there, and the VFO marker follows
		final AtomicLong tuned = new AtomicLong(-1);
		radio.registerClient(new MessageClient<SDRMessage>(new SDRMessage[] {SDRMessage.VFO_FREQ}) {
			@Override
			protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
				tuned.set(val1);
			}
		});
		// handleClick must report the click as handled, and x 768 tunes to +256000 Hz.
		Assert.assertTrue(vfo.handleClick(768, 300));
		Assert.assertEquals(256000, tuned.get());
		img = paint(display);
		// After the retune the marker is drawn in column 767 at row 300, and the old column 513
		// has none.
		Assert.assertTrue(whiteIn(img, 767, 300, 301));
		Assert.assertFalse(whiteIn(img, 513, 300, 301));
	}

	@Test
	public void colourStopsOfGrayLevelsRampThroughGray() {
		// the waterfall's colour table between a black and a white stop (no saturation)
		final int[] ctf = new int[4];
		ColorTransferFunctionCreator.createCTF(ctf, new ColorIndexPair(0x000000, 0), new ColorIndexPair(0xFFFFFF, 1));
		// The table entry carries alpha 0xFF and equal red, green and blue, a grey between the
		// black and white stops.
		Assert.assertEquals(0xFF7F7F7F, ctf[3]);
	}

	private static BufferedImage paint(SDRAreaDisplay display) {
		// TYPE_INT_RGB makes getRGB report opaque pixels, so the white checks compare only the RGB
		// bits.
		final BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = img.createGraphics();
		display.print(g);
		g.dispose();
		return img;
	}

	private static boolean whiteIn(BufferedImage img, int x, int y0, int y1) {
		for (int y = y0; y < y1; y++)
			if ((img.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF)
				return true;
		return false;
	}

	private static int brightness(int rgb) {
		// The sum of the three channels, from 0 to 765.
		return ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF);
	}
}
