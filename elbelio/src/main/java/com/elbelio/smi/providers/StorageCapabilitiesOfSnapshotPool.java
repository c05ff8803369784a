/*
 * Forwards CIM requests for one class to a snapshot-pool capabilities instrumentation chosen once
 * in the constructor. getInstance checks get rights and invokeMethod checks set rights before
 * delegating. enumerate delegates without a check of its own. Each call goes through the typed
 * getInstrumentation, which narrows the stored base instance.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageCapabilitiesOfSnapshotPoolInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageCapabilitiesOfSnapshotPool extends BaseProvider
{
    public StorageCapabilitiesOfSnapshotPool()
    {
        super();
        // The lookup string must name the type that getInstrumentation casts to. If it does not,
        // each call through the accessor throws ClassCastException.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfSnapshotPoolInstrumentation"));
    }

    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // Unlike getInstance, no authorize call runs before this forward. Both trailing parameters
        // are passed as null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
                null, null);
    }

    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException
    {
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    public StorageCapabilitiesOfSnapshotPoolInstrumentation getInstrumentation() throws WBEMException
    {
        // This is a plain downcast with no authorization. It is public, so outside code can reach
        // the typed instrumentation without any check.
        return (StorageCapabilitiesOfSnapshotPoolInstrumentation) super.getInstrumentation();
    }

    public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs) throws WBEMException
    {
        // The set check runs before the instrumentation is touched, so the call is forwarded only
        // if authorizeSet returns normally.
        authorizeSet();
        return getInstrumentation().invokeMethod(op, methodName, inArgs, outArgs);
    }

}
