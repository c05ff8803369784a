/*
 * Association provider that forwards enumeration, instance reads, reference enumeration and
 * associator enumeration to its instrumentation, and advertises the indication filters it
 * supports. getInstance calls authorizeGet before delegating, while the enumerate methods pass
 * their arguments straight through. Those methods return nothing and hand on the caller's
 * iterator, so any results travel through that iterator. The supported filters cover creation,
 * deletion and modification of the association instances.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * SCSI PCs used to mask LDEVs to LUNs.
 */
public class SCSIPCForSCSIArbitraryLogicalUnit extends BaseAssociatorProvider {
    /**
     * Six filters: creation, deletion and modification events on CIM_ProtocolControllerForUnit,
     * then the same three event kinds from event classes outside the CIM_ prefix, on an
     * association class also outside it. The modification filters have no property condition, so
     * any change to a matching instance qualifies.
     */
    private static String[] SUPPORTED_INDICATIONS = {
            "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolControllerForUnit",
            "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolControllerForUnit",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolControllerForUnit",
            "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit",
            "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit",
            "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit"
    };

    public SCSIPCForSCSIArbitraryLogicalUnit() {
        // Chosen by a class-name string, which the compiler does not check.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIPCForSCSIArbitraryLogicalUnitInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> it, CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The two extra trailing arguments of the instrumentation's enumerate are passed as null.
        getInstrumentation().enumerate(it, cop, localOnly, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // The authorization call comes before the lookup.
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> it, CIMObjectPath associationInstanceName, CIMObjectPath sourceInstanceName, String role, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Passes every argument on in the order received, with nothing added or changed.
        getInstrumentation().refEnumerate(it, associationInstanceName, sourceInstanceName, role, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> it, CIMObjectPath associationInstanceName, CIMObjectPath sourceInstanceName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Also forwards resultClass and resultRole, which refEnumerate does not take.
        getInstrumentation().assocEnumerate(it, associationInstanceName, sourceInstanceName, resultClass, role, resultRole, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath);
    }

    @Override
    public String[] getSupportedIndications() {
        // The same static array is returned on every call.
        return SUPPORTED_INDICATIONS; 
    }
}
