package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for the ElementCapabilitiesStoragePoolPrimordial association.
 * All requests are handed to the ElementCapabilitiesStoragePoolPrimordialInstrumentation.
 */
public class ElementCapabilitiesStoragePoolPrimordial extends BaseAssociatorProvider
{
    /**
     * Constructor
     */
    public ElementCapabilitiesStoragePoolPrimordial()
    {
        //
        // all logic is kept in the instrumentation
        //
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementCapabilitiesStoragePoolPrimordialInstrumentation"));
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
        // The two extra trailing arguments of the instrumentation's enumerate are always null from
        // this provider. Found instances are added to theIterator, and nothing is returned.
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
        // The authorization step precedes the lookup, so the instrumentation is reached only when
        // authorizeGet returns normally.
        authorizeGet();
        // The instrumentation's result is returned as is, and its WBEMException propagates to the
        // caller unchanged.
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
        // theIncludeClassOrigin, theContinueOnError and isObjectPath are all boolean, and
        // filterQueryLanguage and filterQuery are both String. A reordering would still compile,
        // so the call must follow the instrumentation's parameter order.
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
        // The three adjacent Strings theResultClass, theRole and theResultRole must stay in the
        // instrumentation's order, since a swap compiles silently. Results go into theIterator.
        getInstrumentation().assocEnumerate(theIterator, theAssocName, theObjectName, theResultClass, theRole, theResultRole, theIncludeClassOrigin, thePropertyList, filterQueryLanguage, filterQuery, theContinueOnError, isObjectPath);
	}
}
