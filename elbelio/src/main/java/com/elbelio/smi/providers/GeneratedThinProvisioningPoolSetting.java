/*
 * Answers enumeration and single-instance requests for one CIM class by forwarding them to an
 * instrumentation object chosen in the constructor. The provider holds no state of its own beyond
 * that instrumentation. getInstance runs authorizeGet before the lookup.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class GeneratedThinProvisioningPoolSetting extends BaseProvider {

    public GeneratedThinProvisioningPoolSetting() {
        super();
        // The instrumentation is selected by a class-name string, which no compile-time check ties
        // to an existing class.
        setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.GeneratedThinProvisioningPoolSettingInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Both trailing parameters that the instrumentation's enumerate takes beyond these
        // arguments are passed as null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // Runs before the instrumentation lookup, so the instance is fetched only if this returns
        // normally.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
    }

}
