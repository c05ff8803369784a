package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for the association between a storage volume setting and its volume view. It keeps no
 * state, and all operations are delegated to the instrumentation set in the constructor.
 */
public class StorageVolumeSettingVolumeView extends BaseAssociatorProvider {

    public StorageVolumeSettingVolumeView() {
        // The instrumentation is found by a fully qualified class name held as a string. Renaming
        // or moving that class will not break the build, so the literal must be updated alongside
        // it.
        setInstrumentation( BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageVolumeSettingVolumeViewInstrumentation" ) );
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
        // authorizeGet runs before the instrumentation is asked for the instance, so a failed read
        // check ends the call before any lookup.
        authorizeGet();
        return getInstrumentation().getInstance( op, localOnly, includeClassOrigin, propertyList );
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
        // resultClass and resultRole are forwarded as given. This provider applies no narrowing of
        // its own, and any filtering by them is up to the instrumentation.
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
        // This provider always passes null for the two trailing arguments. The filter query and
        // flags arrive at the instrumentation unchanged.
        getInstrumentation().enumerate( iter, op, localOnly, includeClassOrigin, propertyList,
            filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null );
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
        // Reference traversal takes no resultClass or resultRole. Only role constrains which side
        // of the association objectName has to be on.
        getInstrumentation().refEnumerate( iter, assocName, objectName, role, includeClassOrigin, propertyList,
            filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
    }
}
