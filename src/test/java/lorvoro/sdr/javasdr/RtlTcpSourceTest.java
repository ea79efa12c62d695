/*
 * Runs the radio against an rtl_tcp server process started from stubs/RtlTcpStandIn.java. From the
 * lines that process prints, it checks which commands reach the server and in what order, and it
 * checks that the decoded audio carries the 1 kHz tone. Each test starts its own server through
 * standIn, which picks a free loopback port, launches the process and drains its output into log
 * on a daemon thread. awaitLog and logged scan that list under its monitor. The WAV is made once
 * per class; after each test a STOP is sent and every server process is killed.
 */
package lorvoro.sdr.javasdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lorvoro.localization.DefaultTranslator;
import lorvoro.localization.TranslatorJava;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionDisconnected;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;

/**
 * The radio over rtl_tcp (filter type 1) against the stand-in server stubs/RtlTcpStandIn.java,
 * started as a process on a free port of 127.0.0.1 with an IQ WAV made here: at 1024000
 * samples/s, a WFM station (1 kHz tone, 15 kHz deviation) at +100 kHz, looping every 0.25 s.
 */
public class RtlTcpSourceTest {
	private static final int RATE = 1024000;
	private static File dir, iq;

	/**
	 * Every output line of the server process, appended by the reader thread; all access goes
	 * through this list's monitor.
	 */
	private final List<String> log = new ArrayList<String>();
	private final List<Process> processes = new ArrayList<Process>();
	private final TestRadio radio = new TestRadio(dir);
	/**
	 * Subscribes to every message, so await can see PLAYING, SAMPLERATE, EXCEPTION and STOPPED.
	 */
	private final TestRadio.MessageLog client = new TestRadio.MessageLog(10000, SDRMessage.values());

	@BeforeClass
	public static void makeFile() throws Exception {
		DefaultTranslator.setDefaultTranslator(new TranslatorJava());
		dir = Files.createTempDirectory("rtltcp").toFile();
		iq = new File(dir, "station.wav");
		// RATE / 4 is 256000 samples, a quarter second at this rate, with the carrier at +100 kHz.
		FmStationWav.write(iq, RATE, RATE / 4, 100000);
	}

	@AfterClass
	public static void removeFiles() {
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	@After
	public void end() throws Exception {
		// Stops the radio, then force-kills each server process and waits for it to exit, so no
		// server outlives its test.
		client.sendMessageToServer(SDRMessage.STOP, 0, 0, null);
		for (Process p : processes)
			p.destroyForcibly().waitFor();
	}

	/** Starts the stand-in with the WAV file on a free port and returns the port. */
	private int standIn() throws Exception {
		int port;
		// Binding port 0 lets the system choose a free port. The socket is closed right away so
		// the server process can bind that port itself.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// Runs the current JDK's java launcher on the .java source file with the port and WAV path
		// as arguments; stderr is merged into stdout so one reader sees all of it.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				new File("stubs/RtlTcpStandIn.java").getAbsolutePath(), "" + port, iq.getPath()).redirectErrorStream(true).start();
		processes.add(p);
		// The output is drained continuously so the process never blocks on a full pipe. The
		// thread is a daemon so it does not keep the JVM alive.
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String line; (line = r.readLine()) != null;)
					synchronized (log) {
						log.add(line);
					}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// Returns only after the server has printed its listening line, so the radio never
		// connects before the socket is open.
		awaitLog("listening on");
		return port;
	}

	/** Index of the first line of the stand-in's log that starts with the text, within 30 s. */
	private int awaitLog(String start) throws InterruptedException {
		// 3000 tries of 10 ms give the 30 s limit. Each try scans the whole log, so a line printed
		// before the call also counts.
		for (int w = 0; w < 3000; w++) {
			synchronized (log) {
				for (int i = 0; i < log.size(); i++)
					if (log.get(i).startsWith(start))
						return i;
			}
			Thread.sleep(10);
		}
		fail("stand-in did not log " + start + ": " + log);
		// fail throws, so this return only completes the method.
		return -1;
	}

	private boolean logged(String start) {
		synchronized (log) {
			return log.stream().anyMatch(l -> l.startsWith(start));
		}
	}

	/** Share of a 1 kHz tone in 8000 samples of what the sink gets, tuned to the station as WFM. */
	private double hearsTone() throws InterruptedException {
		// Tunes WFM with a 60 kHz width onto the +100 kHz carrier before sampling the sink.
		client.sendMessageToServer(SDRMessage.MODULATION, 0, 0, SDRRadio.MODULATION.FM);
		client.sendMessageToServer(SDRMessage.BASEBAND_LP_WIDTH, 60000, 0, null);
		client.sendMessageToServer(SDRMessage.VFO_FREQ, 100000, 0, null);
		return TestRadio.tone(radio.listen(500, 10000), 1000);
	}

	@Test
	public void playsTheStationAndSendsTheCommands() throws Exception {
		int port = standIn();
		radio.registerClient(client);
		// A null command list keeps the default rtl_tcp set, so no extension command is expected.
		radio.startFromIP("127.0.0.1", port, RATE, null);
		// Waits for PLAYING with val1 1 and for the sample rate to come back before reading the
		// command log.
		client.await(SDRMessage.PLAYING, 1L);
		client.await(SDRMessage.SAMPLERATE, (long) RATE);
		// The sample rate goes first, then what was queued before the connection.
		int first = awaitLog("command TCP_SET_SAMPLE_RATE 1024000");
		// first is the index of the sample-rate line; the direct-sampling line must come after it.
		assertTrue(log.toString(), awaitLog("command TCP_SET_DIRECT_SAMPLING 0") > first);
		awaitLog("command TCP_SET_FREQ_CORRECTION 0");
		awaitLog("command TCP_SET_GAIN_MODE 0");
		// The centre frequency sent on connect, in Hz.
		awaitLog("command TCP_SET_FREQ 100000000");
		assertTrue(hearsTone() > 0.5);

		client.sendMessageToServer(SDRMessage.CENTR_FREQ, 101000000, 0, null);
		client.sendMessageToServer(SDRMessage.GAIN_MANUAL, 1, 0, null);
		// not in the default rtl_tcp set: nothing is sent
		client.sendMessageToServer(SDRMessage.GAIN_PERCENTAGE, 40, 0, null);
		client.sendMessageToServer(SDRMessage.PPM, -7, 0, null);
		client.sendMessageToServer(SDRMessage.DIRECT_SAMPLING, 2, 0, null);
		awaitLog("command TCP_SET_FREQ 101000000");
		awaitLog("command TCP_SET_GAIN_MODE 1");
		awaitLog("command TCP_SET_FREQ_CORRECTION -7");
		awaitLog("command TCP_SET_DIRECT_SAMPLING 2");
		// No extension command went out, including gain by percentage.
		assertFalse(logged("command TCP_ANDROID"));
	}

	@Test
	public void driverListSixteenBitAndConnectionErrors() throws Exception {
		int port = standIn();
		radio.registerClient(client);
		// a driver that knows the project's 16-bit and gain-by-percentage extensions, found by name
		radio.startFromIP("localhost", port, RATE, new int[] { 0x01, 0x02, 0x03, 0x05, 0x09, 0x7f, 0x80 });
		client.await(SDRMessage.PLAYING, 1L);
		// With this driver list the radio asks for 16-bit signed samples, and the tone must still
		// decode in that format.
		awaitLog("command TCP_ANDROID_ENABLE_16_BIT_SIGNED 1");
		assertTrue(hearsTone() > 0.5);
		client.sendMessageToServer(SDRMessage.GAIN_PERCENTAGE, 40, 0, null);
		awaitLog("command TCP_ANDROID_GAIN_BY_PERCENTAGE 40");

		// The server goes away mid-stream.
		client.clear();
		// Killing the only server process cuts the stream while it plays.
		processes.get(0).destroyForcibly().waitFor();
		stopsWith(SDRExceptionDisconnected.class, "EXCEPTION_NATIVE_DISCONNECTED");

		// Nothing listens on the port any more.
		client.clear();
		// Same port as before, now with nothing listening on it.
		radio.startFromIP("127.0.0.1", port, RATE, null);
		stopsWith(SDRExceptionWarning.class, "EXCEPTION_NATIVE_CANNOT_CONNECT");

		// A name that no resolver knows (RFC 6761).
		client.clear();
		radio.startFromIP("no-such-host.invalid", port, RATE, null);
		stopsWith(SDRExceptionWarning.class, "EXCEPTION_NATIVE_CANNOT_RESOLVE_HOSTNAME");
	}

	/** The radio reports an error of that type and text, then stops. */
	private void stopsWith(Class<? extends Exception> type, String message) throws InterruptedException {
		// Element 3 of an awaited message is its object; the exception's message text is the
		// untranslated key.
		Exception e = (Exception) client.await(SDRMessage.EXCEPTION, null)[3];
		assertTrue(type.isInstance(e));
		assertEquals(message, e.getMessage());
		// The radio must report STOPPED after the exception.
		client.await(SDRMessage.STOPPED, null);
	}
}
