/*
 * Serves instance requests for one CIM class by delegating to an instrumentation object set in the
 * constructor. enumerate forwards the request with two trailing nulls. getInstance calls
 * authorizeGet first and then returns whatever the instrumentation produces.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class GeneratedStorageSetting extends BaseProvider {

    public GeneratedStorageSetting() {
        super();
        // Chosen by a class-name string, which the compiler cannot check against a real class.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.GeneratedStorageSettingInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The two trailing parameters of the instrumentation call have no counterpart in this
        // signature and are passed as null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // The lookup runs only after authorizeGet returns normally.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
    }

}
