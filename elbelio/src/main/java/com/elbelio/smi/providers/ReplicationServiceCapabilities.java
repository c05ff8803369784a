/*
 * Provider that hands enumeration, instance reads and method calls to a
 * ReplicationServiceCapabilitiesInstrumentation set in the constructor. Reads go through
 * authorizeGet and invokeMethod through authorizeSet before delegating. The getInstrumentation
 * override narrows the return type, so every call in this class receives the specific
 * instrumentation type.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.ReplicationServiceCapabilitiesInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Replication service provider.
 */
public class ReplicationServiceCapabilities extends BaseProvider {

    /**
     * Empty, so no indication filters are declared for this provider.
     */
    private static String[] SUPPORTED_INDICATIONS = {};

    public ReplicationServiceCapabilities() {
        // Chosen by a class-name string, which the compiler does not check.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ReplicationServiceCapabilitiesInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> it, CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The instrumentation's two extra trailing enumerate arguments are passed as null.
        getInstrumentation().enumerate(it, cop, localOnly, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    public ReplicationServiceCapabilitiesInstrumentation getInstrumentation() throws WBEMException {
        // Throws ClassCastException if the instrumentation set earlier is of a different type.
        return (ReplicationServiceCapabilitiesInstrumentation)super.getInstrumentation();
    }

    @Override
    public String[] getSupportedIndications() {
        return SUPPORTED_INDICATIONS;
    }

    /*
     * Calls the appropriate method on the instrumentation.
     */
    @Override
    public Object invokeMethod(CIMObjectPath cop, String method, CIMArgument<?>[] in, CIMArgument<?>[] out) throws WBEMException {
        // Method invocation is checked with authorizeSet, unlike the reads, which use
        // authorizeGet.
        authorizeSet();
        return getInstrumentation().invokeMethod(cop, method, in, out);
    }
}
