package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Association between a LUN-mask privilege and the host group it applies to. Each
 * HITACHI_AuthorizedPrivilege (one per host WWN of a host group, InstanceID
 * "system.ctrlID.port.hostgroup.WWN") targets the HITACHI_SCSIProtocolController of that host
 * group (SystemName "system.ctrlID", DeviceID "port.hostgroup"). Enumeration, associators and
 * references are those of {@link BaseAssocInstrumentation}, narrowed by the search properties
 * below.
 */
public class AuthorizedTargetInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Reference 1 is the Privilege role (AuthorizedPrivilege) and reference 2 the TargetElement
	 * role (SCSIProtocolController).
	 */
	protected AuthorizedTargetInstrumentation(){
		super ( "HITACHI_AuthorizedTarget",
		       "HITACHI_AuthorizedPrivilege",
		       "Privilege",
		       BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedPrivilegeInstrumentation"),
		       "HITACHI_SCSIProtocolController",
		       "TargetElement",
		       BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation") );
	}

	/**
	 * The privileges of a host group: its system, control ID, port and host group from the
	 * controller's SystemName and DeviceID keys. Every WWN of the host group matches.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opSCSIProtocolController){
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		CIMProperty<?> cpSystemName = opSCSIProtocolController.getKey("SystemName");
		String cvSystemName = null != cpSystemName ? (String)cpSystemName.getValue() : null;
		CIMProperty<?> cpDeviceID = opSCSIProtocolController.getKey("DeviceID");
		String cvDeviceID = null != cpDeviceID ? (String)cpDeviceID.getValue() : null;
		if ( null != cvSystemName && null != cvDeviceID ){
			hTable.put( "SystemName", cvSystemName );
			hTable.put( "CtrID", ProviderLibs.getEndString(cvSystemName, ProviderConstants.ID_SEPERATOR_AS_CHAR) );
			hTable.put( "PortID", ProviderLibs.getAllButEndString(cvDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR) );
			hTable.put( "DomainID", ProviderLibs.getEndString(cvDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR) );
		}
		return hTable;
	}

	/**
	 * The host group of a privilege, from the parts of its InstanceID.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opAuthorizedPrivilege){
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		CIMProperty<?> cpInstanceID = opAuthorizedPrivilege.getKey("InstanceID");
		String cvInstanceID = null != cpInstanceID ? (String)cpInstanceID.getValue() : null;
		if ( null != cvInstanceID ){
			// system name, control ID, port, host group, WWN
			String[] instVals = PortandHostGroupInfo.parseInstanceID(cvInstanceID);
			if ( null != instVals[0] ){
				hTable.put( "SystemName", instVals[0] + ProviderConstants.ID_SEPERATOR_AS_CHAR + instVals[1] );
				hTable.put( "DeviceID", instVals[2] + ProviderConstants.ID_SEPERATOR_AS_CHAR + instVals[3] );
			}
		}
		return hTable;
	}
}
