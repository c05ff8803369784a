package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for the storage volume to disk drive association. It has no state, and all five
 * operations forward to the instrumentation picked in the constructor.
 */
public class StorageVolumeDiskDrive extends BaseAssociatorProvider {

    public StorageVolumeDiskDrive() {
        // The instrumentation is resolved from a fully qualified class name held in a string. A
        // rename of that class is invisible to the compiler, so this literal has to follow it.
        setInstrumentation( BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageVolumeDiskDriveInstrumentation" ) );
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
        // resultClass and resultRole are passed through untouched. This provider does no narrowing
        // of its own, so any filtering by them rests with the instrumentation.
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
        // The two trailing nulls are fixed for this provider. The filter query and flags reach the
        // instrumentation exactly as the request gave them.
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
        // The read authorization runs before the instrumentation is consulted, so a failed check
        // stops the call before any instance is looked up.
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
        // Reference traversal has no resultClass or resultRole. Only role restricts which end of
        // the association objectName must occupy.
        getInstrumentation().refEnumerate( iter, assocName, objectName, role, includeClassOrigin, propertyList,
            filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
    }
}
