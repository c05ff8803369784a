/*
 * Turns each managed storage system into one CIM cache-memory element, emitted as an object path,
 * an association reference or a full instance. enumerate walks the devices chosen for the request,
 * and getInstance resolves one device from the path's SystemName; both build the element with
 * generateInstance, which takes its keys from generateObjectPath and the device's RMIObjectCache.
 * Because DeviceID is the constant name, paths for different storage systems differ only in
 * SystemName. Failures are wrapped as CIM_ERR_FAILED and, when an iterator is given, recorded on
 * it and the iterator is closed before rethrowing.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DKStatusInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DISKgetDKCStatusInfo;

public class CacheMemoryInstrumentation extends BaseInstrumentation {
    /**
     * Used as the DeviceID key and as the Name property, so changing it changes every generated
     * path, and older paths would then fail the comparison in getInstance.
     */
    public static final String CV_NAME = "DKC Cache Memory";

    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
	    CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
	    String[] propertyList, String filterQueryLanguage,
	    String filterQuery, boolean continueOnError, boolean isObjectPath,
	    Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
	    throws WBEMException {

	// ProviderLibs chooses the candidate devices using the SystemName key and expectedValues; the
	// loop below emits one result for each device returned.
	List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,
		"SystemName", expectedValues);

	try {
	    for (RMIObjectMapping device : devices) {
		// A reference request takes precedence over isObjectPath: when refInfo is set, each path
		// is handed to it rather than added to the iterator directly.
		if (null != refInfo) {
		    CIMObjectPath retOP = generateObjectPath(op,
			    device.getRMIObject());
		    refInfo.addReference(iter, retOP);
		} else if (isObjectPath) {
		    CIMObjectPath retOP = generateObjectPath(op,
			    device.getRMIObject());
		    iter.add(retOP);
		} else {
		    CIMInstance ci = generateInstance(op, localOnly,
			    includeClassOrigin, propertyList,
			    device.getRMIObject());
		    iter.add(ci);
		}
	    }

	} catch (Throwable th) {
	    // Any failure, checked or not, becomes CIM_ERR_FAILED with the cause attached; the
	    // iterator receives the exception and is closed, and done below is never reached.
	    WBEMException we = new WBEMException(
		    WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	    if (null != iter) {
		iter.setException(we);
		iter.close();
	    }
	    throw we;
	}

	// Only reached when every device was processed; done marks normal completion, whereas close is
	// used after an error.
	if (null != iter) {
	    iter.done();
	}
    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath op,
	    boolean localOnly, boolean includeClassOrigin,
	    String[] propList, Object... o) throws Exception {

	CIMObjectPath opInstance = generateObjectPath(op, o);
	RMIObjectCache rmiObj = (RMIObjectCache) o[0];
	String cvCacheMemoryName = CV_NAME;
	UnsignedInteger16 cvStatus = null;
	String[] cvDescription = new String[1];
	// The hardware cache status code is read from the DKC status info fetched for this device's
	// cache object.
	DKStatusInfo dkInf = DKStatusInfo.getDKStatusInfo(rmiObj);
	Robj_interface_DISKgetDKCStatusInfo info = dkInf.getDKCStatusInfo();
	int status = info.getNDKCHWCache();

	// Device codes are remapped to OperationalStatus values with matching description text: for
	// example, code 2 becomes 6 and code 4 stays 4. Codes outside 1 to 5 match no case, so
	// cvStatus and cvDescription[0] both stay null.
	switch (status) {
	case 1:
	    cvStatus = ProviderConstants.UINT16_TWO;
	    cvDescription[0] = ProviderConstants.getOpStatusDescription(2);
	    break;
	case 2:
	    cvStatus = ProviderConstants.UINT16_SIX;
	    cvDescription[0] = ProviderConstants.getOpStatusDescription(6);
	    break;
	case 3:
	    cvStatus = ProviderConstants.UINT16_FIVE;
	    cvDescription[0] = ProviderConstants.getOpStatusDescription(5);
	    break;
	case 4:
	    cvStatus = ProviderConstants.UINT16_FOUR;
	    cvDescription[0] = ProviderConstants.getOpStatusDescription(4);
	    break;
	case 5:
	    cvStatus = ProviderConstants.UINT16_ELEVEN;
	    cvDescription[0] = ProviderConstants.getOpStatusDescription(11);
	    break;

	}

	// The four keys are taken from opInstance, so the instance's keys match the path built by
	// generateObjectPath; apart from OperationalStatus and StatusDescriptions, every other
	// property has a fixed value.
	CIMProperty<?>[] props = {
		opInstance.getKey("SystemName"),
		opInstance.getKey("SystemCreationClassName"),
		opInstance.getKey("CreationClassName"),
		opInstance.getKey("DeviceID"),
		new CIMProperty<UnsignedInteger64>("BlockSize",
			CIMDataType.UINT64_T, ProviderConstants.UINT64_ONE, false),
		new CIMProperty<UnsignedInteger64>("NumberOfBlocks",
			CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
		new CIMProperty<UnsignedInteger64>("ConsumableBlocks",
			CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
		new CIMProperty<UnsignedInteger16[]>(
			"ExtentStatus",
			CIMDataType.UINT16_ARRAY_T,
			new UnsignedInteger16[] { ProviderConstants.UINT16_SIX },
			false),
		new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T,
			Boolean.FALSE, false),
		new CIMProperty<String>("Name", CIMDataType.STRING_T,
			cvCacheMemoryName, false),
		new CIMProperty<UnsignedInteger16>("EnabledState",
			CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE,
			false),
		new CIMProperty<UnsignedInteger16>("RequestedState",
			CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
		new CIMProperty<UnsignedInteger16>("EnabledDefault",
			CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO,
			false),
		new CIMProperty<UnsignedInteger16[]>("OperationalStatus",
			CIMDataType.UINT16_ARRAY_T,
			new UnsignedInteger16[] { cvStatus }, false),
		new CIMProperty<String[]>("StatusDescriptions",
			CIMDataType.STRING_ARRAY_T, cvDescription, false),
		new CIMProperty<UnsignedInteger16>("HealthState",
			CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE,
			false),
		new CIMProperty<String>("Caption", CIMDataType.STRING_T,
			"DKC Cache Memory", false),
		new CIMProperty<String>("Description", CIMDataType.STRING_T,
			"DKC Cache Memory", false),
		new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
			"DKC Cache Memory", false),
                  new CIMProperty<String[]>("ExtentDiscriminator",
                                  CIMDataType.STRING_ARRAY_T,
					new String[] { "HITACHI:CacheMemory" }, false)

	};

	// All properties are built first and then trimmed to propList by filterProperties.
	return new CIMInstance(opInstance, props).filterProperties(propList);
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
	    throws Exception {
	// Checks that the varargs hold the expected RMIObjectCache before o[0] is cast below;
	// generateInstance calls this method first, so it relies on this check too.
	ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class },
		o, "HITACHI_CacheMemory");
	RMIObjectCache rmiObj = (RMIObjectCache) o[0];
	CIMProperty<?>[] keys = {
		new CIMProperty<String>("DeviceID", CIMDataType.STRING_T,
			CV_NAME, true),
		new CIMProperty<String>("CreationClassName",
			CIMDataType.STRING_T, "HITACHI_CacheMemory", true),
		new CIMProperty<String>("SystemName", CIMDataType.STRING_T,
			rmiObj.getSMISMappingContainer().getStorageSystemName(),
			true),
		new CIMProperty<String>("SystemCreationClassName",
			CIMDataType.STRING_T, "HITACHI_StorageSystem", true) };
	// Scheme, host, port, namespace and schema name are carried over from the request path, so
	// only the class name and keys differ from it.
	return new CIMObjectPath(op.getScheme(), op.getHost(),
		op.getPort(), op.getNamespace(),
		"HITACHI_CacheMemory", keys, op.getXmlSchemaName());
    }

    @Override
    public CIMInstance getInstance(final CIMObjectPath op,
	    boolean localOnly, boolean includeClassOrigin,
	    String[] propertyList) throws WBEMException {
	// The device is located from the SystemName key alone; the other keys are checked afterwards
	// against the generated instance.
	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
		op, "SystemName");
	try {
	    CIMInstance ci = generateInstance(op, localOnly,
		    includeClassOrigin, propertyList, device.getRMIObject());
	    // A path whose class or other keys differ from the generated ones, such as a DeviceID
	    // other than CV_NAME, fails this comparison and falls through to CIM_ERR_NOT_FOUND.
	    if (op.equalsModelPath(ci.getObjectPath()))
		return ci;
	} catch (Throwable th) {
	    throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
		    .toString(), null, th);
	}
	// Thrown outside the try block, so a mismatched path surfaces as CIM_ERR_NOT_FOUND and is not
	// rewrapped as CIM_ERR_FAILED.
	throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op
		.toString());
    }
}
