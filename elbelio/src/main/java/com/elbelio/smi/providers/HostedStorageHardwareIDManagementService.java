package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Association provider whose every operation is delegated to the instrumentation set in its
 * constructor.
 */
public class HostedStorageHardwareIDManagementService extends BaseAssociatorProvider {

    public HostedStorageHardwareIDManagementService() {
        // The instrumentation is looked up by fully qualified class name, and the compiler does
        // not check this string.
        this
            .setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation."+
                    "HostedStorageHardwareIDManagementServiceInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> result,
            CIMObjectPath objPath, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean formatCIMOM)
            throws WBEMException {
        // Results land in the result iterator. The last two arguments are always null.
        this.getInstrumentation()
                .enumerate(result, objPath, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, formatCIMOM, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath objectPath,
        boolean localOnly, boolean includeClassOrigin,
        String[] propertyList) throws WBEMException {

        //security check
        authorizeGet();

        // Runs only if authorizeGet, a void call, has not thrown.
        return this.getInstrumentation().getInstance(objectPath, localOnly, includeClassOrigin, propertyList);

    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path, String role,
            boolean includeInstances, String[] propList,
            String query, String filterQueryLang,
            boolean deep, boolean formatCIMOM) throws WBEMException {

        // query comes before filterQueryLang, reversed from enumerate. Both are String, so a swap
        // would compile.
        this.getInstrumentation().refEnumerate(iter, associationPath, path, role,
            includeInstances, propList, query, filterQueryLang,
            deep, formatCIMOM);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path,
            String resultClass, String role, String resultRole,
            boolean includeInstances, String[] propList,
            String query, String filterQueryLang,
            boolean deep, boolean formatCIMOM) throws WBEMException {

        // All arguments are forwarded as received.
        this.getInstrumentation().assocEnumerate(iter, associationPath, path, resultClass, role,
            resultRole, includeInstances, propList, query,
            filterQueryLang, deep, formatCIMOM);
    }

}
