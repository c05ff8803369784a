/*
 * Builds an association between thin-provisioning-pool capabilities objects, in the Antecedent
 * role, and thin-provisioning-pool settings, in the Dependent role. enumerate fills a temporary
 * iterator with capabilities objects, and for each one asks the base class's assocEnumerate for
 * its dependent setting paths. It then turns each pair into an association path or instance in the
 * caller's iterator. The search-property methods supply the keys the base class uses to locate
 * each end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class StorageSettingsAssociatedToCapabilitiesOfThinProvisioningPoolInstrumentation extends BaseAssocInstrumentation
{
	// class Constant
	private static final String	CCN_HITACHI_STORAGESETTINGSASSOCIATEDTOCAPABILITIESOFTHINPROVISIONINGPOOL	= "HITACHI_StorageSettingsAssociatedToCapabilitiesOfThinProvisioningPool";
	private static final String	CCN_ANTECEDENT																= "HITACHI_StorageCapabilitiesOfThinProvisioningPool";
	private static final String	CCN_DEPENDENT																= "HITACHI_ThinProvisioningPoolSetting";

	protected StorageSettingsAssociatedToCapabilitiesOfThinProvisioningPoolInstrumentation()
	{
		super( CCN_HITACHI_STORAGESETTINGSASSOCIATEDTOCAPABILITIESOFTHINPROVISIONINGPOOL, CCN_ANTECEDENT, "Antecedent",
			   getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageCapabilitiesOfThinProvisioningPoolInstrumentation" ), CCN_DEPENDENT, "Dependent",
			   getInstrumentationInstance( "com.elbelio.smi.instrumentation.ThinProvisioningPoolSettingInstrumentation" ) );
	}

	@SuppressWarnings( "boxing" )
	public void enumerate( CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo ) throws WBEMException
	{

		// There is no precondition on stored mappings here: the antecedent enumeration always
		// runs, and expectedValues and refInfo are passed on to it rather than replaced by null.
		try
		{
			CustomCloseableIterator<?> ant = null;
			if ( isObjectPath )
			{
				ant = new CustomCloseableIterator<CIMObjectPath>();
			}
			else
			{
				ant = new CustomCloseableIterator<CIMInstance>();
			}
			// The antecedent query is a key-less path of the antecedent class on the caller's
			// scheme, host, port and namespace. The property list is passed as null here; the
			// caller's propertyList is used later, when the association instances are built.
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
			// A WBEMException is stored on the caller's iterator and the iterator is closed before
			// rethrowing, so the done() call below never runs after a failure.
			if ( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
		catch ( Throwable th )
		{
			// Non-WBEM failures are wrapped as CIM_ERR_FAILED, keeping the original throwable as
			// the cause.
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
			if ( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}

		// Only a run with no exception gets here, so done() marks a completed result set, which
		// may be empty.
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
			// The casts rely on enumerate having created ant with the element type that matches
			// isObjectPath; each dependent path is paired with this instance's path, and null
			// results are skipped.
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
			// Each antecedent path combined with each dependent path found for it gives one
			// association path, so the result holds one entry per antecedent and dependent pair.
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
		// Only the part of the InstanceID after its first "." is used; for example "TP.12" gives
		// "12", and an ID with no dot is kept whole because indexOf returns -1.
		String name = ( null != objectName ) && ( null != objectName.getKey( "InstanceID" ) ) ? (String)objectName.getKey( "InstanceID" ).getValue() : null;
		( hTable ).put( "InstanceID", ( null == name ) ? null : name.substring( name.indexOf( "." ) + 1 ) );
		return hTable;
	}

	public Hashtable<String, Object> getReference2SearchProperties( CIMObjectPath objectName )
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// The dependent end is matched on its full InstanceID, with no extra Name key.
		String sysName = ( null != objectName ) && ( null != objectName.getKey( "InstanceID" ) ) ? (String)objectName.getKey( "InstanceID" ).getValue() : null;
		( hTable ).put( "InstanceID", sysName );
		return hTable;
	}
}
