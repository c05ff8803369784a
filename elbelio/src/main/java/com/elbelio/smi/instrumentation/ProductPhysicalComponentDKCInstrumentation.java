/*
 * Serves the association between a storage product (reference 1, GroupComponent) and its DKC
 * chassis (reference 2, PartComponent). assocEnumerate and refEnumerate branch on which end the
 * given object is. From the product end, they delegate to the chassis instrumentation's enumerate,
 * narrowed by getReference2SearchProperties. From the chassis end, they rebuild the product from
 * the managed device found by the chassis's Tag key. enumerate repeats the product-end path for
 * every known device, each into its own iterator, and then merges the results into the caller's
 * iterator. On success each method leaves iter marked done, directly or through the delegate; on
 * failure it records the exception, closes iter and rethrows a WBEMException.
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
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ProductPhysicalComponentDKCInstrumentation extends BaseAssocInstrumentation {
	protected ProductPhysicalComponentDKCInstrumentation() {
		super("HITACHI_ProductPhysicalComponentDKC",
				"HITACHI_StorageProduct",
				"GroupComponent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProductInstrumentation"),
				"HITACHI_DKCChassis",
				"PartComponent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCChassisInstrumentation"));
	}


	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			boolean needToCloseIter = true;

			// A missing or different association name adds nothing, and the iterator is simply
			// marked done, giving an empty result.
			if (null != assocName && "HITACHI_ProductPhysicalComponentDKC".equalsIgnoreCase(assocName.getObjectName())) {
				// The product end matches only when role and resultRole are absent or name the
				// opposite ends in the right order; a mismatch also gives an empty result.
				if (objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName()) && (null == role || role.equalsIgnoreCase("GroupComponent")) && (null == resultRole || resultRole.equalsIgnoreCase("PartComponent"))) {
					if (this.getReference1Instrumentation().instanceExists(objectName)) {
						// refInfo is null here, so the chassis instrumentation adds chassis paths
						// or instances straight into the caller's iterator.
						this.getReference2Instrumentation().enumerate(iter, objectName, false, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, getReference2SearchProperties(objectName), null);
						// The delegate has been handed iter, so done() is not called again below.
						needToCloseIter = false;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()) && (null == role || role.equalsIgnoreCase("PartComponent")) && (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent"))) {
					if (this.getReference2Instrumentation().instanceExists(objectName)) {
						// The product is rebuilt from the device that the chassis's Tag key points
						// to, using its model, serial number and vendor in that order.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");

						if (isObjectPath) {
							iter.add(this.getReference1Instrumentation().generateObjectPath(objectName, device.getModel(), device.getSerialNumber(), device.getVendor()));
						} else {
							iter.add(this.getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getModel(), device.getSerialNumber(), device.getVendor()));
						}
					}
				}
			}

			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch(WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}


	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// Every known device is visited; neither op nor expectedValues narrows this list.
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

			// Each device gets its own iterator so that its results can be gathered separately
			// before they are merged.
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices) {
				CustomCloseableIterator<?> deviceIter;
				if (isObjectPath) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				CIMObjectPath opStorageProduct = this.getReference1Instrumentation().generateObjectPath(op, device.getModel(), device.getSerialNumber(), device.getVendor());
				// Keyless chassis path, narrowed to this device by the search properties. Pairing each
				// chassis with this device's product is carried by newRefInfo.
				CIMObjectPath opDKC = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_DKCChassis", null);
				ReferenceInfo newRefInfo = new ReferenceInfo(opStorageProduct, null, "GroupComponent", "PartComponent", localOnly, includeClassOrigin, propertyList, isObjectPath, this);

				// The chassis side is always asked for paths with an empty property list; the
				// caller's localOnly, property list and isObjectPath travel in newRefInfo instead,
				// together with this association.
				this.getReference2Instrumentation().enumerate(deviceIter, opDKC, false, true, new String[0], null, null, continueOnError, true, getReference2SearchProperties(opStorageProduct), newRefInfo);
			}
			// Merges every per-device iterator into iter; done() is then called only if the merge
			// has not closed iter.
			ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		} catch(WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}


	/**
	 * The chassis of the array whose serial number is the product's IdentifyingNumber.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opStorageProduct) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpID = opStorageProduct.getKey("IdentifyingNumber");
		if (null != cpID && null != cpID.getValue()) {
			// For example, an IdentifyingNumber of 53001 yields SystemName mapped to
			// "SystemName.53001". A missing key or a null value leaves the table empty.
			ret.put("SystemName", "SystemName." + cpID.getValue());
		}
		return ret;
	}


	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			boolean needToCloseIter = true;

			if (null != assocName && "HITACHI_ProductPhysicalComponentDKC".equalsIgnoreCase(assocName.getObjectName())) {
				// Unlike assocEnumerate, only role is checked, because references return the
				// association objects themselves rather than the far end.
				if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageProduct") && (null == role || role.equalsIgnoreCase("GroupComponent"))) {
					if (this.getReference1Instrumentation().instanceExists(objectName)) {
						CIMObjectPath opDKC = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), "HITACHI_DKCChassis", null);
						// A copy of the caller's path under the fixed product class name, keeping
						// its keys and schema name; it becomes the fixed end carried in
						// newRefInfo.
						CIMObjectPath opObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), "HITACHI_StorageProduct", objectName.getKeys(), objectName.getXmlSchemaName());
						ReferenceInfo newRefInfo = new ReferenceInfo(opObjectName, null, "GroupComponent", "PartComponent", false, includeClassOrigin, propertyList, isObjectPath, this);

						// iter is passed to the delegate, so the association references for each
						// matching chassis are produced through newRefInfo rather than added here.
						this.getReference2Instrumentation().enumerate(iter, opDKC, false, true, new String[0], null, null, continueOnError, true, getReference2SearchProperties(objectName), newRefInfo);
						needToCloseIter = false;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_DKCChassis") && (null == role || role.equalsIgnoreCase("PartComponent"))) {
					if (this.getReference2Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
						CIMObjectPath opStorageProduct = this.getReference1Instrumentation().generateObjectPath(objectName, device.getModel(), device.getSerialNumber(), device.getVendor());
						// Re-created with the fixed chassis class name and the caller's keys, so
						// that the association's PartComponent reference carries that class name.
						CIMObjectPath opDKCChassis = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), "HITACHI_DKCChassis", objectName.getKeys(), objectName.getXmlSchemaName());

						if (isObjectPath) {
							// The association path or instance is built from both ends, with the
							// product first, matching the GroupComponent and PartComponent order.
							iter.add(this.generateObjectPath(objectName, opStorageProduct, opDKCChassis));
						} else {
							iter.add(this.generateInstance(objectName, false, includeClassOrigin, propertyList, opStorageProduct, opDKCChassis));
						}
					}
				}
			}

			// Reached with needToCloseIter still true when nothing matched or only the chassis
			// branch ran, so done() ends the result here.
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch(WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

}
