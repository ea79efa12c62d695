/*
 * Keeps a list of elements in an array that grows when it fills, guarded by one ReentrantLock.
 * Mutators take the lock themselves; getAndLock hands out the backing array with the lock held, so
 * the caller reads up to size() entries and must call unlock afterwards, and lock and unlock let a
 * caller hold several calls together. As the lock is reentrant, expandArrayTo taking it again
 * under a mutator does not block.
 */
package lorvoro.tools;

import java.lang.reflect.Array;
import java.util.concurrent.locks.ReentrantLock;

public class ExpandingArray<T>
{
    /**
     * Only the first valid_elements slots are in use; the rest are null.
     */
    private T[] array;
    private final Class<T> elementClass;
    private int valid_elements = 0;
    private static final int DEFAULT_INITIAL_SIZE = 5;
    private final ReentrantLock lock = new ReentrantLock();


    @SuppressWarnings("unchecked")
    private T[] newarray(final int size)
    {
        // elementClass is needed because a generic array cannot be created from T alone.
        return (T[]) Array.newInstance(elementClass, size);
    }

    private void expandArrayTo(final int newSize)
    {
        lock.lock();
        try
        {
            // Only growth is allowed; a request equal to the current length changes nothing.
            if (newSize < array.length)
                throw new RuntimeException("Internal bug! Trying to expand to a less size than it is");
            if (newSize == array.length)
                return;
            final T[] newArray = newarray(newSize);
            for (int i = 0; i < valid_elements; ++i)
                newArray[i] = array[i];
            array = newArray;
        } finally
        {
            lock.unlock();
        }
    }

    public ExpandingArray(final Class<T> elementClass)
    {
        this(elementClass, DEFAULT_INITIAL_SIZE);
    }

    public ExpandingArray(final Class<T> elementClass, final int initialSize)
    {
        this.elementClass = elementClass;
        this.array = newarray(initialSize);
    }

    public T[] getAndLock()
    {
        lock.lock();
        return array;
    }

    public int size()
    {
        lock.lock();
        final int val = valid_elements;
        lock.unlock();
        return val;
    }

    public void lock()
    {
        lock.lock();
    }

    public void unlock()
    {
        lock.unlock();
    }

    /**
     * Add element if not exists.
     * @param what the element to add
     * @return true if added succesfully, false- the element is already added
     */
    public boolean addIfNoExist(final T what)
    {
        lock.lock();
        try
        {
            // Duplicates are found by equals in a linear scan before anything is stored.
            for (int i = 0; i < valid_elements; ++i)
            {
                if (array[i].equals(what))
                    return false;
            }
            if (valid_elements + 1 >= array.length)
                expandArrayTo(valid_elements + 1);
            array[valid_elements++] = what;
            return true;
        } finally
        {
            lock.unlock();
        }
    }

    public boolean add(final T what)
    {
        lock.lock();
        try
        {
            // From the default size 5, the fifth add asks for 5, equal to the length, so nothing
            // changes and it fills slot 4; each later add grows the array by exactly one slot.
            if (valid_elements + 1 >= array.length)
                expandArrayTo(valid_elements + 1);
            array[valid_elements++] = what;
            return true;
        } finally
        {
            lock.unlock();
        }
    }

    public boolean removeIfExists(final T what)
    {
        lock.lock();
        try
        {
            if (valid_elements < 1)
                return false;
            int which = -1;
            for (int i = 0; i < valid_elements; ++i)
            {
                if (array[i].equals(what))
                {
                    which = i;
                    break;
                }
            }
            if (which == -1)
                return false;
            --valid_elements;
            // Later elements shift down one place to keep their order, and the freed last slot is
            // cleared.
            for (int i = which; i < valid_elements; ++i)
            {
                array[i] = array[i + 1];
            }
            array[valid_elements] = null;
            return true;
        } finally
        {
            lock.unlock();
        }
    }

    public boolean exists(final T what)
    {
        lock.lock();
        try
        {
            for (int i = 0; i < valid_elements; ++i)
            {
                if (array[i].equals(what))
                {
                    return true;
                }
            }
            return false;
        } finally
        {
            lock.unlock();
        }
    }

    /**
     * Nulls the used slots but keeps the array at its current length.
     */
    public void clear()
    {
        lock.lock();
        for (int i = 0; i < valid_elements; ++i)
        array[i] = null;
        valid_elements = 0;
        lock.unlock();
    }


}
