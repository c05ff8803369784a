/*
 * Serves the single primordial storage pool of each managed storage system as a CIM instance.
 * enumerate and getInstance resolve managed devices from the request path and pass each device's
 * cache object to generateInstance. generateInstance builds the key through generateObjectPath and
 * sizes the pool through getTotalManagedSpace. extrinsic_getSupportedSizes reports the free space
 * of array groups that are not visible. processIndicationFilter starts or stops one background
 * thread, shared by all instances through a static field, that watches for changes in total
 * managed space.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PGInfo;
import com.elbelio.smi.common.PrimordialPoolIndicationThread;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

/**
 * Refer to <code>StoragePoolInstrumentation</code> for more information.
 */
public class StoragePoolPrimordialInstrumentation extends StoragePoolInstrumentation
{
	/**
	 * Holds the one change-watch thread for the whole class, or null when none runs; it is read
	 * and replaced only under the class lock in startModifyCheck and stopModifyCheck.
	 */
	private static PrimordialPoolIndicationThread mIndThread = null;

	/**
	 * Emits one pool per managed device matched by InstanceID and expectedValues. When refInfo is
	 * given, the path is recorded as a reference; otherwise a bare path or a full instance goes to
	 * iter, depending on isObjectPath. refInfo takes precedence over isObjectPath.
	 */
	@Override
	public void enumerate
	(
		CustomCloseableIterator<?> iter,
		CIMObjectPath op,
		boolean localOnly,
		boolean includeClassOrigin,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath,
		Hashtable<String, Object> expectedValues,
		ReferenceInfo refInfo
	)
	throws WBEMException
	{
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices
		(
			op,
			"InstanceID",
			expectedValues
		);
		try
		{
			for(RMIObjectMapping device:devices)
			{
				if(null != refInfo)
				{
					refInfo.addReference
					(
						iter,
						generateObjectPath(op, device.getRMIObject())
					);
				}
				else if(isObjectPath)
				{
					iter.add(generateObjectPath(op, device.getRMIObject()));
				}
				else
				{
					iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject()));
				}
			}
			if(null != iter)
			{
				iter.done();
			}
		}
		catch(WBEMException we)
		{
			// On failure the error is attached to the iterator and the iterator is closed before
			// rethrowing, so the consumer of iter receives the same error as the caller.
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch(Throwable th)
		{
			// Any non-WBEM failure is wrapped as CIM_ERR_FAILED, with the original cause kept.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Fills pOutArgs[0] with one Sizes entry per array group that is not visible, so pOutArgs must
	 * have at least one slot. The returned value is always zero; failures surface only as
	 * exceptions.
	 */
	@Override
	protected Object extrinsic_getSupportedSizes
	(
		CIMObjectPath	pOp,
		CIMArgument<?>[]		pOutArgs
	)
	throws WBEMException
	{
		UnsignedInteger32	ret							= ProviderConstants.UINT32_ZED;

		// The device lookup sits outside the try, so its exceptions reach the caller unwrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "InstanceID");
		try
		{
			ArrayList<UnsignedInteger64>	sizes		= new ArrayList<UnsignedInteger64>();
			CommonClassAsList<ChassisArrayGroup>	callback	= new CommonClassAsList<ChassisArrayGroup>();
			ChassisArrayGroup.getChassisArrayGroup
			(
				device.getRMIObject(),
				callback,
				false
			);
			LinkedList<ChassisArrayGroup>	cags = callback.getReturnValue();
			callback						= null;
			ChassisArrayGroup				cag	= null;
			while((cag = cags.poll()) != null)
			{
				// Only array groups that are not visible contribute; visible groups add no entry
				// at all.
				if(!cag.isVisible())
				{
					long	bytes		= 0;
					ArrayList<UnsignedInteger64>
											tSizes		= cag.getContainedFreeSpaces();
					for(UnsignedInteger64 tSize:tSizes)
					{
						// Each free extent is multiplied by the group's block size and the sum is
						// scaled by 1024. With block size 512 and free extents 10 and 20, bytes is
						// (5120 + 10240) * 1024 = 15,728,640.
						long size		= tSize.longValue() * cag.getBlockSize().longValue();
						bytes			+= size * 1024;
					}
						// A group with no free extents still adds an entry of zero.
						sizes.add
						(
							new UnsignedInteger64
							(
								BigInteger.valueOf(bytes)
							)
						);
				}
			}
			pOutArgs[0] = new CIMArgument<UnsignedInteger64[]>
			(
				"Sizes",
				CIMDataType.UINT64_ARRAY_T,
				sizes.toArray(new UnsignedInteger64[sizes.size()])
			);
		}
		catch(WBEMException we)
		{
			throw we;
		}
		catch(Throwable t)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}

		return ret;
	}

	/**
	 * Builds the pool instance from an RMIObjectCache in o[0]. PoolID repeats the InstanceID key,
	 * TotalManagedSpace is computed from the device's PGInfo records, and RemainingManagedSpace is
	 * fixed at zero. Any failure, including a wrong type in o, becomes CIM_ERR_FAILED.
	 */
	@Override
	public CIMInstance generateInstance
	(
		CIMObjectPath op,
		boolean localOnly,
		boolean includeClassOrigin,
		String[] propList,
		Object... o
	)
	throws WBEMException
	{
		try
		{
			CIMObjectPath		retOP		= generateObjectPath(op, o);
			RMIObjectCache		rmiObj 		= (RMIObjectCache)o[0];
			String				SPCAG		= ProviderLibs.getEndString("HITACHI_StoragePoolPrimordial", '_');
			UnsignedInteger64	totalManagedSpace = getTotalManagedSpace(rmiObj.getSMISMappingContainer());
			// keys[0] is the InstanceID key, the only key generateObjectPath creates.
			CIMProperty<?>[] keys	= retOP.getKeys();

			CIMProperty<?>[] props	=
			{
				keys[0],
				new CIMProperty<String>("Name", CIMDataType.STRING_T, SPCAG, false),
				new CIMProperty<UnsignedInteger16>("ConsistsOf", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
				new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.valueOf(true), false),
				new CIMProperty<UnsignedInteger64>("TotalManagedSpace", CIMDataType.UINT64_T, totalManagedSpace, false),
				new CIMProperty<UnsignedInteger64>("RemainingManagedSpace", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
				new CIMProperty<String>("PoolID", CIMDataType.STRING_T, (String)keys[0].getValue(), false),
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue())}, false),
				new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false),
				new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, SPCAG, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, SPCAG, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, SPCAG, false)
			};

			return new CIMInstance(retOP, props).filterProperties(propList);
		}
		catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * Checks that o holds an RMIObjectCache, then keys the pool by an InstanceID of the storage
	 * system name plus ".Primordial"; for a system named ARR the key is ARR.Primordial. Scheme,
	 * host, port, namespace and schema name are copied from op.
	 */
	@Override
	public CIMObjectPath generateObjectPath
	(
		CIMObjectPath	op,
		Object			... o
	)
	throws Exception
	{
		ProviderLibs.validateVARArgs(new Class<?>[]{RMIObjectCache.class}, o, "HITACHI_StoragePoolPrimordial");
		RMIObjectCache rmiObj = (RMIObjectCache)o[0];

		StringBuffer keyValue = new StringBuffer(rmiObj.getSMISMappingContainer().getStorageSystemName());
		keyValue.append(".");
		keyValue.append("Primordial");

		CIMProperty<?>[] keys =
		{
			new CIMProperty<String>
			(
				"InstanceID",
				CIMDataType.STRING_T,
				keyValue.toString(),
				true
			)
		};
		return new CIMObjectPath
		(
			op.getScheme(),
			op.getHost(),
			op.getPort(),
			op.getNamespace(),
			"HITACHI_StoragePoolPrimordial",
			keys,
			op.getXmlSchemaName()
		);
	}

	/**
	 * Returns the instance only when the InstanceID key splits into a name equal to the resolved
	 * device's storage system name and a tail of exactly Primordial. A missing key or any mismatch
	 * falls through to CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance
	(
		CIMObjectPath op,
		boolean localOnly,
		boolean includeClassOrigin,
		String[] propertyList
	)
	throws WBEMException
	{
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try
		{
			CIMProperty<?> cpInstID = op.getKey("InstanceID");
			if(null != cpInstID)
			{
				String	ssName	=
					ProviderLibs.getAllButEndString
					(
						(String)cpInstID.getValue(),
						ProviderConstants.ID_SEPERATOR_AS_CHAR
					);
				String	primordial	=
					ProviderLibs.getEndString
					(
						(String)cpInstID.getValue(),
						ProviderConstants.ID_SEPERATOR_AS_CHAR
					);
				if(null != ssName && ssName.equals(device.getStorageSystemName()) && "Primordial".equals(primordial))
				{
					return generateInstance
					(
						op,
						localOnly,
						includeClassOrigin,
						propertyList,
						device.getRMIObject()
					);
				}
			}
		}
		catch(WBEMException we)
		{
			// NOT_FOUND and FAILED pass through unchanged; any other WBEM error code is rewrapped
			// as CIM_ERR_FAILED.
			if(WBEMException.CIM_ERR_NOT_FOUND != we.getID() && WBEMException.CIM_ERR_FAILED != we.getID())
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, we.toString(), null, we);
			}
			else
			{
				throw we;
			}
		}
		catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Sums, over every PGInfo record of the device, the LPDEV size times 512 times the SPDEV
	 * count, in long arithmetic; an empty list yields zero.
	 */
	@Override
	public UnsignedInteger64 getTotalManagedSpace(RMIObjectMapping device)
	throws	RemoteException,
			SANRmiException,
			WBEMException
	{
		long result = 0;

		CommonClassAsList<PGInfo> callback = new CommonClassAsList<PGInfo>();
		PGInfo.getPGInfos(device.getRMIObject(), callback);
		LinkedList<PGInfo> details = callback.getReturnValue();
		callback = null;
		PGInfo detail = details.poll();
		while(detail != null)
		{
			// For example, an LPDEV size of 1000 with 4 SPDEVs gives 1000 * 512 * 4 = 2,048,000.
			long pgSize = detail.getLPDEVSize() * 512L * detail.getSPDEVCount();
			result += pgSize;

			detail = details.poll();
		}

		return new UnsignedInteger64(BigInteger.valueOf(result));
	}

	/**
	 * Only the one TotalManagedSpace modification query, compared ignoring case, starts or stops
	 * the watch thread; any other query is ignored.
	 */
	@Override
	public void processIndicationFilter
	(
		String query,
		boolean startListening
	)
	{
		// check for supported queries
		if("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace".equalsIgnoreCase(query))
		{
			if(startListening)
			{
				startModifyCheck();
			}
			else
			{
				stopModifyCheck();
			}
		}
	}

	/**
	 * The method lock alone guards only this instance, while mIndThread is static, so the class
	 * lock is what keeps two instances from each starting a thread. A failure to create or start
	 * the thread is logged and not rethrown.
	 */
	private synchronized void startModifyCheck()
	{
		synchronized(StoragePoolPrimordialInstrumentation.class)
		{
		if(mIndThread == null)
		{
			try
			{
				mIndThread = new PrimordialPoolIndicationThread(this, mHandle, "HITACHI_StoragePoolPrimordial");
				mIndThread.start();
				setListen4InstMod(true);
			}
			catch(Throwable we)
			{
				mLogger.log
				(
					Level.SEVERE,
					"Encountered exception(" + we + ") trying to setup modify instance for " + "HITACHI_StoragePoolPrimordial",
					we
				);
			}
		}
		}
	}

	/**
	 * Asks the running thread to stop and clears the field, so a later startModifyCheck can create
	 * a fresh thread. Does nothing when no thread runs.
	 */
	private synchronized void stopModifyCheck()
	{
		// stop checking
		synchronized(StoragePoolPrimordialInstrumentation.class)
		{
		if(mIndThread != null)
		{
			mIndThread.stopThread();
			mIndThread = null;
		}
		}
	}
}
