package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for the association between a storage volume and its composite LDEV extent. It holds no
 * state, and each operation goes straight to the instrumentation set in the constructor.
 */
public class StorageVolumeBasedOnCompositeLDEVExtent extends BaseAssociatorProvider {

    public StorageVolumeBasedOnCompositeLDEVExtent() {
        // The instrumentation class is given by name as a string, not by a class reference. Moving
        // or renaming that class needs this string updated by hand.
        setInstrumentation( BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageVolumeBasedOnCompositeLDEVExtentInstrumentation" ) );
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
        // The last two arguments are always null here. Every request argument is forwarded as
        // received.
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
    * @return CIM instance.
    * @throws WBEMException
    */
    @Override
    public CIMInstance getInstance( CIMObjectPath op, boolean localOnly,
                                    boolean includeClassOrigin, String propertyList[] ) throws WBEMException {
        // authorizeGet comes first, so the instrumentation is only asked for the instance once the
        // read check has returned.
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
     * Associator traversal differs from refEnumerate only in taking resultClass and resultRole,
     * which narrow the objects reached through the association.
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
