/*
 * Publishes the association between a storage system (GroupComponent) and its thin provisioning
 * pools (PartComponent). Pool rows are not built here; the work is delegated to the pool
 * instrumentation's enumerate. That call receives an expected-values table holding the device's
 * storage system name under SystemName and, in enumerate and refEnumerate, a ReferenceInfo naming
 * the storage system path and both roles. Going from a pool to its storage system is built
 * directly. A storage system maps to its device through its Name key, and a pool through its
 * InstanceID key.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class HostedThinProvisioningPoolInstrumentation extends
		BaseAssocInstrumentation {

	/**
	 * The role names "GroupComponent" and "PartComponent" passed here are also written as literals
	 * throughout the methods below, so they must stay in step.
	 */
	protected HostedThinProvisioningPoolInstrumentation() {
		super("HITACHI_HostedThinProvisioningPool", "HITACHI_StorageSystem",
				"GroupComponent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_ThinProvisioningPool", "PartComponent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation"));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
          // Cleared when iter is handed to the pool instrumentation, which then owns completing
          // it; this method's finally block then leaves done alone.
          boolean closeIter = true;
          try {
              if ((null != assocName) &&
                  ("HITACHI_HostedThinProvisioningPool".equalsIgnoreCase(assocName.getObjectName()))) {
                 if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                        (null == role  || role.equalsIgnoreCase("GroupComponent")) &&
                        (null == resultRole  || resultRole.equalsIgnoreCase("PartComponent"))) {
                        // A storage system that does not exist adds nothing; closeIter stays true
                        // and the finally block marks iter done.
                        if (getReference1Instrumentation().instanceExists(objectName)) {
                            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                                                                   objectName,
                                                                  "Name");
                            closeIter = false;
                            // The expected-values table narrows the pool enumeration to pools of
                            // this device, and refInfo is null because pools, not association
                            // rows, are wanted.
                            getReference2Instrumentation().enumerate(iter, objectName, false,
                                                  includeClassOrigin, propertyList, filterQueryLanguage,
                                                  filterQuery, continueOnError, isObjectPath,
                                                  createExpectedVals(device), null);
                        }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())){
                   if ((null == role || role.equalsIgnoreCase("PartComponent")) &&
                       (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent")) &&
                       getReference2Instrumentation().instanceExists(objectName)){
                       // A pool identifies its device through its InstanceID key.
                       RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                "InstanceID");
                       if (isObjectPath) {
                          iter.add(getReference1Instrumentation().generateObjectPath(objectName,
                                  device.getRMIObject()));
                       } else {
                          iter.add(getReference1Instrumentation().generateInstance(objectName,
                                  false, includeClassOrigin, propertyList,
                                  device.getRMIObject()));
                       }
                   }
                }

             }
          } catch (WBEMException we) {
	     if (null != iter) {
		 iter.setException(we);
		 iter.close();
	     }
	     throw we;
          } catch (Throwable th) {
	     WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
		 th.toString(), null, th);
	     if (null != iter) {
		 iter.setException(we);
		 iter.close();
	     }
	     throw we;
          } finally {
              // done is called only when this method kept ownership of iter and iter is not
              // already done.
              if (closeIter && (null != iter) && !iter.isDone()) {
                   iter.done();
              }
         }
      }

      /**
       * Returns a one-entry filter, for example {SystemName=S1} for a device whose storage system
       * name is S1. A null name would make Hashtable.put throw, and callers then report
       * CIM_ERR_FAILED.
       */
      private Hashtable<String, Object> createExpectedVals(RMIObjectMapping device)
                                                             throws WBEMException {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        ret.put("SystemName",
                device.getStorageSystemName());
        return ret;
     }

      @Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			    boolean localOnly, boolean includeClassOrigin,
			    String[] propertyList, String filterQueryLanguage,
			    String filterQuery, boolean continueOnError,
			    boolean isObjectPath,
			    Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
		throws WBEMException {
              // Fetched outside the try, so a failure here propagates without touching iter.
              Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
              try {
                // One iterator per device, filled separately and merged afterwards.
                List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
                for (RMIObjectMapping device : devices) {
                    CustomCloseableIterator<?> deviceIter;
                    if (isObjectPath) {
                        deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                    } else {
                        deviceIter = new CustomCloseableIterator<CIMInstance>();
                    }
                    iterList.add(deviceIter);
                    // The storage system path for this device becomes the GroupComponent of every
                    // row produced for it.
                    CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(op,
                                         device.getRMIObject());
                    // A key-less path of the association class in op's namespace tells the pool
                    // enumeration which class it is producing rows for.
                    CIMObjectPath spOP = new CIMObjectPath(op.getScheme(), op.getHost(),
                                         op.getPort(), op.getNamespace(),
                                         "HITACHI_HostedThinProvisioningPool", null);
                    // The caller's localOnly, includeClassOrigin, propertyList and isObjectPath
                    // are carried in the ReferenceInfo, together with this instrumentation as
                    // helper.
                    ReferenceInfo newRefInfo = new ReferenceInfo(ssOP, null, "GroupComponent",
                                                                 "PartComponent", localOnly,
                                                                 includeClassOrigin, propertyList,
                                                                 isObjectPath, this);
                    // Pools are enumerated as object paths with an empty property list; the
                    // caller's output options travel through newRefInfo instead of these
                    // arguments.
                    getReference2Instrumentation().enumerate(deviceIter, spOP, false, true,
                                                             new String[0], null, null,
                                                             continueOnError, true, createExpectedVals(device),
                                                             newRefInfo);
                }
                // The merge receives the caller's isObjectPath unchanged.
                ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
                // done is skipped if the merge left iter closed.
                if (null != iter && !iter.isClosed()) {
                    iter.done();
                }
              } catch (WBEMException we) {
		  if (null != iter) {
		     iter.setException(we);
		     iter.close();
		  }
	          throw we;
             } catch (Throwable th) {
	          WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
		  th.toString(), null, th);
	          if (null != iter) {
		      iter.setException(we);
		      iter.close();
	          }
	     throw we;
          }
    }

    /**
     * From a storage system, it delegates to the pool enumeration so each of its pools yields one
     * association. From a pool, it builds the single association to its storage system directly.
     * Any other class, role or association name marks iter done with nothing added.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath assocName, CIMObjectPath objectName,
                             String role, boolean includeClassOrigin,
                             String[] propertyList,
                             String filterQueryLanguage, String filterQuery,
                             boolean continueOnError, boolean isObjectPath)
                             throws WBEMException {
           try {
                if ((null != assocName) &&
                    ("HITACHI_HostedThinProvisioningPool".equalsIgnoreCase(
                    assocName.getObjectName()))) {
                    // opRef copies objectName's scheme, host, port, namespace, class, keys and XML
                    // schema name, and serves as the reference for the objectName end.
                    CIMObjectPath opRef = new CIMObjectPath(objectName.getScheme(),
                                                            objectName.getHost(),
                                                            objectName.getPort(),
                                                            objectName.getNamespace(),
                                                            objectName.getObjectName(),
                                                            objectName.getKeys(),
                                                            objectName.getXmlSchemaName());
                    // This branch never calls done itself; iter passes to the pool
                    // instrumentation's enumerate.
                    if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                        (null == role  || role.equalsIgnoreCase("GroupComponent")) &&
                        getReference1Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                                                               objectName,
                                                              "Name");
                        CIMObjectPath spOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
						 objectName.getPort(), objectName.getNamespace(),
                                                 "HITACHI_HostedThinProvisioningPool", null);
                        ReferenceInfo newRefInfo = new ReferenceInfo(opRef, null, "GroupComponent",
                                                                 "PartComponent", false,
                                                                  includeClassOrigin, propertyList,
                                                                  isObjectPath, this);
                        // As in enumerate, pools are requested as paths with an empty property
                        // list, and the caller's options travel in newRefInfo.
                        getReference2Instrumentation().enumerate(iter, spOP, false, true,
                                                             new String[0], null, null,
                                                             continueOnError, true, createExpectedVals(device),
                                                             newRefInfo);
                    } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                        (null == role || role.equalsIgnoreCase("PartComponent")) &&
                        getReference2Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                "InstanceID");
                        // The storage system path comes from the device behind the pool's
                        // InstanceID, while the pool end reuses opRef unchanged.
                        CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(objectName,
                                                                                device.getRMIObject());
                        if (isObjectPath) {

                         iter.add(generateObjectPath(objectName, ssOP, opRef));
                         } else {
                             iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList,
                                ssOP, opRef));
                          }
                          // Marks the single-row result finished and returns straight away.
                          if (null != iter) {
                              iter.done();
                             return;
                           }
                       } else if (null !=iter) {
                           iter.done();
                       }
		} else {
		     if (null != iter) {
			 iter.done();
		     }
		}
	    } catch (WBEMException we) {
		if (null != iter) {
		    iter.setException(we);
		    iter.close();
		}
		throw we;
	    } catch (Throwable th) {
		WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
			th.toString(), null, th);
		if (null != iter) {
		    iter.setException(we);
		    iter.close();
		}

		throw we;
	    }
	}

}
