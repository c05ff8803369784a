/*
 * Filters FC ports arriving through an iterator callback by port kind, and turns each wanted port
 * into CIM output on the shared CustomCloseableIterator. With a BaseInstrumentation it emits the
 * ports' own instances or paths. With a BaseAssocInstrumentation it emits association results
 * built from two reference paths per port. returnItem tells the producer whether to keep sending:
 * unwanted ports and errors return true, and only a closed iterator on the instance path returns
 * false. Errors are stored with setException, which ends the consumer's iteration with that error.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class FCPortCallbackHandler<E extends FCPort> extends IteratorCallbackIMPL<E> {

    /**
     * Each public constructor fills one of provider and assocProvider and passes null for the
     * other. A non-null assocProvider selects association output in returnItem.
     */
    private final BaseInstrumentation provider;
    private final BaseAssocInstrumentation assocProvider;
    private final FCPort.PortTypeRequested typeWanted;

    public FCPortCallbackHandler(final CustomCloseableIterator<?> iter, boolean isObjectPath,
            final ReferenceInfo refInfo,
            final CIMObjectPath op,
            final boolean localOnly,
            final boolean includeClassOrigin,
            final String[] propertyList,
            FCPort.PortTypeRequested requestedType,
            final BaseAssocInstrumentation bai) {
        // The BaseInstrumentation slot is null here, so this handler produces association results.
        this(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, requestedType, null, bai);
    }

    public FCPortCallbackHandler(final CustomCloseableIterator<?> iter, boolean isObjectPath,
            final ReferenceInfo refInfo,
            final CIMObjectPath op,
            final boolean localOnly,
            final boolean includeClassOrigin,
            final String[] propertyList,
            FCPort.PortTypeRequested requestedType,
            final BaseInstrumentation bi) {
        // The association slot is null here, so this handler produces the ports' own paths or
        // instances.
        this(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, requestedType, bi, null);
    }

    private FCPortCallbackHandler(final CustomCloseableIterator<?> iter, boolean isObjectPath,
            final ReferenceInfo refInfo,
            final CIMObjectPath op,
            final boolean localOnly,
            final boolean includeClassOrigin,
            final String[] propertyList,
            FCPort.PortTypeRequested requestedType,
            final BaseInstrumentation bi,
            final BaseAssocInstrumentation bai) {
        super(iter, isObjectPath, refInfo, op, localOnly,
                includeClassOrigin, propertyList);
        typeWanted = requestedType;
        provider = bi;
        assocProvider = bai;
    }

    /**
     * Any value of port kind that none of the cases list passes only for ALL. For example, kind 3
     * passes for MAINFRAME and ALL, and is rejected for OPEN and FCOE.
     */
    private boolean isPortWanted(final E item) {
        final byte type = item.getByPortKindNo();
        boolean ret = false;
        switch (typeWanted) {
            case ALL: // everything wanted
                ret = true;
                break;
            case OPEN:
                ret = (2 == type || 4 == type); // open systems
                break;
            case MAINFRAME:
                ret = (1 == type || 3 == type); // mainframe
                break;
            case FCOE:
                ret = (6 == type); // fcoe
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Builds both reference paths for the same port, then queues either the association's object
     * path or its instance. It returns true even when the iterator is closed or an error occurs.
     */
    private boolean returnAssocItem(final E item) {
        boolean ret = true;
        // send ref1, ref2 back
        if (!mIter.isClosed()) {
            try {
                final CIMObjectPath opRef1 = assocProvider.getReference1Instrumentation().generateObjectPath(mOP, item);
                final CIMObjectPath opRef2 = assocProvider.getReference2Instrumentation().generateObjectPath(mOP, item);
                if (mIsObjectPath) {
                    mIter.add(assocProvider.generateObjectPath(mOP, opRef1, opRef2));
                } else {
                    mIter.add(assocProvider.generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, opRef1, opRef2));
                }
            } catch (final WBEMException we) {
                mIter.setException(we);
            } catch (final Throwable thrown) {
                final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
                mIter.setException(we);
                mIter.close();
            }
        }
        return ret;
    }

    private boolean returnInstanceItem(final E item) {
        boolean ret = true;
        if (!mIter.isClosed()) {
            try {
                // When reference info is present, the port's path is handed to mRefInfo together
                // with the iterator instead of being queued directly.
                if (null != mRefInfo) { // return the op of this entry
                    final CIMObjectPath retOP = provider.generateObjectPath(mOP, item);
                    mRefInfo.addReference(mIter, retOP);
                } else {
                    if (mIsObjectPath) { // return the op of this entry
                        final CIMObjectPath retOP = provider.generateObjectPath(mOP, item);
                        mIter.add(retOP);
                    } else { // return instance of this entry
                        final CIMInstance ci = provider.generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, item);
                        // The generated instance is trimmed to mPropertyList before it is queued.
                        mIter.add(ci.filterProperties(mPropertyList));
                    }
                }
            } catch (final WBEMException we) {
                // A WBEMException is stored as is and still returns true. It is the closed
                // iterator that stops the producer on its next item.
                mIter.setException(we);
            } catch (final Throwable thrown) {
                final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null,
                        thrown);
                mIter.setException(we);
                mIter.close();
            }
        } else { // iterator is closed, stop sending
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean returnItem(final E item) {
        boolean ret = false;
        if (isPortWanted(item)) {
            if (assocProvider == null) {
                ret = returnInstanceItem(item);
            } else {
                ret = returnAssocItem(item);
            }
        } else {
            ret = true; // port type doesn't match, but keep going
        }

        return ret;
    }
}
