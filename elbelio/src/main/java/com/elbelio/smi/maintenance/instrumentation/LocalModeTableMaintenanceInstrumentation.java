package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * Exposes one HITACHI_LocalModeTableMaintenance instance per storage system. Its only key is
 * InstanceID, and it carries the LocalMode values read through MaintenanceUtils.
 */
public class LocalModeTableMaintenanceInstrumentation extends BaseInstrumentation{
	/**
	 * Builds "HITACHI_StorageSystem." followed by the storage system name, so a system named ABC
	 * gives "HITACHI_StorageSystem.ABC". getInstance accepts only this exact string, so any change
	 * here changes which paths are found.
	 */
	public static String createInstanceID() throws Exception{
		StringBuilder ret = new StringBuilder("HITACHI_StorageSystem");
		ret.append(".");
		ret.append(RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName());
		return ret.toString(); 
	}
	
	/**
	 * Splits at the first separator into two parts: the text before it and everything after it.
	 * The second part may itself contain further separators. Throws CIM_ERR_INVALID_PARAMETER on
	 * null input or when no separator is present.
	 */
	public static String[] parseInstanceID(String instanceID)
		throws WBEMException{
		String[] ret = new String[2];
		if(null == instanceID){
			throw new WBEMException(
					WBEMException.CIM_ERR_INVALID_PARAMETER,
					"Invalid instanceID value for LocalModeTableMaintenance");
		}
		int index = instanceID.indexOf(
				ProviderConstants.ID_SEPERATOR_AS_CHAR, 0);
		if(index == -1){
			throw new WBEMException(
					WBEMException.CIM_ERR_INVALID_PARAMETER,
					"instanceID missing seperator for LocalModeTableMaintenance: "
							+ instanceID);
		}
		ret[0] = instanceID.substring(0, index);
		ret[1] = instanceID.substring(index + 1);
		return ret;
	}

	/**
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
	 */

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {
	    // Emits exactly one item. A non-null refInfo takes precedence over isObjectPath.
	    try {
	        if(null != refInfo){
	        	CIMObjectPath retOP = generateObjectPath(op, (Object[])null);
	        	refInfo.addReference(iter, retOP);
	        }else if(isObjectPath){
	        	CIMObjectPath obj = generateObjectPath(op, (Object[])null);
	        	iter.add(obj);
	        }else{
		        CIMInstance inst = generateInstance(op, localOnly, includeClassOrigin,
		        		propertyList,(Object[])null);
		        iter.add(inst);
	        }
	    }catch (WBEMException we) {
	      	// The exception is recorded on the iterator and the iterator is closed before
	      	// rethrowing, so the consumer sees the failure too.
	      	if(null != iter){
	      		iter.setException(we);
	      		iter.close();
	      	}
	      	throw we;
	    }catch (Throwable th) {
	      	WBEMException we = new WBEMException(
	      			WBEMException.CIM_ERR_FAILED, th.toString(), (Object[])null, th);
	      	if(null != iter){
	      		iter.setException(we);
	      		iter.close();
	      	}
	      	throw we;
	    }finally{
	      	// Runs on both the success and failure paths, so the iterator is always marked done.
	      	if((null != iter) && (! iter.isDone())){
	      			iter.done();
	      	}
	    }
	}

	/**
	 * This call creates an instance of HITACHI_LocalModeTableMaintenance from the supplied parameters
	 * The Object parameter can be anything from needed to generate this. 
	 * @param p      The path of the instance to create
	 * @param o      An optional parameter that was needed to generate this instance
	 * @return       The instance to pass to the CIMOM
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath p,boolean localOnly, 
			boolean includeClassOrigin, String[] propList,  Object... o)throws Exception {
		CIMInstance ret = null;
		try{
			CIMObjectPath op = generateObjectPath(p,o);
			CIMProperty<?>[] keys = op.getKeys();//Key is the same as the op.

			// A null result is only logged. The LocalMode property is still emitted, with a null
			// value.
			long []vals = MaintenanceUtils.getLocalModeTable();
			UnsignedInteger32[] retVals = null;
			if(null != vals){
				retVals = new UnsignedInteger32[vals.length];
				for(int index=0; index < vals.length; index++) {
					// UnsignedInteger32 rejects values outside 0..4294967295; that exception
					// becomes CIM_ERR_FAILED below.
					retVals[index] = new UnsignedInteger32(vals[index]);
				}
			}
			else {
				mLogger.severe("Native function failed to return data.");
			}
			// keys[0] is the InstanceID built by generateObjectPath, so the instance property and
			// its path always agree.
			CIMProperty<?>[] props = {
					keys[0],
					new CIMProperty<UnsignedInteger32[]>(
							"LocalMode",
							CIMDataType.UINT32_ARRAY_T,
							retVals,
							false)
				};
			
			ret = new CIMInstance(op,(CIMProperty[])props).filterProperties(propList);
		}catch(Throwable th){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), (Object[])null, th);
		}
		return ret;
	}
	
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object...o)
		throws Exception{
		CIMObjectPath ret = null;
		try{
			CIMProperty<?>[] keys = {
					new CIMProperty<String>(
							"InstanceID",
							CIMDataType.STRING_T,
							createInstanceID(), true),
			};
			// The class name is fixed. Only scheme, host, port, namespace and schema come from op;
			// keys on op are ignored.
			ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
					"HITACHI_LocalModeTableMaintenance", (CIMProperty[])keys, op.getXmlSchemaName());
		}catch(Throwable th){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), (Object[])null, th);
		}
		return ret;
	}
	
	/**
	 *  This is the getInstance for this class, if this object path
	 *  refers to anything other than an instance of this class then
	 *  a WBEMException MUST be thrown with CIM_ERR_NOT_FOUND.
	 *  
	 *  @param op The path to to get an instance for
	 *  @param localOnly If true, only return properties implemented for this class.
	 *                   If false return any override of the properties we implement for this class.
	 *  @param includeClassOrigin True if the class origin is to be included
	 *  @param propertyList is an array of properties to be returned by getInstance
	 *            If cim_null is in the list, then all properties are returned.
	 *  @return returns a CIMInstance representing the object path
	 *  @throws WBEMException If the object path cannot be found or another error occurs
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
	        boolean includeClassOrigin, String[] propertyList)
	        throws WBEMException {

	    try{
			String cvInstanceID = null;
			CIMProperty<?> cpInstID =op.getKey("InstanceID");
			if(null != cpInstID){
				cvInstanceID = (String)cpInstID.getValue();
			}
			// the instance ID must match the one built by createInstanceID
			if((null == cvInstanceID) || 
					(! cvInstanceID.equals(createInstanceID()))) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
			
			return generateInstance(op,localOnly, includeClassOrigin, propertyList, (Object[])null);
	  	}catch(WBEMException we){
	  		throw we;
	  	}catch(Throwable th){
	  		throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), (Object[])null, th);
	  	}
	}
}
