/*
 * Serves one CIM class by passing each request to a single instrumentation object chosen in the
 * constructor, with authorization checks added on the way. getInstance, enumerate and invokeMethod
 * all reach that object through the overridden getInstrumentation. That override itself calls
 * authorizeGet, so every forwarded call is get-checked at least once, and invokeMethod is checked
 * for set first and then for get.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageCapabilitiesOfPrimordialPoolInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageCapabilitiesOfPrimordialPool extends BaseProvider
{

    public StorageCapabilitiesOfPrimordialPool()
    {
        super();
        // The instrumentation is looked up by its fully qualified class name. This string must
        // name the type that getInstrumentation casts to, or every later call fails with
        // ClassCastException.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfPrimordialPoolInstrumentation"));
    }
    
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // No authorize call is written here, but the getInstrumentation call still runs
        // authorizeGet before forwarding. The two trailing nulls fill extra parameters of the
        // instrumentation's enumerate.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
                null, null);

    }

    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException
    {
        // Because getInstrumentation repeats authorizeGet, a get request is checked twice before
        // the lookup runs.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected StorageCapabilitiesOfPrimordialPoolInstrumentation getInstrumentation() throws WBEMException
    {
        // The get check sits in this accessor, so any caller that fetches the instrumentation,
        // including subclasses, passes it first.
        authorizeGet();
        return (StorageCapabilitiesOfPrimordialPoolInstrumentation) super.getInstrumentation();
    }

    public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs) throws WBEMException
        {
            // authorizeSet must return normally before the accessor's authorizeGet runs and the
            // method reaches the instrumentation.
            authorizeSet();
            return getInstrumentation().invokeMethod(op, methodName, inArgs, outArgs);
        }

}
