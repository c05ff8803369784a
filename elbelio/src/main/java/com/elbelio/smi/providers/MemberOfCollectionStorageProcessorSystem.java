/*
 * Routes CIM enumeration, single-instance and association requests to one instrumentation object.
 * The constructor picks that object by class name and stores it via setInstrumentation. Every
 * method retrieves it with getInstrumentation and relays its parameters as they are, except that
 * enumerate appends two nulls. Of the four methods, only getInstance calls authorizeGet first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class MemberOfCollectionStorageProcessorSystem extends BaseAssociatorProvider{
        public MemberOfCollectionStorageProcessorSystem(){
			super();
			// The class-name string decides which instrumentation serves every request this
			// provider handles.
			setInstrumentation(BaseInstrumentation.
			getInstrumentationInstance("com.elbelio.smi.instrumentation.MemberOfCollectionStorageProcessorSystemInstrumentation"));}
		protected void enumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath op,
			boolean localOnly, 
			boolean includeClassOrigin,
			String[] propertyList,
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath)throws WBEMException{
				// The final two arguments are null in every call. Because the method is void,
				// results must come back through iter.
				getInstrumentation().enumerate(iter, op,localOnly,includeClassOrigin,propertyList,filterQueryLanguage,filterQuery,continueOnError,isObjectPath,null,null);
		}
		public CIMInstance getInstance(CIMObjectPath op,
			boolean localOnly, 
			boolean includeClassOrigin,
			String[] propertyList)throws WBEMException{
                // Runs first, so the instrumentation is called only if this returns normally.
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
				// role goes through as received, null included.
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
				// The same-typed String parameters resultClass, role and resultRole rely purely on
				// position; keep this order aligned with the instrumentation's signature.
				getInstrumentation().assocEnumerate(iter,assocName,objectName,resultClass,role,resultRole,includeClassOrigin,propertyList,filterQueryLanguage,filterQuery,continueOnError,isObjectPath)	;
		}
}
