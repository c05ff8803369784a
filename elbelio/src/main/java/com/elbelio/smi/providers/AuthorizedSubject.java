/*
 * Serves CIM_AuthorizedSubject association instances, handling instance lookup, enumeration,
 * associator traversal and reference traversal by delegating each call to an
 * AuthorizedSubjectInstrumentation loaded by name. It also advertises the indication filters that
 * clients may subscribe to for this class. getInstrumentation narrows the stored instrumentation
 * to AuthorizedSubjectInstrumentation, so every delegating method depends on the constructor
 * having loaded exactly that type.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.AuthorizedSubjectInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AuthorizedSubject extends BaseAssociatorProvider {

	/**
	 * WQL filters for creation and deletion events on CIM_AuthorizedSubject. No modification
	 * filter is listed, so only those two kinds of event are advertised.
	 */
	private static String[] SUPPORTED_INDICATIONS = {
		"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_AuthorizedSubject",
        "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_AuthorizedSubject"
    };
	
    public AuthorizedSubject() {
        super();
        // Must load an AuthorizedSubjectInstrumentation, because getInstrumentation below casts to
        // it. Any other type would make that cast throw ClassCastException on every request.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedSubjectInstrumentation"));
    }

    /** Enumerates the instances of this class */
    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        getInstrumentation().enumerate(iter, op, localOnly,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath objectName,
                                   boolean localOnly, boolean includeClassOrigin,
                                   String[] propertyList)
            throws WBEMException {
        // Make sure the user is authorized.
        authorizeGet();

        return getInstrumentation().getInstance(objectName, localOnly,
                includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName, String role,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Runs on the executor thread started by threadedRefEnumerate, after references has
        // already called authorizeGet.
        getInstrumentation().refEnumerate(iter, assocName, objectName, role,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName,
            String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass,
                role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected AuthorizedSubjectInstrumentation getInstrumentation() throws WBEMException {
        // Narrows the base return type from BaseAssocInstrumentation to a covariant subtype, so
        // callers get the subject-specific type without a cast of their own.
        return (AuthorizedSubjectInstrumentation) super.getInstrumentation();
    }

	@Override
	public String[] getSupportedIndications() {
		// Returns the static array itself rather than a copy.
		return SUPPORTED_INDICATIONS;
	}
}
