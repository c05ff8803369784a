/*
 * Serves an indication class that has no instances: enumeration and single-instance reads always
 * fail with CIM_ERR_NOT_SUPPORTED. The only real work is listing supported indications and vetting
 * filter subscriptions against the instrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.AlertIndicationInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AlertIndication extends BaseProvider {
    public AlertIndication() {
        super();
        // The instrumentation is named by a plain string, so the compiler does not check that this
        // class name exists.
        this.setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.AlertIndicationInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> pIter,
            CIMObjectPath pOP, boolean pLocalOnly, boolean pIncludeClassOrigin,
            String[] pPropList, String pFilterQueryLanguage,
            String pFilterQuery, boolean pContinueOnError,
            boolean pIsObjectPath) throws WBEMException {

        // The access check runs before the not-supported error, so any exception authorizeGet
        // throws is what a caller sees first.
        authorizeGet();
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        authorizeGet();
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    @Override
    public String[] getSupportedIndications() {
        return AlertIndicationInstrumentation.getSupportedIndications();
    }

    @Override
    public void authorizeFilter(CIMInstance filter, CIMInstance listener,
            CIMInstance subscription, String[] subFilters, CIMObjectPath [] classPath, String[] eventType)
            throws WBEMException {
        authorizeGet();
        
        // A zero value from getSleepMillis rejects every subscription; any nonzero value hands the
        // filter to the base class for its own checks.
        if(AlertIndicationInstrumentation.getSleepMillis() != 0l)
        {
            super.authorizeFilter(filter, listener, subscription, subFilters, classPath, eventType);
        }
        else
        {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
        }
    }
}
