/*
 * Exposes an association class whose operations all go to an instrumentation object that the
 * constructor sets once. getInstance calls authorizeGet before it delegates. The enumerate,
 * refEnumerate and assocEnumerate overrides delegate directly and pass their arguments unchanged.
 * No indication queries are defined in this class.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * SMI-S ManagedAuthorizedPrivilege 
 * Implementation of SMI-S ManagedAuthorizedPrivilege
 * Class implements SMI-S indications: none.
 */
public class ManagedAuthorizedPrivilege extends BaseAssociatorProvider {

    public ManagedAuthorizedPrivilege() {
        // Stores the instrumentation for this class; the getInstrumentation calls below use it
        // with no null check.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.ManagedAuthorizedPrivilegeInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Plain enumeration is delegated with two trailing nulls for the instrumentation's extra
        // parameters and without authorization.
        getInstrumentation().enumerate(handle, cop, localOnly,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath,
                null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // Authorization is checked before the instance is fetched, so a failed check never reaches
        // the instrumentation.
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly, includeClassOrigin,
                propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath assocPath, CIMObjectPath cop, String role,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Reference traversal is narrowed only by role; result-class and result-role filtering are
        // not part of this call.
        getInstrumentation().refEnumerate(handle, assocPath, cop, role,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath assocPath, CIMObjectPath cop, String resultClass,
            String role, String resultRole, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Association traversal also carries resultClass and resultRole, and every argument
        // reaches the instrumentation in the order it was received.
        getInstrumentation().assocEnumerate(handle, assocPath, cop, resultClass,
                role, resultRole, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
