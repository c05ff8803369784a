/*
 * Passes CIM requests for one provider straight to an instrumentation object resolved in the
 * constructor from its fully qualified class name. That object is held by the base class through
 * setInstrumentation. All four request methods read it back with getInstrumentation. getInstance
 * is the only method that calls authorizeGet before forwarding, and enumerate is the only one that
 * adds arguments, namely two nulls.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class MemberOfSnapshotSourceVolumeCollection extends BaseAssociatorProvider{
        public MemberOfSnapshotSourceVolumeCollection(){
			super();
			// Executes after super(), so the base class is initialised before it receives the
			// instrumentation.
			setInstrumentation(BaseInstrumentation.
			getInstrumentationInstance("com.elbelio.smi.instrumentation.MemberOfSnapshotSourceVolumeCollectionInstrumentation"));}
		protected void enumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath op,
			boolean localOnly, 
			boolean includeClassOrigin,
			String[] propertyList,
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath)throws WBEMException{
				// Appends null for the last two parameters. Since nothing is returned, any results
				// reach the caller through iter.
				getInstrumentation().enumerate(iter, op,localOnly,includeClassOrigin,propertyList,filterQueryLanguage,filterQuery,continueOnError,isObjectPath,null,null);
		}
		public CIMInstance getInstance(CIMObjectPath op,
			boolean localOnly, 
			boolean includeClassOrigin,
			String[] propertyList)throws WBEMException{
                // If this throws, getInstance ends without calling the instrumentation.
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
				// role is passed on as received, without a null default.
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
				// A misordering of resultClass, role and resultRole would still compile because
				// all three are Strings, so keep the order matched to the callee.
				getInstrumentation().assocEnumerate(iter,assocName,objectName,resultClass,role,resultRole,includeClassOrigin,propertyList,filterQueryLanguage,filterQuery,continueOnError,isObjectPath)	;
		}
}
