/*
 * Serves DCRInfo records as cache residency maintenance CIM instances. enumerate builds no list:
 * it hands DCRInfo.getDCRInfos a CallbackHandler, whose returnItem writes each record it receives
 * straight into the caller's iterator as a reference, object path or instance. getInstance works
 * the other way, reading the DCR index from the end of the InstanceID and fetching that record
 * with DCRInfo.find. Both routes name a record through generateObjectPath, whose InstanceID is the
 * cache class ID, the separator and the DCR index.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.DCRInfo;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Provider for CacheResidencyMaintenance class
 * 
 */
public class CacheResidencyMaintenanceInstrumentation extends BaseInstrumentation {

	/**
	 * Per-record sink for enumerate. As an inner class it can call the enclosing provider's path
	 * and instance builders with the options captured from the enumerate call.
	 */
	private class CallbackHandler<E extends DCRInfo> extends IteratorCallbackIMPL<E> {
		/**
		 * Constructor
		 * 
		 * @param iter
		 * @param isObjectPath
		 * @param refInfo
		 * @param op
		 * @param localOnly
		 * @param includeClassOrigin
		 * @param propertyList
		 */
		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
				boolean localOnly, boolean includeClassOrigin, String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}

		/* (non-Javadoc)
		 * @see com.elbelio.smi.common.IteratorCallbackIMPL#returnItem(java.lang.Object)
		 */
		@Override
		public boolean returnItem(E item) {
			// Returns false only once the iterator is closed. A null item is skipped and a failed
			// conversion closes the iterator; both still return true, so the call after a failure
			// returns false.
			boolean ret = true;
			if (!mIter.isClosed()) {
				try {
					DCRInfo dcrInfo = (DCRInfo) item;
					if (dcrInfo != null) {
						if (null != mRefInfo) {
							// Output mode uses the same priority as the package provider: a
							// reference when refInfo is set, else an object path, else a full
							// instance.
							mRefInfo.addReference(mIter,
									CacheResidencyMaintenanceInstrumentation.this.generateObjectPath(mOP, dcrInfo));
						} else if (mIsObjectPath) {
							mIter.add(CacheResidencyMaintenanceInstrumentation.this.generateObjectPath(mOP, dcrInfo));
						} else {
							mIter.add(CacheResidencyMaintenanceInstrumentation.this.generateInstance(mOP, mLocalOnly,
									mIncludeClassOrigin, mPropertyList, dcrInfo));
						}
					}
				} catch (Throwable thrown) {
					// must handle exception here so it can be returned
					// to caller
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					// Storing the exception before closing lets the reader of the iterator see why
					// the results stopped.
					mIter.setException(we);
					mIter.close();
				}
			} else {
				ret = false;
			}
			return ret;
		}
	}

	/**
	 * Create an instance ID from provided cacheResidency ID;
	 * 
	 * @param cacheResidencyID
	 *            cacheResidency ID
	 * @return instance id
	 * @throws Exception
	 *             if failure occurs
	 */
	public static String createInstanceID(String cacheResidencyID) throws Exception {
		// Example: DCR index 7, passed as "7", gives the cache class ID, the separator, then "7".
		// getInstance depends on this exact layout when it rebuilds the ID and compares it.
		StringBuilder ret = new StringBuilder(MaintenanceUtils.createCacheClassInstanceID());
		ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		ret.append(cacheResidencyID);

		return ret.toString();
	}

	/**
	 * Get the information enclosed in the instanceID
	 * 
	 * @param instanceID
	 *            string containing all the info packed into it
	 * @return array containing String instance properties
	 * @throws WBEMException
	 *             if failure occurs
	 */
	public static String[] parseInstanceID(String instanceID) throws WBEMException {
		// Same rules as CachePackageMaintenanceInstrumentation.parseInstanceID:
		// whitespace-separated, exactly six tokens, and a null ID rejected with
		// CIM_ERR_INVALID_PARAMETER.
		String[] ret = null;
		if (null != instanceID) {
			StringTokenizer tok = new StringTokenizer(instanceID);
			int items = tok.countTokens();
			if (items != 6) {
				throw new WBEMException("InstanceID is not the correct format: " + instanceID);
			}

			ret = new String[6];
			int idx = 0;
			while (tok.hasMoreElements()) {
				ret[idx++] = tok.nextToken();
			}
		}

		if (null == ret) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
					"Invalid instanceID value for CacheResidencyMaintenance: " + instanceID);
		}

		return ret;
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			short expCU = -1;
			short expLDEV = -1;
			short dcrIndex = -1;

			// Records go through the callback while getDCRInfos runs. An error on a single record
			// is stored on the iterator by returnItem, and only errors thrown by getDCRInfos
			// itself reach the catch blocks below.
			CallbackHandler<DCRInfo> callback = new CallbackHandler<DCRInfo>(iter, isObjectPath, refInfo, op, localOnly,
					includeClassOrigin, propertyList);
			// -1 leaves each key unrestricted
			DCRInfo.getDCRInfos(callback, (short) -1, (short) -1, (short) -1);

		} catch (WBEMException we) {
			// The iterator gets the error and is closed before the rethrow, so both its reader and
			// the caller learn of the failure.
			if (null != iter) {
				iter.setException(we);
				iter.close();

			}

			// rethrow exception
			throw we;
		} catch (Throwable th) {
			// Any other failure becomes CIM_ERR_FAILED with the original cause attached.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			// rethrow exception
			throw we;
		}
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.Object[])
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly, boolean includeClassOrigin, String[] propList,
			Object... o) throws Exception {

		// Unlike generateObjectPath, this also rejects extra arguments. The check and the cast run
		// outside the try, so their failures escape unwrapped.
		if ((o == null) || (o.length != 1)) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " "
					+ "HITACHI_CacheResidencyMaintenance");
		}

		DCRInfo dcrInfo = (DCRInfo) o[0];
		CIMInstance ret = null;
		try {
			CIMObjectPath op = generateObjectPath(p, o);

			CIMProperty<?>[] keys = op.getKeys();

			// LDEVID joins LDKC, CU and LDEV with colons; for getters returning 0, 1 and 23 it is
			// "0:1:23".
			String ldevID = dcrInfo.getLDKC() + ":" + dcrInfo.getCU() + ":" + dcrInfo.getLDEV();

			// keys[0] is the InstanceID key just built, so the instance and its path share one
			// key, and CacheResidencyID repeats the DCR index that ends that ID. Sizes and
			// cylinder and head bounds go through BigInteger.valueOf into UnsignedInteger64, which
			// rejects negative values; that exception ends as CIM_ERR_FAILED.
			CIMProperty<?>[] props = {
					keys[0],
					new CIMProperty("CacheResidencyID", CIMDataType.STRING_T, String.valueOf(dcrInfo
							.getDCRIndex()), false),
					new CIMProperty("CacheResidencySize", CIMDataType.UINT64_T, new UnsignedInteger64(
							BigInteger.valueOf(dcrInfo.getCacheSize())), false),
					new CIMProperty("LDEVID", CIMDataType.STRING_T, ldevID, false),
					new CIMProperty("CacheResidencyMode", CIMDataType.STRING_T, dcrInfo
							.getCacheModeString(), false),
					new CIMProperty("StartLBACylinderNumber", CIMDataType.UINT64_T,
							new UnsignedInteger64(BigInteger.valueOf(dcrInfo.getCacheStartLBACylinder())), false),
					new CIMProperty("StartHeadNumber", CIMDataType.UINT64_T, new UnsignedInteger64(
							BigInteger.valueOf(dcrInfo.getCacheStartHead())), false),
					new CIMProperty("EndLBACylinderNumber", CIMDataType.UINT64_T, new UnsignedInteger64(
							BigInteger.valueOf(dcrInfo.getCacheEndLBACylinder())), false),
					new CIMProperty("EndHeadNumber", CIMDataType.UINT64_T, new UnsignedInteger64(
							BigInteger.valueOf(dcrInfo.getCacheEndHead())), false),
					new CIMProperty("Prestaging", CIMDataType.BOOLEAN_T, Boolean.valueOf(dcrInfo.getPrestaging()), false) };

			ret = new CIMInstance(op, props);

		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath, java.lang.Object[])
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		if (null == o || o.length < 1) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " "
					+ "HITACHI_CacheResidencyMaintenance");
		}

		DCRInfo dcrInfo = (DCRInfo) o[0];
		CIMObjectPath ret = null;

		try {
			// The DCR index is the only varying part of the key, so two records with the same
			// index get the same path.
			String instanceID = createInstanceID(String.valueOf(dcrInfo.getDCRIndex()));

			CIMProperty<?>[] keys = { new CIMProperty("InstanceID", CIMDataType.STRING_T,
					instanceID, true) };

			// Keeps the connection and namespace details of op but names this class with the
			// single InstanceID key.
			ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
					"HITACHI_CacheResidencyMaintenance", keys, op.getXmlSchemaName());

		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		try {
			// A key value that is not a String throws ClassCastException here, which the outer
			// catch reports as CIM_ERR_FAILED.
			String cvInstanceID = null != op.getKey("InstanceID") ? (String) op.getKey(
					"InstanceID").getValue() : null;

			if (null != cvInstanceID) {
				Short dcrIndex = null;
				try {
					String cvCacheResidencyID = ProviderLibs.getEndString(cvInstanceID);

					// Rebuilding the ID from its tail and comparing it with the whole ID rejects
					// any ID whose prefix differs from the current cache class ID. Example: a tail
					// of "12" gives index 12, while "70000" overflows a short, so parseShort
					// throws, the exception is swallowed and no lookup is made.
					if (null != cvCacheResidencyID && cvInstanceID.equals(createInstanceID(cvCacheResidencyID))) {
						// our instance naming rules hold true, and we know
						// what the cacheResidencyID is
						dcrIndex = Short.parseShort(cvCacheResidencyID);
					}
				} catch (Exception e) {
				}
				if (null != dcrIndex) {
					DCRInfo dcrInfo = DCRInfo.find(dcrIndex);
					if (null != dcrInfo) {
						return generateInstance(op, localOnly, includeClassOrigin, propertyList, dcrInfo);
					}
				}
			}
			// This is reached for a missing key, a foreign or malformed ID, an unparsable index,
			// or an unknown index; lookup failures are reported as CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		} catch (WBEMException we) {
			// rethrow wbem exceptions
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}
}
