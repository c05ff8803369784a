/*
 * Forwards CIM instance and association requests for one provider to a single instrumentation
 * object, chosen in the constructor by its fully qualified class name. All four request methods
 * read that shared instance with getInstrumentation and pass their arguments on unchanged, apart
 * from two nulls added in enumerate. getInstance is the only one that calls authorizeGet first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class MaskingMappingView extends BaseAssociatorProvider{
        public MaskingMappingView(){
			super();
			// The string must name a class the instrumentation lookup can resolve, or every later
			// delegation depends on whatever that lookup returns instead.
			setInstrumentation(BaseInstrumentation.
			getInstrumentationInstance("com.elbelio.smi.instrumentation.MaskingMappingViewInstrumentation"));}
		protected void enumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath op,
			boolean localOnly, 
			boolean includeClassOrigin,
			String[] propertyList,
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath)throws WBEMException{
				// Two null trailing arguments are always supplied. The void return means results
				// travel only through iter.
				getInstrumentation().enumerate(iter, op,localOnly,includeClassOrigin,propertyList,filterQueryLanguage,filterQuery,continueOnError,isObjectPath,null,null);
		}
		public CIMInstance getInstance(CIMObjectPath op,
			boolean localOnly, 
			boolean includeClassOrigin,
			String[] propertyList)throws WBEMException{
                // Placed before the delegation, so if it throws, no instance lookup happens.
                authorizeGet();
				return getInstrumentation().getInstance(op,localOnly,includeClassOrigin,propertyList);
		}
		protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName,
			CIMObjectPath objectName,
			String role,
			boolean includeClassOrigin,
			String[] propertyList,
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath)throws WBEMException{
				// Arguments keep their received order; role is passed through even when null.
				getInstrumentation().refEnumerate(iter, assocName, objectName, role , includeClassOrigin, propertyList,filterQueryLanguage, filterQuery,continueOnError,isObjectPath)	;
		}
		protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName,
			CIMObjectPath objectName,
			String resultClass,
			String role,
			String resultRole,
			boolean includeClassOrigin,
			String[] propertyList,
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath)throws WBEMException{
				// Three adjacent String parameters are forwarded positionally, so a swap here
				// would compile but mismatch.
				getInstrumentation().assocEnumerate(iter,assocName,objectName,resultClass,role,resultRole,includeClassOrigin,propertyList,filterQueryLanguage,filterQuery,continueOnError,isObjectPath)	;
		}
}
