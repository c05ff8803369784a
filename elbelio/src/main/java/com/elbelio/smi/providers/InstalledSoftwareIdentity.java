/*
 * Provides an association class by forwarding every operation to an instrumentation object that
 * the constructor sets from a class name string. Only getInstance calls authorizeGet, and it does
 * so before it delegates. The enumerate, assocEnumerate and refEnumerate overrides forward their
 * arguments unchanged. This class declares no indication queries.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * SMI-S InstalledSoftwareIdentity 
 * Implementation of SMI-S InstalledSoftwareIdentity
 * Class implements SMI-S indications: none.
 */
public class InstalledSoftwareIdentity extends BaseAssociatorProvider {

    public InstalledSoftwareIdentity() {
        // Builds the instrumentation from its fully qualified class name and stores it, and every
        // override reads it back through getInstrumentation.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.InstalledSoftwareIdentityInstrumentation"));
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // Calls authorizeGet before the instrumentation lookup, so an unauthorized request goes no
        // further than this line.
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly, includeClassOrigin,
                propertyList);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath assocPath, CIMObjectPath cop, String resultClass,
            String role, String resultRole, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Association results depend on both paths and on the resultClass, role and resultRole
        // filters, all of which pass through unchanged.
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
        // Forwards the enumeration request and adds two trailing nulls that the instrumentation's
        // enumerate signature requires.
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
        // The reference form carries role but no resultClass or resultRole, so fewer filters reach
        // the instrumentation than in assocEnumerate.
        getInstrumentation().refEnumerate(handle, assocPath, cop, role,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }
}
