package lorvoro.sdr.javasdr;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.tools.BlockingByteQueue;

/**
 * A simple audio wrapper
 */
class SDRFilter_ctojavaAudio extends SDRFilter_ctojava {

	private byte[] buffer;
	private final AtomicBoolean running = new AtomicBoolean(false), valid = new AtomicBoolean(true), playing = new AtomicBoolean(false);
	private final Object locker = new Object();

	private final BlockingByteQueue circbuff = new BlockingByteQueue(50);
	private final Object notifier = new Object();

	/**
	 * Runs one play cycle per execute. It waits on notifier until onBeforeExecute or clear wakes
	 * it, and ends when valid is false, closing the line.
	 */
	private final Thread worker = new Thread() {
		@Override
		public void run() {
			this.setName("Audio feed");
			while (valid.get()) {
				synchronized (notifier) {
					try {
						// a call of onBeforeExecute or clear before the worker got here is not missed
						if (running.get() == false && valid.get())
							notifier.wait(); // wait to be ready
					} catch (InterruptedException e) { // do nothing
					}
				}
				// clear() sets valid false before notifying, so the thread ends here instead of
				// starting the line.
				if (!valid.get())
					break; // exit condition

				playing.set(true);
				line.start();
				while (!this.interrupted() && running.get()) {
					BlockingByteQueue.Element el = circbuff.getAndLock();
					if (el != null) {
						try {
							// Unlocking in finally frees the queue slot even if write throws.
							line.write(el.getData(), 0, el.getSize());
						} finally {
							el.unlock();
						}
					}
				}

				line.stop();
				// Signals only after line.stop(), so onAfterStop returns once the line is stopped.
				synchronized (locker) {
					playing.set(false);
					locker.notifyAll(); // onAfterStop is waiting for it
				}
			}
			line.close(); // cleared: the system's audio line goes
		}
	};

	private final SourceDataLine line;
	private final AudioFormat format;

	private SDRFilter_ctojavaAudio(String name, AudioFormat af) throws LineUnavailableException {
		super(name);

		format = af;
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
		if (!AudioSystem.isLineSupported(info))
			throw new LineUnavailableException();
		line = (SourceDataLine) AudioSystem.getLine(info);

		worker.start();
	}

	SDRFilter_ctojavaAudio(String name, long sampling_rate) throws LineUnavailableException {
		// 16-bit signed little-endian stereo, 4 bytes per frame.
		this(name, new AudioFormat(sampling_rate, 16, 2, true, false));
	}

	@Override
	void onBeforeExecute() throws SDRException {
		try {
			// Set before waking the worker so its inner loop sees running as true.
			running.set(true);
			line.open(format);
			synchronized (notifier) {
				notifier.notifyAll(); // wake up worker
			}
		} catch (LineUnavailableException e) {
			throw new SDRException(e);
		}
	}

	@Override
	void onAfterStop() {
		synchronized (locker) {
			// Cleared while holding locker, so the worker cannot notify before the wait below. Waits
			// only while the worker plays: one that has not reached its check waits for the next start.
			running.set(false);
			try {
				while (playing.get())
					locker.wait(); // wait for worker to finish with the current chunk.
			} catch (InterruptedException e) {
			} // do nothing
		}
	}

	@Override
	protected void onIntArrayReady(int[] array, int param_id, int size) throws SDRException {

		// Each int is one stereo frame, giving 4 bytes per frame. The buffer only grows and is
		// reused across calls.
		if (buffer == null || (size << 2) > buffer.length)
			buffer = new byte[size << 2];
		int valL, valR, id = 0;
		for (int i = 0; i < size; ++i) {
			valL = array[i] & 0x0000ffff;
			// Left is the low 16 bits and right the high 16 bits. For example, 0xFFFE0001 gives
			// the bytes 01 00 FE FF.
			valR = array[i] >> 16;

			buffer[id++] = (byte) (valL & 0xFF);
			buffer[id++] = (byte) (valL >> 8);
			buffer[id++] = (byte) (valR & 0xFF);
			buffer[id++] = (byte) (valR >> 8);
		}
		circbuff.put(buffer, id);
	}

	@Override
	void clear() { // clean up any resources
		running.set(false);
		valid.set(false);
		synchronized (notifier) {
			notifier.notifyAll();
		}

		super.clear();
	}
}
