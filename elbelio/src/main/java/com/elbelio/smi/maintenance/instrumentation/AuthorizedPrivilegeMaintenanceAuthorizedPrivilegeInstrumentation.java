package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Association with HITACHI_AuthorizedPrivilege as Antecedent and
 * HITACHI_AuthorizedPrivilegeMaintenance as Dependent. Both sides are searched by the controller,
 * port, domain and host WWN taken from an InstanceID.
 */
public final class AuthorizedPrivilegeMaintenanceAuthorizedPrivilegeInstrumentation extends
		BaseAssocInstrumentation {

	public AuthorizedPrivilegeMaintenanceAuthorizedPrivilegeInstrumentation() {
		super("HITACHI_AuthorizedPrivilegeMaintenanceAuthorizedPrivilege",
	            "HITACHI_AuthorizedPrivilege", "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedPrivilegeInstrumentation"),
	            "HITACHI_AuthorizedPrivilegeMaintenance", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.AuthorizedPrivilegeMaintenanceInstrumentation") );
	}

	@Override 
    public Hashtable<String, Object> getReference1SearchProperties( final CIMObjectPath opAuthorizedPrivilegeMaint )
    {
        //Hastable that will contain values used to find the reference 1 results.
        final Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        //Get the parameter that we have, which is the Path of the non-instrumented object
        //from which we must return reference objects.
        final CIMProperty<?> cpInstanceID = opAuthorizedPrivilegeMaint.getKey("InstanceID");
        final String cvInstanceID = null!=cpInstanceID ?
                (String)cpInstanceID.getValue() : null;

        if( null!=cvInstanceID )
        {
            // This side also matches ElementName against the whole InstanceID; the other side uses
            // InstanceID.
            hTable.put( "ElementName", cvInstanceID );
            // Element 0 of the parsed ID is not used, only elements 1 to 4.
            final String instVals[] = PortandHostGroupInfo.parseInstanceID(cvInstanceID);

            final String ctrID = instVals[1];
            final String portID = instVals[2];
            final String domainID = instVals[3];
            final String hostWWN = instVals[4];
            
            // Hashtable rejects null values, so elements 1 to 4 of the parsed ID must all be
            // non-null.
            hTable.put("CtrID", ctrID);
			hTable.put("PortID", portID);
			hTable.put("DomainID", domainID);
			hTable.put("HostWWN", hostWWN);
        }
        return hTable;
    }

	@Override 
    public Hashtable<String, Object> getReference2SearchProperties( final CIMObjectPath opAuthorizedPrivilege )
    {
        //Hastable that will contain values used to find the reference 2 results.
        final Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        //Get the parameter that we have, which is the Path of the non-instrumented object
        //from which we must return reference objects.
        final CIMProperty<?> cpInstanceID = opAuthorizedPrivilege.getKey("InstanceID");
        final String cvInstanceID = null!=cpInstanceID ?
                (String)cpInstanceID.getValue() : null;

        // With no InstanceID key this returns an empty table.
        if( null!=cvInstanceID )
        {
            hTable.put( "InstanceID", cvInstanceID );
            // The split is the same as in getReference1SearchProperties, so both sides search on
            // the same four fields.
            final String instVals[] = PortandHostGroupInfo.parseInstanceID(cvInstanceID);

            final String ctrID = instVals[1];
            final String portID = instVals[2];
            final String domainID = instVals[3];
            final String hostWWN = instVals[4];
            
            hTable.put("CtrID", ctrID);
			hTable.put("PortID", portID);
			hTable.put("DomainID", domainID);
			hTable.put("HostWWN", hostWWN);
        }
        return hTable;
    }
}
