/*
 * Exposes one CIM class through an associator-style provider whose work is all done by an
 * instrumentation object that the constructor sets. Instance enumeration, association walks and
 * reference walks forward straight to that object. Fetching one instance is the only path that
 * calls authorizeGet first. No indication list is declared in this class.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * SCSI Protocol Controller for FC Port
 * Implementation of importing SCSI Protocol Controller for FC Port
 */
public class ImportingSCSIPCForFCPort extends BaseAssociatorProvider {

    public ImportingSCSIPCForFCPort() {
        // The instrumentation is named by its fully qualified class name and stored with
        // setInstrumentation; the methods below depend on it being set here.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.ImportingSCSIPCForFCPortInstrumentation"));
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath assocPath, CIMObjectPath cop, String resultClass,
            String role, String resultRole, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Forwards the full association request, including resultClass, resultRole and the filter
        // query pair, without checking or changing any of them.
        getInstrumentation().assocEnumerate(handle, assocPath, cop, resultClass,
                role, resultRole, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The last two arguments are always null from this provider.
        getInstrumentation().enumerate(handle, cop, localOnly,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath,
                null, null);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath assocPath, CIMObjectPath cop, String role,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Takes the same inputs as assocEnumerate but without the result class and result role
        // filters, which the reference form does not carry.
        getInstrumentation().refEnumerate(handle, assocPath, cop, role,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // The read check comes before delegation, so a failed check stops the call before the
        // instrumentation is asked for the instance.
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly,
                includeClassOrigin, propertyList);
    }
}
