package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.GeneratedStorageSettingsIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Provider for HITACHI_GeneratedThinProvisioningPoolSetting: the settings CreateSetting makes
 * from a HITACHI_StorageCapabilitiesOfThinProvisioningPool, kept by GeneratedStorageSettingsIMPL
 * with its thin settings. Instances are built, looked up, changed and removed by their single
 * InstanceID key as in {@link GeneratedStorageSettingInstrumentation}; only the class name and the
 * set of settings enumerated differ.
 */
public class GeneratedThinProvisioningPoolSettingInstrumentation extends GeneratedStorageSettingInstrumentation {

	private static final String CCN_NAME = "HITACHI_GeneratedThinProvisioningPoolSetting";

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {"InstanceID", "SystemName"});

			// -1 returns the settings of every pool. An expected InstanceID is that of the thin
			// pool capabilities ("VSP.12345.3"), whose last part is the pool ID the setting was
			// generated from.
			int poolID = -1;
			if (null != expectedValues) {
				// With expected values present, exactly one device must match.
				if (1 != devices.size()) {
					throw new WBEMException("Can not get managed device: " + expectedValues);
				}
				String expInstID = (String)expectedValues.get("InstanceID");
				if (null != expInstID) {
					poolID = Integer.parseInt(ProviderLibs.getEndString(expInstID, ProviderConstants.ID_SEPERATOR_AS_CHAR));
				}
			}

			for (RMIObjectMapping device : devices) {
				Iterable<GeneratedStorageSettingsIMPL> insts = GeneratedStorageSettingsIMPL.getGeneratedThinStorageSettings(device.getSerialNumber());

				for (GeneratedStorageSettingsIMPL inst : insts) {
					// Leaving here skips the done() call below.
					if (iter.isClosed()) {
						return;
					}
					// For thin settings the array group holds the pool ID.
					if ((-1 == poolID) || (poolID == inst.getArrayGroup())) {
						if (null != refInfo) {
							refInfo.addReference(iter, generateObjectPath(op, inst));
						} else if (isObjectPath) {
							iter.add(generateObjectPath(op, inst));
						} else {
							iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, inst));
						}
					}
				}
			}
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// A pool ID that is not a number ends here as CIM_ERR_FAILED.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * The instance is the one of {@link GeneratedStorageSettingInstrumentation}, built on the path
	 * below; the thin settings carry ThinProvisionedPoolType and ThinProvisionedInitialReserve.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {

		ProviderLibs.validateVARArgs(new Class[] {GeneratedStorageSettingsIMPL.class}, args, CCN_NAME);

		GeneratedStorageSettingsIMPL setting = (GeneratedStorageSettingsIMPL)args[0];

		// InstanceID is the only key, so it alone identifies the setting.
		CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, setting.getInstanceID(), true), };

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				CCN_NAME, keys, op.getXmlSchemaName());
	}
}
