package lorvoro.sdr.javasdr;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicBoolean;

import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.tools.SafeCircByteBuffer;
import lorvoro.tools.SafeCircByteBuffer.SafeCircByteBuffException;

/**
 * Plays 16-bit stereo PCM through an AudioTrack. onIntArrayReady fills a circular byte buffer, and
 * the worker thread drains it into the track.
 */
class SDRFilter_ctojavaAudio_Android extends SDRFilter_ctojava {
	
	private final AudioTrack track;
	private final AtomicBoolean running = new AtomicBoolean(false);
	private final AtomicBoolean valid = new AtomicBoolean(true);
	private final AtomicBoolean playing = new AtomicBoolean(false);
	private final Object locker = new Object();
	private final SafeCircByteBuffer circbuff = new SafeCircByteBuffer();
	
	private final int minSize;
	private byte[] buffer;
	
	private final Object notifier = new Object();
	private final Thread worker = new Thread()
	{
		public void run()
		{
			setName("Audio feed");
			// Each pass reads and writes minSize/2 bytes, which is half the track buffer given to
			// the AudioTrack constructor.
			byte[] buff = new byte[minSize/2];
			
			while (valid.get())
			{
				synchronized (notifier) {
					// waiting to be notified to start playing
					try {
						// Sleeps between runs until onBeforeExecute or clear calls notifyAll on
						// notifier; a call that came before the worker got here is not missed.
						if (running.get() == false && valid.get())
							notifier.wait();
					} catch (InterruptedException e) {
					}
				}
				
				// clear sets valid to false before it notifies, so the thread exits here instead
				// of calling play.
				if (!valid.get())
					break;
				
				playing.set(true);
				track.play();
				while (!interrupted() && running.get())
				{
					try {
						circbuff.rem_blocking(buff, buff.length);
						track.write(buff, 0, buff.length);
					} catch (SafeCircByteBuffException e) {
						
					}
				}
				track.stop();
				// Releases onAfterStop, which waits on locker until the track has stopped.
				synchronized (locker) {
					playing.set(false);
					locker.notifyAll();
				}
			}
			// Cleared: the track is done with, and its native resources go.
			track.release();
		};
	}; 
	
	SDRFilter_ctojavaAudio_Android(String name, long sampling_rate) {
		super(name);
		minSize = AudioTrack.getMinBufferSize((int)sampling_rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		
		track = new AudioTrack(AudioManager.STREAM_MUSIC, (int)sampling_rate,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				minSize, AudioTrack.MODE_STREAM);
		worker.start();
	}

	@Override
	void onBeforeExecute() throws SDRException {
		running.set(true);
		synchronized (notifier) {
			notifier.notifyAll();
		}
	}

	@Override
	void onAfterStop() {
		synchronized (locker) {
			// Cleared while holding locker, so the worker cannot notify before the wait below.
			running.set(false);
			try {
				// Blocks the caller until the worker has left its playback loop and called
				// track.stop(); a worker that has not reached its check waits for the next start.
				while (playing.get())
					locker.wait();
			} catch (InterruptedException e) {}
		}
	}
	
	@Override
	protected void onIntArrayReady(int[] array, int param_id, int size)
			throws SDRException {
		// Each int becomes 4 bytes. The buffer is reused and grows only when a larger block
		// arrives.
		if (buffer==null || (size << 2)>buffer.length)
			buffer = new byte[size << 2];
		
		int id = 0;
		for (int i=0; i<size; i++)
		{
			// The low 16 bits hold the left sample and the high 16 bits the right, both written
			// little-endian. For example, 0x00020001 gives bytes 01 00 02 00.
			int valL = array[i] & 0xFFFF;
			int valR = array[i] >> 16;
			buffer[id++] = (byte)(valL & 0xFF);
			buffer[id++] = (byte)(valL >> 8);
			buffer[id++] = (byte)(valR & 0xFF);
			buffer[id++] = (byte)(valR >> 8);
		}
		try {
			circbuff.add(buffer, id);
		} catch (SafeCircByteBuffException e) {
		}
	}

	@Override
	void clear() {
		running.set(false);
		// Clearing valid makes the worker end its outer loop once it is woken and release the track.
		valid.set(false);
		synchronized (notifier) {
			notifier.notifyAll();
		}
		super.clear();
	}
}
