/*
 * Provider for the replication service that hands enumeration, instance reads and method calls to
 * a ReplicationServiceInstrumentation. Reads call authorizeGet and method invocation calls
 * authorizeSet before delegating. The getInstrumentation override narrows the return type, so each
 * call in this class receives the specific instrumentation type.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.ReplicationServiceInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Replication service provider.
 */
public class ReplicationService extends BaseProvider {

    /**
     * Empty, so this provider declares no indication filters.
     */
    private static String[] SUPPORTED_INDICATIONS = {};

    public ReplicationService() {
        // The instrumentation is named by a string, which the compiler does not check.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ReplicationServiceInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> it, CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Two trailing null arguments fill the instrumentation's extra enumerate parameters.
        getInstrumentation().enumerate(it, cop, localOnly, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    public ReplicationServiceInstrumentation getInstrumentation() throws WBEMException {
        // The cast throws ClassCastException if the instrumentation set earlier is not a
        // ReplicationServiceInstrumentation.
        return (ReplicationServiceInstrumentation) super.getInstrumentation();
    }

    @Override
    public String[] getSupportedIndications() {
        return SUPPORTED_INDICATIONS;
    }

    /**
     * Calls the appropriate method on the instrumentation.
     */
    @Override
    public Object invokeMethod(CIMObjectPath cop, String method, CIMArgument<?>[] in, CIMArgument<?>[] out) throws WBEMException {
        // Method calls are checked with authorizeSet, not the authorizeGet used by getInstance.
        authorizeSet();
        return getInstrumentation().invokeMethod(cop, method, in, out);
    }
}
