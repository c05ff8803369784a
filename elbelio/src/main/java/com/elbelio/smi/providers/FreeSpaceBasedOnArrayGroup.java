/*
 * Serves a CIM association by forwarding each request to one instrumentation object set in the
 * constructor: plain enumeration, single-instance lookup, reference enumeration and associator
 * enumeration. Each method passes its arguments through in the order it received them and adds no
 * logic of its own. Only getInstance calls authorizeGet before forwarding. The enumeration methods
 * return nothing; they hand the caller's iterator to the instrumentation together with the rest of
 * the request.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class FreeSpaceBasedOnArrayGroup extends BaseAssociatorProvider {

    public FreeSpaceBasedOnArrayGroup() {
        super();
        // The instrumentation is named by a class-name string, so a rename of that class shows up
        // only at run time.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FreeSpaceBasedOnArrayGroupInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The instrumentation's enumerate takes two more trailing parameters than this override
        // receives, so both are passed as null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // authorizeGet runs before the lookup, so if it throws, the instrumentation is never
        // called.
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
        // Forwards the arguments unchanged and in the same order; unlike enumerate, no extra null
        // arguments are appended.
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
        // Forwards all twelve arguments in their received order, including resultClass and
        // resultRole, and checks none of them here.
        getInstrumentation().assocEnumerate(iter, assocName, objectName,
                resultClass, role, resultRole, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath);
    }

}
