package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Associates the block statistics service (ManagedElement) with its capabilities (Capabilities).
 * Both ends are one instance per storage system.
 */
public class ElementCapabilitiesBlockStatisticsInstrumentation extends BaseAssocInstrumentation
{
	protected ElementCapabilitiesBlockStatisticsInstrumentation()
	{
		super("HITACHI_ElementCapabilitiesBlockStatistics",
		"HITACHI_BlockStatisticsService",
		"ManagedElement",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsServiceInstrumentation"),
		"HITACHI_BlockStatisticsCapabilities",
		"Capabilities",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsCapabilitiesInstrumentation"));
	}

	/**
	 * One pair per managed device, both ends built from that device: the two ends' enumerates
	 * read no search properties, so the inherited enumerate would pair every service with every
	 * device's capabilities.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
		String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
		Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		try
		{
			for (RMIObjectMapping device : RMIObjectMapping.getAllRMIObjectMappings())
			{
				CIMObjectPath opService = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				CIMObjectPath opCapabilities = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
				if (isObjectPath)
					iter.add(generateObjectPath(op, opService, opCapabilities));
				else
					iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, opService, opCapabilities));
			}
			iter.done();
		}
		catch (WBEMException we)
		{
			iter.setException(we);
			iter.close();
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			iter.setException(we);
			iter.close();
			throw we;
		}
	}
}
