/*
 * Hands single-instance lookup, plain enumeration, and association and reference enumeration for
 * its class to the instrumentation named in the constructor. Only the lookup checks read access in
 * this class. The association and reference hooks pass their arguments through unchanged. Plain
 * enumeration passes its arguments and adds two trailing null arguments.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class BlockStorageStatisticalDataStorageVolumeView extends
        BaseAssociatorProvider
{

    public BlockStorageStatisticalDataStorageVolumeView()
    {
        setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStorageStatisticalDataStorageVolumeViewInstrumentation"));
    }

	@Override
	public CIMInstance getInstance(CIMObjectPath op,
			boolean localOnly,
			boolean includeClassOrigin,
			String[] propertyList)
   		throws WBEMException
	{
    	// Uses the inherited read check, which is skipped when no user name is available; the
    	// lookup result or any WBEMException goes straight back to the caller.
    	authorizeGet();
		return (getInstrumentation().getInstance(op,
    			localOnly,
    			includeClassOrigin,
    			propertyList));
	}

	@Override
	protected void assocEnumerate(final CustomCloseableIterator<?> pIter,
            final CIMObjectPath pAssocName,
            final CIMObjectPath pObjectName,
            final String pResultClass, String pRole,
            String pResultRole, boolean pIncludeClassOrigin,
            String[] pPropList, String pFilterQueryLanguage,
            String pFilterQuery, boolean pContinueOnError,
            boolean pIsObjectPathList)
    		throws WBEMException
	{
		// Forwards all twelve arguments in their original order, with no trailing nulls. The
		// results go into pIter, the iterator supplied by the caller.
		getInstrumentation().assocEnumerate(
				pIter,
	            pAssocName,
	            pObjectName,
	            pResultClass, pRole,
	            pResultRole, pIncludeClassOrigin,
	            pPropList, pFilterQueryLanguage,
	            pFilterQuery, pContinueOnError,
	            pIsObjectPathList);
	}

	@Override
	protected void enumerate(final CustomCloseableIterator<?> pIter,
			final CIMObjectPath pOp,
			boolean pLocalOnly,
			boolean pIncludeClassOrigin,
			String[] pPropList,
			String pFilterQueryLanguage,
			String pFilterQuery,
			boolean pContinueOnError,
			boolean pIsObjectPathList)
    		throws WBEMException
	{
		// Reached from threadedEnumerate on a pool thread after enumerateInstances has checked
		// read access; a WBEMException thrown here is stored in the iterator, which is then
		// closed.
		getInstrumentation().enumerate(pIter,
				pOp,
				pLocalOnly,
				pIncludeClassOrigin,
				pPropList,
				pFilterQueryLanguage,
				pFilterQuery,
				pContinueOnError,
				pIsObjectPathList, null, null);
	}

	@Override
	protected void refEnumerate(final CustomCloseableIterator<?> pIter,
			final CIMObjectPath pAssocName,
			final CIMObjectPath pObjectName,
			final String pRole,
			boolean pIncludeClassOrigin,
			String[] pPropList,
			String pFilterQueryLanguage,
			String pFilterQuery,
			boolean pContinueOnError,
			boolean pIsObjectPathList)
    		throws WBEMException
	{
		// Forwards ten arguments unchanged; reference enumeration takes a role but no result class
		// or result role.
		getInstrumentation().refEnumerate(pIter,
				pAssocName,
				pObjectName,
				pRole,
				pIncludeClassOrigin,
				pPropList,
				pFilterQueryLanguage,
				pFilterQuery,
				pContinueOnError,
				pIsObjectPathList);
	}
}
