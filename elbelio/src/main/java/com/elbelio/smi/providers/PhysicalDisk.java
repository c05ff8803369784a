/*
 * Serves enumeration and single-instance requests by forwarding them to one instrumentation that
 * the constructor resolves by class name. Unlike the association providers beside it, it has no
 * traversal methods. Its getInstance runs the inherited authorization check before delegating.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class PhysicalDisk extends BaseProvider
{
    public PhysicalDisk()
    {
        super();
        this.setInstrumentation(
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PhysicalDiskInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath op,
                             boolean localOnly,
                             boolean includeClassOrigin,
                             String[] propertyList,
                             String filterQueryLanguage,
                             String filterQuery,
                             boolean continueOnError,
                             boolean isObjectPath)
            throws WBEMException
    {
        // The two trailing nulls mean enumeration passes no extra context to the instrumentation.
        this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException
    {
        this.authorizeGet();
        return this.getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }
}
