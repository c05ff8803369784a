/*
 * Serves its class by delegating single-instance lookup and enumeration to the instrumentation
 * named in the constructor, and checks read access before each lookup.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class BlockStatisticsManifestCollection extends BaseProvider
{

    public BlockStatisticsManifestCollection()
    {
        setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsManifestCollectionInstrumentation"));
    }

    @Override
	protected void enumerate(	final CustomCloseableIterator<?> pIter,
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
		// Runs on a pool thread submitted by threadedEnumerate after enumerateInstances already
		// checked read access; a WBEMException thrown here is stored in the iterator, which is
		// then closed.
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
	public CIMInstance getInstance(CIMObjectPath op,
			boolean localOnly,
			boolean includeClassOrigin,
			String[] propertyList)
   		throws WBEMException
	{
    	// The read check is skipped when no user name is available.
    	authorizeGet();
		return (getInstrumentation().getInstance(op,
    			localOnly,
    			includeClassOrigin,
    			propertyList));
	}
}
