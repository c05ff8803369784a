/*
 * Provides the DKC chassis objects of each managed storage device. Chassis IDs come from
 * ChassisInfo for the device's serial number, and each chassis is exposed under a Tag key built
 * from the device's model, its serial number and the chassis ID. enumerate narrows the devices and
 * IDs using the requested key values and sends paths, instances or references to the iterator.
 * generateObjectPath and generateInstance both rebuild the tag from the same arguments, and
 * getInstance splits a requested tag with decodeTag to check it before building the instance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisInfo;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class DKCChassisInstrumentation extends BaseInstrumentation
{	
	// compose the tag
	protected static String createTag( String dkID,
	                                   String model,
	                                   String serial ) throws WBEMException
	{
		// The tag joins model, serial and chassis ID with the ID separator character; for model M,
		// serial 123 and chassis ID 2 it reads M, separator, 123, separator, 2. Note that dkID
		// comes first in the signature but last in the tag.
		StringBuffer ret = new StringBuffer();
		ret.append( model ).append( ProviderConstants.ID_SEPERATOR_AS_CHAR );
		ret.append( serial ).append( ProviderConstants.ID_SEPERATOR_AS_CHAR );
		ret.append( dkID );
		return ret.toString();
	}
	
	// decode tag into two string component array
	protected static String[] decodeTag( String tagValue )
	{
		String[] ret = null;
		if( null != tagValue )
		{
			// Element 0 takes getAllButEndString of the tag and element 1 takes getEndString, both
			// at the ID separator; callers use element 1 as the chassis ID and compare element 0
			// with the storage system name. A null tag gives null rather than an array.
			ret = new String[2];
			ret[0] = ProviderLibs.getAllButEndString( tagValue, ProviderConstants.ID_SEPERATOR_AS_CHAR );
			ret[1] = ProviderLibs.getEndString( tagValue, ProviderConstants.ID_SEPERATOR_AS_CHAR );
		}
		return ret;
	}
	
	/**	 
	 * @see BaseInstrumentation#enumerate(CustomCloseableIterator, CIMObjectPath, boolean, boolean, String[], String, String, 
	 * boolean, boolean, Hashtable, ReferenceInfo)
	 */
	@Override		
	public void enumerate( CustomCloseableIterator< ? > iter,
						   CIMObjectPath op,
						   boolean localOnly,
						   boolean includeClassOrigin,
						   String[] propertyList,
						   String filterQueryLanguage,
						   String filterQuery,
						   boolean continueOnError,
						   boolean isObjectPath,
						   Hashtable< String, Object > expectedValues,
						   ReferenceInfo refInfo ) throws WBEMException
	{
		// Lists the chassis of the managed devices, narrowed to a single chassis when
		// expectedValues carries a Tag.
		List< RMIObjectMapping > devices = new ArrayList< RMIObjectMapping >( 0 );
		try
		{
			// could be multiple devices!!		
			String expDKCID = null;
			
			// With a Tag in expectedValues, the chassis ID is taken from the tag and the devices
			// must resolve to exactly one; without a Tag, devices are found from the SystemName
			// and Tag values instead.
			String expTag = ( null != expectedValues ? (String) expectedValues.get( "Tag" ) : null );
			if( null != expTag )
			{
				String[] tagValues = decodeTag( expTag );
				if( null != tagValues )
				{
					expDKCID = tagValues[1];
					devices = ProviderLibs.getManagedDevices( op, "Tag", expectedValues, "Tag" );
					// Zero or several devices for one tag are logged as severe and answered with
					// an empty, finished result, not an error.
					if( 1 != devices.size() )
					{
						mLogger.log( Level.SEVERE, "Found {0} managed devices from values {1}, expected 1", new Object[] { devices.size(), expectedValues } );
						iter.done();
						return;
					}
				}
				
				// The result also ends empty when no chassis ID could be taken from the tag.
				if( null == expDKCID )
				{
					mLogger.log( Level.SEVERE, "Can not determine managed device from values {0}", expectedValues );
					iter.done();
					return;
				}
			}
			else
				devices = ProviderLibs.getManagedDevices( op, "Tag", expectedValues, new String[] { "SystemName", "Tag" } );
			
			for( RMIObjectMapping device : devices )
			{
				// Chassis IDs are looked up for each device by its serial number.
				ChassisInfo info = ChassisInfo.getChassisInfo( device.getSerialNumber() );
				String[] chassisIDs = info.getDKCIDs();
				for( String chassisID : chassisIDs )
				{
					// A null expDKCID keeps every chassis ID of the device; otherwise only the
					// equal ID is emitted, so a tag that names an unknown ID yields nothing.
					if( ( null == expDKCID ) || ( expDKCID.equals( chassisID ) ) )
					{
						// When refInfo is supplied, the chassis path is handed to
						// refInfo.addReference together with the iterator instead of being added
						// directly, and isObjectPath is not consulted.
						if( null != refInfo )
							refInfo.addReference( iter, generateObjectPath( op, chassisID, device.getRMIObject() ) );
						else 
						{
							if( isObjectPath )
								iter.add( generateObjectPath( op, chassisID, device.getRMIObject() ) );
							else
								iter.add( generateInstance( op, localOnly, includeClassOrigin, propertyList, chassisID, device.getRMIObject() ) );
						}
					}
				}
			}
			if( null != iter )
				iter.done();
			return;	

		}
		catch( WBEMException we )
		{
			if( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
		catch( Throwable th )
		{
			// Non-WBEM failures become CIM_ERR_FAILED; in both handlers the iterator receives the
			// exception and is closed before the rethrow.
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
			if( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
	}
	
	@Override
	public CIMInstance generateInstance( CIMObjectPath op, 
										 boolean localOnly, 
										 boolean includeClassOrigin, 
										 String[] propList, 
										 Object... o ) throws Exception
	{
		// The path is built first, which runs the argument check in generateObjectPath before o is
		// cast below.
		CIMObjectPath retOP = generateObjectPath( op, o );
		String dkcID = (String)o[0];
		RMIObjectCache rmiObj = (RMIObjectCache)o[1];		
		
		String model = rmiObj.getSMISMappingContainer().getModel();
		String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
		String tag = createTag( dkcID, model, serialNum );

		try
		{			
			CIMProperty[] keys = retOP.getKeys();		
			// keys[0] and keys[1] are CreationClassName and Tag, in the order generateObjectPath
			// creates them. The tag also serves as Description, ElementName, Name and Caption.
			// Model and serial come from the device's mapping container, while manufacturer,
			// chassis type, operational status and its description, and health state are fixed
			// values, not read from the device.
			CIMProperty[] retProps = new CIMProperty[] { keys[0], 			
														 keys[1],
														 new CIMProperty<UnsignedInteger16[]>( "ChassisTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { new UnsignedInteger16( 17 ) }, false ),
														 new CIMProperty<String>( "Description", CIMDataType.STRING_T, tag, false ),
														 new CIMProperty<String>( "ElementName", CIMDataType.STRING_T, tag, false ),
														 new CIMProperty<String>( "Manufacturer", CIMDataType.STRING_T, "HITACHI", false ),
														 new CIMProperty<String>( "Model", CIMDataType.STRING_T, model, false ),
														 new CIMProperty<String>( "SerialNumber", CIMDataType.STRING_T, serialNum, false ),
														 new CIMProperty<String>( "Name", CIMDataType.STRING_T, tag, false ),
														 new CIMProperty<UnsignedInteger16[]>( "OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false ),
														 new CIMProperty<String[]>( "StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] { ProviderConstants.getOpStatusDescription( ProviderConstants.OP_STATUS_INDEX.OK ) }, false ),
														 new CIMProperty<UnsignedInteger16>( "HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false ),														 	
														 new CIMProperty<String>( "Caption", CIMDataType.STRING_T, tag, false ) };
			// Properties not named in propList are dropped before the instance is returned.
			return ( new CIMInstance( retOP, retProps ) ).filterProperties( propList );
		}
		catch( Throwable th )
		{
			// Only failures while building properties are wrapped here; errors from path creation
			// or from the tag above propagate unwrapped.
			throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
		}
	}
	
	/*
	 * @see
	 * com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(
	 * javax.cim.CIMObjectPath, java.lang.Object[])
	 */
	@Override
	public CIMObjectPath generateObjectPath( CIMObjectPath op, 
											 Object... o ) throws Exception
	{
		// o must hold a chassis ID string followed by an RMIObjectCache; that type list and the
		// class name are given to validateVARArgs before the casts below.
		ProviderLibs.validateVARArgs( new Class< ? >[] { String.class, RMIObjectCache.class }, o, "HITACHI_DKCChassis" );
		
		String dkcID = (String)o[0];
		RMIObjectCache rmiObj = (RMIObjectCache)o[1];		
		
		String model = rmiObj.getSMISMappingContainer().getModel();
		String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
		String tag = createTag( dkcID, model, serialNum );

			     
		// The keys are CreationClassName, always the chassis class, then Tag; generateInstance
		// depends on this order.
		CIMProperty[] keys = new CIMProperty[] { new CIMProperty<String>( "CreationClassName", CIMDataType.STRING_T, "HITACHI_DKCChassis", true ), 
											     new CIMProperty<String>( "Tag", CIMDataType.STRING_T, tag, true ) };
		// Scheme, host, port, namespace and XML schema name are copied from op, so the path
		// addresses the same server and namespace while the class and keys are replaced.
		return ( new CIMObjectPath( op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_DKCChassis", keys, op.getXmlSchemaName() ) );
	}
	
	/*
	 * @see
	 * com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.
	 * cim.CIMObjectPath, boolean, boolean, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance( CIMObjectPath op,
									boolean localOnly,
									boolean includeClassOrigin,
									String[] propertyList ) throws WBEMException
	{
		// The device is resolved from the Tag key outside the try block, so exceptions from that
		// lookup reach the caller without being wrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( op, "Tag" );
		
		try
		{				
			// we have to validate the object name is for correct class
			String ccName = ( null != op.getKey( "CreationClassName" ) ? (String) op.getKey( "CreationClassName" ).getValue() : null );
			String tagKeyValue = ( null != op.getKey( "Tag" ) ? (String) op.getKey( "Tag" ).getValue() : null );
			// The class name must match exactly, including case, and a Tag key must be present;
			// otherwise the path is reported as not found.
			if( ( null != ccName ) && ccName.equals( "HITACHI_DKCChassis" ) && ( null != tagKeyValue ) )
			{
				String[] vals = decodeTag( tagKeyValue );
				String ssKeyValue = vals[0];
				String dkcLocation = vals[1];
				
				ChassisInfo info = ChassisInfo.getChassisInfo( device.getSerialNumber() );
				// Both parts of the tag are checked: the chassis ID must be a valid location in
				// the device's ChassisInfo, and the remaining part must equal the device's storage
				// system name.
				if( info.isValidDKCLocation( dkcLocation ) )
				{
					String ssName = device.getStorageSystemName();
					if( ( null != ssKeyValue ) && ssKeyValue.equals( ssName ) )
						return generateInstance( op, localOnly, includeClassOrigin, propertyList, dkcLocation, device.getRMIObject() );
				}						
			}				
			// Every failed check ends here as CIM_ERR_NOT_FOUND.
			throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString() );
		}
		catch( WBEMException we )
		{
			// Rethrown unchanged, so the not-found error above keeps its code and is not rewrapped
			// as CIM_ERR_FAILED by the next handler.
			throw we;
		}
		catch( Throwable th )
		{
			throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
		}			
	}
}
