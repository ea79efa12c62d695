package lorvoro.sdr.javasdr;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test data: an IQ WAV file holding one WFM station (1 kHz tone, 15 kHz deviation) at an offset. */
public class FmStationWav {
	public static void write(File iq, int rate, int samples, int offset) throws IOException {
		try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(iq)))) {
			o.write(EngineWavRecorder.header(rate, samples * 4L));
			double phase = 0;
			for (int i = 0; i < samples; i++) {
				phase += 2 * Math.PI * (offset + 15000 * Math.sin(2 * Math.PI * 1000 * i / rate)) / rate;
				o.writeShort(Short.reverseBytes((short) (0.5 * Math.cos(phase) * 32767)));
				o.writeShort(Short.reverseBytes((short) (0.5 * Math.sin(phase) * 32767)));
			}
		}
	}
}
