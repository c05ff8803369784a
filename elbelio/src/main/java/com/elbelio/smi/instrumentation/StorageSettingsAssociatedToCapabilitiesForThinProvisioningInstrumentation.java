/*
 * Models an association that links a storage-capabilities object, in the Antecedent role, to a
 * thin-provisioning setting, in the Dependent role, and leaves the generic association work to
 * BaseAssocInstrumentation. The subclass supplies the two role instrumentations, one fixed extra
 * property, and the key tables the base class uses to look up each end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public final class StorageSettingsAssociatedToCapabilitiesForThinProvisioningInstrumentation extends BaseAssocInstrumentation
{
	// Class Constants
	private static final String	CCN_HITACHI_STORAGESETTINGSASSOCIATEDTOCAPABILITIESFORTHINPROVISIONING	= "HITACHI_StorageSettingsAssociatedToCapabilitiesForThinProvisioning";
	private static final String	CCN_DEPENDENT															= "HITACHI_StorageSettingForThinProvisioning";

	protected StorageSettingsAssociatedToCapabilitiesForThinProvisioningInstrumentation()
	{
		// Both role instrumentations are fetched by fully qualified class name, so these strings
		// must match the names of those classes.
		super( CCN_HITACHI_STORAGESETTINGSASSOCIATEDTOCAPABILITIESFORTHINPROVISIONING, "HITACHI_StorageCapabilities", "Antecedent",
			   BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageCapabilitiesInstrumentation" ), CCN_DEPENDENT, "Dependent",
			   BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageSettingForThinProvisioningInstrumentation" ) );
	}

	public CIMProperty<?>[] getAdditionalProperties()
	{
		// create property list
		CIMProperty<?>[] propertyArray = new CIMProperty[1];
		// Each association instance gets a single extra DefaultSetting property whose value is
		// always false.
		propertyArray[0] = new CIMProperty( "DefaultSetting", CIMDataType.BOOLEAN_T, Boolean.valueOf( false ), false );
		return propertyArray;
	}

	public Hashtable<String, Object> getReference1SearchProperties( CIMObjectPath thinSetting )
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// The first reference is searched only by its InstanceID, cut after the first separator
		// character: an ID of the form "X<sep>Y" becomes "Y", and with no separator indexOf gives
		// -1, so the whole ID is kept.
		String name = ( null != thinSetting ) && ( null != thinSetting.getKey( "InstanceID" ) ) ? (String)thinSetting.getKey( "InstanceID" ).getValue() : null;
		( hTable ).put( "InstanceID", ( null == name ) ? null : name.substring( name.indexOf( ProviderConstants.ID_SEPERATOR_AS_CHAR ) + 1 ) );
		return hTable;
	}

	public Hashtable<String, Object> getReference2SearchProperties( CIMObjectPath storageCaps )
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// The second reference is searched by its InstanceID exactly as given, with no trimming.
		String name = ( null != storageCaps ) && ( null != storageCaps.getKey( "InstanceID" ) ) ? (String)storageCaps.getKey( "InstanceID" ).getValue() : null;
		hTable.put( "InstanceID", name );
		return hTable;
	}
}
