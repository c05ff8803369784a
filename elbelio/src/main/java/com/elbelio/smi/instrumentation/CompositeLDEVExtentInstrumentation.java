package com.elbelio.smi.instrumentation;

import java.util.ArrayList;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Instrumentation for HITACHI_CompositeLDEVExtent: one extent per device number, keyed like the
 * LDEV extent (CreationClassName, SystemCreationClassName, SystemName, DeviceID) and built by it,
 * under its own class name. The associations pair it with the component LDEV extents, with the
 * volume of the same device number and with the pools that contain it.
 */
public class CompositeLDEVExtentInstrumentation extends LDEVExtentInstrumentation
{
	private static final String CCN = "HITACHI_CompositeLDEVExtent";

	@Override
	protected String getCCN() {
		return CCN;
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o) throws Exception
	{
		CIMInstance ci = super.generateInstance(p, localOnly, includeClassOrigin, propList, o);
		CIMProperty<?> elName = ci.getProperty("ElementName");
		if (null == elName) {
			return ci;
		}
		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		for (CIMProperty<?> prop : ci.getProperties()) {
			props.add(prop == elName ? new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
					"Composite" + elName.getValue(), false) : prop);
		}
		return new CIMInstance(ci.getObjectPath(), props.toArray(new CIMProperty<?>[props.size()]));
	}
}
