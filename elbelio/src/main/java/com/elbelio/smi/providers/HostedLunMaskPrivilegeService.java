package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ServiceProvider for HITACHI_HostedLunMaskPrivilegeService
 */
public class HostedLunMaskPrivilegeService extends
        BaseAssociatorProvider {

    /**
     * base constructor assigns HostedLunMaskPrivilegeServiceInstrumentation to this
     */
    public HostedLunMaskPrivilegeService() {
        // The lookup uses the concatenated string, which must equal the fully qualified name of
        // the instrumentation class. The compiler does not check it.
        this
                .setInstrumentation(BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation."
                                + "HostedLunMaskPrivilegeServiceInstrumentation"));

    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> result,
            CIMObjectPath objPath, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean formatCIMOM)
            throws WBEMException {

        // Output goes to the result iterator. This provider always passes null for the last two
        // parameters.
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

        // Reached only if authorizeGet has not thrown. As a void method, throwing is its only way
        // to refuse.
        return this.getInstrumentation().getInstance(objectPath, localOnly, includeClassOrigin,
                propertyList);

    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path, String role,
            boolean includeInstances, String[] propList,
            String query, String filterQueryLang,
            boolean deep, boolean formatCIMOM) throws WBEMException {

        // The parameter order here puts query before filterQueryLang, the reverse of the filter
        // pair in enumerate.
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

        // Every argument, including deep and formatCIMOM, is handed on as received.
        this.getInstrumentation().assocEnumerate(iter, associationPath, path, resultClass, role,
                resultRole, includeInstances, propList, query,
                filterQueryLang, deep, formatCIMOM);


    }

}
