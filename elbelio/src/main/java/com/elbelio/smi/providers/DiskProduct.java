package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for the DiskProduct class.
 * All requests are handed to the DiskProductInstrumentation.
 */
public class DiskProduct extends BaseProvider
{
    /**
     * Constructor
     */
    public DiskProduct()
    {
        //
        // all logic is kept in the instrumentation
        //
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskProductInstrumentation"));
    }


    /**
     * Enumerate the instances for the given Object Path
     *
     * @param theIterator        list of objects to be returned to caller
     * @param theObjectPath      object path to enumerate
     * @param theLocalOnly       local only
     * @param theIncludeClassOrigin include class origin
     * @param thePropertyList    list of properties to include in returned Objects
     * @param filterQueryLanguage query language
     * @param filterQuery        filter
     * @param theContinueOnError continue on error
     * @param isObjectPath       is object path
     * @throws WBEMException
     */
    @Override
    protected void enumerate(CustomCloseableIterator<?> theIterator, CIMObjectPath theObjectPath,
                             boolean theLocalOnly, boolean theIncludeClassOrigin, String[] thePropertyList,
                             String filterQueryLanguage, String filterQuery, boolean theContinueOnError,
                             boolean isObjectPath)
         throws WBEMException
    {
        // This class extends BaseProvider, not BaseAssociatorProvider, so enumerate and
        // getInstance are its only overrides here. The two trailing arguments are always passed as
        // null from this entry point.
        getInstrumentation().enumerate(theIterator, theObjectPath, theLocalOnly, theIncludeClassOrigin, thePropertyList, filterQueryLanguage, filterQuery, theContinueOnError, isObjectPath, null, null);
    }

    /**
     * Get the instance at the given ObjectPath
     *
     * @param theObjectPath      object path of the instance
     * @param theLocalOnly       local only
     * @param theIncludeClassOrigin    include class origin
     * @param thePropertyList           properties to be returned
     * @return the requested instance
     * @throws WBEMException
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath theObjectPath, boolean theLocalOnly, boolean theIncludeClassOrigin, String[] thePropertyList)
            throws WBEMException
    {
        // authorizeGet is called before the instrumentation lookup, so the instrumentation runs
        // only if that call returns without throwing.
        authorizeGet();
        // Whatever the instrumentation returns, including its exceptions, goes back to the caller
        // untouched.
        return getInstrumentation().getInstance(theObjectPath, theLocalOnly, theIncludeClassOrigin, thePropertyList);
    }

}
