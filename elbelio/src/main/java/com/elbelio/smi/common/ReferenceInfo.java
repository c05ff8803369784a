package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.ReferenceInterface;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Holds the parameters of a reference or association request. At most one of the two references is
 * known; the other one is filled in for each reference added through addReference().
 */

public class ReferenceInfo
{
    private CIMObjectPath mReference1;
    private CIMObjectPath mReference2;

    private final boolean mIncludeClassOrigin;
    private final boolean mIsObjectPath;
    private final boolean mLocalOnly;
    private final ReferenceInterface mRefInterface;
    private final String mRef1Role;
    private final String mRef2Role;
    private final String[] mPropertyList;

    /**
     * Constructor
     *
     * @param reference1 One reference
     * @param reference2 Another reference
     * @param ref1Role reference 1 role
     * @param ref2Role reference 2 role
     * @param localOnly local only query flag
     * @param includeClassOrigin include the class origin
     * @param pPropertyList property list
     * @param pIsObjectPath if it is an object path
     * @param pRefInterface can not be null
     *
     * @exception WBEMException Both references can not be set
     * @exception WBEMException Interface can not be null
     */
    public ReferenceInfo(CIMObjectPath reference1, CIMObjectPath reference2,
                         String ref1Role, String ref2Role, boolean localOnly,
                         boolean includeClassOrigin, String[] pPropertyList,
                         boolean pIsObjectPath, ReferenceInterface pRefInterface)
    throws WBEMException
    {
        // At most one reference may be given; both may be null.
        if(reference1 != null && reference2 != null)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "ReferenceInfo CTOR: Either the reference1 or reference2" +
                    "must be null");
        }

        // The interface is required because addReference calls it for every reference.
        if(pRefInterface == null)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
            "ReferenceInfo CTOR: ReferenceInterface can not be null");
        }

        mReference1 = reference1;
        mReference2 = reference2;
        mRef1Role = ref1Role;
        mRef2Role = ref2Role;
        mPropertyList = pPropertyList;
        mIsObjectPath = pIsObjectPath;
        mRefInterface = pRefInterface;
        mLocalOnly = localOnly;
        mIncludeClassOrigin = includeClassOrigin;
    }

    /**
     * Temporarily sets the missing reference to pReference, passes this info to the reference interface
     * and clears the reference again afterwards. Synchronized so only one reference is added at a time.
     *
     * @param iter CIMOM iterator
     * @param pReference CIMObjectPath
     */
    public synchronized void addReference(CustomCloseableIterator<?> iter, CIMObjectPath pReference)
    {
        // The reference goes into whichever slot is empty; if both are empty, it goes into
        // reference 1. The interface then sees both ends of the association, and afterwards the
        // slot is emptied so the next reference can use it.
        boolean ref1Null = true;

        if(null == mReference1)
            mReference1 = pReference;
        else
        {
            ref1Null = false;
            mReference2 = pReference;
        }

        // This runs while holding the lock, so the interface's calls to the synchronized getters
        // on the same thread see pReference. Other threads wait until the slot has been cleared.
        mRefInterface.AddReference(iter, pReference, this);

        if(ref1Null)
            mReference1 = null;
        else
            mReference2 = null;
    }

    /**
     * The getters are synchronized so that callers on other threads never see a reference that
     * addReference has only set temporarily.
     */
    public synchronized String[] getPropertyList()
    {
        return mPropertyList;
    }


    public synchronized CIMObjectPath getReference1()
    {
        return mReference1;
    }

    public synchronized String getReference1Role()
    {
        return mRef1Role;
    }

    public synchronized CIMObjectPath getReference2()
    {
        return mReference2;
    }

    public synchronized String getReference2Role()
    {
        return mRef2Role;
    }

    public synchronized boolean includeClassOrigin()
    {
        return mIncludeClassOrigin;
    }

    public synchronized boolean isObjectPath()
    {
        return mIsObjectPath;
    }

    public synchronized boolean localOnly()
    {
        return mLocalOnly;
    }

}
