/*
 * Passes byte chunks through a fixed ring of reusable buffers: put copies a chunk into the next
 * free slot, and getAndLock hands the oldest filled slot to a reader with the slot's lock held,
 * who must call unlock when done. The counters and ring indices are guarded by the locker monitor,
 * while each slot's own lock keeps a writer off a buffer a reader still holds.
 */
package lorvoro.tools;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingByteQueue
{
    /**
     * One ring slot; its array is reused and only grows, so getData may be longer than getSize,
     * which tells how many bytes are valid.
     */
    public static class Element
    {
        private final Lock locker = new ReentrantLock();
        private byte[] data;
        private int size = 0;

        public byte[] getData()
        {
            return data;
        }

        public int getSize()
        {
            return size;
        }

        //should not be able to be called by anyone else
        private void prepareToHandleAndLock(final int size)
        {
            locker.lock();
            // Example: a 100-byte chunk then a 60-byte one keeps the 100-byte array with size 60.
            if (data == null || size > this.data.length)
            this.data = new byte[size];
            this.size = size;
        }

        private void lock()
        {
            locker.lock();
        }

        public void unlock()
        {
            locker.unlock();
        }

    }

    private int takeid = 0;
    private int putid = 0;
    private int availableelements = 0;
    private int wakeThreshold = 0;

    private final Element[] data;
    private final Object locker;
    private final int data_size;

    public BlockingByteQueue(final int data_size)
    {
        locker = new Object();
        data = new Element[data_size];
        for (int i = 0; i < data_size; i++)
        {
            data[i] = new Element();
        }
        // With 8 slots the threshold is 4, so waiting readers are woken once a put makes 5
        // elements available.
        wakeThreshold = data_size >> 1;
        this.data_size = data_size;
    }

    public final boolean put(final byte[] databytes, final int bytessize)
    {
        synchronized (locker)
        {
            // When full, the chunk is not stored and false is returned; nothing is overwritten.
            if (availableelements == data_size)
                return false;
            final Element element = data[putid++];
            if (putid == data_size)
                putid = 0;
            ++availableelements;
            // Blocks until a reader holding this slot unlocks it, and the queue monitor stays held
            // meanwhile, so other put and getAndLock calls wait too.
            element.prepareToHandleAndLock(bytessize);
            try
            {
                System.arraycopy(databytes, 0, element.data, 0, bytessize);
            } finally
            {
                element.unlock();
            }
            if (availableelements > wakeThreshold)
            {
                locker.notifyAll();
            }
            return true;
        }
    }

    public final Element getAndLock()
    {
        synchronized (locker)
        {
            if (availableelements == 0)
            {
                try
                {
                    // Returns on a notify or after 1000 ms; an interrupt is kept for the caller
                    // and the count is checked again.
                    locker.wait(1000);
                } catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                if (availableelements == 0)
                {
                    return null;
                }
            }
            final Element element = data[takeid++];
            if (takeid == data_size)
                takeid = 0;
            --availableelements;
            element.lock();
            return element;
        }
    }
}
