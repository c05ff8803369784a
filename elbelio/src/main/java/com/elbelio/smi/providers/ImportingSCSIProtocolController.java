/*
 * Serves a plain, non-association CIM class through the instrumentation that the constructor sets,
 * and offers no association or reference walks here. Enumeration delegates with no check, while
 * getInstance calls authorizeGet first. The class also publishes four indication queries that
 * cover health changes on logical devices and the creation and deletion of protocol controllers.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Implementation of ImportingSCSIProtocolController
 */
public class ImportingSCSIProtocolController extends BaseProvider {

    /**
     * Holds four queries: two report a modification only when HealthState differs from the
     * previous instance, one using class-qualified property names and one using bare names, and
     * the other two report creation and deletion of CIM_ProtocolController instances.
     */
    private static String[] SUPPORTED_INDICATIONS = new String[]{
    	"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice "
                + "AND SourceInstance.CIM_LogicalDevice::HealthState <> PreviousInstance.CIM_LogicalDevice::HealthState",
        "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice " +
                "AND SourceInstance.HealthState <> PreviousInstance.HealthState",
        "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolController",
        "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolController"};
    
    public ImportingSCSIProtocolController() {
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.ImportingSCSIProtocolControllerInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The two extra trailing parameters of the instrumentation's enumerate are given null.
        getInstrumentation().enumerate(handle, cop, localOnly,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath,
                null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // Read authorization is checked before the instance is fetched, so a failing check means
        // the instrumentation is never called.
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly,
                includeClassOrigin, propertyList);
    }

    @Override
    public String[] getSupportedIndications() {
        // Hands back the static query array that was built when the class was loaded.
        return SUPPORTED_INDICATIONS;
    }
}
