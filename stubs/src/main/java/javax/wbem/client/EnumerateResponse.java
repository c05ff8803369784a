/*
 * This project's replacement of the JSR 48 API (javax.wbem.client): only the members the project calls.
 */
package javax.wbem.client;

import javax.wbem.CloseableIterator;

/**
 * One batch of a pulled enumeration: the results, the context to pull the next batch with, and
 * whether the enumeration has ended.
 *
 * @param <T> the type of the results
 */
public class EnumerateResponse<T> {

    private final String mContext;
    private final CloseableIterator<T> mResponses;
    private final boolean mEnd;

    /**
     * @param pContext the enumeration context, for the next pull or to close it
     * @param pResponses the results of this batch
     * @param pEnd true when no more results follow
     */
    public EnumerateResponse(String pContext, CloseableIterator<T> pResponses, boolean pEnd) {
        mContext = pContext;
        mResponses = pResponses;
        mEnd = pEnd;
    }

    /**
     * @return the enumeration context
     */
    public String getContext() {
        return mContext;
    }

    /**
     * @return the results of this batch
     */
    public CloseableIterator<T> getResponses() {
        return mResponses;
    }

    /**
     * @return true when no more results follow
     */
    public boolean isEnd() {
        return mEnd;
    }
}
