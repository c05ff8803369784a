/*
 * Serves the CIM association linking composite LDEV extent objects (Antecedent) to
 * thin-provisioning volume composite extent objects (Dependent) for AOU volumes on managed storage
 * systems. enumerate walks each managed device and hands each AOU device number to Callback.
 * Callback adds one association per number to a per-device iterator, and the per-device iterators
 * are then merged into the caller's iterator. assocEnumerate and refEnumerate start from one
 * endpoint path and resolve its DeviceID to a device number. They return the opposite endpoint or
 * the association, expanding a Dependent into one result per resolvable composite component.
 * getInstance checks a supplied association path's keys and rebuilds the instance only when they
 * are consistent. Failures are stored on the iterator, which is then closed, and rethrown as
 * WBEMException; successful calls mark the iterator done.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * The Class ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation.
 * 
 * Association Instrumentation class.
 * Represents the association between HITACHI_CompositeLDEVExtent (Antecedent) and
 * HITACHI_ThinProvisioningVolumeCompositeExtent (Dependent). 
 * One ThinProvisioningVolumeCompositeExtent may be based on several composite LDEV extents,
 * one for each of its composite components.
 */
public final class ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation extends BaseAssocInstrumentation
{
	
	/** The Constant CCN_HITACHI_THINPROVISIONINGVOLUMECOMPOSITEEXTENTBASEDONCOMPOSITELDEVEXTENT. */
	private static final String CCN_HITACHI_THINPROVISIONINGVOLUMECOMPOSITEEXTENTBASEDONCOMPOSITELDEVEXTENT = "HITACHI_ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtent";
	
	/** The Constant CCN_ANTECEDENT. */
	private static final String CCN_ANTECEDENT = "HITACHI_CompositeLDEVExtent";
	
	/** The Constant CCN_DEPENDENT. */
	private static final String CCN_DEPENDENT = "HITACHI_ThinProvisioningVolumeCompositeExtent";
	
	/**
	 * The Class Callback.
	 */
	private class Callback<E extends DeviceNumber> extends IteratorCallbackIMPL<E>
	{
		
		/**
		 * Instantiates a new callback.
		 *
		 * @param iter the iter
		 * @param isObjectPath the is object path
		 * @param refInfo the ref info
		 * @param op the op
		 * @param localOnly the local only
		 * @param includeClassOrigin the include class origin
		 * @param propertyList the property list
		 */
		protected Callback(final CustomCloseableIterator<?> iter, final boolean isObjectPath, final ReferenceInfo refInfo, final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin, final String[] propertyList)
		{
			// returnItem reads these values back through the inherited fields mIter, mOP,
			// mIsObjectPath, mLocalOnly, mIncludeClassOrigin and mPropertyList.
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}
		
		/* (non-Javadoc)
		 * @see com.elbelio.smi.common.IteratorCallbackIMPL#returnItem(java.lang.Object)
		 */
		@Override
		public boolean returnItem(final E item)
		{
			// true is returned for every item handled while the iterator is open, even a failing
			// one; false is returned only once the iterator is already closed, for instance after
			// an earlier failure in this callback closed it.
			boolean ret = true;
			if(this.mIter.isClosed())
			{
				ret = false;
			}
			else
			{
				try
				{
					// Null items are skipped silently. Each non-null device number becomes exactly
					// one association, added to this callback's per-device iterator through the
					// outer class's addCompositeDN.
					if(null != item)
						ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation.this.addCompositeDN(this.mIter, this.mOP, item, this.mIsObjectPath, this.mLocalOnly, this.mIncludeClassOrigin, this.mPropertyList);
				}
				catch(final Exception e)
				{
					// A failure while building one association is stored on the per-device
					// iterator as CIM_ERR_FAILED and the iterator is closed. This call still
					// returns true, but the next item sees the closed iterator and gets false.
					final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
					this.mIter.setException(we);
					this.mIter.close();
				}
				catch(final Throwable th)
				{
					// Throwables that are not Exceptions get the same treatment, guarded by a null
					// check on the iterator.
					if (null != this.mIter) {
						 final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
									null, th);
						 this.mIter.setException(we);
					     this.mIter.close();
					}
				}
			}
			return ret;
		}
	}
	
	/**
	 * Instantiates a new thin provisioning volume composite extent based on composite ldev extent instrumentation.
	 */
	protected ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation() 
	{
		// Registers the association class, the two endpoint classes with their role property
		// names, and the instrumentation instance for each end, looked up by class name.
		// Throughout this class, getReference1* means the Antecedent side and getReference2* means
		// the Dependent side.
		super(CCN_HITACHI_THINPROVISIONINGVOLUMECOMPOSITEEXTENTBASEDONCOMPOSITELDEVEXTENT, 
				CCN_ANTECEDENT, "Antecedent", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation"),
				CCN_DEPENDENT, "Dependent", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningVolumeCompositeExtentInstrumentation"));
	}
	
	/**
	 * Adds the composite device number.
	 *
	 * @param iter the iter
	 * @param op the op
	 * @param dn the dn
	 * @param isObjectPath the is object path
	 * @param localOnly the local only
	 * @param includeClassOrigin the include class origin
	 * @param propertyList the property list
	 * @throws Exception the exception
	 */
	private void addCompositeDN(CustomCloseableIterator<?> iter, CIMObjectPath op, DeviceNumber dn, boolean isObjectPath, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws Exception
	{
		// Both endpoint paths are derived from the same device number dn, so the association ties
		// the Dependent and Antecedent of one device together. A null op or dn adds nothing, which
		// refEnumerate relies on when its lookup fails.
		if(null != op && null != dn)
		{
    		CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(op, dn);
    		final CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath(op, dn);
    		// isObjectPath decides between adding only the association path and adding a full
    		// instance shaped by localOnly, includeClassOrigin and propertyList.
    		if(isObjectPath)
    			iter.add(generateObjectPath(op, opLDev, opCompLDev));
    		else
    			iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, opLDev, opCompLDev));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#assocEnumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, java.lang.String, java.lang.String, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, boolean)
	 */
	@Override
	public void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, 
			final CIMObjectPath objectName, final String resultClass, 
			final String role, final String resultRole, 
			final boolean includeClassOrigin, final String[] propertyList, 
			final String filterQueryLanguage, final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath, boolean shouldTestInst) throws WBEMException
	{
		try
		{
			// A request for any other association class adds nothing, yet still ends with
			// iter.done() below.
			if(null != assocName && CCN_HITACHI_THINPROVISIONINGVOLUMECOMPOSITEEXTENTBASEDONCOMPOSITELDEVEXTENT.equalsIgnoreCase(assocName.getObjectName()))
			{
				// Antecedent side: this branch applies only when role is null or names the
				// Antecedent property, and resultRole is null or names the Dependent property.
				if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())))
				{
					// The managed device's RMI object, found through the SystemName key, is the
					// context for every device-number lookup that follows.
					final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
					if(null != deviceIDProp)
					{
						final String deviceID = (String)deviceIDProp.getValue();
						if(null != deviceID)
						{
							// findHeadLUSE maps the LDEV's DeviceID to a head device number. Only
							// an AOU volume yields a result, so an Antecedent produces at most one
							// Dependent.
							final DeviceNumber dnLDEV = DeviceNumber.findHeadLUSE(deviceID, device.getRMIObject());
							if(null != dnLDEV && dnLDEV.isAOUVol()) 
							{
								if(isObjectPath)
								{
									// Generated instances always pass localOnly as false, whatever
									// the caller requested.
									iter.add(getReference2Instrumentation().generateObjectPath(objectName, dnLDEV));
								}
								else
								{
									iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, dnLDEV));
								}
							}
						}
					}
				}
				else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())))
				{
					// Dependent side, with the role checks mirrored: role must be null or the
					// Dependent property, and resultRole null or the Antecedent property.
					final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
					if(null != deviceIDProp)
					{
						final String deviceID = (String)deviceIDProp.getValue();
						if(null != deviceID)
						{
							// The volume's DeviceID is resolved with the flag set to true, while
							// its components below are looked up with false.
							final DeviceNumber dn = DeviceNumber.find(deviceID, true, device.getRMIObject());
							if(dn != null){
								// Composite components are numeric device numbers, each looked up
								// by its decimal string. For example, 4660 is looked up as "4660".
								// Components that do not resolve are skipped, so a volume with
								// three components, one of them unknown, yields two Antecedents.
								final Long[] compDNs = dn.getCompositeComponents();
								if(null != compDNs && compDNs.length > 0) {
 								for(Long compDN : compDNs) {
									final DeviceNumber dnLDEV = DeviceNumber.find(compDN.toString(), false, device.getRMIObject());
									if (null != dnLDEV) {
										if(isObjectPath)
											iter.add(getReference1Instrumentation().generateObjectPath(objectName, dnLDEV));
										else
											iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, dnLDEV));
									}
								}
							} else {
								// With no composite components (null or empty array), the volume's
								// own device number builds the single Antecedent.
								if(isObjectPath) {
									iter.add(getReference1Instrumentation().generateObjectPath(objectName, dn));
								} else {
									iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, dn));
								}
							}
							}
						}
					}
				}
			}
		}
		catch (WBEMException we)
		{
			// The failure is recorded on the caller's iterator, the iterator is closed and the
			// exception rethrown; the iter.done() call at the end is therefore skipped.
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			// Any other throwable, including runtime failures from the lookups, becomes
			// CIM_ERR_FAILED carrying the original cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only on success, including the case where nothing matched and no result was
		// added.
		if(null != iter)
			iter.done();
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath, 
			final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo) throws WBEMException
	{
		// Managed devices are selected by SystemName against expectedValues, and each gets its own
		// iterator and callback.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
		final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
		try
		{
			for(RMIObjectMapping device : devices)
			{
				CustomCloseableIterator<?> deviceIter = null;
				// The element type, paths or instances, comes from isReturnIteratorForObjectPath,
				// which also weighs refInfo. That same decision is passed to
				// processMultipleIterators below, while the callback chooses with isObjectPath
				// alone.
				if(ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				else
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				iterList.add(deviceIter);
				final Callback<DeviceNumber> callback = new Callback<DeviceNumber>(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
				// Device numbers of type AOUVOL on this device are pushed into the callback, which
				// fills deviceIter with one association per number.
				DeviceNumber.getDNs(device.getRMIObject(), callback, (short)-1, true, VolumeTypeEnum.AOUVOL);
			}
			// Once every device has been queued, the per-device iterators are merged into the
			// caller's iter.
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		}
		catch(WBEMException we)
		{
			// The failure is recorded, iter is closed and the exception rethrown; the finally
			// block then skips done because iter is closed.
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch(Throwable th)
		{
			if(null != iter)
			{
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				iter.setException(we);
				iter.close();
				throw we;
			}
		}
		finally
		{
			// done is called only on a still-open iterator, so no error path that closed iter is
			// followed by done.
			if(null != iter && !iter.isClosed())
				iter.done();
		}
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getAdditionalProperties()
	 */
	@Override
	public CIMProperty<?>[] getAdditionalProperties()
	{
		// Declares three extra association properties: StartingAddress and EndingAddress as uint64
		// and OrderIndex as uint16, each holding the matching ProviderConstants zero value. A new
		// array is built on every call.
		return new CIMProperty<?>[] {
				  new CIMProperty("StartingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
				  new CIMProperty("EndingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
				  new CIMProperty("OrderIndex", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false)
		};
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin, final String[] propertyList) throws WBEMException
	{
		try
		{
			// Reads the Antecedent and Dependent reference values from the association path's
			// keys. If either is missing, the method ends with CIM_ERR_NOT_FOUND.
			final CIMObjectPath lDevOP = (op.getKey(getReference1PropertyName()) != null)? (CIMObjectPath)op.getKey(getReference1PropertyName()).getValue() : null;
			final CIMObjectPath opTPVolCompExt = (op.getKey(getReference2PropertyName()) != null)? (CIMObjectPath)op.getKey(getReference2PropertyName()).getValue() : null;
			if(null != opTPVolCompExt && null != lDevOP)
			{
				// The managed device is taken from the Dependent reference's SystemName.
				final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opTPVolCompExt, "SystemName");
				final CIMProperty<?> propTPVolCompExtDeviceID = opTPVolCompExt.getKey("DeviceID");
				final String tpVolCompExtDeviceID = (null != propTPVolCompExtDeviceID)? (String)propTPVolCompExtDeviceID.getValue() : null;
				final CIMProperty<?> lDeviceIDProp = lDevOP.getKey("DeviceID");
				final String lDevDeviceID = (null != lDeviceIDProp)? (String)lDeviceIDProp.getValue() : null;
				final String tpVolCompExtCCName = (null != opTPVolCompExt.getKey("CreationClassName"))? (String)opTPVolCompExt.getKey("CreationClassName").getValue() : null;
				final String tpVolCompExtSCCName = (null != opTPVolCompExt.getKey("SystemCreationClassName"))? (String)opTPVolCompExt.getKey("SystemCreationClassName").getValue() : null;
				final String tpVolCompExtSysNameKeyVal = (null != opTPVolCompExt.getKey("SystemName"))? (String)opTPVolCompExt.getKey("SystemName").getValue() : null;
				
				final String lDevCCName = (null != lDevOP.getKey("CreationClassName"))? (String)lDevOP.getKey("CreationClassName").getValue() : null;
				final String lDevSCCName = (null != lDevOP.getKey("SystemCreationClassName"))? (String)lDevOP.getKey("SystemCreationClassName").getValue() : null;
				final String lDevSysNameKeyVal = (null != lDevOP.getKey("SystemName"))? (String)lDevOP.getKey("SystemName").getValue() : null;
				// Both references must name their expected endpoint classes and the same storage
				// system class literal as SystemCreationClassName, and their SystemName values
				// must be equal. Any mismatch falls through to CIM_ERR_NOT_FOUND.
				if(null != tpVolCompExtCCName && tpVolCompExtCCName.equals(getReference2ClassName()) && null != tpVolCompExtSCCName && tpVolCompExtSCCName.equals("HITACHI_StorageSystem") 
						&& null != tpVolCompExtSysNameKeyVal && tpVolCompExtSysNameKeyVal.equals(lDevSysNameKeyVal) 
						&& null != lDevCCName && lDevCCName.equals(getReference1ClassName()) && null != lDevSCCName && lDevSCCName.equals("HITACHI_StorageSystem"))
				{
				
    				final DeviceNumber dn = DeviceNumber.find(tpVolCompExtDeviceID, true, device.getRMIObject());
    				if(null != dn)
    				{
    					CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath(op, dn);
    					// Equal DeviceIDs, for example "100" and "100", match the pair built from
    					// one device number, the kind addCompositeDN and the no-component branches
    					// produce.
    					if(tpVolCompExtDeviceID.equals(lDevDeviceID))
    					{
	    					CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(op, dn);
	    					return generateInstance(op, localOnly, includeClassOrigin, propertyList, opLDev, opCompLDev);
    					}
    					else
    					{
    					    // Otherwise the Antecedent DeviceID must equal the decimal string of
    					    // one of the volume's composite components. For example, components
    					    // {200, 201} with Antecedent "201" match the second component.
    					    final Long[] compDNs = dn.getCompositeComponents();
    					    if(null != compDNs && compDNs.length > 0)
    					    {
    					    	for(Long compDN : compDNs)
    					    	{
    					    		if(null != compDN && compDN.toString().equals(lDevDeviceID))
    					    		{
    					    			final DeviceNumber dnComp = DeviceNumber.find(compDN.toString(), false, device.getRMIObject());
    					    			if(null != dnComp)
    					    			{
    					    				// The Antecedent path is rebuilt from the matched
    					    				// component, while the Dependent path still comes from
    					    				// the volume's own number; the first match returns at
    					    				// once.
    					    				opLDev = getReference1Instrumentation().generateObjectPath(op, dnComp);
    					    				CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(op, dn);
    					    				return generateInstance(op, localOnly, includeClassOrigin, propertyList, opLDev, opCompLDev);
    					    			}
    					    		}
    					    	}
    					    }
    					}
    				}
				}
			}
		}
		catch(WBEMException we)
		{
			// WBEMExceptions pass through unchanged; any other throwable is wrapped as
			// CIM_ERR_FAILED.
			throw we;
		}
		catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached when a reference is missing, a key check fails, the volume does not resolve, or
		// no component matches.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference2SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(final CIMObjectPath objectName)
	{
		// The search properties hold only the DeviceID key taken from the given path.
		final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		final String name = (null != objectName && null != objectName.getKey("DeviceID"))?(String)objectName.getKey("DeviceID").getValue() : null;
		hTable.put("DeviceID", name);
		return hTable;
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#refEnumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean)
	 */
	@Override
	public void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, 
			final CIMObjectPath objectName, final String role,
			final boolean includeClassOrigin, final String[] propertyList, 
			final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath) throws WBEMException
	{
		try
		{
			// Uses the same association-class gate as assocEnumerate, but only role is checked
			// because references have no resultRole.
			if(null != assocName && CCN_HITACHI_THINPROVISIONINGVOLUMECOMPOSITEEXTENTBASEDONCOMPOSITELDEVEXTENT.equalsIgnoreCase(assocName.getObjectName()))
			{
				String deviceID = null;
				if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
					// The Antecedent must exist according to its own instrumentation before any
					// device lookup is made.
					if(getReference1Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
						if (null != deviceIDProp) {
						   deviceID = (String) deviceIDProp.getValue();
						   // The Antecedent path comes from the number found for its own DeviceID.
						   // The Dependent path comes from findHeadLUSE and is used only for an
						   // AOU volume, so at most one association results.
						   DeviceNumber data = DeviceNumber.find(deviceID, device.getRMIObject());
						   CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath(objectName, data);
						   DeviceNumber dnCompLDEV = DeviceNumber.findHeadLUSE(deviceID, device.getRMIObject());
						   if (null != dnCompLDEV && dnCompLDEV.isAOUVol()) {
							  CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(objectName, dnCompLDEV);
							  if (isObjectPath) {
								iter.add(generateObjectPath(objectName, opLDev, opCompLDev));
							  } else {
								iter.add(generateInstance(objectName, false,
										includeClassOrigin, propertyList, opLDev, opCompLDev));
							  }
						   }
						}
					} 		
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))){
					// Dependent side: the volume's device number and its composite components
					// drive one association per resolvable component.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
					if (null != deviceIDProp) {
						   deviceID = (String) deviceIDProp.getValue();
						   if (null != deviceID){
						      BaseDeviceNumber dn = DeviceNumber.find(deviceID, true, device.getRMIObject());
						      // A volume that does not resolve has no components. Control then
						      // reaches addCompositeDN with a null device number, which adds
						      // nothing.
						      final Long[] compDNs = (null != dn)? ((DeviceNumber)dn).getCompositeComponents() : null;
						      if(null != compDNs && compDNs.length > 0) {
						    	  // One association is added per composite component whose device
						    	  // number can be found, as in assocEnumerate.
						    	  final CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(objectName, (DeviceNumber)dn);
						    	  // The Dependent path built above from the volume is shared by
						    	  // the association of every component.
						    	  for(Long compDN : compDNs) {
						    		  final DeviceNumber dnLDEV = DeviceNumber.find(compDN.toString(), false, device.getRMIObject());
						    		  if(null != dnLDEV) {
						    			  final CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath(objectName, dnLDEV);
						    			  if(isObjectPath)
						    				  iter.add(generateObjectPath(objectName, opLDev, opCompLDev));
						    			  else
						    				  iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, opLDev, opCompLDev));
						    		  }
						    	  }
						      } else {
					          // A volume with no composite components gets one association,
					          // built from the volume's own device number.
					          addCompositeDN(iter, objectName, (DeviceNumber)dn,
								    isObjectPath, false, includeClassOrigin,
								    propertyList);
						      }
						   } 
					}
				}
			}
		}
		catch (WBEMException we)
		{
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			// Only this method also logs the throwable at SEVERE before storing it on the
			// iterator.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only on success, including when no association was added.
		if(null != iter)
			iter.done();

	}
}
