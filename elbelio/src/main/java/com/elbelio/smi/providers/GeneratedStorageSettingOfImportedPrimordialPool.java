/*
 * Delegates instance enumeration and single-instance lookup for one CIM class to an
 * instrumentation object set once in the constructor. Neither method changes the arguments it
 * receives. getInstance runs authorizeGet before asking the instrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class GeneratedStorageSettingOfImportedPrimordialPool extends
        BaseProvider {

    public GeneratedStorageSettingOfImportedPrimordialPool() {
        super();
        // The instrumentation class is given as a string, so a renamed or moved class is found
        // only when the provider is built at run time.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.GeneratedStorageSettingOfImportedPrimordialPoolInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The two extra trailing parameters of the instrumentation's enumerate are passed as null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // If authorizeGet throws, the instrumentation is never consulted.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
    }

}
