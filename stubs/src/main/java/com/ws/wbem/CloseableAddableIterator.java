// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem;

import java.util.LinkedList;

/**
 * An iterator that is filled with add() and marked done(), then drained with hasNext()/next().
 */
public class CloseableAddableIterator<E>
{
    private final LinkedList<E> mItems = new LinkedList<E>();
    private boolean mDone;
    private boolean mClosed;

    public synchronized void add(E item)
    {
        mItems.add(item);
    }

    public synchronized void close()
    {
        mItems.clear();
        mClosed = true;
    }

    public synchronized void done()
    {
        mDone = true;
    }

    public synchronized boolean hasNext()
    {
        return !mItems.isEmpty();
    }

    public synchronized boolean isClosed()
    {
        return mClosed;
    }

    public synchronized boolean isDone()
    {
        return mDone;
    }

    public synchronized E next()
    {
        return mItems.removeFirst();
    }
}
