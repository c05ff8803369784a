/*
 * Delegates CIM requests for one class to a storage configuration service instrumentation fixed at
 * construction. getInstance is guarded by authorizeGet and invokeMethod by authorizeSet, while
 * enumerate forwards with no check. Calls go through a public getInstrumentation override that
 * narrows the stored instance to the service-specific type.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageConfigurationServiceInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageConfigurationService extends BaseProvider
{
    public StorageConfigurationService()
    {
        super();
        // This name must match the cast in getInstrumentation. A different type makes each forward
        // throw ClassCastException.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationServiceInstrumentation"));
    }

    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // No authorize call runs before this forward. The instrumentation's two trailing
        // parameters receive null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);

    }

    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException
    {
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    public StorageConfigurationServiceInstrumentation getInstrumentation() throws WBEMException
    {
        // This is a public downcast with no authorization check.
        return (StorageConfigurationServiceInstrumentation) super.getInstrumentation();
    }

    public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs) throws WBEMException
    {
        // Set rights are verified before methodName and the argument arrays reach the
        // instrumentation. outArgs goes through so results can be written into it.
        authorizeSet();
        return getInstrumentation().invokeMethod(op, methodName, inArgs, outArgs);
    }
}
