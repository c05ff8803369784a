package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Instrumentation for the HITACHI_HostedControllerConfigurationService associator.
 * 
 * Contains:
 * - StorageSystem
 * - ControllerConfigurationService
 * 
 * @see BaseAssocInstrumentation
 */
public class HostedControllerConfigurationServiceInstrumentation extends BaseAssocInstrumentation
{
  protected HostedControllerConfigurationServiceInstrumentation()
  {
    super(
    "HITACHI_HostedControllerConfigurationService",
    "HITACHI_StorageSystem", 
    "Antecedent", 
    BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"), 
    "HITACHI_ControllerConfigurationService",
    "Dependent",
    BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ControllerConfigurationServiceInstrumentation"));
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
    	  // Only this association name, compared case-insensitively, produces results. A null or
    	  // different name falls through to done with nothing added.
    	  if(null!=assocName && "HITACHI_HostedControllerConfigurationService".equalsIgnoreCase(assocName.getObjectName()))
        {
          // Walking from a StorageSystem: a given role must be Antecedent and a given resultRole
          // Dependent. Null for either matches.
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
                final CIMInstance instControllerConfigurationService = this.getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin,
                                                                            propertyList, device.getRMIObject());
                // The generated instance is trimmed to propertyList before it is added.
                iter.add(instControllerConfigurationService.filterProperties(propertyList));
              }
          }
          else if(objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName())
              && (null==role || role.equalsIgnoreCase(this.getReference2PropertyName()))
              && (null==resultRole || resultRole.equalsIgnoreCase(this.getReference1PropertyName()))
              && this.getReference2Instrumentation().instanceExists(objectName))
          {
        	// Expects a valid ControllerConfigurationService.SystemName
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
        // Done sits inside the try, so it runs only on success or no match. On failure the catch
        // blocks close the iterator instead.
        if(null!=iter)
        {
          iter.done();
        }
      }
      catch(final WBEMException we)
      {
        if(null!=iter)
        {
          // The exception is stored on the iterator before closing so its consumer sees the cause.
          // It is then rethrown to the caller too.
          iter.setException(we);
          iter.close();
        }
        throw we;
      }
      catch(final Throwable th)
      {
        // Non-WBEM failures are wrapped as CIM_ERR_FAILED, keeping the original as the cause.
        final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        if(null!=iter)
        {
          iter.setException(we);
          iter.close();
        }
        throw we;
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
   *            true if provider returns CIMObjectPaths, false if CIMInstances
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
    // This call is outside the try. An exception here reaches the caller unwrapped, and the
    // iterator is neither closed nor marked done.
    final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

    try
    {
      // Iterating known devices only
      for(final RMIObjectMapping device : devices){

          // Both ends come from the same device, so each association pairs a storage system with
          // its own service.
          final CIMObjectPath opStorageSystem = this.getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
        final CIMObjectPath opControllerConfigurationService= this.getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());        	  
          if(isObjectPath)
          {
              iter.add(this.generateObjectPath(op, opStorageSystem, opControllerConfigurationService));
          }
          else{
            final CIMInstance instAssoc = this.generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, opControllerConfigurationService);          	  
                // Trimmed to propertyList before adding.
                iter.add(instAssoc.filterProperties(propertyList));
          }			
      }
      // With no device mappings the loop adds nothing and the iterator is still marked done.
      if(null!=iter)
      {
        iter.done();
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
  }


  /**
   * Gets the instance of this assoc with the given list of properties.
   * 
   * @param op
   *            an object path specifying the instrumentation.
   * @param localOnly
   *            whether only local properties are returned.
   * @param includeClassOrigin
   *            whether to include class origins.
   * @param propertyList
   *            the list of properties.
   * 
   * @return the instance.
   * 
   * @exception WBEMException
   *                if an error occurs
   */
  @Override
  public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin,
                                 final String[] propertyList)
                                 throws WBEMException
  {
    try
    {
    	final String ssPropName = this.getReference1PropertyName();
        // Each end is read from the key named after its role. A missing key leaves null, which
        // leads to CIM_ERR_NOT_FOUND below.
        final CIMObjectPath opStorageSystem = (op.getKey(ssPropName)!=null?(CIMObjectPath)op.getKey(ssPropName).getValue():null);
        
        final String cpnControllerConfigurationService = this.getReference2PropertyName();        
        final CIMObjectPath opControllerConfigurationService = (op.getKey(cpnControllerConfigurationService)!=null?(CIMObjectPath)op.getKey(cpnControllerConfigurationService).getValue():null);

      if(null!=opControllerConfigurationService && null!=opStorageSystem)
      {  
          // The device is resolved from the storage system end only; the service end is checked
          // against it by name below.
          final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
          
          final String ssName = (opStorageSystem.getKey("Name")!=null && opStorageSystem.getKey("Name").getValue()!=null
        		  			  ?(String)opStorageSystem.getKey("Name").getValue(): null);
          final String sysNameControllerConfigurationService = (opControllerConfigurationService.getKey("SystemName")!=null && opControllerConfigurationService.getKey("SystemName").getValue()!=null
			  ?(String)opControllerConfigurationService.getKey("SystemName").getValue(): null);
          
          // All three names must match exactly and case-sensitively. For example, Name "A",
          // SystemName "A" and device name "A" yield the instance, while SystemName "a" or device
          // name "B" ends in CIM_ERR_NOT_FOUND.
          if (null != ssName && null != sysNameControllerConfigurationService
        		  && ssName.equals(sysNameControllerConfigurationService) && ssName.equals(device.getStorageSystemName()))
            {        	  
        	// Both ends are rebuilt from the device rather than copied from op.
        	final CIMObjectPath opssOP = this.getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
            final CIMObjectPath opccsOP = this.getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
                
    		final CIMInstance ci = this.generateInstance(op, localOnly, includeClassOrigin, propertyList, opssOP, opccsOP);
    		return ci.filterProperties(propertyList);        
            }
      }
    }
    catch(final WBEMException we)
    {
      // There is no iterator here, so WBEM errors are passed through unchanged.
      throw we;
    }
    catch(final Throwable th)
    {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }

    // Reached when either reference key is missing or the names disagree.
    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
  }

  
  /**
   * Enumerates references to an object
   * 
   * @param iter
   *           an iterator over the results.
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
        if(null!=assocName && "HITACHI_HostedControllerConfigurationService".equalsIgnoreCase(assocName.getObjectName()))
        {
        	// Selects which key names the device below. A source of neither class fails the next
        	// test.
        	final boolean isObjectNameRef1=objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName());
            // && binds tighter than ||, so class, role and existence checks group per side.
            // References take no resultRole.
            if(isObjectNameRef1 && (null==role || role.equalsIgnoreCase(this.getReference1PropertyName())) && this.getReference1Instrumentation().instanceExists(objectName)
                    || objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()) && (null==role || role.equalsIgnoreCase(this.getReference2PropertyName())) && this.getReference2Instrumentation().instanceExists(objectName))
            {
            	
            	final String prop2Examine;
                // StorageSystem paths carry the device under Name, ControllerConfigurationService
                // paths under SystemName.
                if (isObjectNameRef1)
                  prop2Examine = "Name"; //For StorageSystem ref
                else
                  prop2Examine = "SystemName"; //For ControllerConfigurationService ref
               
                final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);
            	  // Both ends come from the device whichever side was given, so the reference
            	  // always holds the full pair.
            	  final CIMObjectPath opStorageSystem = this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
            	  final CIMObjectPath opControllerConfigurationService= this.getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
            	
                if(isObjectPath)
                {
                  iter.add(this.generateObjectPath(objectName, opStorageSystem, opControllerConfigurationService));
                }
                else{
                  final CIMInstance instAssoc = this.generateInstance(objectName, false, includeClassOrigin, propertyList, opStorageSystem, opControllerConfigurationService);
                  iter.add(instAssoc.filterProperties(propertyList));
                }               
            }	
        }
        // Reached only without an exception; on failure the catch blocks close the iterator
        // instead.
        if(null!=iter)
        {
          iter.done();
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


  }
}
