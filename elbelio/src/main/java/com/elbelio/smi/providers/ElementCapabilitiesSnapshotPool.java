package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for the ElementCapabilitiesSnapshotPool association.
 * All requests are handed to the ElementCapabilitiesSnapshotPoolInstrumentation.
 */
public class ElementCapabilitiesSnapshotPool extends BaseAssociatorProvider
{
    /**
     * Constructor
     */
    public ElementCapabilitiesSnapshotPool()
    {
        //
        // all logic is kept in the instrumentation
        //
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementCapabilitiesSnapshotPoolInstrumentation"));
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
        // The instrumentation's enumerate takes two further arguments, which are always null from
        // this provider. The caller reads the results from the iterator it supplied.
        getInstrumentation().enumerate(theIterator, theObjectPath, theLocalOnly, theIncludeClassOrigin, thePropertyList, filterQueryLanguage, filterQuery, theContinueOnError, isObjectPath, null, null);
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
        // The authorization call is placed before the lookup, so the instrumentation runs only
        // once authorizeGet has returned without throwing.
        authorizeGet();
        // The four request values are forwarded as received, and the instrumentation's result or
        // exception goes straight back.
        return getInstrumentation().getInstance(theObjectPath, theLocalOnly, theIncludeClassOrigin, thePropertyList);
	}


    /**
     * For the given Object Path, return a set of associations object paths using references
     *
     * @param theIterator              objects to be returned
     * @param theAssocName             association class
     * @param theObjectName            object to start search
     * @param theRole                  role
     * @param theIncludeClassOrigin    include class origin
     * @param thePropertyList          properties in result
     * @param filterQueryLanguage      query language
     * @param filterQuery              filter
     * @param theContinueOnError       continue on error
     * @param isObjectPath             is object path
     * @throws WBEMException
     */
    @Override
    protected void refEnumerate(CustomCloseableIterator<?> theIterator, CIMObjectPath theAssocName,
                                   CIMObjectPath theObjectName, String theRole,
                                   boolean theIncludeClassOrigin, String[] thePropertyList,
                                   String filterQueryLanguage, String filterQuery, boolean theContinueOnError,
                                   boolean isObjectPath)
            throws WBEMException
	{
        // Several same-typed parameters are adjacent here: three booleans and two query strings. A
        // reordering compiles without error, so keep them in the instrumentation's parameter
        // order.
        getInstrumentation().refEnumerate(theIterator, theAssocName, theObjectName, theRole, theIncludeClassOrigin, thePropertyList, filterQueryLanguage, filterQuery, theContinueOnError, isObjectPath);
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
        // theResultClass, theRole and theResultRole are three consecutive Strings, and their order
        // must match the instrumentation's signature. Matches are written into theIterator instead
        // of being returned.
        getInstrumentation().assocEnumerate(theIterator, theAssocName, theObjectName, theResultClass, theRole, theResultRole, theIncludeClassOrigin, thePropertyList, filterQueryLanguage, filterQuery, theContinueOnError, isObjectPath);
	}
}
