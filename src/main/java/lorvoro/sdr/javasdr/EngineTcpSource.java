/*
 * Streams I/Q from a network server on the source thread. The first read connects, consumes the
 * header and signals the filter. Each later read fills the buffer to a minimum, converts the whole
 * frames and keeps any leftover bytes for the next call. Commands from setParam write to the same
 * socket from the caller's thread. stop closes the socket under the node's monitor, which also
 * guards the field assignment in connect. receive polls with a short timeout, so a stop ends a
 * wait within about POLL_MS.
 */
package lorvoro.sdr.javasdr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import lorvoro.localization.MagicString;
import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionDisconnected;

/**
 * Engine side of SDRFilter_rtltcp (type 1): a client of an rtl_tcp server. The source thread
 * connects, skips the 12-byte header ("RTL0", tuner type, gain count) and tells the filter it is
 * connected, which sends the commands it queued. Commands go out as 5 bytes (code, 32-bit
 * big-endian value). Samples arrive as unsigned 8-bit I/Q, or signed 16-bit little-endian once
 * SDRFilter_rtltcp.PARAM_ENABLE_16BIT_SIGNED is set; the stream itself sets the pace.
 */
final class EngineTcpSource extends EngineSource {
	private static final int HEADER = 12, CONNECT_MS = 2500, POLL_MS = 200;

	private String host;
	private int port, readAtATime = 16384, minReadAtATime = 1024;
	/**
	 * Volatile because setParam can change it while the source thread reads it without the
	 * monitor.
	 */
	private volatile boolean sixteenBit;
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private byte[] bytes = new byte[0];
	/** Bytes of the buffer not yet turned into samples, and sample bytes taken since the header. */
	private int have;
	private long taken;
	private final Block block = new Block();

	EngineTcpSource(SDRRunnerNative runner, SDRFilter filter) {
		super(runner, filter);
	}

	@Override
	void setString(int index, String val, long val2) throws SDRException {
		if (index != SDRFilter_rtltcp.PARAM_STRING_ADDRESS)
			throw wrongParameter(index);
		host = val;
		// val2 carries the port.
		port = (int) val2;
	}

	@Override
	void setParam(int index, long val1, long val2, Object obj) throws SDRException {
		switch (index) {
		case SDRFilter_rtltcp.PARAM_READ_AT_A_TIME:
			readAtATime = (int) Math.max(1, val1);
			break;
		case SDRFilter_rtltcp.PARAM_MIN_READ_AT_A_TIME:
			minReadAtATime = (int) Math.max(1, val1);
			break;
		case SDRFilter_rtltcp.PARAM_SEND_COMMAND:
			send((int) val1, (int) val2);
			break;
		case SDRFilter_rtltcp.PARAM_ENABLE_16BIT_SIGNED:
			sixteenBit = val1 != 0;
			break;
		default:
			throw wrongParameter(index);
		}
	}

	private void send(int code, int value) throws SDRException {
		// For example, code 1 with value 100000000 sends 01 05 F5 E1 00.
		byte[] b = { (byte) code, (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
		try {
			out.write(b);
			out.flush();
		} catch (IOException | NullPointerException e) {
			throw SDRRunnerNative.engineException(2, MagicString.EXCEPTION_NATIVE_FAILED_TO_SEND_COMMAND);
		}
	}

	@Override
	void start() throws SDRException {
		// Drops any earlier connection; the next read reconnects because in is then null.
		stop();
		// The counters restart so that 16-bit alignment counts from the new connection's header.
		have = 0;
		taken = 0;
	}

	/**
	 * Runs on the source thread, so that a slow name look-up or connect holds no caller.
	 */
	private void connect() throws Exception {
		InetAddress address;
		try {
			address = InetAddress.getByName(host);
		} catch (UnknownHostException | SecurityException e) {
			throw SDRRunnerNative.engineException(2, MagicString.EXCEPTION_NATIVE_CANNOT_RESOLVE_HOSTNAME);
		}
		Socket s = new Socket();
		try {
			s.setTcpNoDelay(true);
			// The short read timeout lets receive recheck shouldRun every 200 ms instead of
			// blocking.
			s.setSoTimeout(POLL_MS);
		} catch (IOException e) {
			s.close();
			throw SDRRunnerNative.engineException(2, MagicString.EXCEPTION_NATIVE_CANNOT_CREATE_SOCKET);
		}
		try {
			// Gives up after 2.5 s.
			s.connect(new InetSocketAddress(address, port), CONNECT_MS);
		} catch (IOException | IllegalArgumentException e) {
			s.close();
			throw SDRRunnerNative.engineException(2, MagicString.EXCEPTION_NATIVE_CANNOT_CONNECT);
		}
		synchronized (this) {
			socket = s;
			in = s.getInputStream();
			out = s.getOutputStream();
		}
		byte[] header = new byte[HEADER];
		for (int got = 0; got < HEADER;) {
			int n = receive(header, got, HEADER - got);
			// A stop during the header returns without signalling the filter; read's own receive
			// then sees the stop and ends the stream.
			if (n < 0)
				return;
			got += n;
		}
		filter.onParamChanged(SDRFilter_rtltcp.PARAM_CONNECTED, 0, 0, null);
	}

	/**
	 * Waits for bytes while the chain runs: the count read, or -1 once a stop was asked for.
	 */
	private int receive(byte[] b, int off, int len) throws SDRException {
		while (runner.shouldRun()) {
			try {
				// A timeout only means no data yet: the loop retries and rechecks shouldRun.
				int n = in.read(b, off, len);
				if (n < 0)
					break;
				return n;
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
				break;
			}
		}
		// An end of stream or I/O error while the chain still runs is a disconnect; after a stop
		// it is a normal end.
		if (!runner.shouldRun())
			return -1;
		throw new SDRExceptionDisconnected(SDRRunnerNative.message(MagicString.EXCEPTION_NATIVE_DISCONNECTED));
	}

	@Override
	Block read() throws Exception {
		if (in == null)
			connect();
		boolean wide = sixteenBit;
		// The server changes the sample size between blocks of whole 16-bit frames, so 16-bit
		// frames start at a multiple of 4 bytes after the header.
		int frame = wide ? 4 : 2, skip = wide ? (int) (taken & 2) : 0, want = readAtATime * frame + skip;
		if (bytes.length < want) {
			byte[] b = new byte[want];
			// Copies the leftover bytes from the last call into the larger buffer.
			System.arraycopy(bytes, 0, b, 0, have);
			bytes = b;
		}
		// Waits only for the minimum (or for want, if that is smaller), then converts whatever
		// arrived, up to want bytes. With the 8-bit defaults that is at least 2048 of 32768 bytes.
		while (have < Math.min(want, minReadAtATime * frame + skip)) {
			int n = receive(bytes, have, want - have);
			if (n < 0)
				return null;
			have += n;
		}
		if (skip > 0) {
			// Drops the skipped bytes by shifting the rest to the front.
			System.arraycopy(bytes, skip, bytes, 0, have -= skip);
			taken += skip;
		}
		// Only whole frames become samples: 7 bytes of 16-bit data give 1 frame and leave 3 bytes
		// waiting.
		int count = have / frame, used = count * frame;
		float[] d = block.ensure(count, true);
		byte[] b = bytes;
		// int16 takes a count of values, two per frame, hence used >> 1; uint8 takes one value per
		// byte.
		if (wide)
			int16(b, d, used >> 1);
		else
			uint8(b, d, used);
		// Moves the bytes of a partial frame to the front for the next read.
		System.arraycopy(b, used, b, 0, have -= used);
		taken += used;
		return block;
	}

	@Override
	synchronized void stop() {
		if (socket != null)
			try {
				// Closing the socket also ends a read that the source thread has blocked on it.
				socket.close();
			} catch (IOException e) {
			}
		socket = null;
		in = null;
		out = null;
	}
}
