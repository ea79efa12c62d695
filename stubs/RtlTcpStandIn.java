/*
 * STAND-IN for the rtl_tcp driver and its USB dongle (RTL2832U + R820T tuner), which cannot be had
 * on this machine. It is not part of the program: a small rtl_tcp server to start the radio against.
 *
 *     java stubs/RtlTcpStandIn.java <port> [iq.wav]
 *
 * It listens on 127.0.0.1:<port>, serves one client at a time, sends the 12-byte rtl_tcp header
 * ("RTL0", tuner type, gain count), obeys the 5-byte commands (code, 32-bit big-endian value) of
 * rtl_tcp and of this project (codes as in SDRSourceFilter.COMMAND), logs each one on stdout as
 * "command <NAME> <value>", and streams IQ paced at the commanded sample rate: unsigned 8-bit, or
 * signed 16-bit little-endian after TCP_ANDROID_ENABLE_16_BIT_SIGNED 1.
 * The IQ comes from the WAV file given (interleaved IQ, 8-bit unsigned or 16-bit signed, as WAV has
 * them), resampled to the commanded rate and looped; without a file it is generated:
 * a WFM station with a 1 kHz tone at 100.2 MHz and an AM station with a 1 kHz tone at 7.1 MHz
 * (reached only with direct sampling on), placed by the commanded frequency and PPM correction.
 * Gain, gain mode, AGC and test mode change what is streamed; TCP_ANDROID_EXIT ends the program.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public class RtlTcpStandIn {
	private static final int TUNER_R820T = 5;
	private static final int[] GAINS = {0, 9, 14, 27, 37, 77, 87, 125, 144, 157, 166, 197, 207, 229, 254, 280,
			297, 328, 338, 364, 372, 386, 402, 421, 434, 439, 445, 480, 496}; // tenths of dB
	private static final long FM_STATION = 100200000L, AM_STATION = 7100000L, DIRECT_SAMPLING_MAX = 28800000L;
	private static final int BLOCK = 8192; // IQ pairs per write

	// tuner state, set by the commands
	private volatile long frequency = 100000000L, sampleRate = 2048000L;
	private volatile int ppm, gainTenthDb = 300, directSampling;
	private volatile boolean manualGain, agc, testMode, sixteenBit, exit;
	private static volatile boolean quit;

	private final String wavFile;
	private final Random random = new Random();

	private RtlTcpStandIn(String wavFile) {
		this.wavFile = wavFile;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: java stubs/RtlTcpStandIn.java <port> [iq.wav]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		String wav = args.length > 1 ? args[1] : null;
		if (wav != null)
			new WavReader(wav).close(); // refuse a bad file at once
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("listening on " + server.getLocalSocketAddress() + (wav == null ? ", generated signal" : ", file " + wav));
			while (!quit) {
				try (Socket client = server.accept()) {
					System.out.println("client connected " + client.getRemoteSocketAddress());
					new RtlTcpStandIn(wav).serve(client);
				} catch (IOException e) {
					System.out.println("client gone: " + e.getMessage());
				}
			}
		}
	}

	private void serve(Socket client) throws IOException {
		client.setTcpNoDelay(true);
		OutputStream out = new BufferedOutputStream(client.getOutputStream(), 1 << 16);
		DataInputStream in = new DataInputStream(client.getInputStream());
		out.write(new byte[] {'R', 'T', 'L', '0', 0, 0, 0, TUNER_R820T, 0, 0, 0, (byte) GAINS.length});
		out.flush();
		Thread reader = new Thread(() -> {
			try {
				while (!exit)
					command(in.readUnsignedByte(), in.readInt());
			} catch (IOException e) {
				exit = true;
			}
		}, "commands");
		reader.setDaemon(true);
		reader.start();
		stream(out);
		System.out.println("client gone");
	}

	private void command(int code, int value) {
		String name;
		switch (code) {
		case 0x01: name = "TCP_SET_FREQ"; frequency = value & 0xffffffffL; break;
		// Any rate is taken here, unlike librtlsdr, which refuses rates at or below 225 kHz, above
		// 3.2 MHz, or between 300 kHz and 900 kHz, and keeps the previous rate.
		case 0x02: name = "TCP_SET_SAMPLE_RATE"; sampleRate = value & 0xffffffffL; break;
		case 0x03: name = "TCP_SET_GAIN_MODE"; manualGain = value != 0; break;
		case 0x04: name = "TCP_SET_GAIN"; gainTenthDb = value; break;
		case 0x05: name = "TCP_SET_FREQ_CORRECTION"; ppm = value; break;
		case 0x06: name = "TCP_SET_IF_TUNER_GAIN"; break; // stage << 16 | gain: the R820T has no IF stages to set
		case 0x07: name = "TCP_SET_TEST_MODE"; testMode = value != 0; break;
		case 0x08: name = "TCP_SET_AGC_MODE"; agc = value != 0; break;
		case 0x09: name = "TCP_SET_DIRECT_SAMPLING"; directSampling = value; break;
		case 0x0a: name = "TCP_SET_OFFSET_TUNING"; break; // zero-IF tuners only: the R820T ignores it
		// Both crystal commands are only logged in this stub, unlike rtl_tcp, which passes the
		// value to librtlsdr's crystal settings and so moves tuning and sample rate.
		case 0x0b: name = "TCP_SET_RTL_XTAL"; break;
		case 0x0c: name = "TCP_SET_TUNER_XTAL"; break;
		case 0x0d: name = "TCP_SET_TUNER_GAIN_BY_ID"; gainTenthDb = GAINS[Math.max(0, Math.min(GAINS.length - 1, value))]; break;
		case 0x7e: name = "TCP_ANDROID_EXIT"; exit = quit = true; break;
		case 0x7f: name = "TCP_ANDROID_GAIN_BY_PERCENTAGE";
			gainTenthDb = GAINS[Math.max(0, Math.min(100, value)) * (GAINS.length - 1) / 100]; break;
		case 0x80: name = "TCP_ANDROID_ENABLE_16_BIT_SIGNED"; sixteenBit = value != 0; break;
		// an RTL dongle has no antenna switch, LNA states, IF gain reduction, notch or bias-T of an RSP
		case 0x1f: name = "RSP_TCP_COMMAND_SET_ANTENNA"; break;
		case 0x20: name = "RSP_TCP_COMMAND_SET_LNASTATE"; break;
		case 0x21: name = "RSP_TCP_COMMAND_SET_IF_GAIN_R"; break;
		case 0x22: name = "RSP_TCP_COMMAND_SET_AGC_SETPOINT"; break;
		case 0x23: name = "RSP_TCP_COMMAND_SET_NOTCH"; break;
		case 0x24: name = "RSP_TCP_COMMAND_SET_BIAST"; break;
		default: name = String.format("unknown_0x%02x", code);
		}
		System.out.println("command " + name + " " + (code <= 0x02 ? value & 0xffffffffL : value)); // Hz unsigned
	}

	/** Writes IQ blocks as fast as the commanded sample rate allows, until the client goes or exits. */
	private void stream(OutputStream out) throws IOException {
		WavReader wav = wavFile == null ? null : new WavReader(wavFile);
		float[] iq = new float[2 * BLOCK];
		byte[] buf = new byte[4 * BLOCK];
		long rate = 0, start = 0, sent = 0;
		int counter = 0;
		try {
			while (!exit) {
				if (rate != sampleRate) { // the pace restarts at each new rate
					rate = sampleRate;
					start = System.nanoTime();
					sent = 0;
				}
				long due = (System.nanoTime() - start) * rate / 1000000000L;
				if (due - sent > rate / 2) // a client half a second behind loses samples, as with a dongle
					sent = due - BLOCK;
				if (due - sent < BLOCK) {
					try {
						Thread.sleep(Math.max(1, (BLOCK - (due - sent)) * 1000 / rate));
					} catch (InterruptedException e) {
						return;
					}
					continue;
				}
				if (wav != null)
					wav.read(iq, BLOCK, rate);
				else
					generate(iq, rate);
				double gain = agc ? 1 : Math.pow(10, ((manualGain ? gainTenthDb : 300) - 300) / 200.0);
				boolean wide = sixteenBit;
				int len = 0;
				for (int n = 0; n < 2 * BLOCK; n++) {
					double v = Math.max(-1, Math.min(1, iq[n] * gain + 0.02 * (random.nextFloat() - 0.5f)));
					if (testMode) { // the RTL2832's test mode: a counter instead of samples
						v = ((counter++ & 0xff) - 127.5) / 127.5;
					}
					if (wide) {
						int s = (int) Math.round(v * 32767);
						buf[len++] = (byte) s;
						buf[len++] = (byte) (s >> 8);
					} else {
						buf[len++] = (byte) Math.round(127.5 + v * 127.5);
					}
				}
				out.write(buf, 0, len);
				out.flush();
				sent += BLOCK;
			}
		} finally {
			if (wav != null)
				wav.close();
		}
	}

	// generator state: carrier phases and the time of the tone
	private double fmPhase, amPhase, tonePhase;

	private void generate(float[] iq, long rate) {
		double lo = frequency + frequency * (double) ppm / 1e6;
		boolean direct = directSampling != 0;
		boolean fm = !direct && Math.abs(FM_STATION - lo) < rate / 2.0;
		boolean am = direct && lo <= DIRECT_SAMPLING_MAX && Math.abs(AM_STATION - lo) < rate / 2.0;
		double fmStep = 2 * Math.PI * (FM_STATION - lo) / rate, amStep = 2 * Math.PI * (AM_STATION - lo) / rate;
		double toneStep = 2 * Math.PI * 1000 / rate, deviation = 2 * Math.PI * 75000 / rate;
		for (int n = 0; n < BLOCK; n++) {
			double tone = Math.sin(tonePhase);
			tonePhase += toneStep;
			fmPhase += fmStep + deviation * tone;
			amPhase += amStep;
			double i = 0, q = 0;
			if (fm) {
				i += 0.5 * Math.cos(fmPhase);
				q += 0.5 * Math.sin(fmPhase);
			}
			if (am) {
				double a = 0.3 * (1 + 0.8 * tone);
				i += a * Math.cos(amPhase);
				q += a * Math.sin(amPhase);
			}
			iq[2 * n] = (float) i;
			iq[2 * n + 1] = (float) q;
		}
		tonePhase %= 2 * Math.PI;
		fmPhase %= 2 * Math.PI;
		amPhase %= 2 * Math.PI;
	}

	/** An 8-bit unsigned or 16-bit signed interleaved IQ WAV file, read in a loop and resampled linearly. */
	private static final class WavReader {
		private final String name;
		private long rate;
		private int bits;
		private InputStream in;
		private double pos = 1; // position between the previous and the current sample
		private float pi, pq, ci, cq;

		WavReader(String name) throws IOException {
			this.name = name;
			in = open();
			if (bits != 8 && bits != 16)
				throw new IOException(name + ": " + bits + "-bit samples, only 8 or 16 bit IQ is served");
		}

		/** Opens the file, reads rate and bits from its format chunk and skips to its samples. */
		private InputStream open() throws IOException {
			DataInputStream d = new DataInputStream(new BufferedInputStream(new FileInputStream(name), 1 << 16));
			if (d.readInt() != 0x52494646 || d.skipBytes(4) != 4 || d.readInt() != 0x57415645)
				throw new IOException(name + " is no WAV file");
			while (true) { // chunks: id, little-endian size
				int id = d.readInt();
				int size = Integer.reverseBytes(d.readInt());
				if (id == 0x64617461) // "data"
					return d;
				if (id == 0x666d7420) { // "fmt "
					d.skipBytes(4); // format, channels
					rate = Integer.reverseBytes(d.readInt()) & 0xffffffffL;
					d.skipBytes(6); // byte rate, block align
					bits = Short.reverseBytes(d.readShort());
					size -= 16;
				}
				d.skipNBytes(size + (size & 1));
			}
		}

		private float sample() throws IOException {
			int b = in.read();
			if (b < 0) { // loop
				in.close();
				in = open();
				b = in.read();
				if (b < 0)
					throw new EOFException(name + " holds no samples");
			}
			if (bits == 8)
				return (b - 128) / 128f;
			int hi = in.read();
			return (short) (b | hi << 8) / 32768f;
		}

		void read(float[] iq, int pairs, long outRate) throws IOException {
			double step = (double) rate / outRate;
			for (int n = 0; n < pairs; n++) {
				while (pos >= 1) {
					pi = ci;
					pq = cq;
					ci = sample();
					cq = sample();
					pos -= 1;
				}
				iq[2 * n] = (float) (pi + (ci - pi) * pos);
				iq[2 * n + 1] = (float) (pq + (cq - pq) * pos);
				pos += step;
			}
		}

		void close() throws IOException {
			in.close();
		}
	}
}
