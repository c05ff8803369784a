package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for the storage volume to imported storage extent association. It keeps no state and
 * delegates every operation to the instrumentation set in the constructor.
 */
public class StorageVolumeImportedStorageExtent extends BaseAssociatorProvider {

    public StorageVolumeImportedStorageExtent() {
        // The instrumentation is chosen by a fully qualified class name in a string literal. The
        // compiler cannot check it, so renaming or moving that class means editing this string
        // too.
        setInstrumentation( BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageVolumeImportedStorageExtentInstrumentation" ) );
    }

    /**
    * @param iter                the instance enumerator
    * @param assocName           the objectpath for association
    * @param objectName          the objectpath
    * @param resultClass         the result class
    * @param role                the role
    * @param resultRole          the result role
    * @param includeClassOrigin  the flag for whether class origin should be included
    * @param propertyList        the property list
    * @param filterQueryLanguage the filter query language
    * @param filterQuery         the filter query
    * @param continueOnError     the flag for whether operation should continue on error
    * @param isObjectPath        the flag for whether isObjectPath method is selected
    * @throws WBEMException
    */
    @Override
    protected void assocEnumerate( CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
                                   String role, String resultRole, boolean includeClassOrigin, String[] propertyList,
                                   String filterQueryLanguage, String filterQuery, boolean continueOnError,
                                   boolean isObjectPath ) throws WBEMException {
        // resultClass and resultRole go through unchanged. No narrowing happens in this provider,
        // so whatever filtering they cause is done by the instrumentation.
        getInstrumentation().assocEnumerate( iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList,
            filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
    }

    /**
    * Instance enumeration
    *
    * @param iter               instance enumerator
    * @param op                 object path
    * @param localOnly          flag for turning on/off local only
    * @param includeClassOrigin flag for turning on/off class origin
    * @param propertyList       property list
    * @throws WBEMException
    */
    @Override
    protected void enumerate( CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
                              boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
                              boolean continueOnError, boolean isObjectPath ) throws WBEMException {
        // This provider always passes null for the last two arguments. All request arguments are
        // forwarded without change.
        getInstrumentation().enumerate( iter, op, localOnly, includeClassOrigin, propertyList,
            filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null );
    }

    /**
    * Instance retrieval
    *
    * @param op                 object path
    * @param localOnly          flag for turning on/off local only
    * @param includeClassOrigin flag for turning on/off class origin
    * @param propertyList       property list
    * @return CIM instance
    * @throws WBEMException
    */
    @Override
    public CIMInstance getInstance( CIMObjectPath op, boolean localOnly,
                                    boolean includeClassOrigin, String propertyList[] ) throws WBEMException {
        // authorizeGet is called before the lookup, so the instance is fetched only after the read
        // check has returned normally.
        authorizeGet();
        return getInstrumentation().getInstance( op, localOnly, includeClassOrigin, propertyList );
    }

    /**
    * @param iter                the instance enumerator
    * @param assocName           the objectpath for association
    * @param objectName          the objectpath
    * @param role                the role
    * @param includeClassOrigin  the flag for whether class origin should be included
    * @param propertyList        the property list
    * @param filterQueryLanguage the filter query language
    * @param filterQuery         the filter query
    * @param continueOnError     the flag for whether operation should continue on error
    * @param isObjectPath        the flag for whether isObjectPath method is selected
    * @throws WBEMException
    */
    @Override
    protected void refEnumerate( CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
                                 boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
                                 boolean continueOnError, boolean isObjectPath ) throws WBEMException {
        // Unlike assocEnumerate, this takes no resultClass or resultRole. The role argument alone
        // limits which side of the association objectName is matched on.
        getInstrumentation().refEnumerate( iter, assocName, objectName, role, includeClassOrigin, propertyList,
            filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
    }
}
