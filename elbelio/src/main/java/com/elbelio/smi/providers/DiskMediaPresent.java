package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for the DiskMediaPresent class.
 * All requests are handed to the DiskMediaPresentInstrumentation.
 */
public class DiskMediaPresent extends BaseAssociatorProvider
{
    /**
     * Constructor
     */
    public DiskMediaPresent()
    {
        //
        // all logic is kept in the instrumentation
        //
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskMediaPresentInstrumentation"));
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
        // The instrumentation's enumerate takes two more arguments than this method receives. Both
        // are passed as null here, so whatever they select there always gets its null case from
        // this provider. Results are added to theIterator rather than returned, so the caller
        // reads them from the iterator it passed in.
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
        // The authorization check runs before the lookup, so the instrumentation is reached only
        // after authorizeGet returns normally. Keep it first if more steps are added to this
        // method.
        authorizeGet();
        // The instrumentation's result is returned as it comes back, and its WBEMException
        // propagates unchanged.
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
        // Arguments are forwarded in declaration order. theIncludeClassOrigin, theContinueOnError
        // and isObjectPath are all boolean, and the filter language and query are both String.
        // Swapping any pair of the same type still compiles but hands the instrumentation the
        // wrong value.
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
        // theResultClass, theRole and theResultRole are three adjacent Strings, and the two query
        // strings follow the booleans. Their order must match the instrumentation's parameter
        // order exactly, because a mix-up compiles silently. Matches are written into theIterator.
        getInstrumentation().assocEnumerate(theIterator, theAssocName, theObjectName, theResultClass, theRole, theResultRole, theIncludeClassOrigin, thePropertyList, filterQueryLanguage, filterQuery, theContinueOnError, isObjectPath);
	}
}
