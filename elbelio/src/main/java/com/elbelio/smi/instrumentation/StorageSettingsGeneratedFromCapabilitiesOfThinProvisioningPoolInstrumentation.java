/*
 * Builds the association from capabilities of thin-provisioning pools (Antecedent) to the
 * thin-provisioning pool settings generated from them (Dependent). enumerate collects the
 * Antecedent class's entries into a scratch iterator, then getObjPath or getInstance uses
 * assocEnumerate to find each entry's dependents and adds one association path or instance per
 * pair to the caller's iterator. done() is called after the try only on success; any exception is
 * set on the iterator, which is then closed before the exception is rethrown. Both search-property
 * methods map an InstanceID key to an InstanceID filter, trimmed for the Antecedent.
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
* Provides Instrumentation for Hitachi_StorageSettingsGeneratedFromCapabilitiesOfThinProvisioningPool
*/
public final class StorageSettingsGeneratedFromCapabilitiesOfThinProvisioningPoolInstrumentation extends BaseAssocInstrumentation {
	
		/**
		 * Class names of the association and of its Antecedent and Dependent ends, passed to the
		 * base constructor together with the role names.
		 */
		private static final String CCN_HITACHI_STORAGESETTINGSGENERATEDFROMCAPABILITIESOFTHINPROVISIONINGPOOL = "HITACHI_StorageSettingsGeneratedFromCapabilitiesOfThinProvisioningPool";
		private static final String CCN_ANTECEDENT = "HITACHI_StorageCapabilitiesOfThinProvisioningPool";
		private static final String CCN_DEPENDENT = "HITACHI_GeneratedThinProvisioningPoolSetting";

    /**
     * Each end is served by the instrumentation instance found by its fully qualified class name.
     */
    protected StorageSettingsGeneratedFromCapabilitiesOfThinProvisioningPoolInstrumentation() {
      super(CCN_HITACHI_STORAGESETTINGSGENERATEDFROMCAPABILITIESOFTHINPROVISIONINGPOOL,
              CCN_ANTECEDENT, "Antecedent",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfThinProvisioningPoolInstrumentation"),
              CCN_DEPENDENT, "Dependent",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.GeneratedThinProvisioningPoolSettingInstrumentation"));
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
        // The scratch iterator holds paths or instances to match isObjectPath, because the helpers
        // cast each entry to that type.
        if (isObjectPath)
          ant = new CustomCloseableIterator<CIMObjectPath>();
        else
          ant = new CustomCloseableIterator<CIMInstance>();
        // Lists the Antecedent class in the caller's scheme, host, port and namespace with no
        // property list, since only the paths of the results are used afterwards.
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
      		// Reports the failure on the caller's iterator and closes it so its consumer does not
      		// see a normal end, then rethrows.
      		if (null != iter) {
	        iter.setException(we);
	        iter.close();
	      }
      	  throw we;
      } catch (Throwable th) {
      	// Any other throwable is wrapped as CIM_ERR_FAILED, with its toString() as the message and
      	// the throwable as the cause.
      	WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      	if (null != iter) {
	      	iter.setException(we);
	      	iter.close();
	      }
      	throw we;
      }
      // Runs only when no exception occurred, because both catch blocks rethrow.
      if (null != iter) {
      	iter.done();
      }
    }

    /**
     * One extra boolean association property, DefaultSetting, with value false; a new array is
     * built on each call.
     */
    public CIMProperty<?>[] getAdditionalProperties() {
        CIMProperty<Boolean> defaultSetting = new CIMProperty<Boolean>("DefaultSetting", CIMDataType.BOOLEAN_T, false, false);
        return new CIMProperty[] { defaultSetting };
    }
    
    /**
     * For each capability instance, fetches its dependents' paths and builds one association
     * instance per pair, dropping pairs for which generateInstance returns null.
     */
    private void getInstance(CustomCloseableIterator<?> ants, boolean localOnly, boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, String[] propertyList, CustomCloseableIterator<?> result) throws Exception {
        while(ants.hasNext()) {
            CIMInstance inst = (CIMInstance)ants.next();
            CustomCloseableIterator<CIMObjectPath> deps = new CustomCloseableIterator<CIMObjectPath>();
            // The capability's object path is the source of the lookup; a fresh iterator for each
            // capability keeps the matches of different capabilities apart.
            assocEnumerate(deps, op, inst.getObjectPath(), null, null, null, true, null, null, null, true, true, false);
            while(deps.hasNext()) {
                CIMObjectPath dep = deps.next();
                CIMInstance ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, inst.getObjectPath(), dep);
                if(ret != null) {
                    result.add(ret);
                }
            }
        }
    }
    
    /**
     * Same pairing over paths only: each capability path combined with each dependent path yields
     * one association path, unless generateObjectPath returns null.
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
		 * The Antecedent's InstanceID filter is the text after the first dot of the key; for
		 * example, "T.U" gives "U", and a key with no dot is kept whole because indexOf returns
		 * -1.
		 */
		public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			
			String name = (null != objectName && null != objectName.getKey("InstanceID")) ? (String) objectName.getKey("InstanceID").getValue() : null;
			
			hTable.put("InstanceID", name.substring(name.indexOf(".") + 1));
			return hTable;
		}
		
		/**
		 * The Dependent is matched on the full InstanceID value, unlike the trimmed value used for
		 * the Antecedent.
		 */
		public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
			Hashtable<String, Object> hTable = new Hashtable<String, Object>();
			
			String sysName = (null != objectName && null != objectName.getKey("InstanceID")) ? (String) objectName.getKey("InstanceID").getValue() : null;
			
			hTable.put("InstanceID", sysName);
			return hTable;
		}
}
