/*
 * Builds the associations between primordial storage pools and their capabilities, working through
 * one managed storage device at a time. For each device, enumerate has the primordial pool
 * instrumentation list that device's pools, filtered by system name. getInstance or getObjPath
 * then pairs each pool with a capabilities path generated from the device's RMI object and appends
 * the association to the caller's iterator. No InstanceID is parsed, so the capabilities end
 * depends on the device and never on the individual pool. Errors are recorded on the iterator
 * before it is closed and the error rethrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public final class ElementCapabilitiesStoragePoolPrimordialInstrumentation extends BaseAssocInstrumentation {

    /**
     * The ends are the primordial pool in the ManagedElement role and its capabilities class in
     * the Capabilities role, each with the instrumentation that produces it.
     */
    public ElementCapabilitiesStoragePoolPrimordialInstrumentation() {
        super("HITACHI_ElementCapabilitiesStoragePoolPrimordial",
              "HITACHI_StoragePoolPrimordial",
              "ManagedElement",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolPrimordialInstrumentation"),
              "HITACHI_StorageCapabilitiesOfPrimordialPool",
              "Capabilities",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfPrimordialPoolInstrumentation"));
     }

  /**
   * expectedValues is not consulted, while refInfo is forwarded to each device's pool query; the
   * filter arguments are passed through as given.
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
	  // The wildcard type lets one variable hold either a path or an instance iterator; the
	  // unchecked casts below hold because each branch creates the element type its helper
	  // expects.
	  CustomCloseableIterator<?> ant = null;
      try {

                 for(RMIObjectMapping device : RMIObjectMapping.getAllRMIObjectMappings()){
                     Hashtable<String, Object> expectedAntValues = new Hashtable<String, Object> ();
                     // Restricts the pool query to this device's system name, so each device pairs
                     // only its own pools.
                     expectedAntValues.put("SystemName",device.getStorageSystemName());
                     if(isObjectPath) {
                     	 ant = new CustomCloseableIterator<CIMObjectPath>();
                         getReference1Instrumentation().enumerate(ant,
                                   new CIMObjectPath(op.getScheme(),
                                                     op.getHost(), op.getPort(),
                                                     op.getNamespace(),
                                                     getReference1ClassName(),
                                                     null),
                                   localOnly, includeClassOrigin, null,
                                   filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
                                   expectedAntValues,
                                   refInfo);
                         getObjPath((CustomCloseableIterator<CIMObjectPath>) ant,localOnly, includeClassOrigin, continueOnError, op, iter,device);

                     } else {
                        ant = new CustomCloseableIterator<CIMInstance>();
                        getReference1Instrumentation().enumerate(ant,
                                  new CIMObjectPath(op.getScheme(),
                                                    op.getHost(), op.getPort(),
                                                    op.getNamespace(),
                                                    getReference1ClassName(),
                                                    null),
                                  localOnly, includeClassOrigin, null,
                                  filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
                                  expectedAntValues,
                                  refInfo);
                         getInstance((CustomCloseableIterator<CIMInstance>) ant,localOnly, includeClassOrigin, continueOnError, op, propertyList, iter,device);
                     }
                 }



         // The isClosed check skips done when the result iterator is already closed by the time
         // all devices are processed.
         if (null!= iter && !iter.isClosed()) {
            iter.done();
         }
       } catch (WBEMException we) {
             // A WBEMException keeps its error code: it is set on the iterator, the iterator is
             // closed, and the same exception is rethrown.
             if (null != iter) {
                iter.setException(we);
                iter.close();
             }
             throw we;
       } catch (Throwable th) {
             // Everything else, including exceptions that the helpers declare and propagate
             // unwrapped, becomes CIM_ERR_FAILED with the original as cause.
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
   * Pairs each pool instance's own path with the device's capabilities path and adds the generated
   * association instance, skipping null results.
   */
  private void getInstance(final CustomCloseableIterator<CIMInstance> ants, final boolean               localOnly,
                           final boolean               includeClassOrigin,
                           final boolean               continueOnError,
                           final CIMObjectPath          op,
                           final String[]               propertyList,
                           final CustomCloseableIterator<?> result,
                           final RMIObjectMapping device)
    throws Exception {

        while (ants.hasNext()){
            final CIMInstance                  antInst = ants.next();
              // The inputs are op and the device, never the pool, so every pool of one device gets
              // a capabilities end built from the same arguments.
              final CIMObjectPath depObj = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
              final  CIMInstance ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, antInst.getObjectPath(),depObj);
            if (ret != null) {
               result.add(ret);
            }

        }
  }

 /**
  * Path-only counterpart of getInstance: the pool path itself is one end of the association path,
  * and null results are skipped.
  */
 private void getObjPath(final CustomCloseableIterator<CIMObjectPath> ants,final boolean  localOnly,
                         final boolean  includeClassOrigin,
                         final boolean  continueOnError,
                         final CIMObjectPath op,
                         final CustomCloseableIterator<?> result,
                         final RMIObjectMapping device)
    throws Exception {

        while (ants.hasNext()){
            final CIMObjectPath antObj = ants.next();
              final CIMObjectPath depObj = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
            final  CIMObjectPath retOP = generateObjectPath(op, antObj,depObj);
            if (retOP != null) {
               result.add(retOP);
            }
        }
  }

}
