/*
 * Writes a frequency-modulated carrier through TestRadio.writeIq: the phase grows by the offset
 * plus a 1 kHz sine of 15 kHz swing each sample, at amplitude 0.5 on each channel.
 */
package lorvoro.sdr.javasdr;

import java.io.File;
import java.io.IOException;

/** Test data: an IQ WAV file holding one WFM station (1 kHz tone, 15 kHz deviation) at an offset. */
public class FmStationWav {
	public static void write(File iq, int rate, int samples, int offset) throws IOException {
		final double[] phase = { 0 };
		TestRadio.writeIq(iq, rate, samples, (i, out) -> {
			phase[0] += 2 * Math.PI * (offset + 15000 * Math.sin(2 * Math.PI * 1000 * i / rate)) / rate;
			out[0] = 0.5 * Math.cos(phase[0]);
			out[1] = 0.5 * Math.sin(phase[0]);
		});
	}
}
