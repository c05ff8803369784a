package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StoragePoolInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for thin provisioning pools. It forwards reads and method calls to its instrumentation
 * and declares which pool indications it supports.
 */
public class ThinProvisioningPool extends BaseProvider {  
    
    public ThinProvisioningPool() {
       // The class named in this string must be a StoragePoolInstrumentation, because
       // getInstrumentation below casts to that type.
       setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation"));
    }

    /**
     * Instance enumeration
     * @param iter instance enumerator
     * @param op object path
     * @param localOnly flag for turning on/off local only
     * @param includeClassOrigin flag for turning on/off class origin
     * @param propertyList property list
     * @throws WBEMException
     */
    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, 
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }
    
    /**
     * Instance retrieval
     * @param op object path
     * @param localOnly flag for turning on/off local only
     * @param includeClassOrigin flag for turning on/off class origin
     * @param propertyList property list
     * @return CIM instance
     * @throws WBEMException
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String propertyList[]) throws WBEMException {
       authorizeGet();
       return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
     }

    /**
     * This override narrows the return type so callers get StoragePoolInstrumentation directly. If
     * the instrumentation set in the constructor is of another type, every call through here
     * throws ClassCastException.
     */
    @Override
    public StoragePoolInstrumentation getInstrumentation() throws WBEMException {
      return (StoragePoolInstrumentation) super.getInstrumentation();
    }

    /**
     * These indication filters are all on CIM_StoragePool. Creation and deletion match any pool,
     * but modification matches only when TotalManagedSpace changed, so edits to other properties
     * raise no indication through these filters.
     */
    private static String[] SUPPORTED_INDICATIONS = new String[] {
                        "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool",
                        "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool",
                        "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool AND "
                          + "SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace"
      };

    @Override
    public String[] getSupportedIndications() {
      return SUPPORTED_INDICATIONS;
    }

    @Override
    public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException {
      // Method invocation is guarded by authorizeSet, the same check used for writes, while
      // getInstance uses authorizeGet. The check runs before the call reaches the instrumentation.
      authorizeSet();
      return getInstrumentation().invokeMethod(op, methodName, inArgs, outArgs);
    }
}
