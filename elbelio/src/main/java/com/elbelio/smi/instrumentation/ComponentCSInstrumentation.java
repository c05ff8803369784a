/*
 * Enumerates the association that links each storage system (GroupComponent) to its storage
 * processor systems (PartComponent). For every known device, the storage system path is generated
 * once and then paired with a path built from each CHA record read from that device, and the pairs
 * are emitted as association paths or instances. The two search-property methods translate one
 * end's Name key into the property used to look up the other end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ComponentCSInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Reference 1 is the storage system side and reference 2 the processor side; the cast to
	 * StorageSystemInstrumentation in enumerate depends on this order.
	 */
	protected ComponentCSInstrumentation() {
		super("HITACHI_ComponentCS", "HITACHI_StorageSystem", "GroupComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_StorageProcessorSystem", "PartComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"));
	}

	// Only enumerate is implemented here; it returns the entire contents of
	// the association.
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

		try {
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

			for (RMIObjectMapping device : devices) {
				CIMObjectPath opStorageSystem = ((StorageSystemInstrumentation) getReference1Instrumentation())
						.generateObjectPath(op, device.getRMIObject());

				CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
				// The callback accumulates this device's CHA records, requested with controller ID
				// -1, and getReturnValue hands back the collected list.
				CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, -1);
				LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
				callback = null;

				// poll removes each record as it is used, so the list is empty when the loop ends.
				for (CHAInfo chaInfo = chaInfoList.poll(); chaInfo != null; chaInfo = chaInfoList.poll()) {
					CIMObjectPath opStorageProcessorSystem = getReference2Instrumentation().generateObjectPath(op,
							chaInfo);
					if (isObjectPath) {
						iter.add(generateObjectPath(op, opStorageSystem,
								opStorageProcessorSystem));
					} else {
						iter.add(generateInstance(op, localOnly,
								includeClassOrigin, propertyList,
								opStorageSystem, opStorageProcessorSystem));
					}
				}

			}
		} catch (WBEMException we) {
			// WBEMExceptions are passed on unchanged, while other throwables are wrapped as
			// CIM_ERR_FAILED below; in both cases the iterator records the error and is closed.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

		if (null != iter) {
			iter.done();
		}
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		// The processor system path's Name key becomes the SystemName to match on the storage
		// system side; the cast assumes the key exists and holds a String.
		String name = (String) opRef2.getKey("Name").getValue();
		hTable.put("SystemName", name);
		return hTable;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		// In the other direction, the storage system's Name is matched against ElementName on the
		// processor side.
		String name = (String) opRef1.getKey("Name").getValue();
		hTable.put("ElementName", name);
		return hTable;
	}
}
