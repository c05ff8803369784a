/*
 * Gives a CIM service class read access and method invocation by delegating to an instrumentation
 * that the constructor sets. Reads through getInstance are guarded by authorizeGet. Method calls
 * are guarded by authorizeSet and are sent to the concrete LunMaskPrivilegeServiceInstrumentation
 * type. Enumeration delegates without any authorization call.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.LunMaskPrivilegeServiceInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * SMI-S LunMaskPrivilegeService 
 * Implementation of SMI-S LunMaskPrivilegeService
 * Class implements SMI-S indications: none.
 */
public class LunMaskPrivilegeService extends BaseProvider {

    /**
     * This class extends BaseProvider and overrides enumerate, getInstance and invokeMethod.
     */
    public LunMaskPrivilegeService() {
        // invokeMethod later casts this object to LunMaskPrivilegeServiceInstrumentation, so the
        // class named here has to produce an instance of that type.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.LunMaskPrivilegeServiceInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Forwards enumeration with no authorization step and fills the two extra trailing
        // parameters with null.
        getInstrumentation().enumerate(handle, cop, localOnly,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath,
                null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // Read access is checked first; the instrumentation only sees requests that pass
        // authorizeGet.
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly, includeClassOrigin,
                propertyList);
    }

    /**
     * AssignAccess and RemoveAccess go to the instrumentation, after the write authorization.
     */
    @Override
    public Object invokeMethod(CIMObjectPath cop, String methodName,
            CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
            throws WBEMException {
        // Invoking a method needs write authorization rather than read authorization, and it is
        // checked before the cast or any delegation happens.
        authorizeSet();
        // The cast is needed because invokeMethod is called on the concrete instrumentation type;
        // if another type were stored here, this line would throw ClassCastException.
        return ((LunMaskPrivilegeServiceInstrumentation) getInstrumentation())
                .invokeMethod(cop, methodName, inArgs, outArgs);
    }
}
