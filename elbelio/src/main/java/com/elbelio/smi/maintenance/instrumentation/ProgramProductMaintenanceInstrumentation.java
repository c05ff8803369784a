/*
 * Publishes storage program product (license) status records as CIM instances of
 * HITACHI_ProgramProductMaintenance, and sends creation, deletion and modification indications
 * when the license cache reports changes. enumerate gives a CallbackHandler to
 * ProgramProductStatus.getProgramProductStatus, and each record reaches returnItem, which adds an
 * object path, an instance or a reference to the shared iterator. generateInstance builds its key
 * through generateObjectPath, which builds the InstanceID in createInstanceID; getInstance
 * reverses this by looking up the ID's trailing segment. processIndicationFilter sets the
 * per-event listen flags, and the cacheItem callbacks only arrive while at least one flag keeps
 * this object registered with CacheUpdater.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.ProgramProductStatus;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class ProgramProductMaintenanceInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier
{

	/**
	 * Receives records one at a time from the status producer and turns each into output for the
	 * iterator, using the request options captured at construction.
	 */
	private class CallbackHandler<E extends ProgramProductStatus> extends IteratorCallbackIMPL<E>
	{
		protected CallbackHandler(CustomCloseableIterator<?> iter,
			boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin,
				propertyList);
		}

		@Override
		public boolean returnItem(E item) {
			// True asks the producer for more; false is returned only once the iterator is closed,
			// by the consumer or by an earlier failure here.
			boolean ret = true;
			if (!mIter.isClosed()) {
				try {
					ProgramProductStatus ppStatus = (ProgramProductStatus)item;
					if (ppStatus != null) {
						// Reference collection takes precedence over the object-path flag, so a
						// non-null refInfo never puts anything into the iterator directly.
						if (null != mRefInfo) {
							mRefInfo.addReference(mIter, generateObjectPath(mOP, ppStatus));
						}
						else if (mIsObjectPath) {
							mIter.add(generateObjectPath(mOP, ppStatus));
						}
						else {
							mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, ppStatus));
						}
					}
				}
				catch (Throwable thrown) {
					// A failing record closes the iterator with the error attached, but still
					// returns true; the next call then sees the closed iterator and returns false.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			}
			else {
				ret = false;
			}
			return ret;
		}
	}

	/**
	 * Joins serial number, model, the embedded mapping's vendor, a constant "0" and the program
	 * product ID with the provider separator. The vendor always comes from the embedded mapping,
	 * not from rmiobj, and the program product ID is placed last so getInstance can recover it
	 * from the end of the string.
	 */
	public static String createInstanceID(RMIObjectMapping rmiobj, ProgramProductStatus ppStatus)
	throws Exception
	{
		StringBuilder ret = new StringBuilder(rmiobj.getSerialNumber());
		ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR).append(rmiobj.getModel())
			.append(ProviderConstants.ID_SEPERATOR_AS_CHAR).append(RMIObjectMapping.getEmbeddedRMIObjectMapping().getVendor())
			.append(ProviderConstants.ID_SEPERATOR_AS_CHAR).append("0")
			.append(ProviderConstants.ID_SEPERATOR_AS_CHAR).append(ppStatus.getProgramProductID());
		return ret.toString();
	}

	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		if (isListening()) {
			try {
				// Path without keys, used only as a template; generateInstance supplies the
				// InstanceID key from the record itself.
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(),
					null, ProviderLibs.getImplementationNamespace(), "HITACHI_ProgramProductMaintenance", null,
					"http://schemas.elbelio.com/wbem/wsman/1/vsp");
				CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);
				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			}
			catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_ProgramProductMaintenance added indication instance", t);
			}
		}
	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if (isListening()) {
			try {
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(),
					null, ProviderLibs.getImplementationNamespace(), "HITACHI_ProgramProductMaintenance", null,
					"http://schemas.elbelio.com/wbem/wsman/1/vsp");
				CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);
				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			}
			catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_ProgramProductMaintenance deleted indication instance", t);
			}
		}
	}

	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if (isListening()) {
			try {
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(),
					null, ProviderLibs.getImplementationNamespace(), "HITACHI_ProgramProductMaintenance", null,
					"http://schemas.elbelio.com/wbem/wsman/1/vsp");
				// pObj is the record as it was before the change, so it supplies the previous
				// instance; the current state is looked up again by program product ID.
				CIMInstance prevInstance = generateInstance(op, false, true, null, pObj);
				ProgramProductStatus pps = (ProgramProductStatus)pObj;
				ProgramProductStatus newPPS = ProgramProductStatus.find(pps.getProgramProductID());
				// If the record has disappeared since the change, only an error is logged and no
				// modification indication is sent.
				if (newPPS != null) {
					CIMInstance sourceInstance = generateInstance(op, true, true, null, newPPS);
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
					mHandle.deliverEvent(indication, null);
				}
				else {
					mLogger.severe("Unable to find a HITACHI_ProgramProductMaintenance: "
						+ createInstanceID(RMIObjectMapping.getEmbeddedRMIObjectMapping(), pps));
				}
			}
			catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_ProgramProductMaintenance modified indication instance", t);
			}
		}
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
	throws WBEMException
	{
		try {
			// A ProgramProductID in expectedValues narrows the lookup to one product; a null expID
			// is passed on when nothing was expected.
			String expID = null;
			if (null != expectedValues) {
				expID = (String)expectedValues.get("ProgramProductID");
			}
			CallbackHandler<ProgramProductStatus> callback =
				new CallbackHandler<ProgramProductStatus>(iter,
					isObjectPath, refInfo, op, localOnly, includeClassOrigin,
					propertyList);
			ProgramProductStatus.getProgramProductStatus(callback, expID);
			// done is signalled only after the producer has returned; failures instead close the
			// iterator with the error and rethrow it, so both the consumer and the caller see it.
			if (null != iter) {
				iter.done();
			}
		}
		catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			// Non-WBEM failures are reported as CIM_ERR_FAILED, with the original kept as the
			// cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public CIMInstance generateInstance(CIMObjectPath path, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... args)
	throws Exception
	{
		// Exactly one argument, the ProgramProductStatus, is accepted here; generateObjectPath
		// tolerates extra arguments and uses only the first.
		if (args.length != 1) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT
				+ " " + "HITACHI_ProgramProductMaintenance");
		}
		ProgramProductStatus ppStatus = (ProgramProductStatus)args[0];
		CIMInstance ret = null;
		try {
			CIMObjectPath op = generateObjectPath(path, args);

			// The only key is InstanceID, so keys[0] places it first in the property list.
			CIMProperty<?>[] keys = op.getKeys();

			// A negative permitted size cannot be held in an unsigned 32-bit value and is
			// published as a null PermittedSize instead; the other numeric values are converted
			// without such a check.
			UnsignedInteger32 permittedSize = ((ppStatus.getPermittedSize() < 0) ? null :
				new UnsignedInteger32(ppStatus.getPermittedSize()));

			CIMProperty<?>[] props = {
					keys[0],
					new CIMProperty("ProgramProductID", CIMDataType.STRING_T, ppStatus.getProgramProductID(), false),
					new CIMProperty("ProgramProductName", CIMDataType.STRING_T, ppStatus.getProgramProductName(), false),
					new CIMProperty("AccountType", CIMDataType.UINT16_T, new UnsignedInteger16(ppStatus.getAccountType()), false),
					new CIMProperty("Install", CIMDataType.BOOLEAN_T, new Boolean(ppStatus.isInstalled()), false),
					new CIMProperty("KeyType", CIMDataType.UINT16_T, new UnsignedInteger16(ppStatus.getKeyType()), false),
					new CIMProperty("PermittedSize", CIMDataType.UINT32_T, permittedSize, false),
					new CIMProperty("UsedSize", CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf(ppStatus.getUserSize())), false),
					new CIMProperty("DetailStatus", CIMDataType.UINT32_T, new UnsignedInteger32(ppStatus.getDetailStatus()), false),
					new CIMProperty("MeterCapacity", CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf(ppStatus.getMeterCap())), false),
					new CIMProperty("RemainingTerm", CIMDataType.UINT32_T, new UnsignedInteger32(ppStatus.getRemainingTerm()), false),
					new CIMProperty("OverTerm", CIMDataType.UINT32_T, new UnsignedInteger32(ppStatus.getOverTerm()), false),
					new CIMProperty("ScreenStatus", CIMDataType.UINT32_T, new UnsignedInteger32(ppStatus.getScreenStatus()), false)
			};

			ret = new CIMInstance(op, (CIMProperty[])props);
		}
		catch (Throwable th) {
			// Any conversion failure, including a wrong argument type, becomes CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		return ret;
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
	throws Exception
	{
		if ((null == args) || (args.length < 1)) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT
				+ " " + "HITACHI_ProgramProductMaintenance");
		}
		ProgramProductStatus ppStatus = (ProgramProductStatus)args[0];
		CIMObjectPath ret = null;
		try {
			String instanceID = createInstanceID(RMIObjectMapping.getEmbeddedRMIObjectMapping(), ppStatus);
			CIMProperty<?>[] keys = {
				new CIMProperty("InstanceID", CIMDataType.STRING_T, instanceID, true)
			};
			// Scheme, host, port, namespace and XML schema name come from the caller's path, but
			// the class name is always HITACHI_ProgramProductMaintenance.
			ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
				op.getNamespace(), "HITACHI_ProgramProductMaintenance", (CIMProperty[])keys, op.getXmlSchemaName());
		}
		catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		return ret;
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
	throws WBEMException
	{
		try {
			// A path without an InstanceID key is treated as not found, as is a missing value.
			String cvInstanceID = (null != op.getKey("InstanceID")) ? (String)op.getKey("InstanceID").getValue() : null;
			if (null != cvInstanceID) {
				// createInstanceID puts the program product ID last, so only the end of the
				// InstanceID is used for the lookup; the serial, model and vendor parts are not
				// checked.
				String cvPPID = ProviderLibs.getEndString(cvInstanceID);
				try {
					ProgramProductStatus ppStatus = ProgramProductStatus.find(cvPPID);
					if (null != ppStatus) {
						return generateInstance(op, localOnly, includeClassOrigin, propertyList, ppStatus);
					}
				}
				catch (NumberFormatException nfe) {
					// an unparsable ID is reported as not found below
				}
			}
			// Reached when the key is absent, no record matches, or the ID fails to parse.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		}
		catch (WBEMException we) {
			// Rethrown unchanged so that a not-found result is not rewrapped as CIM_ERR_FAILED
			// below.
			throw we;
		}
		catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	@Override
	public void processIndicationFilter(String query, boolean startListening)
	{
		// The state before this call is kept so that registration changes only happen when the
		// overall listening state flips.
		boolean oldListenState = isListening();
		// Queries must match one of these strings exactly, apart from letter case; any other query
		// leaves every flag unchanged.
		if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_ProgramProductMaintenance".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstAdd(true);
			}
			else {
				setListen4InstAdd(false);
			}
		}
		else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_ProgramProductMaintenance".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstDel(true);
			}
			else {
				setListen4InstDel(false);
			}
		}
		else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_ProgramProductMaintenance".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstMod(true);
			}
			else {
				setListen4InstMod(false);
			}
		}
		// Registers only on the transition to listening, so adding a second or third filter does
		// not register this object again; removing the last filter unregisters it.
		if (!oldListenState && isListening()) {
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LICENSE, this, null);
		}
		else if (oldListenState && !isListening()) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LICENSE, this, null);
		}
	}
}
