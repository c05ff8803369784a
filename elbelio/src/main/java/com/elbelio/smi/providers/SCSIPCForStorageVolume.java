package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ServiceProvider for HITACHI_SCSIPCForStorageVolume
 */
public class SCSIPCForStorageVolume extends BaseAssociatorProvider {

    /** The filters the instrumentation's processIndicationFilter recognises. */
    private static String[] SUPPORTED_INDICATIONS = new String[] {
            "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolControllerForUnit",
            "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolControllerForUnit",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolControllerForUnit",
            "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIPCForStorageVolume",
            "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIPCForStorageVolume",
            "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIPCForStorageVolume"
        };

    /**
     * Base constructor. assigns SCSIPCForStorageVolumeInstrumentation to this
     */
    public SCSIPCForStorageVolume() {
        this
                .setInstrumentation(BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation."
                                + "SCSIPCForStorageVolumeInstrumentation"));

    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> result,
            CIMObjectPath objPath, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean formatCIMOM)
            throws WBEMException {
        this.getInstrumentation()
                .enumerate(result, objPath, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, formatCIMOM, null, null);

    }

    @Override
    public CIMInstance getInstance(CIMObjectPath objectPath,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {

        //security check
        authorizeGet();

        return this.getInstrumentation().getInstance(objectPath, localOnly, includeClassOrigin,
                propertyList);

    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path, String role,
            boolean includeInstances, String[] propList,
            String query, String filterQueryLang,
            boolean deep, boolean formatCIMOM) throws WBEMException {

        this.getInstrumentation().refEnumerate(iter, associationPath, path, role,
                includeInstances, propList, query, filterQueryLang,
                deep, formatCIMOM);

    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path,
            String resultClass, String role, String resultRole,
            boolean includeInstances, String[] propList,
            String query, String filterQueryLang,
            boolean deep, boolean formatCIMOM) throws WBEMException {

        this.getInstrumentation().assocEnumerate(iter, associationPath, path, resultClass, role,
                resultRole, includeInstances, propList, query,
                filterQueryLang, deep, formatCIMOM);

    }

    @Override
    public String[] getSupportedIndications() {
        return SUPPORTED_INDICATIONS;
    }

}
