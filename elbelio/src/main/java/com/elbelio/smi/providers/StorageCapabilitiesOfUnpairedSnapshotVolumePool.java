/*
 * Routes CIM requests for one class to an unpaired-snapshot-volume pool capabilities
 * instrumentation chosen at construction. getInstance requires authorizeGet and invokeMethod
 * requires authorizeSet before delegating. enumerate forwards directly. All three reach the
 * instrumentation through a getInstrumentation override that casts the stored instance to the
 * specific type.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageCapabilitiesOfUnpairedSnapshotVolumePool extends BaseProvider
{

    public StorageCapabilitiesOfUnpairedSnapshotVolumePool()
    {
        super();
        // The class named here must match the cast in getInstrumentation. Otherwise each call
        // through the accessor throws ClassCastException.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation"));
    }

    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // The forward runs without an authorize call. The instrumentation's two extra trailing
        // parameters receive null.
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
    public StorageCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation getInstrumentation() throws WBEMException
    {
        // This is a public downcast with no authorization, unlike getInstance and invokeMethod.
        return (StorageCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation) super.getInstrumentation();
    }

    public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs) throws WBEMException
    {
        // authorizeSet comes first, so the instrumentation never sees a method invocation that
        // failed the set check.
        authorizeSet();
        return getInstrumentation().invokeMethod(op, methodName, inArgs, outArgs);
    }

}
