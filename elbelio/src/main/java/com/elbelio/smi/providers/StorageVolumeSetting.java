package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Extends BaseProvider rather than BaseAssociatorProvider. This class serves plain instance
 * enumeration and retrieval only, with no reference or associator traversal.
 */
public class StorageVolumeSetting extends BaseProvider {

    public StorageVolumeSetting() {
        // The instrumentation class name is a string literal that the compiler does not check. It
        // must be kept in step with that class's real name and package.
        setInstrumentation( BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageVolumeSettingInstrumentation" ) );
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
        // The last two arguments are always null here. Everything else is forwarded unchanged.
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
        // The read check precedes the lookup, so nothing is fetched unless authorizeGet returns.
        authorizeGet();
        return getInstrumentation().getInstance( op, localOnly, includeClassOrigin, propertyList );
    }
}
