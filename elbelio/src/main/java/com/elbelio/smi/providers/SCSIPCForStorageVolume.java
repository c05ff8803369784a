/*
 * Serves the HITACHI_SCSIPCForStorageVolume association by handing each request to an
 * instrumentation chosen in the constructor from a class-name string. Besides enumeration and
 * single-instance reads it overrides the references and associators traversals declared by
 * BaseAssociatorProvider, forwarding role, result-class and filter arguments unchanged, so all
 * matching logic sits in the instrumentation. Within this class only getInstance makes an
 * authorization call before delegating. Indication support is six fixed filters: creation,
 * deletion and modification, each in a CIM_ProtocolControllerForUnit form and a
 * HITACHI_SCSIPCForStorageVolume form.
 */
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
        // The instrumentation name is split across two string literals joined at compile time; the
        // compiler does not check that the resulting class exists.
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
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The two trailing nulls fill instrumentation parameters this provider leaves unset;
        // results go into the supplied iterator, as the method returns nothing.
        this.getInstrumentation()
                .enumerate(result, objPath, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);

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
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {

        // References of path through this association, narrowed by role; no filtering happens in
        // this class.
        this.getInstrumentation().refEnumerate(iter, associationPath, path, role,
                includeClassOrigin, propList, filterQueryLanguage, filterQuery,
                continueOnError, isObjectPath);

    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path,
            String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {

        // Objects reached from path through this association, narrowed by resultClass, role and
        // resultRole inside the instrumentation.
        this.getInstrumentation().assocEnumerate(iter, associationPath, path, resultClass, role,
                resultRole, includeClassOrigin, propList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);

    }

    @Override
    public String[] getSupportedIndications() {
        // The static array is returned directly, so writing into it changes the filters reported
        // by every instance.
        return SUPPORTED_INDICATIONS;
    }

}
