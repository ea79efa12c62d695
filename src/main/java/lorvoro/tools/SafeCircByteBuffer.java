/*
 * Ring buffer of 262144 bytes. add copies data in at (start + size) modulo the length, and
 * rem_blocking copies it out from start. Each copy takes up to two arraycopy calls, split at the
 * end of the array. All state is guarded by the object's monitor, and the notifyAll in add wakes a
 * waiting reader.
 */
package lorvoro.tools;

/**
 * Thread-safe circular byte buffer between one writer and one reader. add refuses data that does
 * not fit; rem_blocking waits at most one second for enough bytes.
 */
public class SafeCircByteBuffer
{
	public static class SafeCircByteBuffException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public SafeCircByteBuffException(String message)
		{
			super(message);
		}
	}

	private static final long WAIT_MS = 1000;

	private final byte[] data = new byte[1 << 18];
	private int start = 0, size = 0;

	public synchronized void add(byte[] buff, int len) throws SafeCircByteBuffException
	{
		if (len > data.length - size)
			throw new SafeCircByteBuffException("Buffer overflow");
		int end = (start + size) % data.length;
		// Wrap example: start 262000, size 100 and len 200 give end 262100, so 44 bytes go there
		// and 156 go to index 0.
		int first = Math.min(len, data.length - end);
		System.arraycopy(buff, 0, data, end, first);
		System.arraycopy(buff, first, data, 0, len - first);
		size += len;
		notifyAll();
	}

	public synchronized void rem_blocking(byte[] buff, int len) throws SafeCircByteBuffException
	{
		if (len > data.length)
			throw new SafeCircByteBuffException("Request larger than the buffer");
		long deadline = System.currentTimeMillis() + WAIT_MS;
		// Loops because notifyAll may wake the reader before enough bytes have arrived; each wait
		// uses only the time left before the deadline.
		while (size < len)
		{
			long left = deadline - System.currentTimeMillis();
			if (left <= 0)
				throw new SafeCircByteBuffException("Timeout");
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				throw new SafeCircByteBuffException("Interrupted");
			}
		}
		int first = Math.min(len, data.length - start);
		System.arraycopy(data, start, buff, 0, first);
		System.arraycopy(data, 0, buff, first, len - first);
		start = (start + len) % data.length;
		size -= len;
	}
}
