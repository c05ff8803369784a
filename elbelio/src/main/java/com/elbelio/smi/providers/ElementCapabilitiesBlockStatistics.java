package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for the ElementCapabilitiesBlockStatistics association.
 * All requests are handed to the ElementCapabilitiesBlockStatisticsInstrumentation.
 */
public class ElementCapabilitiesBlockStatistics extends BaseAssociatorProvider
{
    /**
     * Constructor
     */
    public ElementCapabilitiesBlockStatistics()
    {
        //
        // all logic is kept in the instrumentation
        //
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementCapabilitiesBlockStatisticsInstrumentation"));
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
        // The instrumentation's enumerate has two extra trailing parameters, and this provider
        // always passes null for both. Nothing is returned, because the instrumentation fills
        // theIterator directly.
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
        // The order matters: the authorization step comes before the instrumentation call, so no
        // lookup is made unless authorizeGet returns normally.
        authorizeGet();
        // The four request values are handed over unchanged, and the instrumentation's result is
        // returned as is.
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
        // theIncludeClassOrigin, theContinueOnError and isObjectPath are all boolean, so the
        // compiler cannot catch a reordering. Keep them in the instrumentation's parameter order.
        // The same holds for filterQueryLanguage and filterQuery.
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
        // The three String parameters theResultClass, theRole and theResultRole sit side by side.
        // Passing them in any other order still compiles but changes the query. Results go into
        // theIterator and nothing is returned.
        getInstrumentation().assocEnumerate(theIterator, theAssocName, theObjectName, theResultClass, theRole, theResultRole, theIncludeClassOrigin, thePropertyList, filterQueryLanguage, filterQuery, theContinueOnError, isObjectPath);
	}
}
