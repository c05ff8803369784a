package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Filters enumerated DeviceNumber items by volume type, then emits a path, instance or reference
 * for each. Which kind of output is built depends on whether an association provider was supplied.
 */
public class StorageVolumeCallbackHandler<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {

	private ChassisArrayGroup cag = null;
	private String expDeviceID = null;
	private String expInstID = null;
	private final BaseInstrumentation provider;
	private final BaseAssocInstrumentation assocProvider;

	private final VolumeTypeEnum volumeType;
	private final UnsignedInteger16 expUsage;
	
	/**
	 * Constructor for instance, path and reference enumeration. Any of expDeviceID, expInstID and
	 * expUsage may be null to turn that filter off. cag must be non-null whenever expInstID is
	 * set.
	 */
	public StorageVolumeCallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String expDeviceID,
			String expInstID, UnsignedInteger16 expUsage, ChassisArrayGroup cag, VolumeTypeEnum volumeType, BaseInstrumentation provider)
	{
		super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		this.expDeviceID = expDeviceID;
		this.expInstID = expInstID;
		this.cag = cag;
		this.provider = provider;
		this.assocProvider = null;
		this.volumeType = volumeType;
		this.expUsage = expUsage;
	}
	
	/**
	 * Constructor for association enumeration. The usage, device ID and instance ID filters are
	 * all null, so only the volume type filter applies.
	 */
	public StorageVolumeCallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, VolumeTypeEnum volumeType,
			BaseAssocInstrumentation assocProvider) 
	{
		super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		this.expDeviceID = null;
		this.expInstID = null;
		this.cag = null;
		this.provider = null;
		this.volumeType = volumeType;
		this.expUsage = null;
		this.assocProvider = assocProvider;
	}

	@SuppressWarnings("unchecked")
    private boolean returnAssocItem(DeviceNumber dn) {
    	boolean ret = true;

    	if (mIter.isClosed() == false) {
    		try {
    			// usage check if a usage value is set (null == expUsage means all values)
    			if (null != expUsage) {
    				if (expUsage.compareTo(dn.getUsageValue()) != 0)
    					return ret;
    			}

    			CIMObjectPath opRef1 = assocProvider.getReference1Instrumentation().generateObjectPath(mOP, dn);
    			CIMObjectPath opRef2 = assocProvider.getReference2Instrumentation().generateObjectPath(mOP, dn);
    			// check to see if we are returning an object path or instance
    			if (true == this.mIsObjectPath) {
    				mIter.add(assocProvider.generateObjectPath(mOP, opRef1, opRef2));
    			} else {
    				mIter.add(assocProvider.generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, opRef1, opRef2));
    			}
    		} catch (WBEMException we) {
    			mIter.setException(we);
    		} catch (Throwable thrown) {
    			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
    			mIter.setException(we);
    			mIter.close();
    		}
    	}
    	return ret;
    }

    private boolean returnInstanceItem(DeviceNumber dn) {
    	boolean ret = true;

    	// A closed iterator is the only case in which this returns false.
    	if (mIter.isClosed() == false) {
    		try {
    			// check proper usage if set, null == expUsage means all values
    			if (null != expUsage) {
    				// not equal - base on current usage and expected usage
    				if (expUsage.compareTo(dn.getUsageValue()) != 0)
    					return ret;
    			}

    			// check to return a specific deviceID if set
    			String deviceID = dn.getDNAsString();
    			// When expInstID is set, matching uses cag's fb4, pg and vdev, not the ID string
    			// itself.
    			if (null != expDeviceID) {
    				if (expDeviceID.equals(deviceID) == false) {
    					// expected ID does not match device ID
    					return ret;
    				}
    			}

    			// check to return a specific instance ID if set
    			if (null != expInstID) {
    				// instance ID check
    				if ((cag.getFb4() != dn.getFb4()) ||
    						(cag.getPg() != dn.getPg()) ||
    						(cag.getVdev() != dn.getVdev()))
    					return ret;
    			}

        		// With reference info set, only the object path is handed to it, and mIsObjectPath
        		// is not consulted.
        		if (null != mRefInfo) {
        			// we only want reference information (not an Instance or OP)
        			CIMObjectPath retOP = provider.generateObjectPath(mOP, dn);
        			mRefInfo.addReference(mIter, retOP);
        		} else {
        			if (true == this.mIsObjectPath) {
        				CIMObjectPath retOP = provider.generateObjectPath(mOP, dn);
        				mIter.add(retOP);
        			} else {
        				CIMInstance ci = provider.generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, dn);
        				// Properties outside mPropertyList are filtered out again after
        				// generation.
        				mIter.add(ci.filterProperties(mPropertyList));
        			}
        		}
    		} catch (WBEMException we) {
    			mIter.setException(we);
    		} catch (Throwable thrown) {
    			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
    			mIter.setException(we);
    			mIter.close();
    		}
    	} else {
    		ret = false;
    	}

    	return ret;
    }

    @Override
    public boolean returnItem(E item) {
    	boolean ret = true;

    	// E is bounded by DeviceNumber, so this cast cannot fail.
    	DeviceNumber dn = (DeviceNumber)item;

    	// Returning true without emitting skips the item and lets enumeration continue. ALL passes
    	// every volume. A volume that is both QSV and AOU passes AOUVOL, QSVVOL and
    	// AOUVOL_OR_QSVVOL, but every NON_ type drops it.
    	if (dn.isQSVvol() &&
    		(VolumeTypeEnum.NON_AOUVOL_OR_NON_QSVVOL.equals(volumeType) ||
    		 VolumeTypeEnum.NON_QSVVOL.equals(volumeType))) {
    		// QSV volume and looking for non-QSV and/or non-AOU volumes
    		return ret;
    	} else if (dn.isAOUVol() &&
    			(VolumeTypeEnum.NON_AOUVOL_OR_NON_QSVVOL.equals(volumeType) ||
    			 VolumeTypeEnum.NON_AOUVOL.equals(volumeType))) {
    		// AOU volume and looking for non-QSV and/or non-AOU volumes
    		return ret;
    	} else if ((dn.isAOUVol() == false && dn.isQSVvol() == false) &&
    			VolumeTypeEnum.AOUVOL_OR_QSVVOL.equals(volumeType)) {
    		// NORMAL volume and looking for only QSV/AOU volumes
    		return ret;
    	} else if (dn.isAOUVol() == false && VolumeTypeEnum.AOUVOL.equals(volumeType)) {
    		// NOT AOU volume and looking for only AOU volume
    		return ret;
    	} else if (dn.isQSVvol() == false && VolumeTypeEnum.QSVVOL.equals(volumeType)) {
    		// NOT QSV volume and looking for only QSV volume
    		return ret;
    	}

    	// A null assocProvider means the first constructor was used.
    	if (null == assocProvider) {
    		ret = returnInstanceItem(dn);
    	} else {
    		ret = returnAssocItem(dn);
    	}

        return ret;
    }
}
