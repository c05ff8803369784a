/*
 * Serves a single query capabilities instance whose only key, InstanceID, is the server host name
 * followed by ".QueryCapabilities". enumerate emits it once, as a reference, a path or a full
 * instance. getInstance returns it only when the requested InstanceID matches exactly. Its
 * properties are fixed: CQLFeatures holds UINT16_TWO, and Caption, Description and ElementName
 * share one text.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class QueryCapabilitiesInstrumentation extends BaseInstrumentation  {

	/**
	 * This single static array is passed to every generated CQLFeatures property.
	 */
	private static final UnsignedInteger16[] CPV_CQLFEATURES = new UnsignedInteger16[]{ProviderConstants.UINT16_TWO};
	private static final String CPV_GENERIC = "Query Capabilities";
	private static final String CPV_INSTANCEID_END = ".QueryCapabilities";
	
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
	      boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
	      boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
	            throws WBEMException {
		try {
			CIMObjectPath retOP = generateObjectPath(op);
			// A non-null refInfo takes precedence over isObjectPath, so only the reference is
			// registered.
			if (null!=refInfo) {
				refInfo.addReference(iter,retOP);
			} else if (isObjectPath) {
				iter.add(retOP);
			} else {
				iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList));
			}
         } catch (Throwable th) {
            // Any failure is stored on the iterator, which is then closed before the exception is
            // rethrown.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
               iter.setException(we);
               iter.close();
            }
            throw we;
         }

         // Marked done only after the single item was emitted without error.
         if (null != iter) {
            iter.done();
         }
   }

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
	      String[] propertyList, Object... args) throws Exception {

		// The path is rebuilt from op's location and the current host, so any keys on op are
		// ignored.
		CIMObjectPath opInstance = generateObjectPath(op);
		
		CIMProperty<?>[] props = new CIMProperty<?>[] {
				opInstance.getKey("InstanceID"),
				new CIMProperty<UnsignedInteger16[]>("CQLFeatures", CIMDataType.UINT16_ARRAY_T, CPV_CQLFEATURES, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, CPV_GENERIC, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, CPV_GENERIC, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, CPV_GENERIC, false)
		};
		
		return (new CIMInstance(opInstance, props)).filterProperties(propertyList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) {
		CIMProperty<?>[] keys = new CIMProperty<?>[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, getInstanceIDValue(), true)
		};
		
		// Keeps the scheme, host, port, namespace and schema of op, but always sets the fixed
		// class name and the InstanceID key.
		return new CIMObjectPath(op.getScheme(), op.getHost(), 
		      op.getPort(), op.getNamespace(), "HITACHI_QueryCapabilities",
            keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
	      String[] propertyList) throws WBEMException {
		try {
			// Enumerating Query Capabilities can only return 1 item but InstanceID must match the static Key assigned to it
            CIMProperty<?> cpInstanceID = op.getKey("InstanceID");
            String cvInstanceID = (null != cpInstanceID) ? (String) cpInstanceID.getValue() : null;
            
            // The comparison is exact and case-sensitive. For example, with server host h1 only
            // "h1.QueryCapabilities" matches, and "H1.QueryCapabilities" gets NOT_FOUND.
            if (null != cvInstanceID && cvInstanceID.equals(getInstanceIDValue())) {
               return generateInstance(op, localOnly, includeClassOrigin, propertyList);
            }
         } catch (WBEMException we) {
            throw we;
         } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
         }
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * The value is recomputed on every call from JServerProperties.getServerHost(), so paths and
	 * lookups follow whatever host name it currently returns.
	 */
	private String getInstanceIDValue() {
		return JServerProperties.getServerHost() + CPV_INSTANCEID_END;
	}

}
