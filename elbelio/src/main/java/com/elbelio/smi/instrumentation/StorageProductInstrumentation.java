/*
 * Serves one CIM storage-product instance per managed device. enumerate walks the devices and
 * returns a reference, an object path or a full instance for each, and getInstance resolves a
 * single device from a path. Both build paths through generateObjectPath, which derives the five
 * keys from the device's model, serial and vendor. generateInstance reuses that path's keys and
 * adds descriptive properties, so a path and its instance always agree.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Reports one storage product per managed device. generateObjectPath and generateInstance take the
 * device's model, serial number and vendor, in that order. The InstanceID key is
 * "<serial>.<model>": the associations find the device from its field 0.
 */
public class StorageProductInstrumentation extends BaseInstrumentation {

	protected StorageProductInstrumentation() {
	}


	/**
	 * For each device, refInfo is checked before isObjectPath, so association requests always get
	 * references even when isObjectPath is set.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);

		try {
			for (RMIObjectMapping device : devices) {
				if (null != refInfo) {
					refInfo.addReference(iter, this.generateObjectPath(op, device.getModel(), device.getSerialNumber(), device.getVendor()));
				} else if (isObjectPath) {
					iter.add(this.generateObjectPath(op, device.getModel(), device.getSerialNumber(), device.getVendor()));
				} else {
					iter.add(this.generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getModel(), device.getSerialNumber(), device.getVendor()));
				}
			}
		} catch (Throwable th) {
			// Any failure on any device ends the whole enumeration and is reported as
			// CIM_ERR_FAILED, with the original throwable kept as its cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

			if (null != iter) {
				// The iterator is given the error and closed before the rethrow, so the finally
				// block sees it closed and does not call done().
				iter.setException(we);
				iter.close();
			}

			throw we;
		} finally {
			// done() runs only when the loop finished without closing the iterator.
			if (null != iter && ! iter.isClosed()) {
				iter.done();
			}
		}
	}


	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... args) throws Exception {
		// Building the path first also checks the argument types, so a bad argument throws there
		// rather than at the casts below.
		CIMObjectPath opInstance = this.generateObjectPath(op, args);
		String model = (String) args[0];
		String serial = (String) args[1];

		// The first five entries are the path's key properties. After them, the serial is repeated
		// as SKUNumber and the model as Caption, Description and ElementName.
		CIMProperty<?>[] props = new CIMProperty[] {
			opInstance.getKey("InstanceID"),
			opInstance.getKey("IdentifyingNumber"),
			opInstance.getKey("Name"),
			opInstance.getKey("Vendor"),
			opInstance.getKey("Version"),
			new CIMProperty<String>("SKUNumber", CIMDataType.STRING_T, serial, false),
			new CIMProperty<String>("Caption", CIMDataType.STRING_T, model, false),
			new CIMProperty<String>("Description", CIMDataType.STRING_T, model, false),
			new CIMProperty<String>("ElementName", CIMDataType.STRING_T, model, false)
		};

		return new CIMInstance(opInstance, (CIMProperty[]) props).filterProperties(propList);
	}


	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		// Rejects calls unless args are the model, the serial number and the vendor.
		ProviderLibs.validateVARArgs(new Class[] { String.class, String.class, String.class }, args, "HITACHI_StorageProduct");

		String model = (String) args[0];
		String serial = (String) args[1];
		String vendor = (String) args[2];

		// The Version key is always "0", as for HITACHI_DiskProduct.
		CIMProperty<?>[] keys = new CIMProperty[] {
			new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, serial + "." + model, true),
			new CIMProperty<String>("IdentifyingNumber", CIMDataType.STRING_T, serial, true),
			new CIMProperty<String>("Name", CIMDataType.STRING_T, model, true),
			new CIMProperty<String>("Vendor", CIMDataType.STRING_T, vendor, true),
			new CIMProperty<String>("Version", CIMDataType.STRING_T, "0", true)
		};

		// Only the class name and the keys come from this class; scheme, host, port, namespace and
		// schema are copied from op. For example, serial "12345" and model "VSP" give InstanceID
		// "12345.VSP".
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageProduct", keys, op.getXmlSchemaName());
	}


	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// The serial number is field 0 of the InstanceID.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID", ".", 0);

		// Errors from the device lookup above are outside this try, so they propagate without
		// being wrapped.
		try {
			// Rebuilding the path and comparing model paths rejects requests whose other keys
			// differ.
			if (op.equalsModelPath(this.generateObjectPath(op, device.getModel(), device.getSerialNumber(), device.getVendor()))) {
				return this.generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getModel(), device.getSerialNumber(), device.getVendor());
			}
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Reached when the rebuilt path differs from the request, which is reported as not found.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

}
