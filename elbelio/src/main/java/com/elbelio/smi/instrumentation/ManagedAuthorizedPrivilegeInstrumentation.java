/*
 * Associates privilege services, as Antecedent, with authorized privileges, as Dependent, by
 * giving the shared base class each side's class name, role name and instrumentation. The two
 * overrides turn a key of one side's path into the search property used to find the other side.
 */
package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class ManagedAuthorizedPrivilegeInstrumentation extends BaseAssocInstrumentation
{
	protected ManagedAuthorizedPrivilegeInstrumentation()
	{
		super("HITACHI_ManagedAuthorizedPrivilege",
				"HITACHI_LunMaskPrivilegeService",
				"Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.LunMaskPrivilegeServiceInstrumentation"),
				"HITACHI_AuthorizedPrivilege",
				"Dependent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedPrivilegeInstrumentation"));
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// A privilege path's InstanceID value becomes the SystemName to search services for. The
		// converse method matches privilege ElementName against the service's SystemName.
		CIMProperty<?> cpSysName = opRef2.getKey("InstanceID");
		String sysName = (String)cpSysName.getValue();
		hTable.put("SystemName", sysName );
		return hTable;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		CIMProperty<?> cpInstID = opRef1.getKey("SystemName");
		String instID = (String)cpInstID.getValue();
		hTable.put("ElementName", instID );
		return hTable;
	}

}
