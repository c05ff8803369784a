/*
 * Answers requests for the CIM association between StorageSetting instances and the
 * StorageCapabilities they were generated from. All the work is delegated to one instrumentation
 * object. That object is chosen by class name in the constructor and read back by each method
 * through getInstrumentation(). getInstance calls authorizeGet() before forwarding. enumerate,
 * refEnumerate and assocEnumerate pass their arguments through with no check in this class.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This provider is used for the CIM class which associates StorageSetting instances with the
 * StorageCapabilities they were generated from.
 */
public class StorageSettingsGeneratedFromCapabilities extends BaseAssociatorProvider {
    public StorageSettingsGeneratedFromCapabilities() {
        // The lookup is by a fully qualified class-name string, so it has to match the
        // instrumentation class exactly. It has to run in the constructor because every method
        // below depends on the stored instance.
        this.setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StorageSettingsGeneratedFromCapabilitiesInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath op, boolean localOnly,
                             boolean includeClassOrigin, String[] propertyList,
                             String filterQueryLanguage, String filterQuery,
                             boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Adds two trailing null arguments after the provider's own parameters. The
        // instrumentation's enumerate takes two more parameters than this method receives.
        getInstrumentation()
                .enumerate(iter, op, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                   boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // Runs the read authorization step before the instance lookup is handed on.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
                                CIMObjectPath assocName, CIMObjectPath objectName, String role,
                                boolean includeClassOrigin, String[] propertyList,
                                String filterQueryLanguage, String filterQuery,
                                boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The same iterator and filter arguments go to the instrumentation untouched, so reference
        // results depend entirely on it.
        getInstrumentation().refEnumerate(iter, assocName, objectName, role,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
                                  CIMObjectPath assocName, CIMObjectPath objectName,
                                  String resultClass, String role, String resultRole,
                                  boolean includeClassOrigin, String[] propertyList,
                                  String filterQueryLanguage, String filterQuery,
                                  boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Associator traversal is forwarded with all role and result-class arguments as given.
        getInstrumentation().assocEnumerate(iter, assocName, objectName,
                resultClass, role, resultRole, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
