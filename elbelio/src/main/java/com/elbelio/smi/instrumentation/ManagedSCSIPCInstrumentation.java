/*
 * Links each controller configuration service (Antecedent) to the SCSI protocol controllers of its
 * device (Dependent). From a service, controllers are enumerated with ElementName set to the
 * service's storage system name. From a controller, the device is resolved by its SystemName and
 * that device's service is generated. enumerate and refEnumerate pass a ReferenceInfo pairing the
 * service path with both role names, and getInstance cross-checks both references before building
 * one association. Each streaming method reports errors by setting the exception on the iterator
 * and closing it before rethrowing.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ManagedSCSIPCInstrumentation extends BaseAssocInstrumentation
{
	protected ManagedSCSIPCInstrumentation()
	{
		super("HITACHI_ManagedSCSIPC",
				"HITACHI_ControllerConfigurationService", "Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ControllerConfigurationServiceInstrumentation"),
				"HITACHI_SCSIProtocolController", "Dependent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"));	
	}

	/**
	 * Returns the objects on the far side of the association, not the association itself. Nothing
	 * is added unless assocName names this association, objectName's class and the optional role
	 * and resultRole fit one direction, and the source instance exists; otherwise the iterator is
	 * finished empty.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
		CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
		String role, String resultRole, boolean includeClassOrigin,
		String[] propertyList, String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		try
		{
			boolean needToCloseIter = true;
			
			if (null != assocName && 
			    "HITACHI_ManagedSCSIPC".equalsIgnoreCase(assocName.getObjectName())
			   )
			{
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference2PropertyName())))
				{
					if (getReference1Instrumentation().instanceExists(objectName))
					{
						CIMProperty<?> cpSysName = objectName.getKey("SystemName");
						Hashtable<String,Object> expectedVals = new Hashtable<String,Object>();
						// Every controller returned must carry the service's SystemName as its
						// ElementName.
						expectedVals.put("ElementName", cpSysName.getValue());
						
						
						getReference2Instrumentation().enumerate(iter, objectName, false,
								includeClassOrigin, propertyList, filterQueryLanguage,
								filterQuery, continueOnError, isObjectPath, expectedVals, null);
						
						// The iterator was handed to the delegated enumerate, so this method
						// leaves finishing it to that call.
						needToCloseIter = false;
					}
				} 
				else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference1PropertyName())))
				{
					if (getReference2Instrumentation().instanceExists(objectName))
					{
	
						// The controller's own SystemName resolves the device, and the single
						// result is that device's service, as path or instance.
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"SystemName");
						
						if(isObjectPath)
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));		
						else
							iter.add(getReference1Instrumentation().generateInstance(objectName, false,
								includeClassOrigin, propertyList, device.getRMIObject()));
						
						 needToCloseIter = true;
					}
				}
			}

			if (null != iter && needToCloseIter)
				iter.done();
		}
		catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} 
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Walks every known device mapping. Each device gets its own iterator, typed by isObjectPath,
	 * into which the controller instrumentation enumerates controllers whose ElementName is the
	 * device's storage system name. The ReferenceInfo carries the service path, both role names,
	 * the caller's output options and this association. processMultipleIterators then merges the
	 * per-device iterators into iter; with two devices, iterList holds two.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
							boolean localOnly, boolean includeClassOrigin, 
							String[] propertyList, String filterQueryLanguage,
							String filterQuery, boolean continueOnError, 
							boolean isObjectPath,
							Hashtable<String,Object> expectedValues, ReferenceInfo refInfo)
		   throws WBEMException
	{
		// The device list is read before the try, so a failure here propagates without marking
		// iter.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		
		try
		{
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices)
			{
				CustomCloseableIterator<?> deviceIter;
				if (isObjectPath)
				{
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				}
				else
				{
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				CIMObjectPath ccsOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
		
				// A keyless path naming only the controller class, passed as the class context for
				// the controller enumeration.
				CIMObjectPath scsipcOP =new CIMObjectPath(
					op.getScheme(), 
					op.getHost(), 
					op.getPort(), 
					op.getNamespace(), 
					getReference2ClassName(), 
					null);
				
				ReferenceInfo newRefInfo = new ReferenceInfo(ccsOP, null, getReference1PropertyName(),
						getReference2PropertyName(), localOnly, includeClassOrigin, propertyList, isObjectPath, this);
									
				Hashtable<String,Object> expectedVals = new Hashtable<String,Object>();
		
				expectedVals.put("ElementName", device.getStorageSystemName());
				
				// The controller side is always asked for object paths with no properties. The
				// caller's localOnly, includeClassOrigin, propertyList and isObjectPath travel in
				// the ReferenceInfo instead.
				getReference2Instrumentation().enumerate(deviceIter, scsipcOP, false, true, new String[0],
		   				null, null, continueOnError, true, expectedVals, newRefInfo);
			}
			ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
			// isClosed is checked so done is not signalled on an iterator that was closed during
			// the merge.
			if (null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}
		catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} 
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Both reference keys must be present. The service's SystemName must equal the controller's
	 * SystemName trimmed by getAllButEndString at the ID separator, and also the storage system
	 * name of the device resolved from the service path; otherwise CIM_ERR_NOT_FOUND results. The
	 * controller is then fetched to confirm it exists. Its returned path and a regenerated service
	 * path, not the caller's, become the association's references.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList)
		throws WBEMException {
		
		try			
		{			
			String ccsPropName = getReference1PropertyName();
			CIMObjectPath ccsOP =  (op.getKey(ccsPropName) != null) ? (CIMObjectPath)op.getKey(ccsPropName).getValue() : null;
			
			String scsipcPropName = getReference2PropertyName();
			CIMObjectPath scsipcOP =  (op.getKey(scsipcPropName) != null) ? (CIMObjectPath)op.getKey(scsipcPropName).getValue() : null;			
			
			if(null==scsipcOP || null==ccsOP)
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());	

			String ccsSysName = (ccsOP.getKey("SystemName") != null && ccsOP.getKey("SystemName").getValue() != null) ? (String) ccsOP.getKey("SystemName").getValue() : null;
			
			String scsipcSysName = (scsipcOP.getKey("SystemName") != null && scsipcOP.getKey("SystemName").getValue() != null) ? (String) scsipcOP.getKey("SystemName").getValue() : null;
			String scsiPCSSName  = ProviderLibs.getAllButEndString(scsipcSysName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
		
			// The device is resolved before the null checks below, and anything it throws is
			// handled by the outer catches.
			RMIObjectMapping device =  ProviderLibs.getManagedDeviceFromObjectPath(ccsOP, "SystemName");

			if (null == ccsSysName || null == scsiPCSSName || !ccsSysName.equals(scsiPCSSName) ||
					!ccsSysName.equals(device.getStorageSystemName()))
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());	
			}	
			
			try 
			{						
				CIMInstance ci =  getReference2Instrumentation().getInstance(scsipcOP, false, false, new String[0]);
				scsipcOP = ci.getObjectPath();
				
				ccsOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());					
			
				return generateInstance(op, false, includeClassOrigin, propertyList, ccsOP, scsipcOP);		
			}
			catch(WBEMException wbe) 
			{
				// Any WBEMException while fetching the controller or building the result becomes
				// CIM_ERR_NOT_FOUND for the requested path, without the original code or cause.
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,op.toString());
			}
		}
		catch (WBEMException we)
		{
			throw we; // Rethrow wbem exception
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}
	}

	/**
	 * Like assocEnumerate, but it yields the association objects that reference objectName, and
	 * only role is checked. From a service, the same device's controllers are enumerated into iter
	 * through a ReferenceInfo built around a copy of objectName, and finishing iter is left to
	 * that call. From a controller, the single association to its device's service is added
	 * directly.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
		CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException 
	{
		
		try
		{
			boolean needToCloseIter = true;
			
			if (null != assocName && 
				"HITACHI_ManagedSCSIPC".equalsIgnoreCase(assocName.getObjectName())
			   ) 
			{
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName())))
				{
					if (getReference1Instrumentation().instanceExists(objectName))
					{
		
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"SystemName");
						
						CIMObjectPath scsipcOP = new CIMObjectPath(
							objectName.getScheme(), objectName.getHost(), objectName
							.getPort(),	objectName.getNamespace(), 
							getReference2ClassName(), null, objectName.getXmlSchemaName());
						
						// objectName's class matched only ignoring case, so the copy keeps its
						// keys but takes the exact reference class name.
						CIMObjectPath opObjectName = new CIMObjectPath(objectName.getScheme(), 
								objectName.getHost(), objectName.getPort(), 
								objectName.getNamespace(), getReference1ClassName(), objectName.getKeys(), 
								objectName.getXmlSchemaName());
						
						ReferenceInfo newRefInfo = new ReferenceInfo(opObjectName, null, getReference1PropertyName(),
								getReference2PropertyName(), false, includeClassOrigin, propertyList, isObjectPath, this);
											
						Hashtable<String,Object> expectedVals = new Hashtable<String,Object>();
				
						expectedVals.put("ElementName", device.getStorageSystemName());																						
						
						getReference2Instrumentation().enumerate(iter, scsipcOP, false, true, new String[0],
				   				null, null, continueOnError, true, expectedVals, newRefInfo);					
						needToCloseIter = false;										
					}
				} 
				else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName())))
				{
					if (getReference2Instrumentation().instanceExists(objectName))
					{
		
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"SystemName");
						
						CIMObjectPath ccsOP = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
						
						// The controller side gets the same rebuild, so the Dependent reference
						// carries the exact class name.
						CIMObjectPath opObjectName = new CIMObjectPath(objectName.getScheme(), 
								objectName.getHost(), objectName.getPort(), 
								objectName.getNamespace(), getReference2ClassName(), objectName.getKeys(), 
								objectName.getXmlSchemaName());
						
						if(isObjectPath)
							iter.add(generateObjectPath(objectName, ccsOP, opObjectName));		
						else
							iter.add(generateInstance(objectName, false, 
								includeClassOrigin, propertyList, ccsOP, opObjectName));
						
						needToCloseIter = true;
					}
				}
			}

			// needToCloseIter stays true whenever the association name, class, role or existence
			// check fails, so the iterator is finished with no results.
			if (null != iter && needToCloseIter)
				iter.done();
		}
		catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} 
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
