/*
 * This project's replacement of the JSR 48 API (javax.wbem): only the members the project calls.
 */
package javax.wbem;

import java.util.Iterator;

/**
 * An iterator over the results of a CIM operation that the consumer closes when done.
 *
 * @param <E> the type of the results
 */
public interface CloseableIterator<E> extends Iterator<E> {

    /**
     * Releases the iterator; no more results are returned.
     */
    void close();

    /**
     * @return the error that ended the iteration early, or null
     */
    WBEMException getWBEMException();
}
