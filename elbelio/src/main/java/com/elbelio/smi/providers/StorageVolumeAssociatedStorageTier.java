package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for the storage volume to storage tier association. It keeps no state of its own and
 * hands every CIM operation to the instrumentation object chosen in the constructor.
 */
public class StorageVolumeAssociatedStorageTier extends BaseAssociatorProvider {

    public StorageVolumeAssociatedStorageTier() {
        // The instrumentation is named by a string holding its fully qualified class name, so the
        // compiler does not catch a rename or move of that class. This string must be changed
        // along with it.
        setInstrumentation( BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageVolumeAssociatedStorageTierInstrumentation" ) );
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
        // The two trailing arguments are always null from this provider. The filter query and the
        // error and object-path flags pass through unchanged.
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
        // The read check runs before the lookup, so no instance is fetched unless authorizeGet
        // returns normally.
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
        getInstrumentation().refEnumerate( iter, assocName, objectName, role, includeClassOrigin, propertyList,
            filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
    }

    /**
     * This is associator traversal. Unlike refEnumerate, it also takes a result class and a result
     * role to narrow the objects at the far end.
     */
    @Override
    protected void assocEnumerate( CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
                                   String role, String resultRole, boolean includeClassOrigin, String[] propertyList,
                                   String filterQueryLanguage, String filterQuery, boolean continueOnError,
                                   boolean isObjectPath ) throws WBEMException {
        getInstrumentation().assocEnumerate( iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList,
            filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
    }
}
