/*
 * Builds an association between unpaired-snapshot-volume-pool capabilities objects, in the
 * Antecedent role, and their pool settings, in the Dependent role. enumerate gets the capabilities
 * objects first, then, for each one, uses the base class's assocEnumerate to find its dependent
 * setting paths. Each pair is turned into an association path or instance in the caller's
 * iterator. The key handling is reversed compared with the sibling associations: the first
 * reference keeps its full InstanceID, and the second is reshaped with a ProviderLibs helper.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class StorageSettingsAssociatedToCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation extends BaseAssocInstrumentation
{
	protected StorageSettingsAssociatedToCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation()
	{
		super( "HITACHI_StorageSettingsAssociatedToCapabilitiesOfUnpairedSnapshotVolumePool",
			   "HITACHI_StorageCapabilitiesOfUnpairedSnapshotVolumePool",
			   "Antecedent",
			   getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation" ),
			   "HITACHI_UnpairedSnapshotVolumePoolSetting",
			   "Dependent",
			   getInstrumentationInstance( "com.elbelio.smi.instrumentation.UnpairedSnapshotVolumePoolSettingInstrumentation" ) );
	}

	public void enumerate( CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo ) throws WBEMException
	{
		try
		{
			// The temporary antecedent iterator's element type follows isObjectPath, because
			// getObjPath and getInstance cast its elements to CIMObjectPath and CIMInstance
			// respectively.
			CustomCloseableIterator<?> ant = null;
			if ( isObjectPath )
			{
				ant = new CustomCloseableIterator<CIMObjectPath>();
			}
			else
			{
				ant = new CustomCloseableIterator<CIMInstance>();
			}
			// The caller's expectedValues and refInfo are forwarded to the antecedent enumeration.
			// The key-less class path reuses the caller's scheme, host, port and namespace.
			getReference1Instrumentation().enumerate( ant, new CIMObjectPath( op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), getReference1ClassName(), null ), localOnly, includeClassOrigin, null, filterQueryLanguage, filterQuery,
													  continueOnError, isObjectPath, expectedValues, refInfo );
			if ( isObjectPath )
			{
				getObjPath( ant, localOnly, includeClassOrigin, continueOnError, op, iter );
			}
			else
			{
				getInstance( ant, localOnly, includeClassOrigin, continueOnError, op, propertyList, iter );
			}
		}
		catch ( WBEMException we )
		{
			// A WBEMException is recorded on the caller's iterator and the iterator is closed
			// before the exception is rethrown, so consumers reading the iterator see the failure.
			if ( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
		catch ( Throwable th )
		{
			// Any other throwable becomes a CIM_ERR_FAILED WBEMException carrying the original as
			// its cause.
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
			if ( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}

		// done() is reached only when no exception was thrown, so the caller's iterator is marked
		// done exactly once, after all pairs have been added.
		if ( null != iter )
			iter.done();
	}

	public CIMProperty<?>[] getAdditionalProperties()
	{
		// create property list
		CIMProperty<?>[] propertyArray = new CIMProperty[1];
		propertyArray[0] = new CIMProperty( "DefaultSetting", CIMDataType.BOOLEAN_T, Boolean.valueOf( false ), false );
		return propertyArray;
	}

	// ------------------------------------------Private methods-----------------------------------------------------

	private void getInstance( CustomCloseableIterator<?> ants, boolean localOnly, boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, String[] propertyList, CustomCloseableIterator<?> result ) throws Exception
	{
		while ( ants.hasNext() )
		{
			// Each antecedent instance's path drives a lookup of its dependent paths, and each
			// pair is combined by generateInstance using the caller's propertyList; null results
			// are left out.
			CIMInstance inst = (CIMInstance)ants.next();
			CustomCloseableIterator<CIMObjectPath> deps = new CustomCloseableIterator<CIMObjectPath>();
			assocEnumerate( deps, op, inst.getObjectPath(), null, null, null, true, null, null, null, true, true, false );
			while ( deps.hasNext() )
			{
				CIMObjectPath dep = deps.next();
				CIMInstance ret = generateInstance( op, localOnly, includeClassOrigin, propertyList, inst.getObjectPath(), dep );
				if ( ret != null )
				{
					result.add( ret );
				}
			}
		}
	}

	private void getObjPath( CustomCloseableIterator<?> ants, boolean localOnly, boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, CustomCloseableIterator<?> result ) throws Exception
	{
		while ( ants.hasNext() )
		{
			// The path-only variant pairs each antecedent path with every dependent path found for
			// it, adding one association path per non-null result.
			CIMObjectPath antObj = (CIMObjectPath)ants.next();
			CustomCloseableIterator<CIMObjectPath> deps = new CustomCloseableIterator<CIMObjectPath>();
			assocEnumerate( deps, op, antObj, null, null, null, true, null, null, null, true, true, false );

			while ( deps.hasNext() )
			{
				CIMObjectPath depObj = deps.next();
				CIMObjectPath retOP = generateObjectPath( op, antObj, depObj );
				if ( retOP != null )
				{
					result.add( retOP );
				}
			}
		}
	}

	public Hashtable<String, Object> getReference1SearchProperties( CIMObjectPath objectName )
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// The full InstanceID of the first reference is used unchanged as its search key.
		String name = ( null != objectName ) && ( null != objectName.getKey( "InstanceID" ) ) ? (String)objectName.getKey( "InstanceID" ).getValue() : null;
		( hTable ).put( "InstanceID", name );
		return hTable;
	}

	public Hashtable<String, Object> getReference2SearchProperties( CIMObjectPath objectName )
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// The dependent key is the InstanceID passed through getAllButEndString with the separator
		// character.
		String sysName = ( null != objectName ) && ( null != objectName.getKey( "InstanceID" ) ) ? (String)objectName.getKey( "InstanceID" ).getValue() : null;
		( hTable ).put( "InstanceID", ProviderLibs.getAllButEndString( sysName, ProviderConstants.ID_SEPERATOR_AS_CHAR ) );
		return hTable;
	}
}
