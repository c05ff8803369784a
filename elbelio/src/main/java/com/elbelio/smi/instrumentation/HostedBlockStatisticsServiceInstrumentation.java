package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Instrumentation for the HITACHI_HostedBlockStatisticsService association class.
 * 
 * Associates a StorageSystem (Antecedent) with its hosted
 * BlockStatisticsService (Dependent).
 * 
 * @see BaseAssocInstrumentation
 * 
 */
public class HostedBlockStatisticsServiceInstrumentation extends BaseAssocInstrumentation
{
    protected HostedBlockStatisticsServiceInstrumentation()
  {
    super(
    "HITACHI_HostedBlockStatisticsService",
    "HITACHI_StorageSystem", 
    "Antecedent", 
    BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"), 
    "HITACHI_BlockStatisticsService", 
    "Dependent",
	BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsServiceInstrumentation"));
  }

  /**
   * Enumerates the objects associated with the given object.
   * 
   * @param iter
   *            an iterator over the results.
   * @param assocName
   *            the class of the association.
   * @param objectName
   *            the object path of the source expert.
   * @param resultClass
   *            the class of the end expert.
   * @param role
   *            the role of the source expert that must be satisfied. That is
   *            the role name of the source expert in the association class.
   * @param resultRole
   *            the role of the end expert that must be satisfied. That is the
   *            role name of the end expert in the association class.
   * @param includeClassOrigin
   *            whether the returned instances contain class origin.
   * @param propertyList
   *            the list of properties to return. By default, all properties
   *            are returned. If an empty array is specified, no properties
   *            are returned.
   * @param filterQueryLanguage
   *            the filter query language.
   * @param filterQuery
   *            the filter query.
   * @param continueOnError
   *            whether to continue if the filter or property list is bad.
   * @param isObjectPath
   *            whether this is the result of an ObjectPaths or an
   *            AssociatorNames intrinsic (an association path is required)
   * 
   * @exception WBEMException
   *                if an error occurs
   */
  @Override
  public void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName,
                             final CIMObjectPath objectName, final String resultClass, final String role,
                             final String resultRole, final boolean includeClassOrigin, final String[] propertyList,
                             final String filterQueryLanguage, final String filterQuery, final boolean continueOnError,
                             final boolean isObjectPath)
                             throws WBEMException
  {
      try
      {
    	  // Only this association name produces results, compared case-insensitively. A null or
    	  // different name adds nothing, yet the finally block still marks the iterator done.
    	  if(null!=assocName && "HITACHI_HostedBlockStatisticsService".equalsIgnoreCase(assocName.getObjectName()))
        {
          // Walking from a StorageSystem: a given role must be Antecedent, a given resultRole must
          // be Dependent, and the source must exist. A null role or resultRole matches either way.
          if(objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName())
              && (null==role || role.equalsIgnoreCase(this.getReference1PropertyName()))
              && (null==resultRole || resultRole.equalsIgnoreCase(this.getReference2PropertyName()))
              && this.getReference1Instrumentation().instanceExists(objectName))
          {
        	  // Expects a valid StorageSystem.Name
        	  RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
              if(isObjectPath)
              {
                iter.add(this.getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
              }
              else
              {
                iter.add(this.getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin,
                                                                            propertyList, device.getRMIObject()));
              }
          }
          else
          if(objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName())
              && (null==role || role.equalsIgnoreCase(this.getReference2PropertyName()))
              && (null==resultRole || resultRole.equalsIgnoreCase(this.getReference1PropertyName()))
              && this.getReference2Instrumentation().instanceExists(objectName))
          {
        	// Expects a valid BlockStatisticsService.SystemName
        	  RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
              // This mirrors the branch above with the roles swapped: the service path is resolved
              // by SystemName and the StorageSystem end is returned.
              if(isObjectPath)
              {
                iter.add(this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
              }
              else
              {
                iter.add(this.getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin,
                                                                            propertyList, device.getRMIObject()));
              }
          }
        }
      }
      catch(final WBEMException we)
      {
        // The error is stored on the iterator before it is closed so the consumer sees the cause.
        // It is then rethrown to the caller as well.
        if(null!=iter)
        {
          iter.setException(we);
          iter.close();
        }
        throw we;
      }
      catch(final Throwable th)
      {
        // Any non-WBEM failure, runtime errors included, is reported as CIM_ERR_FAILED with the
        // original kept as the cause.
        final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        if(null!=iter)
        {
          iter.setException(we);
          iter.close();
        }
        throw we;
      }
      finally
      {
        // This runs on success, on no match and on error. Done is called only while the iterator
        // is still open, so an iterator closed by a catch block is not finished a second time.
        if(null!=iter && !iter.isClosed())
        {

          iter.done();
        }
      }

  }

  /**
   * Enumerates objects
   * 
   * @param iter
   *            an iterator over the results.
   * @param op
   *            the class of the association.
   * @param localOnly
   *            whether only local properties are returned.
   * @param includeClassOrigin
   *            whether the returned instances contain class origin.
   * @param propertyList
   *            the list of properties to return. By default, all properties
   *            are returned. If an empty array is specified, no properties
   *            are returned.
   * @param filterQueryLanguage
   *            the filter query language.
   * @param filterQuery
   *            the filter query.
   * @param continueOnError
   *            whether to continue if the filter or property list is bad.
   * @param isObjectPath
   *            whether this is the result of an ObjectPaths or an
   *            AssociatorNames intrinsic (an association path is required)
   * @param expectedValues
   *            expected values for enumeration
   * @param refInfo
   *            class containing the reference properties and their values.
   * 
   * @exception WBEMException
   *                if an error occurs
   */
  @Override
  public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final boolean localOnly,
                        final boolean includeClassOrigin, final String[] propertyList,
                        final String filterQueryLanguage, final String filterQuery,
                        final boolean continueOnError, final boolean isObjectPath,
                        final Hashtable<String, Object> expectedValues,
                        final ReferenceInfo refInfo)
                        throws WBEMException
  {
    try
    {
      // One association is added per known device mapping. With no mappings nothing is added and
      // the iterator is still marked done.
      final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
      // Iterating known devices only
      for(final RMIObjectMapping device : devices){

          // Both ends come from the same device and the same op, so each pair links a storage
          // system to its own service.
          final CIMObjectPath ssOP = this.getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
          final CIMObjectPath bssOP= this.getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
        	  
          if(isObjectPath)
          {
              iter.add(this.generateObjectPath(op, ssOP, bssOP));
          }
          else{
                iter.add(this.generateInstance(op, localOnly, includeClassOrigin, propertyList, ssOP, bssOP));
          }			
      }
    }
    catch(final WBEMException we)
    {
      if(null!=iter)
      {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
    catch(final Throwable th)
    {
      final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      if(null!=iter)
      {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
    // Reached only without an exception, since both catch blocks rethrow.
    if(null!=iter)
    {

      iter.done();
    }

  }

  /**
   * Enumerates references to an object
   * 
   * @param iter
   *            an iterator over the results.
   * @param assocName
   *            the class of the association.
   * @param objectName
   *            the object path of the source expert.
   * @param role
   *            the role of the source expert that must be satisfied. That is
   *            the role name of the source expert in the association class.
   * @param includeClassOrigin
   *            whether the returned instances contain class origin.
   * @param propertyList
   *            the list of properties to return. By default, all properties
   *            are returned. If an empty array is specified, no properties
   *            are returned.
   * @param filterQueryLanguage
   *            the filter query language.
   * @param filterQuery
   *            the filter query.
   * @param continueOnError
   *            whether to continue if the filter or property list is bad.
   * @param isObjectPath
   *            whether this is the result of an ObjectPaths or an
   *            AssociatorNames intrinsic (an association path is required)
   * 
   * @exception WBEMException
   *                if an error occurs
   */
  @Override
  public void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName,
                           final CIMObjectPath objectName, final String role,
                           final boolean includeClassOrigin, final String[] propertyList,
                           final String filterQueryLanguage, final String filterQuery,
                           final boolean continueOnError, final boolean isObjectPath)
                           throws WBEMException
  {
      try
      {
        if(null!=assocName && "HITACHI_HostedBlockStatisticsService".equalsIgnoreCase(assocName.getObjectName()))
        {
        	// Selects which key names the device below. A source of neither class fails the test
        	// that follows.
        	final boolean isObjectNameRef1=objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName());
            // && binds tighter than ||, so each side's class, role and existence checks group
            // together. References take no resultRole, so only role is matched.
            if(isObjectNameRef1 && (null==role || role.equalsIgnoreCase(this.getReference1PropertyName())) && this.getReference1Instrumentation().instanceExists(objectName)
                    || objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()) && (null==role || role.equalsIgnoreCase(this.getReference2PropertyName())) && this.getReference2Instrumentation().instanceExists(objectName))
            {
            	
            	final String prop2Examine;
                // StorageSystem paths carry the device under Name, BlockStatisticsService paths
                // under SystemName.
                if (isObjectNameRef1)
                  prop2Examine = "Name"; //For StorageSystem ref
                else
                  prop2Examine = "SystemName"; //For BlockStatisticsService ref
               
                final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);
            	  // Both ends are regenerated from the device whichever side was given, so the
            	  // returned reference always holds the full pair.
            	  final CIMObjectPath ssOP = this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
            	  final CIMObjectPath bssOP= this.getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
            	
                if(isObjectPath)
                {
                  iter.add(this.generateObjectPath(objectName, ssOP, bssOP));
                }
                else{
                      iter.add(this.generateInstance(objectName, false, includeClassOrigin, propertyList, ssOP, bssOP));
                }
            }	
        }
      }
      catch(final WBEMException we)
      {
        if(null!=iter)
        {
          iter.setException(we);
          iter.close();
        }
        throw we;
      }
      catch(final Throwable th)
      {
        final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        if(null!=iter)
        {
          iter.setException(we);
          iter.close();
        }
        throw we;
      }
      if(null!=iter)
      {
        
        iter.done();
      }
  }
}
