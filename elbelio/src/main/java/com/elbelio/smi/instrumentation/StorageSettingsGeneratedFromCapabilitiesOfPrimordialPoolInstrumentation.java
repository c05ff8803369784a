/*
 * Builds the association from capabilities of primordial pools (Antecedent) to the settings
 * generated from them (Dependent). enumerate has the Antecedent instrumentation list its class
 * into a scratch iterator, then resolves each entry's dependents through assocEnumerate and adds
 * one association path or instance per pair to the caller's iterator. done() runs inside the try,
 * so any failure, including one from done(), sets the exception on the iterator, closes it and is
 * rethrown. The search-property methods map an InstanceID key to a SystemName filter for the
 * Antecedent and an InstanceID filter for the Dependent.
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
 * Provides Instrumentation for Hitachi_StorageSettingsGeneratedFromCapabilitiesOfPrimordialPool
 */
public final class StorageSettingsGeneratedFromCapabilitiesOfPrimordialPoolInstrumentation
  extends BaseAssocInstrumentation {

    /**
     * Pairs the association class with its ends: the primordial-pool capabilities class as the
     * Antecedent and the generated primordial-pool setting class as the Dependent, each served by
     * an instrumentation instance found by its class name.
     */
    protected StorageSettingsGeneratedFromCapabilitiesOfPrimordialPoolInstrumentation() {
        super("HITACHI_StorageSettingsGeneratedFromCapabilitiesOfPrimordialPool",
            "HITACHI_StorageCapabilitiesOfPrimordialPool", "Antecedent",
            getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfPrimordialPoolInstrumentation"),
            "HITACHI_GeneratedStorageSettingOfPrimordialPool", "Dependent",
            getInstrumentationInstance("com.elbelio.smi.instrumentation.GeneratedStorageSettingOfPrimordialPoolInstrumentation"));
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
            // The element type must match isObjectPath, because the helpers below cast each
            // scratch entry to a CIMObjectPath or a CIMInstance.
            if (isObjectPath)
                ant = new CustomCloseableIterator<CIMObjectPath>();
            else
                ant = new CustomCloseableIterator<CIMInstance>();
            // Enumerates the Antecedent class in the caller's scheme, host, port and namespace
            // without a property list; only the paths of the results are used later.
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
            
            // Placed inside the try, so an exception thrown by done() is also reported on the
            // iterator and rethrown.
            if (null != iter) {
            	iter.done();
            }
            
        } catch (WBEMException we) {
        		// The iterator gets the exception and is closed before the rethrow, so its
        		// consumer sees the failure.
        		if (null != iter) {
        			iter.setException(we);
        			iter.close();
        		}
        	  throw we;
        } catch (Throwable th) {
        	// Non-WBEM failures become CIM_ERR_FAILED, with the throwable's toString() as the
        	// message and the throwable kept as the cause.
        	WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        	if (null != iter) {
        		iter.setException(we);
        		iter.close();
        	}
        	throw we;
        }
    }

    /**
     * Supplies one extra boolean association property, DefaultSetting, set to false; a new array
     * is returned on each call.
     */
    public CIMProperty<?>[] getAdditionalProperties() {
        CIMProperty<Boolean> defaultSetting = new CIMProperty<Boolean>("DefaultSetting", CIMDataType.BOOLEAN_T, false, false);
        return new CIMProperty[] { defaultSetting };
    }
    
    /**
     * For each capability instance, looks up its dependents and builds one association instance
     * per pair, skipping pairs for which generateInstance returns null.
     */
    private void getInstance(CustomCloseableIterator<?> ants, boolean localOnly, boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, String[] propertyList, CustomCloseableIterator<?> result) throws Exception {
        while(ants.hasNext()) {
            CIMInstance inst = (CIMInstance)ants.next();
            // Here the dependents iterator holds full instances, and the call below differs from
            // the one in getObjPath in the flag before the last.
            CustomCloseableIterator<CIMInstance> deps = new CustomCloseableIterator<CIMInstance>();
            assocEnumerate(deps, op, inst.getObjectPath(), null, null, null, true, null, null, null, true, false, false);
            while(deps.hasNext()) {
                CIMInstance dep = deps.next();
                // Only the dependent's object path goes into the generated association, as in the
                // path-only branch.
                CIMInstance ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, inst.getObjectPath(), dep.getObjectPath());
                if(ret != null) {
                    result.add(ret);
                }
            }
        }
    }
    
    /**
     * Path-only variant: each capability path is paired with each dependent path, and the
     * association path built from them is added unless generateObjectPath returns null.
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
     * Filters the Antecedent by SystemName, using the InstanceID text after the first dot; "P.Q.R"
     * gives "Q.R", and a value with no dot passes unchanged because indexOf returns -1.
     */
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName){
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        
        String name = (null != objectName && null != objectName.getKey("InstanceID")) ? (String) objectName.getKey("InstanceID").getValue() : null;
        
        hTable.put("SystemName", name.substring(name.indexOf(".") + 1));
        return hTable;
    }
    
    /**
     * The Dependent is filtered by the full InstanceID value, without trimming.
     */
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName){
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        
        String sysName = (null != objectName && null != objectName.getKey("InstanceID")) ? (String) objectName.getKey("InstanceID").getValue() : null;
        
        hTable.put("InstanceID", sysName);
        return hTable;
    }
}
