package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for the ElementCapabilitiesImportedStoragePoolPrimordial association.
 * All requests are handed to the ElementCapabilitiesImportedStoragePoolPrimordialInstrumentation.
 */
public class ElementCapabilitiesImportedStoragePoolPrimordial extends BaseAssociatorProvider
{
    /**
     * Constructor
     */
    public ElementCapabilitiesImportedStoragePoolPrimordial()
    {
        //
        // all logic is kept in the instrumentation
        //
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementCapabilitiesImportedStoragePoolPrimordialInstrumentation"));
    }


    /**
     * Get the requested instance
     *
     * @param theObjectPath  objectPath
     * @param theLocalOnly   local only
     * @param theIncludeClassOrigin include class origin
     * @param thePropertyList properties to return
     * @return the requested instance
     * @throws WBEMException
     */
	@Override
	public CIMInstance getInstance(CIMObjectPath theObjectPath, boolean theLocalOnly, boolean theIncludeClassOrigin, String[] thePropertyList)
			throws WBEMException
	{
        // authorizeGet runs ahead of the instrumentation call, so a request reaches the lookup
        // only after that check returns normally.
        authorizeGet();
        // The instrumentation's instance, or its WBEMException, is passed straight back to the
        // caller.
        return getInstrumentation().getInstance(theObjectPath, theLocalOnly, theIncludeClassOrigin, thePropertyList);
	}


    /**
     * For the given Object Path, return a set of referenced objects using associations
     *
     * @param theIterator              CIMObjects to be returned
     * @param theAssocName             association class
     * @param theObjectName            CIMObjectPath of object to start search
     * @param theResultClass           result class
     * @param theRole                  role
     * @param theResultRole            result role
     * @param theIncludeClassOrigin    include class origin
     * @param thePropertyList          properties in result
     * @param filterQueryLanguage      query language
     * @param filterQuery              filter
     * @param theContinueOnError       continue on error
     * @param isObjectPath             is object path
     * @throws WBEMException
     */
	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> theIterator, CIMObjectPath theAssocName,
                                     CIMObjectPath theObjectName, String theResultClass,
                                     String theRole, String theResultRole, boolean theIncludeClassOrigin,
                                     String[] thePropertyList, String filterQueryLanguage, String filterQuery,
                                     boolean theContinueOnError, boolean isObjectPath)
            throws WBEMException
	{
        // theResultClass, theRole and theResultRole are adjacent Strings, and several booleans
        // follow them. Their order must match the instrumentation's parameter order, since a swap
        // compiles without warning. Matches are written into theIterator.
        getInstrumentation().assocEnumerate(theIterator, theAssocName, theObjectName, theResultClass, theRole, theResultRole, theIncludeClassOrigin, thePropertyList, filterQueryLanguage, filterQuery, theContinueOnError, isObjectPath);
	}


    /**
     * Enumerates instances by handing the request to the instrumentation. Results are added to
     * theIterator rather than returned.
     */
    @Override
    protected void enumerate(CustomCloseableIterator<?> theIterator, CIMObjectPath theObjectPath, boolean theLocalOnly, boolean theIncludeClassOrigin, String[] thePropertyList, String filterQueryLanguage, String filterQuery, boolean theContinueOnError, boolean isObjectPath)
            throws WBEMException {
        // The two trailing arguments the instrumentation accepts are always null from this
        // provider.
        getInstrumentation().enumerate(theIterator, theObjectPath, theLocalOnly, theIncludeClassOrigin, thePropertyList, filterQueryLanguage, filterQuery, theContinueOnError, isObjectPath, null, null);
    }

    /**
     * Returns association object paths by handing the request to the instrumentation, which writes
     * them into theIterator.
     */
    @Override
    protected void refEnumerate(CustomCloseableIterator<?> theIterator, CIMObjectPath theAssocName, CIMObjectPath theObjectName, String theRole, boolean theIncludeClassOrigin, String[] thePropertyList, String filterQueryLanguage, String filterQuery, boolean theContinueOnError, boolean isObjectPath)
            throws WBEMException {
        // Arguments are forwarded in declaration order. The three booleans and the two query
        // strings are each of one type, so a reordering would still compile and pass the wrong
        // values.
        getInstrumentation().refEnumerate(theIterator, theAssocName, theObjectName, theRole, theIncludeClassOrigin, thePropertyList, filterQueryLanguage, filterQuery, theContinueOnError, isObjectPath);
    }
}
