/*
 * Presents each CHAInfo record of the managed storage systems as a CIM storage processor card,
 * keyed by CreationClassName and a Tag made of the storage system name and controller ID.
 * enumerate and getInstance look up CHAInfo records per device and turn them into paths or
 * instances through generateObjectPath and generateInstance. As a cache update listener, it turns
 * added, deleted and modified records into creation, deletion and modification indications
 * delivered through mHandle, but only while listening is on. processIndicationFilter switches
 * listening for three supported queries and registers or unregisters this object with CacheUpdater
 * when the state changes.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Refer to <code>BaseInstrumentation</code> for more information.
 */
public class StorageProcessorCardInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier
{
	/**
	 * Called when a CHAInfo is added to the cache. Builds an instance in the server's
	 * implementation namespace and delivers it wrapped as a creation indication. Every Throwable
	 * is logged and swallowed, so no exception propagates back to the caller.
	 */
	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj)
	{
		if(isListening())
		{
			try
			{
				// Scheme, port and keys are left null because generateInstance builds its own keys
				// and only copies these parts of the path.
				CIMObjectPath op		=
					new CIMObjectPath
					(
						null,
						JServerProperties.getServerHost(),
						null,
						ProviderLibs.getImplementationNamespace(),
						"HITACHI_StorageProcessorCard",
						null,
						"http://schemas.vendor.example/wbem/wsman/1/vsp"
					);
				CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);
				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			}
			catch(Throwable t)
			{
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageProcessorCard added indication instance", t);	
			}
		}
	}

	/**
	 * Follows the same steps as cacheItemAdded, rendering the removed record as it was and
	 * wrapping it as a deletion indication.
	 */
	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj)
	{
		if(isListening())
		{
			try
			{
				CIMObjectPath op		=
					new CIMObjectPath
					(
						null,
						JServerProperties.getServerHost(),
						null,
						ProviderLibs.getImplementationNamespace(),
						"HITACHI_StorageProcessorCard",
						null,
						"http://schemas.vendor.example/wbem/wsman/1/vsp"
					);
				CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);
				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			}
			catch(Throwable t)
			{
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageProcessorCard deleted indication instance", t);	
			}
		}
	}

	/**
	 * pObj carries the old state. It becomes the previous instance with localOnly false, and the
	 * current record is then fetched by controller ID from the device named by its serial number.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj)
	{
		if(isListening())
		{
			try
			{
				CIMObjectPath op		=
					new CIMObjectPath
					(
						null,
						JServerProperties.getServerHost(),
						null,
						ProviderLibs.getImplementationNamespace(),
						"HITACHI_StorageProcessorCard",
						null,
						"http://schemas.vendor.example/wbem/wsman/1/vsp"
					);
				
				CIMInstance		prevInstance	= generateInstance(op, false, true, null, pObj);
				CHAInfo			cha				= (CHAInfo)pObj;
				RMIObjectMapping device			= RMIObjectMapping.getRMIObjectMapping(cha.getSerialNumber());
				CHAInfo newCHA					= CHAInfo.find(cha.getCtrID(), device.getRMIObject());
				// If the controller is no longer found, no indication is sent and the miss is only
				// logged.
				if(newCHA != null)
				{
					CIMInstance		sourceInstance	= generateInstance(op, true, true, null, newCHA);
					IndicationHelper helper			= new IndicationHelper(mHandle);
					CIMInstance		indication		= helper.createInstModificationInstance(sourceInstance, prevInstance);
					mHandle.deliverEvent(indication, null);
				}
				else
				{
					mLogger.severe("Unable to find a HITACHI_StorageProcessorCardthat that has Control ID: " + cha.getCtrID());
				}
			}
			catch(Throwable t)
			{
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageProcessorCard modified indication instance", t);	
			}
		}
	}

	/**
	 * Lists the CHAInfo records of each managed device matched on Tag and SystemName. Each record
	 * is emitted as a reference, a path or an instance, with refInfo taking precedence over
	 * isObjectPath.
	 */
	@Override
	public void enumerate
	(
		CustomCloseableIterator<?>	iter,
		CIMObjectPath				op,
		boolean						localOnly,
		boolean						includeClassOrigin,
		String[]					propertyList,
		String						filterQueryLanguage,
		String						filterQuery,
		boolean						continueOnError,
		boolean						isObjectPath,
		Hashtable<String, Object>	expectedValues,
		ReferenceInfo				refInfo
	)
	throws WBEMException
	{
		try
		{
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices
			(
				op,
				"Tag",
				expectedValues,
				new String[]{"Tag", "SystemName"}
			);

			// Stays -1 unless expectedValues carries a Tag whose tail parses as an integer; the
			// value is passed on as the controller ID filter.
			int expCtrID = -1;
			// Expected values must narrow the request to exactly one device; any other count fails
			// the whole enumeration.
			if(null != expectedValues)
			{
				/* Shouldn't have the wrong number of devices but just in case. */
				if(1 != devices.size())
				{
					throw new WBEMException
					(
						WBEMException.CIM_ERR_FAILED,
						"StorageProcessorSystem: invalid number of devices " + devices.size() + " expectedVals: " + expectedValues
					);
				}

				String expTag	=
					null != expectedValues ? (String)expectedValues.get("Tag") : null;
				if(null != expTag)
				{
					try
					{
						// The Tag's tail after ProviderConstants.ID_SEPERATOR_AS_CHAR must parse
						// as an integer. A non-numeric tail fails with CIM_ERR_FAILED rather than
						// returning nothing.
						expCtrID	=
							Integer.parseInt
							(
								ProviderLibs.getEndString(expTag, ProviderConstants.ID_SEPERATOR_AS_CHAR)
							);
					}
					catch(Exception e)
					{
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "StorageProcessorSystem: invalid expected name value: " + expTag);
					}
				}
			}
			for(RMIObjectMapping device:devices)
			{
				CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
				CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, expCtrID);
				LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
				callback = null;
				CHAInfo chaInfo;
				while(null != (chaInfo = chaInfoList.poll()))
				{
					CIMObjectPath retOP = generateObjectPath(op, chaInfo);
					if(null != refInfo)
					{
						refInfo.addReference(iter, retOP);
					}
					else if(isObjectPath)
					{
						iter.add(retOP);
					}
					else
					{
						iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, chaInfo));
					}
				}
			}
		}
		catch(WBEMException we)
		{
			// Errors are attached to the iterator and the iterator is closed before rethrowing;
			// non-WBEM errors are first wrapped as CIM_ERR_FAILED.
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch(Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done is signaled only when the iterator is still open after all devices were walked.
		if(null != iter && !iter.isClosed())
		{
			iter.done();
		}
	}

	/**
	 * Expects a CHAInfo in o[0]; the device mapping is looked up again by its serial number to
	 * supply Model and SerialNumber.
	 */
	@Override
	public CIMInstance generateInstance
	(
		CIMObjectPath 	op,
		boolean 		localOnly,
		boolean 		includeClassOrigin,
		String[] 		propertyList,
		Object ... 		o
	)
	throws Exception
	{
		CIMObjectPath		retOP		= generateObjectPath(op, o);
		CHAInfo				chaInfo		= (CHAInfo)o[0];
		RMIObjectMapping	device		= RMIObjectMapping.getRMIObjectMapping(chaInfo.getSerialNumber());

		CIMProperty<?>[] keys	= retOP.getKeys();

		// keys[1] is the Tag because generateObjectPath puts CreationClassName first and Tag
		// second. The tag doubles as Description, ElementName, Name and Caption.
		String tag		= ((String)keys[1].getValue());

		CIMProperty<?>[] props	=
		{
			keys[0],
			keys[1],
			new CIMProperty<String>
			(
				"Description",
				CIMDataType.STRING_T,
				tag,
				false
			),
			new CIMProperty<String>
			(
				"ElementName",
				CIMDataType.STRING_T,
				tag,
				false
			),
			new CIMProperty<String>
			(
				"Manufacturer",
				CIMDataType.STRING_T,
				"EXAMPLEVENDOR",
				false
			),
			new CIMProperty<String>
			(
				"Model",
				CIMDataType.STRING_T,
				device.getModel(),
				false
			),
			new CIMProperty<String>
			(
				"SerialNumber",
				CIMDataType.STRING_T,
				device.getSerialNumber(),
				false
			),
			new CIMProperty<String>
			(
				"Name",
				CIMDataType.STRING_T,
				tag,
				false
			),
			new CIMProperty<UnsignedInteger16[]>
			(
				"OperationalStatus",
				CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[]{ProviderConstants.UINT16_TWO},
				false
			),
			new CIMProperty<String[]>
			(
				"StatusDescriptions",
				CIMDataType.STRING_ARRAY_T,
				new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)},
				false
			),
			new CIMProperty<UnsignedInteger16>
			(
				"HealthState",
				CIMDataType.UINT16_T,
				ProviderConstants.UINT16_FIVE,
				false
			),
			new CIMProperty<String>
			(
				"Caption",
				CIMDataType.STRING_T,
				tag,
				false
			)
		};
		return new CIMInstance(retOP, props).filterProperties(propertyList);
	}

	/**
	 * Validates that o holds a CHAInfo, then joins the owning system's name and the controller ID
	 * with a dot; storage system ARR and controller 3 give the Tag ARR.3.
	 */
	@Override
	public CIMObjectPath generateObjectPath
	(
		CIMObjectPath	op,
		Object			... o
	)
	throws Exception
	{
		ProviderLibs.validateVARArgs(new Class<?>[]{CHAInfo.class}, o, "HITACHI_StorageProcessorCard");
		CHAInfo chaInfo		= (CHAInfo)o[0];
		RMIObjectMapping device			= RMIObjectMapping.getRMIObjectMapping(chaInfo.getSerialNumber());
		String tag = device.getStorageSystemName() + "." + String.valueOf(chaInfo.getCtrID());
		CIMProperty<?>[] keys =
		{
			new CIMProperty<String>
			(
				"CreationClassName",
				CIMDataType.STRING_T,
				"HITACHI_StorageProcessorCard",
				true
			),
			new CIMProperty<String>
			(
				"Tag",
				CIMDataType.STRING_T,
				tag,
				true
			)
		};

		return new CIMObjectPath
		(
			op.getScheme(),
			op.getHost(),
			op.getPort(),
			op.getNamespace(),
			"HITACHI_StorageProcessorCard",
			keys,
			op.getXmlSchemaName()
		);
	}

	/**
	 * Answers only paths whose CreationClassName names this class and whose Tag tail parses as a
	 * controller ID. A missing key, a wrong class name, an unparseable tail or no matching record
	 * ends in CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance
	(
		CIMObjectPath	op,
		boolean			localOnly,
		boolean			includeClassOrigin,
		String[]		propertyList
	)
	throws WBEMException
	{
		// The device lookup sits outside the try, so its exceptions reach the caller unwrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Tag");
		try
		{
			String	ccName = null != op.getKey("CreationClassName") ? (String)op.getKey("CreationClassName").getValue() : null;
			String	tagKeyValue	= null != op.getKey("Tag") ? (String)op.getKey("Tag").getValue() : null;
			if(null != tagKeyValue && null != ccName && ccName.equals("HITACHI_StorageProcessorCard"))
			{
				// -1 marks a tail that failed to parse, because the parse exception is dropped.
				int ctrID = -1;
				try
				{
					ctrID =
						Integer.parseInt
						(
							ProviderLibs.getEndString
							(
								tagKeyValue,
								ProviderConstants.ID_SEPERATOR_AS_CHAR
							)
						);
				}
				catch(Exception e){}
				if(-1 != ctrID)
				{
					try
					{
						// Lookup exceptions are passed on and end in CIM_ERR_FAILED rather than
						// CIM_ERR_NOT_FOUND.
						CHAInfo chaInfo = CHAInfo.find(ctrID, device.getRMIObject());
						if(null != chaInfo)
						{
							return generateInstance
							(
								op,
								localOnly,
								includeClassOrigin,
								propertyList,
								chaInfo
							);
						}
					}
					catch(Exception e) { throw e; }
				}
			}
		}
		catch(Throwable th)
		{
			// Every error raised inside the try, WBEM ones included, is rewrapped as
			// CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * All three supported queries drive the same listening flag. Starting any one turns on
	 * creation, deletion and modification delivery alike, and stopping any one turns all of them
	 * off. Unrecognized queries leave the state untouched.
	 */
	@Override
	public void processIndicationFilter
	(
		String query,
		boolean startListening
	)
	{
		// The state before the change decides whether CacheUpdater must be told. Registration
		// happens only on an off-to-on switch and unregistration only on an on-to-off switch, so
		// repeated starts do not register twice.
		boolean oldListenState = isListening();
		// check for supported queries
		if("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_StorageProcessorCard".equalsIgnoreCase(query))
		{
			if(startListening)
			{
				setListen4InstMod(true);
			}
			else
			{
				setListen4InstMod(false);
			}
		}
		else if("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_StorageProcessorCard".equalsIgnoreCase(query))
		{
			if(startListening)
			{
				setListen4InstMod(true);
			}
			else
			{
				setListen4InstMod(false);
			}
		}
		else if("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_StorageProcessorCard".equalsIgnoreCase(query))
		{
			if(startListening)
			{
				setListen4InstMod(true);
			}
			else
			{
				setListen4InstMod(false);
			}
		}

		if(!oldListenState && isListening())
		{
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.CHA, this, null);
		}
		else if(oldListenState && !isListening())
		{
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.CHA, this, null);
		}
	}
}
