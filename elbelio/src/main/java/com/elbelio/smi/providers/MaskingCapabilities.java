/*
 * Handles CIM enumerate and getInstance requests by passing both to an instrumentation object. The
 * constructor looks that object up by class name and stores it with setInstrumentation. The class
 * extends BaseProvider rather than BaseAssociatorProvider and defines no association methods.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class MaskingCapabilities extends BaseProvider{
        public MaskingCapabilities(){
			super();
			setInstrumentation(BaseInstrumentation.
			getInstrumentationInstance("com.elbelio.smi.instrumentation.MaskingCapabilitiesInstrumentation"));}
		protected void enumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath op,
			boolean localOnly, 
			boolean includeClassOrigin,
			String[] propertyList,
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath)throws WBEMException{
				// The last two arguments are always null here. Nothing is returned, so results can
				// only flow out through iter.
				getInstrumentation().enumerate(iter, op,localOnly,includeClassOrigin,propertyList,filterQueryLanguage,filterQuery,continueOnError,isObjectPath,null,null);
		}
		public CIMInstance getInstance(CIMObjectPath op,
			boolean localOnly, 
			boolean includeClassOrigin,
			String[] propertyList)throws WBEMException{
                authorizeGet();
				// Reached only when authorizeGet returns without throwing.
				return getInstrumentation().getInstance(op,localOnly,includeClassOrigin,propertyList);
		}
}
