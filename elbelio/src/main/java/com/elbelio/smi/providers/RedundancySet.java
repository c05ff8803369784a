/*
 * Provider that forwards enumeration and instance reads to its instrumentation and also advertises
 * the indication filters it supports. getInstance runs authorizeGet before delegating, and
 * enumerate passes through with two trailing null arguments.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider access to Redundancy Set.
 */
public class RedundancySet extends BaseProvider {
    /**
     * Both filters match a modification event where RedundancyStatus changed; they differ only in
     * that the second qualifies the property with its class name, so the query is listed in both
     * spellings.
     */
    private static String[] SUPPORTED_INDICATIONS = {
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_RedundancySet AND SourceInstance.RedundancyStatus <> PreviousInstance.RedundancyStatus",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_RedundancySet AND SourceInstance.CIM_RedundancySet::RedundancyStatus <> PreviousInstance.CIM_RedundancySet::RedundancyStatus"
    };

    public RedundancySet() {
        // The instrumentation is named by a string, which the compiler does not check.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.RedundancySetInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> it, CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        getInstrumentation().enumerate(it, cop, localOnly, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // The authorization check comes before the lookup.
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    public String[] getSupportedIndications() {
        // The same static array is handed out on every call.
        return SUPPORTED_INDICATIONS; 
    }
    
}
