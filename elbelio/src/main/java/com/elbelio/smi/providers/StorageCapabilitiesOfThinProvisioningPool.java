/*
 * Passes CIM requests for one class to a thin-provisioning pool capabilities instrumentation fixed
 * at construction. Reads and method calls share one route: getInstrumentation casts the stored
 * instance to the specific type. getInstance is guarded by authorizeGet and invokeMethod by
 * authorizeSet. enumerate forwards with no guard of its own.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageCapabilitiesOfThinProvisioningPoolInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageCapabilitiesOfThinProvisioningPool extends BaseProvider
{
    public StorageCapabilitiesOfThinProvisioningPool()
    {
        super();
        // The fully qualified name here and the cast in getInstrumentation must agree. A mismatch
        // shows up as ClassCastException on the first call.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfThinProvisioningPoolInstrumentation"));
    }

    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // No authorization step precedes this forward. The two trailing arguments of the
        // instrumentation's enumerate are left null.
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
    public StorageCapabilitiesOfThinProvisioningPoolInstrumentation getInstrumentation() throws WBEMException
    {
        // This is a public, unchecked downcast of the instance that was set in the constructor.
        return (StorageCapabilitiesOfThinProvisioningPoolInstrumentation) super.getInstrumentation();
    }

    public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException
    {
        // Set rights are checked before any method name or argument reaches the instrumentation.
        // outArgs is handed through so the instrumentation can fill it.
        authorizeSet();
        return getInstrumentation().invokeMethod(op, methodName, inArgs, outArgs);
    }
}
