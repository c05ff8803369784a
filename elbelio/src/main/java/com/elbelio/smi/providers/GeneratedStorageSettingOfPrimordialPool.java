/*
 * Hands enumeration and single-instance requests for one CIM class to an instrumentation object
 * set in the constructor. Both methods forward their arguments untouched. getInstance calls
 * authorizeGet first, and enumerate does not.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class GeneratedStorageSettingOfPrimordialPool extends BaseProvider {

    public GeneratedStorageSettingOfPrimordialPool() {
        super();
        // The class-name string is not checked by the compiler, so a typo or rename fails only at
        // run time.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.GeneratedStorageSettingOfPrimordialPoolInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The instrumentation call takes two parameters beyond this override's arguments, and both
        // are supplied as null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // The call to authorizeGet must come before the lookup; if it throws, no instance is
        // fetched.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
    }

}
