/*
 * Builds the associations that link each storage pool to its storage capabilities, working through
 * one managed storage device at a time. For each device, enumerate asks the pool instrumentation
 * for that device's pools. For each pool it reads the pool's InstanceID, finds the chassis array
 * group the ID names, wraps that group in a capabilities object and asks the capabilities
 * instrumentation for its path. The pool and capabilities references are then joined into
 * association paths or instances, depending on isObjectPath, and appended to the caller's
 * iterator. The iterator is marked done only after the last device; any failure is recorded on it,
 * the iterator is closed, and the error is rethrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageCapabilitiesIMPL;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Class to instrument the "HITACHI_ElementCapabilitiesStoragePool" class
 *
 */

public final class ElementCapabilitiesStoragePoolInstrumentation extends BaseAssocInstrumentation {

   /**
    * The arguments give, in order, the association class name and then, for each end, its class
    * name, its role and the instrumentation that produces it: the pool in the ManagedElement role,
    * the capabilities in the Capabilities role.
    */
   protected ElementCapabilitiesStoragePoolInstrumentation() {
	      super("HITACHI_ElementCapabilitiesStoragePool",
	            "HITACHI_StoragePool",
	            "ManagedElement",
	            getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),
	            "HITACHI_StorageCapabilities",
	            "Capabilities",
	            getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesInstrumentation"));
	   }

	/**
	 * expectedValues and refInfo are not consulted here; the pool query is rebuilt for every
	 * device, and a null property list is passed to it, so propertyList is applied only to the
	 * association instances. An empty device collection adds nothing, but the iterator is still
	 * marked done.
	 */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op,
			final   boolean               localOnly,
			final   boolean               includeClassOrigin,
			final   String[]              propertyList,
			final   String                filterQueryLanguage,
			final   String                filterQuery,
			final   boolean               continueOnError,
			final   boolean               isObjectPath,
			final   Hashtable<String,Object>expectedValues,
			final   ReferenceInfo          refInfo)
		throws WBEMException {
	      // Holds the pool paths of the current device only; a new iterator replaces it on each
	      // pass of the loop.
	      CustomCloseableIterator<CIMObjectPath> ants = null;
	      try {

	         final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
	         for(RMIObjectMapping device:devices) {
	        	 // The pools are filtered by this device's system name, so each device pairs only its
	        	 // own pools with its capabilities.
	        	 Hashtable<String, Object> expectedAntValues = new Hashtable<String, Object>();
	        	 expectedAntValues.put("SystemName", device.getStorageSystemName());
	        	 // Both branches query the pool class with no keys at the caller's scheme, host,
	        	 // port and namespace; they differ only in whether paths or instances come back
	        	 // and which helper pairs them.
	        	 if(isObjectPath) {
	        		 ants = new CustomCloseableIterator<CIMObjectPath>();
	        		 getReference1Instrumentation().enumerate(ants,
	                          new CIMObjectPath(op.getScheme(),
	                                op.getHost(), op.getPort(),
	                                op.getNamespace(),
	                                getReference1ClassName(),
	                                null),
	                                localOnly, includeClassOrigin, null,
	                                filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
	                                expectedAntValues,null);

	     	        getObjPath(ants,localOnly,  includeClassOrigin, continueOnError, op, iter,device);

	        	 } else {
		        	 CustomCloseableIterator<CIMInstance> antinst = new CustomCloseableIterator<CIMInstance>();
		        	 getReference1Instrumentation().enumerate(antinst,
		                          new CIMObjectPath(op.getScheme(),
		                                op.getHost(), op.getPort(),
		                                op.getNamespace(),
		                                getReference1ClassName(),
		                                null),
		                                localOnly, includeClassOrigin, null,
		                                filterQueryLanguage, filterQuery, continueOnError,
		                                isObjectPath, expectedAntValues,null);


		        	 // Results from every device go into the same caller iterator, so nothing
		        	 // separates one device's associations from the next.
		        	 getInstance(antinst,localOnly,  includeClassOrigin, continueOnError, op, propertyList, iter,device);
	        	 }
	         }

	         // done is signalled once, after the last device has been paired.
	         if (null!= iter) {
	            iter.done();
	         }
	       } catch (WBEMException we) {
	             // A WBEMException keeps its own error code: it is set on the iterator, the
	             // iterator is closed, and the same exception is rethrown.
	             if (null != iter) {
	                iter.setException(we);
	                iter.close();
	             }
	             throw we;
	       } catch (Throwable th) {
	             // Any other error is wrapped as CIM_ERR_FAILED with the original as its cause,
	             // including a runtime error from getObjPath, such as an InstanceID that splits
	             // into fewer than two parts.
	             final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
	                                                        th.toString(), null, th);
	             if (null != iter) {
	                iter.setException(we);
	                iter.close();
	             }
	             throw we;
	       }
	   }

	/**
	 * Pairs each pool instance with the capabilities of its chassis array group, taking the group
	 * ID from the second element of the parsed InstanceID. A null result from generateInstance is
	 * skipped rather than added.
	 */
	private void getInstance(CustomCloseableIterator<CIMInstance> ants,final boolean               localOnly,
			 final boolean               includeClassOrigin,
			 final boolean               continueOnError,
			 final CIMObjectPath          op,
			 final String[]               propertyList,
			 final CustomCloseableIterator<?> result,
			 final RMIObjectMapping device)
			 throws WBEMException {

		 try{
		        while (ants.hasNext()){
		            CIMInstance antInst = ants.next();
		            // The cast requires InstanceID to hold a string; any other failure here is
		            // caught below and turned into CIM_ERR_FAILED.
		            String instID = (String)antInst.getProperty("InstanceID").getValue();
		            String instIDParts[] = ProviderLibs.parseStorageCapabilitiesInstanceID(instID);
		            String chassisArrayID = instIDParts[1];
					// The group is looked up on this device's RMI object, so the same chassis
					// array ID resolves separately on each device.
					ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, chassisArrayID);
					StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(cag,device.getStorageSystemName());
					// The capabilities end is derived from the group and the system name, not read
					// back from the capabilities class.
					CIMObjectPath opDep = getReference2Instrumentation().generateObjectPath(op, storageCapabilitiesIMPL);
					CIMInstance ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, antInst.getObjectPath(),opDep);
		            if (ret != null) {
		               result.add(ret);
		            }

		        }
		 }
		 catch (WBEMException we) {
			 // Rethrown unchanged so its error code survives; only other exceptions are wrapped.
			 throw we;
		 } catch (Exception e){
	            throw new WBEMException(WBEMException.CIM_ERR_FAILED,e.toString(),null,e);
	     }
	}

	 /**
	  * Path counterpart of getInstance: the InstanceID is read from the pool path's key.
	  * Exceptions are not wrapped here but propagate to enumerate, which wraps them.
	  */
	 private void getObjPath(CustomCloseableIterator<CIMObjectPath> ants,final boolean               localOnly,
				 final boolean               includeClassOrigin,
				 final boolean               continueOnError,
				 final CIMObjectPath          op,
				 final CustomCloseableIterator<?> result,
				 final RMIObjectMapping device)
	    throws Exception {

	        while (ants.hasNext()){
	            CIMObjectPath                  antObj = ants.next();
	            String instID = (String)antObj.getKey("InstanceID").getValue();
				String instIDParts[] = ProviderLibs.parseStorageCapabilitiesInstanceID(instID);
				String chassisArrayID = instIDParts[1];
				ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, chassisArrayID);
				StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(cag,device.getStorageSystemName());
				CIMObjectPath depObj = getReference2Instrumentation().generateObjectPath(op, storageCapabilitiesIMPL);

	            // A null association path drops that pool instead of adding it.
	            CIMObjectPath                  retOP = generateObjectPath(op, antObj,  depObj);
	            if (retOP != null) {
	               result.add(retOP);
	            }
	        }
	  }

	/**
	 * Lookup filter for the pool end: copies the InstanceID key of the given path. A null path, or
	 * one without that key, gives an empty table.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(final CIMObjectPath objectName) {
		final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		final String sysName = (null != objectName) &&  (null!=objectName.getKey("InstanceID")) ? (String)objectName.getKey("InstanceID").getValue() : null;
		if (null != sysName) {
			hTable.put("InstanceID", sysName);
		}
		return hTable;
	}
	/**
	 * Same rule for the capabilities end: only its InstanceID key is copied.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(final CIMObjectPath objectName) {
		final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		final String name = (null != objectName) &&  (null!=objectName.getKey("InstanceID")) ? (String)objectName.getKey("InstanceID").getValue() : null;
		if (null != name) {
			hTable.put("InstanceID", name);
		}
		return hTable;
	}

}
