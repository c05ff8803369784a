package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The CIM_AuthorizedPrivilege class associates instances of CIM_Privilege with CIM_Identity
 * and establishes the privilege that is granted to the Identity.
 */
public class AuthorizedPrivilege extends BaseProvider {

    /**
     * Indication filters offered for this class: creation, deletion and modification, each limited
     * by ISA to sources that are HITACHI_AuthorizedPrivilege instances.
     */
    private static String[] SUPPORTED_INDICATIONS = {
        "SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_AuthorizedPrivilege",
        "SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_AuthorizedPrivilege",
        "SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_AuthorizedPrivilege"
    };
    
    public AuthorizedPrivilege() {
        super();
        // The instrumentation is chosen by fully qualified class name as a string, which the
        // compiler does not check.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedPrivilegeInstrumentation"));
    }

    /**
     * Returns the instance named by objectName, as supplied by the instrumentation.
     *
     * @param objectName The CIMObjectReference
     * @param propertyList The property list being requested
     * @return the instance
     * @throws WBEMException if an error occurs
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath objectName,
                                   boolean localOnly, boolean includeClassOrigin,
                                   String[] propertyList)
            throws WBEMException {

        // Make sure the user is authorized.
        authorizeGet();

        // Delegated only after authorizeGet has been called.
        return getInstrumentation().getInstance(objectName, localOnly,
                includeClassOrigin, propertyList);

    }

    /** Enumerates the instances of this class */
    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The two extra instrumentation arguments are always null for this class.
        getInstrumentation().enumerate(iter, op, localOnly,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath, null, null);
    }
    
	@Override
	public String[] getSupportedIndications() {
		// Returns the shared static array itself, not a copy.
		return SUPPORTED_INDICATIONS;
	}
}
