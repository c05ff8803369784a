/*
 * Builds an association between snapshot-pool capabilities objects, in the Antecedent role, and
 * snapshot-pool settings, in the Dependent role. enumerate lists the capabilities objects in one
 * pass, then asks the base class's assocEnumerate for the setting paths tied to each one. Each
 * pair becomes an association path or instance in the caller's iterator. That iterator ends either
 * marked done or holding the exception and closed. The two search-property methods give the base
 * class the keys it uses to find each end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class StorageSettingsAssociatedToCapabilitiesOfSnapshotPoolInstrumentation extends BaseAssocInstrumentation
{
	protected StorageSettingsAssociatedToCapabilitiesOfSnapshotPoolInstrumentation()
	{
		super( "HITACHI_StorageSettingsAssociatedToCapabilitiesOfSnapshotPool",
			   "HITACHI_StorageCapabilitiesOfSnapshotPool",
			   "Antecedent",
			   getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageCapabilitiesOfSnapshotPoolInstrumentation" ),
			   "HITACHI_SnapshotPoolSetting",
			   "Dependent",
			   getInstrumentationInstance( "com.elbelio.smi.instrumentation.SnapshotPoolSettingInstrumentation" ) );
	}

	/**
	 * isObjectPath decides whether the caller's iterator receives object paths or full instances,
	 * and the same flag sets the element type of the intermediate antecedent iterator.
	 */
	@SuppressWarnings( "boxing" )
	public void enumerate( CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo ) throws WBEMException
	{

		// There is a single pass when at least one RMI object mapping exists. With no mappings,
		// nothing is enumerated and the result iterator is only marked done.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try
		{
			if ( !devices.isEmpty() )
			{
				CustomCloseableIterator<?> ant = null;
				// The intermediate iterator must hold the element type that the helper later casts
				// to: getObjPath casts to CIMObjectPath and getInstance casts to CIMInstance.
				if ( isObjectPath )
				{
					ant = new CustomCloseableIterator<CIMObjectPath>();
				}
				else
				{
					ant = new CustomCloseableIterator<CIMInstance>();
				}
				// The class-only path has no keys and is built on the caller's host and namespace.
				// Expected values and reference info are passed as null, so every capabilities
				// object is enumerated in that pass.
				getReference1Instrumentation().enumerate( ant, new CIMObjectPath( op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), getReference1ClassName(), null ), localOnly, includeClassOrigin, null, filterQueryLanguage, filterQuery,
														  continueOnError, isObjectPath, null, null );

				// The helpers drain ant, so they run only after the antecedent enumeration has
				// filled it.
				if ( isObjectPath )
				{
					getObjPath( ant, localOnly, includeClassOrigin, continueOnError, op, iter );
				}
				else
				{
					getInstance( ant, localOnly, includeClassOrigin, continueOnError, op, propertyList, iter );
				}
			}
		}
		catch ( WBEMException we )
		{
			// On failure the exception is recorded on the caller's iterator and the iterator is
			// closed before rethrowing, so a consumer reading iter gets the error; the done() call
			// below is then skipped.
			if ( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
		catch ( Throwable th )
		{
			// Any other throwable, including a runtime error, is wrapped as a CIM_ERR_FAILED
			// WBEMException with the original as its cause, so callers only ever see
			// WBEMException.
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
			if ( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}

		// Reached after every run that throws nothing, including one with no mappings, so the
		// caller's iterator is marked done even when it is empty.
		if ( null != iter )
		{
			iter.done();
		}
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
			// Each antecedent instance's object path is the source for finding dependents; every
			// dependent path found is paired with it by generateInstance, and null results are
			// dropped.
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
			// This is the same pairing on paths only: each antecedent path combined with each of
			// its dependent paths yields one association path. An antecedent with no dependents
			// adds nothing.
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
		// Keeps the InstanceID only after its first "."; for example "Pool.7" gives "7", and an ID
		// with no dot stays whole because indexOf returns -1.
		String name = ( null != objectName ) && ( null != objectName.getKey( "InstanceID" ) ) ? (String)objectName.getKey( "InstanceID" ).getValue() : null;
		( hTable ).put( "InstanceID", ( null == name ) ? null : name.substring( name.indexOf( "." ) + 1 ) );
		return hTable;
	}

	public Hashtable<String, Object> getReference2SearchProperties( CIMObjectPath objectName )
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// Besides the InstanceID, a Name key of "UNKNOWN." plus that ID is added; an ID of "7"
		// gives InstanceID "7" and Name "UNKNOWN.7".
		String sysName = ( null != objectName ) && ( null != objectName.getKey( "InstanceID" ) ) ? (String)objectName.getKey( "InstanceID" ).getValue() : null;
		( hTable ).put( "InstanceID", sysName );
		( hTable ).put( "Name", "UNKNOWN." + sysName );
		return hTable;
	}
}
