/*
 * Builds the association between storage capabilities (the Antecedent end) and the storage
 * settings generated from them (the Dependent end), starting from the capabilities side. enumerate
 * has the Antecedent instrumentation enumerate its class into a scratch iterator. getObjPath or
 * getInstance then looks up each capability's dependents through assocEnumerate and turns every
 * pair into an association path or instance on the caller's iterator. On success the caller's
 * iterator is finished with done(); on failure it receives the exception and is closed. The two
 * search-property methods turn an InstanceID key into the lookup filter for each end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Provides Instrumentation for Hitachi_StorageSettingsGeneratedFromCapabilities
 */
public final class StorageSettingsGeneratedFromCapabilitiesInstrumentation
  extends BaseAssocInstrumentation {

    /**
     * Links the association class to its ends: the capabilities class in the Antecedent role and
     * the generated-setting class in the Dependent role, each served by the instrumentation
     * instance looked up by its fully qualified class name.
     */
    protected StorageSettingsGeneratedFromCapabilitiesInstrumentation() {
        super("HITACHI_StorageSettingsGeneratedFromCapabilities",
            "HITACHI_StorageCapabilities", "Antecedent",
            getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesInstrumentation"),
            "HITACHI_GeneratedStorageSetting", "Dependent",
            getInstrumentationInstance("com.elbelio.smi.instrumentation.GeneratedStorageSettingInstrumentation"));
    }

    public void enumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException
    {
        try {
            CustomCloseableIterator<?> ant;
            // The scratch iterator's element type follows isObjectPath, because the Antecedent
            // enumeration fills it with paths or with full instances, and the helpers cast each
            // element to the matching type.
            if (isObjectPath)
                ant = new CustomCloseableIterator<CIMObjectPath>();
            else
                ant = new CustomCloseableIterator<CIMInstance>();
            // Enumerates the Antecedent class in the caller's scheme, host, port and namespace,
            // with no property list, because only the object paths of the results are used
            // afterwards.
            getReference1Instrumentation().
            enumerate(ant,
            new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), getReference1ClassName(), null), 
            localOnly, includeClassOrigin, null,
            filterQueryLanguage, filterQuery,
            continueOnError, isObjectPath, expectedValues, refInfo);
            
            if (isObjectPath)
                getObjPath(ant, localOnly, includeClassOrigin, continueOnError, op, iter);
            else
                getInstance(ant, localOnly, includeClassOrigin, continueOnError, op, propertyList, iter);
            
        } catch (WBEMException we) {
        		// The caller's iterator receives the exception and is closed, so its consumer sees
        		// the error instead of a normal end, and the same exception is then rethrown.
        		if (null != iter) {
        			iter.setException(we);
        			iter.close();
        		}
        	  throw we;
        } catch (Throwable th) {
        	// Any other throwable is wrapped as CIM_ERR_FAILED, with its toString() as the message
        	// and the original kept as the cause, and is then handled like a WBEMException.
        	WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        	if (null != iter) {
        		iter.setException(we);
        		iter.close();
        	}
        	throw we;
        }
        // Reached only when neither catch ran, because both rethrow, so done() marks a completed
        // result.
        if (null != iter) {
    			iter.done();
    		}
    }

    /**
     * Adds one extra boolean property, DefaultSetting, set to false, to the association; a new
     * array is built on each call.
     */
    public CIMProperty<?>[] getAdditionalProperties() {
        CIMProperty<Boolean> defaultSetting = new CIMProperty<Boolean>("DefaultSetting", CIMDataType.BOOLEAN_T, false, false);
        return new CIMProperty[] { defaultSetting };
    }
    
    /**
     * For each capability instance, collects its dependents' object paths and builds one
     * association instance per capability–dependent pair.
     */
    private void getInstance(CustomCloseableIterator<?> ants, boolean localOnly, boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, String[] propertyList, CustomCloseableIterator<?> result) throws Exception {
        while(ants.hasNext()) {
            CIMInstance inst = (CIMInstance)ants.next();
            CustomCloseableIterator<CIMObjectPath> deps = new CustomCloseableIterator<CIMObjectPath>();
            // A fresh dependents iterator for each capability keeps one capability's matches apart
            // from the next; the capability's own object path is the source of the lookup.
            assocEnumerate(deps, op, inst.getObjectPath(), null, null, null, true, null, null, null, true, true, false);
            while(deps.hasNext()) {
                CIMObjectPath dep = deps.next();
                CIMInstance ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, inst.getObjectPath(), dep);
                // A null from generateInstance drops that pair and adds no null entry.
                if(ret != null) {
                    result.add(ret);
                }
            }
        }
    }
    
    /**
     * Same walk as getInstance, but the scratch iterator holds paths, and each pair becomes an
     * association object path.
     */
    private void getObjPath(CustomCloseableIterator<?> ants, boolean localOnly, boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, CustomCloseableIterator<?> result) throws Exception {
        while(ants.hasNext()) {
            CIMObjectPath antObj = (CIMObjectPath) ants.next();
            CustomCloseableIterator<CIMObjectPath> deps = new CustomCloseableIterator<CIMObjectPath>();
            assocEnumerate(deps, op, antObj, null, null, null, true, null, null, null, true, true, false);
            while(deps.hasNext()) {
                CIMObjectPath depObj = deps.next();
                CIMObjectPath retOP = generateObjectPath(op, antObj, depObj);
                if(retOP != null) {
                    result.add(retOP);
                }
            }
        }
    }
    
    /**
     * Uses the text after the first dot of the InstanceID key as the Antecedent's InstanceID
     * filter. For example, "A.B.C" gives "B.C"; a value with no dot is kept whole, because indexOf
     * returns -1 and substring(0) returns the full string.
     */
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName){
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        
        String name = (null != objectName && null != objectName.getKey("InstanceID")) ? (String) objectName.getKey("InstanceID").getValue() : null;
        
        hTable.put("InstanceID", name.substring(name.indexOf(".") + 1));
        return hTable;
    }
    
    /**
     * The Dependent is filtered by the full InstanceID value, unlike the trimmed value used for
     * the Antecedent.
     */
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName){
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        
        String sysName = (null != objectName && null != objectName.getKey("InstanceID")) ? (String) objectName.getKey("InstanceID").getValue() : null;
        
        hTable.put("InstanceID", sysName);
        return hTable;
    }
}
