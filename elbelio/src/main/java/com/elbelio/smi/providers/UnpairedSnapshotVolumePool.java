/*
 * Serves a storage pool class: enumeration, lookup and extrinsic method calls are forwarded to an
 * instrumentation that a public getInstrumentation casts to
 * UnpairedSnapshotVolumePoolInstrumentation. The provider also lists the indication filters it
 * supports, which cover pool creation, pool deletion and changes in managed space.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.UnpairedSnapshotVolumePoolInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class UnpairedSnapshotVolumePool extends BaseProvider 
{
	/**
	 * Three filters: creation and deletion of any CIM_StoragePool instance, and modification only
	 * when TotalManagedSpace differs from its previous value, so a change to other properties
	 * alone matches none of these.
	 */
	private static String[] SUPPORTED_INDICATIONS = new String[] {
		"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool",
		"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool",
		"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace",
	};

	public UnpairedSnapshotVolumePool()
	{
		super();
		setInstrumentation( BaseInstrumentation
				.getInstrumentationInstance( "com.elbelio.smi.instrumentation.UnpairedSnapshotVolumePoolInstrumentation" ) );

	}


	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath, null, null);
		
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	/**
	 * Declared public, and the cast throws ClassCastException if the constructor bound an
	 * instrumentation of another type.
	 */
	@Override
	public UnpairedSnapshotVolumePoolInstrumentation getInstrumentation() throws WBEMException {
		return (UnpairedSnapshotVolumePoolInstrumentation) super.getInstrumentation();
	}

	@Override
	public String[] getSupportedIndications()
	{
		return SUPPORTED_INDICATIONS;
	}	
	
	@Override
	public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs,
			CIMArgument<?>[] outArgs) throws WBEMException {
		// Method calls pass the set-side authorization before reaching the instrumentation.
		authorizeSet();
		return getInstrumentation().invokeMethod(op, methodName, inArgs, outArgs);
	}	

}
