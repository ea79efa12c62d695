/*
 * Keeps the filters and their nodes in two parallel lists indexed by filter id; add builds them
 * and purge clears them. execute splits the node list at its null entries into segments and runs
 * one SegmentThread for each, chained by queues. stop and finishStop end the threads, then the
 * nodes, then the filters. Parameter changes and block processing both lock the node itself, so a
 * change never lands inside a block. The runner's monitor guards the lists and flags during start
 * and stop.
 */
package lorvoro.sdr.javasdr;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lorvoro.localization.DefaultTranslator;
import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionAlreadyRegistered;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionAlreadyRunning;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionFilterDoesNotExist;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionLicense;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionNoThreadFirst;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionUnrecognizedFilter;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;

/**
 * Runs the chain of filters that SDRRadio builds. Each added filter gets its index as id and an
 * engine-side node (EngineNode) that does its work; every SDRFilter_Thread entry starts a thread
 * segment, and segments hand their blocks on through bounded queues. The first segment starts
 * with the source (an EngineSource).
 */
abstract class SDRRunnerNative {

	/**
	 * Seconds of spectrum a runner shows without PRO_VERSION, counted over all its runs.
	 */
	static final int SPECTRUM_DEMO_SECONDS = 60;
	/**
	 * Capacity of each queue between segments; when one is full the producing thread waits in 100
	 * ms steps.
	 */
	private static final int QUEUE_BLOCKS = 32;
	/**
	 * Longest wait for each thread on stopping; a thread still alive then is dropped from the list
	 * anyway.
	 */
	private static final long JOIN_MS = 3000;

	protected abstract void handlePlaying();

	protected abstract void handleStopped();

	public abstract void announceExceptionCaught(Exception e);

	/**
	 * Copy-on-write, so node lookups by parameter calls need no runner lock.
	 */
	private final List<SDRFilter> filters = new CopyOnWriteArrayList<SDRFilter>();
	/**
	 * One entry per filter, null for SDRFilter_Thread.
	 */
	private final List<EngineNode> nodes = new CopyOnWriteArrayList<EngineNode>();
	private final List<Thread> threads = new ArrayList<Thread>();
	/**
	 * Volatile: read by the segment threads and sources without locking.
	 */
	private volatile boolean running, stopRequested, pro;
	/**
	 * Spectrum demo time left in seconds of samples, kept across runs; see EngineSpectrum.
	 */
	double spectrumDemoSecondsLeft = SPECTRUM_DEMO_SECONDS;

	void add(SDRFilter filter) throws SDRException {
		add(filter, true);
	}

	/**
	 * Wires the filter as the next one of the chain. Segments follow the SDRFilter_Thread
	 * entries; the flag (false where the filter feeds the next thread) changes nothing here.
	 */
	synchronized void add(SDRFilter filter, boolean last) throws SDRException {
		if (running)
			throw new SDRExceptionAlreadyRunning(filter.name);
		// This rule is why execute can take nodes[1] as the source.
		if (filters.isEmpty() && !(filter instanceof SDRFilter_Thread))
			throw new SDRExceptionNoThreadFirst(filter.name);
		if (filters.contains(filter))
			throw new SDRExceptionAlreadyRegistered(filter.name);
		// Created before anything is added, so an unknown type throws with the chain unchanged.
		EngineNode node = createNode(filter);
		filters.add(filter);
		nodes.add(node);
		try {
			// The id is the index that node() uses to route parameter calls.
			filter.setId(filters.size() - 1, this);
		} catch (SDRException | RuntimeException e) {
			// Undoes the add so the lists stay parallel.
			filters.remove(filters.size() - 1);
			nodes.remove(nodes.size() - 1);
			// An IllegalStateException means the filter is wired elsewhere: that wiring stays.
			if (!(e instanceof IllegalStateException))
				filter.clear();
			throw e;
		}
	}

	private EngineNode createNode(SDRFilter filter) throws SDRException {
		switch (filter.type) {
		// Thread entries have no node; their null splits the chain in execute. Types 4 and 5 share
		// EngineLowpass, and unlisted types throw.
		case 0:
			return null;
		case 1:
			return new EngineTcpSource(this, filter);
		case 2:
			return new EngineFileSource(this, filter);
		case 3:
			return new EngineDownconverter(this, filter);
		case 4:
		case 5:
			return new EngineLowpass(this, filter);
		case 6:
			return new EngineDemodulator(this, filter);
		case 7:
			return new EngineAudioOut(this, filter);
		case 9:
			return new EngineSpectrum(this, filter);
		case 13:
			return new EngineWavRecorder(this, filter);
		default:
			throw new SDRExceptionUnrecognizedFilter(filter.name + " (type " + filter.type + ")");
		}
	}

	/**
	 * Clears every filter (the audio sinks end their workers there) and forgets the chain.
	 */
	synchronized void purge() throws SDRException {
		if (running)
			throw new SDRExceptionAlreadyRunning("purge");
		for (SDRFilter f : filters)
			f.clear();
		filters.clear();
		nodes.clear();
	}

	/**
	 * Starts the nodes, then onBeforeExecute of every filter in chain order, then one thread per
	 * segment, and reports PLAYING through handlePlaying.
	 */
	synchronized void execute() throws SDRException {
		if (running)
			throw new SDRExceptionAlreadyRunning("execute");
		if (nodes.size() < 2 || !(nodes.get(1) instanceof EngineSource))
			throw new SDRException("The chain does not start with a thread and a source.");
		List<List<EngineNode>> segments = new ArrayList<List<EngineNode>>();
		List<String> names = new ArrayList<String>();
		// Each null opens a segment named after its thread filter. Example: Thread, FileSource,
		// Lowpass, Thread, Demodulator, AudioOut gives [FileSource, Lowpass] and [Demodulator,
		// AudioOut].
		for (int i = 0; i < nodes.size(); i++)
			if (nodes.get(i) == null) {
				segments.add(new ArrayList<EngineNode>());
				names.add(filters.get(i).name);
			} else
				segments.get(segments.size() - 1).add(nodes.get(i));
		int started = 0;
		try {
			for (EngineNode n : nodes) {
				if (n != null)
					synchronized (n) {
						n.start();
					}
				// Counts null entries too, so subList(0, started) covers exactly the entries
				// passed.
				started++;
			}
			for (SDRFilter f : filters)
				f.onBeforeExecute();
		} catch (SDRException | RuntimeException e) {
			for (EngineNode n : nodes.subList(0, started))
				if (n != null)
					synchronized (n) {
						n.stop();
					}
			throw e;
		}
		// Set before the threads start, so shouldRun is true from their first read.
		stopRequested = false;
		running = true;
		BlockingQueue<EngineNode.Block> in = null;
		for (int i = 0; i < segments.size(); i++) {
			// Segment i writes the queue that segment i+1 reads. The first segment reads its
			// source instead, and the last hands on nothing.
			BlockingQueue<EngineNode.Block> out = i + 1 < segments.size() ? new ArrayBlockingQueue<EngineNode.Block>(QUEUE_BLOCKS) : null;
			Thread t = new SegmentThread(names.get(i), segments.get(i), in, out);
			threads.add(t);
			in = out;
		}
		for (Thread t : threads)
			t.start();
		handlePlaying();
	}

	/**
	 * Ends the threads, stops the nodes (recordings are closed), calls onAfterStop of every
	 * filter and then handleStopped. Called from one of the chain's own threads (an error, the
	 * end of a file, or a client reacting to a notification), the stop runs on a thread of its
	 * own so that it can wait for them.
	 */
	void stop() throws SDRException {
		synchronized (this) {
			// stopRequested makes further calls do nothing while a stop is in progress.
			if (!running || stopRequested)
				return;
			stopRequested = true;
			// A chain thread cannot usefully join itself, so the stop moves to a new thread and
			// this one returns to end its loop.
			if (threads.contains(Thread.currentThread())) {
				new Thread("SDR stop") {
					@Override
					public void run() {
						finishStop();
					}
				}.start();
				return;
			}
		}
		finishStop();
	}

	private void finishStop() {
		List<Thread> ending;
		synchronized (this) {
			// Joined outside the lock: a segment thread may be in stop() waiting for this monitor.
			ending = new ArrayList<Thread>(threads);
		}
		for (Thread t : ending)
			try {
				t.join(JOIN_MS);
			} catch (InterruptedException e) {
			}
		synchronized (this) {
			threads.clear();
			for (EngineNode n : nodes)
				if (n != null)
					synchronized (n) {
						n.stop();
					}
			// Each filter gets onAfterStop even when another throws.
			for (SDRFilter f : filters)
				try {
					f.onAfterStop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			running = false;
		}
		// Runs outside the runner's monitor.
		handleStopped();
	}

	boolean isRunning() {
		return running;
	}

	/**
	 * False once a stop was asked for: sources and waits end then.
	 */
	boolean shouldRun() {
		return running && !stopRequested;
	}

	boolean getProVersion() {
		return pro;
	}

	void proVersionSet(boolean pro) {
		this.pro = pro;
	}

	private EngineNode node(int filterId) throws SDRException {
		// Ids out of range and thread entries both end in FilterDoesNotExist.
		EngineNode n = filterId >= 0 && filterId < nodes.size() ? nodes.get(filterId) : null;
		if (n == null)
			throw new SDRExceptionFilterDoesNotExist("Filter " + filterId);
		return n;
	}

	void changeParam(int filterId, int paramType, long valLong, long valLong2, Object valObj) throws SDRException {
		EngineNode n = node(filterId);
		// The same monitor the segment thread holds during process, so the change applies between
		// blocks.
		synchronized (n) {
			n.setParam(paramType, valLong, valLong2, valObj);
		}
	}

	void changeParamString(int filterId, int paramType, String val, long val2) throws SDRException {
		EngineNode n = node(filterId);
		synchronized (n) {
			n.setString(paramType, val, val2);
		}
	}

	void changeParamIntArray(int filterId, int paramType, int[] array, int size) throws SDRException {
		EngineNode n = node(filterId);
		synchronized (n) {
			n.setInts(paramType, array, size);
		}
	}

	void changeParamFloatArray(int filterId, int paramType, float[] array, int size) throws SDRException {
		EngineNode n = node(filterId);
		synchronized (n) {
			n.setFloats(paramType, array, size);
		}
	}

	/**
	 * Reports an error of a running chain; SDRRadio stops the chain on all but licence errors.
	 */
	final void report(Throwable e) {
		// SDRException and IllegalStateException pass as they are; anything else, even an Error,
		// is wrapped in an SDRException.
		if (e instanceof SDRException || e instanceof IllegalStateException)
			announceExceptionCaught((Exception) e);
		else
			announceExceptionCaught(new SDRException(e instanceof Exception ? (Exception) e : new Exception(e)));
	}

	/**
	 * An engine error of the given type (see createException) with the text of a MagicString id.
	 */
	static SDRException engineException(int type, int messageId, Object... args) {
		Exception e = createException(type, message(messageId, args));
		// Types 1 to 3 already give an SDRException or subclass; the IllegalStateException of type
		// 4 is wrapped.
		return e instanceof SDRException ? (SDRException) e : new SDRException(e);
	}

	/**
	 * The text of a MagicString id, or "Untranslated." where the translator has none.
	 */
	static String message(int messageId, Object... args) {
		String message = DefaultTranslator.get(messageId, args);
		return message == null ? "Untranslated." : message;
	}

	private final class SegmentThread extends Thread {
		private final List<EngineNode> segment;
		private final BlockingQueue<EngineNode.Block> in, out;

		SegmentThread(String name, List<EngineNode> segment, BlockingQueue<EngineNode.Block> in, BlockingQueue<EngineNode.Block> out) {
			super(name);
			this.segment = segment;
			this.in = in;
			this.out = out;
		}

		@Override
		public void run() {
			try {
				// Rechecked after every block and every 100 ms wait, so a thread blocked on a
				// queue sees a stop within about that time.
				while (!stopRequested) {
					EngineNode.Block b;
					int first = 0;
					if (in == null) {
						// The source is read here and skipped by the node loop below; a null read
						// means it has ended.
						b = ((EngineSource) segment.get(0)).read();
						first = 1;
						if (b == null) {
							// the runner's stop: a plain stop() here is Thread.stop
							SDRRunnerNative.this.stop();
							break;
						}
					} else if ((b = in.poll(100, TimeUnit.MILLISECONDS)) == null)
						continue;
					// A node returning null drops the block for the rest of the segment and the
					// queue.
					for (int i = first; i < segment.size() && b != null; i++) {
						EngineNode n = segment.get(i);
						synchronized (n) {
							b = n.process(b);
						}
					}
					if (out != null && b != null) {
						EngineNode.Block c = b.copy();
						// Retries until the next segment has room; a stop drops the block.
						while (!stopRequested && !out.offer(c, 100, TimeUnit.MILLISECONDS))
							;
					}
				}
			} catch (Throwable e) {
				// Errors raised while a stop is under way are not reported.
				if (!stopRequested)
					report(e);
			}
		}
	}

	void testException(int type, int messageId, int filterId) {
		testException(type, message(messageId), filterId);
	}

	void testException(int type, String message, int filterId) {
		Exception e = createException(type, message);
		// Type 0 gives no exception, so nothing is announced.
		if (e != null)
			announceExceptionCaught(e);
	}

	/**
	 * The engine's error types: 1 SDRException, 2 SDRExceptionWarning, 3 SDRExceptionLicense,
	 * 4 IllegalStateException; 0 is no error.
	 */
	static Exception createException(int type, String message) {
		switch (type) {
		case 0:
			return null;
		case 2:
			return new SDRExceptionWarning(message);
		case 3:
			return new SDRExceptionLicense(message);
		case 4:
			return new IllegalStateException(message);
		default:
			// Type 1 and any unlisted type give a plain SDRException.
			return new SDRException(message);
		}
	}
}
