/*
 * Association provider that forwards enumeration, instance reads, reference enumeration and
 * associator enumeration to its instrumentation, and lists the creation and deletion events it can
 * report. Only getInstance adds a step of its own, an authorizeGet call before the lookup. The
 * enumerate methods return nothing and hand on the caller's iterator, so any results travel
 * through that iterator.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * SAP available for computer system provider.
 */
public class SAPAvailableForComputerSystem extends BaseAssociatorProvider {
    
    /**
     * One filter for creation and one for deletion of CIM_SAPAvailableForElement instances; no
     * modification event is listed.
     */
    private static String[] SUPPORTED_INDICATIONS = {
            "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SAPAvailableForElement",
            "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SAPAvailableForElement"
    };

    public SAPAvailableForComputerSystem() {
        // The instrumentation is named by a class-name string, which the compiler does not check.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SAPAvailableForComputerSystemInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> it, CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The instrumentation's enumerate takes two more arguments than this method receives; both
        // are passed as null.
        getInstrumentation().enumerate(it, cop, localOnly, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // Authorization is checked before the lookup.
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> it, CIMObjectPath associationInstanceName, CIMObjectPath sourceInstanceName, String role, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Takes no result class or result role, unlike assocEnumerate.
        getInstrumentation().refEnumerate(it, associationInstanceName, sourceInstanceName, role, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> it, CIMObjectPath associationInstanceName, CIMObjectPath sourceInstanceName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Unlike refEnumerate, this also forwards resultClass and resultRole.
        getInstrumentation().assocEnumerate(it, associationInstanceName, sourceInstanceName, resultClass, role, resultRole, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath);
    }

    @Override
    public String[] getSupportedIndications() {
        // The same static array is returned on every call.
        return SUPPORTED_INDICATIONS;
    }
}
