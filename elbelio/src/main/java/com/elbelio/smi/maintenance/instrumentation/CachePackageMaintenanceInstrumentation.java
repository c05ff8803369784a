/*
 * Serves cache memory package sizes as CIM instances, one per module slot returned by
 * MaintenanceUtils.getCMModuleSize. Each slot is wrapped in a CMModuleSize. Its index picks a
 * module ID and a label from two parallel 16-entry tables held by the provider, so a CMModuleSize
 * can only be built through a provider object. enumerate fetches every slot and emits references,
 * object paths or instances. getInstance reads the index back from the end of the InstanceID and
 * fetches that one slot. Both routes name a slot through generateObjectPath, and generateInstance
 * reuses the key that path carries.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

public class CachePackageMaintenanceInstrumentation extends BaseInstrumentation {
	/**
	 * One module slot: the two sizes come from the caller and the module ID is looked up by index.
	 * As an inner class it reads the enclosing provider's tables, and equals and hashCode include
	 * that provider, so slots from different provider objects are never equal.
	 */
	public class CMModuleSize {
		private final UnsignedInteger8 moduleID;
		private final UnsignedInteger64 cmgSize;
		private final UnsignedInteger64 cacheSize;
		private final int index;

		/**
		 * idx must be 0 to 15, or the moduleIDs lookup throws ArrayIndexOutOfBoundsException. Both
		 * sizes are decimal text parsed by UnsignedInteger64, which throws NumberFormatException
		 * for text that is not a number or lies outside the unsigned 64-bit range.
		 */
		CMModuleSize(short idx, String cmg, String cacheSize) {
			index = idx;
			moduleID = new UnsignedInteger8(moduleIDs[idx]);
			cmgSize = new UnsignedInteger64(cmg);
			this.cacheSize = new UnsignedInteger64(cacheSize);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CMModuleSize other = (CMModuleSize) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (cacheSize == null) {
				if (other.cacheSize != null)
					return false;
			} else if (!cacheSize.equals(other.cacheSize))
				return false;
			if (cmgSize == null) {
				if (other.cmgSize != null)
					return false;
			} else if (!cmgSize.equals(other.cmgSize))
				return false;
			if (index != other.index)
				return false;
			if (moduleID == null) {
				if (other.moduleID != null)
					return false;
			} else if (!moduleID.equals(other.moduleID))
				return false;
			return true;
		}

		protected UnsignedInteger64 getCacheSize() {
			return cacheSize;
		}

		protected final UnsignedInteger64 getCmgSize() {
			return cmgSize;
		}

		protected final int getIndex() {
			return index;
		}

		/**
		 * labels lists each CL1 and CL2 name twice, once per module ID. For example, index 1 and
		 * index 5 both give CL1 Option1, with module IDs 0 and 1.
		 */
		protected final String getLabel() {
			return labels[getIndex()];
		}

		protected final UnsignedInteger8 getModuleID() {
			return moduleID;
		}

		private CachePackageMaintenanceInstrumentation getOuterType() {
			return CachePackageMaintenanceInstrumentation.this;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Uses the same fields that equals compares, outer provider included, so equal objects
			// get equal hashes.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((cacheSize == null) ? 0 : cacheSize.hashCode());
			result = prime * result + ((cmgSize == null) ? 0 : cmgSize.hashCode());
			result = prime * result + index;
			result = prime * result + ((moduleID == null) ? 0 : moduleID.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("CMModuleSize [moduleID=");
			builder.append(moduleID);
			builder.append(", cmgSize=");
			builder.append(cmgSize);
			builder.append(", cacheSize=");
			builder.append(cacheSize);
			builder.append(", index=");
			builder.append(index);
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * The InstanceID is the cache class ID, the separator character, then the decimal slot index.
	 * For example, index 12 makes the ID end with the separator followed by "12", and getInstance
	 * reads that tail back.
	 */
	public static String createInstanceID(CMModuleSize cmm) throws Exception {
		StringBuilder ret = new StringBuilder(MaintenanceUtils.createCacheClassInstanceID());
		ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		ret.append(cmm.getIndex());
		return ret.toString();
	}

	/**
	 * Splits on whitespace, the StringTokenizer default delimiters, and accepts exactly six
	 * tokens, returned in order. Any other count throws a WBEMException built from the message
	 * alone, and a null ID throws CIM_ERR_INVALID_PARAMETER.
	 */
	public static String[] parseInstanceID(String instanceID) throws WBEMException {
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
					"Invalid instanceID value for CachePackageMaintenanceInstrumentation");
		}

		return ret;
	}

	/**
	 * Module ID per slot index: 0 for indexes 0-3 and 8-11, and 1 for indexes 4-7 and 12-15. It
	 * must stay the same length as labels, because both are read with the same index.
	 */
	private final short[] moduleIDs = { 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1 };

	private final String[] labels = { "Cache Memory CL1 Basic", "Cache Memory CL1 Option1", "Cache Memory CL1 Option2",
			"Cache Memory CL1 Option3", "Cache Memory CL1 Basic", "Cache Memory CL1 Option1",
			"Cache Memory CL1 Option2", "Cache Memory CL1 Option3", "Cache Memory CL2 Basic",
			"Cache Memory CL2 Option1", "Cache Memory CL2 Option2", "Cache Memory CL2 Option3",
			"Cache Memory CL2 Basic", "Cache Memory CL2 Option1", "Cache Memory CL2 Option2",
			"Cache Memory CL2 Option3" };

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {

		try {
			// -1 requests all modules
			short module = -1;
			ArrayList<CMModuleSize> elements = MaintenanceUtils.getCMModuleSize(this, (short) -1);
			// A null list emits nothing, and the finally block still marks the iterator done.
			if (elements != null) {
				// Each slot produces one output in the first mode that applies: a reference when
				// refInfo is given, else an object path when isObjectPath is set, else a full
				// instance.
				for (CMModuleSize element : elements) {
					if (null != refInfo) {
						CIMObjectPath retOP = generateObjectPath(op, element);
						refInfo.addReference(iter, retOP);
					} else {
						if (isObjectPath) {
							CIMObjectPath obj = generateObjectPath(op, element);
							iter.add(obj);
						} else {
							CIMInstance inst = generateInstance(op, localOnly, includeClassOrigin, propertyList,
									element);
							iter.add(inst);
						}
					}
				}
			}
		} catch (WBEMException we) {
			// The error is stored on the iterator and the iterator is closed before the rethrow,
			// so whoever reads the iterator sees the failure as well as the caller.
			if (null != iter) {
				iter.setException(we);
				iter.close();

			}

			// rethrow exception
			throw we;
		} catch (Throwable th) {
			// Any other failure, such as a runtime error while building a path, becomes
			// CIM_ERR_FAILED with the cause kept.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			// rethrow exception
			throw we;
		} finally {
			// call done on the iterator if it has not been done yet
			if (iter != null && !iter.isDone()) {
				iter.done();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.Object[])
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly, boolean includeClassOrigin,
			String[] propList, Object... o) throws Exception {

		// Exactly one extra argument, a CMModuleSize, is expected. This check and the cast below
		// run outside the try, so their failures escape as IllegalArgumentException or
		// ClassCastException rather than WBEMException.
		if (o.length != 1) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " "
					+ "HITACHI_CachePackageMaintenance");
		}

		CMModuleSize item = (CMModuleSize) o[0];
		CIMInstance ret = null;

		try {
			// The path is built first so that the instance's key property is the InstanceID key
			// the path carries; keys[0] is that single key.
			CIMObjectPath op = generateObjectPath(p, o);
			CIMProperty<?>[] keys = op.getKeys();

			CIMProperty<?>[] props = {
					keys[0],
					new CIMProperty("Label", CIMDataType.STRING_T, item.getLabel(), false),
					new CIMProperty("ModuleID", CIMDataType.UINT8_T, item.getModuleID(), false),
					new CIMProperty("CMGSize", CIMDataType.UINT64_T, item.getCmgSize(), false),
					new CIMProperty("CacheSize", CIMDataType.UINT64_T, item.getCacheSize(),
							false) };

			ret = new CIMInstance(op, props).filterProperties(propList);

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
		// Only o[0] is used, and any extra arguments are ignored.
		if (null == o || o.length < 1) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " "
					+ "HITACHI_CachePackageMaintenance");
		}

		CMModuleSize item = (CMModuleSize) o[0];
		CIMObjectPath ret = null;

		try {
			String instanceID = createInstanceID(item);

			CIMProperty<?>[] keys = { new CIMProperty("InstanceID",
					CIMDataType.STRING_T, instanceID, true) };

			// Keeps the scheme, host, port, namespace and XML schema name of the incoming path but
			// replaces its class and keys. The result addresses this class on the same server
			// whatever class op named.
			ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
					"HITACHI_CachePackageMaintenance", keys, op.getXmlSchemaName());

		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		try {
			// A missing InstanceID key leaves the ID null, which falls through to
			// CIM_ERR_NOT_FOUND.
			String cvInstanceID = null != op.getKey("InstanceID") ? (String) op
					.getKey("InstanceID").getValue() : null;

			if (null != cvInstanceID) {
				String idx2Get = ProviderLibs.getEndString(cvInstanceID);
				// Parses the string that ProviderLibs.getEndString returns as the slot index.
				// Non-numeric text throws NumberFormatException, which the outer catch turns into
				// CIM_ERR_FAILED, not NOT_FOUND.
				ArrayList<CMModuleSize> list = MaintenanceUtils.getCMModuleSize(this,
						Short.parseShort(idx2Get));
				// Only a list with exactly one slot counts as a match; a null, empty or longer
				// list ends as CIM_ERR_NOT_FOUND.
				if (null != list && list.size() == 1) {
					return generateInstance(op, localOnly, includeClassOrigin, propertyList, list.get(0));
				}

			}
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		} catch (WBEMException we) {
			// rethrow wbem exceptions
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

}
