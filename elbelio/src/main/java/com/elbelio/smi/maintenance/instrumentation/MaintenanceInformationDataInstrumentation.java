package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * One HITACHI_MaintenanceInformationData instance per index name listed in the storage data index
 * list file.
 */
public class MaintenanceInformationDataInstrumentation extends BaseInstrumentation{
	
	/**
	 * Produces the storage system name, the separator, then the index name. getInstance takes this
	 * apart again with ProviderLibs helpers, so the two must stay in step. Any failure surfaces as
	 * CIM_ERR_FAILED.
	 */
	private String createInstanceID(String indexName) throws WBEMException{
		try{
			StringBuilder ret = new StringBuilder(RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName());
			ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
			ret.append(indexName);
			return ret.toString(); 
		}
		catch(Exception e){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), (Object[])null, e);
		}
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
	    try {
			// An empty list produces no items. A null list makes the for-each throw, which is
			// reported as CIM_ERR_FAILED.
			String[] indexNameList = MaintenanceUtils.parseStorageDataIndexListFile();
			
			// Items appear in the order the list returns them.
			for(String indexName : indexNameList){
				if(null != refInfo){
					CIMObjectPath retOP = generateObjectPath(op, indexName);
					refInfo.addReference(iter, retOP);
				}
				else if(isObjectPath) {
					CIMObjectPath obj = generateObjectPath(op, indexName);
		        	iter.add(obj);
				}
				else {
			        CIMInstance inst = generateInstance(op, localOnly, includeClassOrigin,
			        		propertyList, indexName);
			        iter.add(inst);
		        }
			}
	    }
		catch (WBEMException we) {
	      	// The first failure stops the loop, and the remaining index names are skipped.
	      	// continueOnError is not consulted.
	      	if(null != iter){
	      		iter.setException(we);
	      		iter.close();
	      	}
	      	throw we;
	    }
		catch (Throwable th) {
	      	WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), (Object[])null, th);
	      	if(null != iter){
	      		iter.setException(we);
	      		iter.close();
	      	}
	      	throw we;
	    }
		finally{
	      	// Runs on both the success and failure paths, so the iterator is always marked done.
	      	if((null != iter) && (! iter.isDone())){
	      			iter.done();
	      	}
	    }
	  }
	/**
	 * This call creates an instance of HITACHI_MaintenanceInformationData from the supplied parameters
	 * The Object parameter can be anything from needed to generate this. 
	 * @param p      The path of the instance to create
	 * @param o Object parameter, should contain only a string with the indexName
	 * @param localOnly
	 * @param includeClassOrigin
	 * @param propList
	 * @return       The instance to pass to the CIMOM
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly, 
			boolean includeClassOrigin, String[] propList, Object... o) throws Exception {

		// Exactly one argument, the index name, is required. This check sits outside the try, so
		// callers get IllegalArgumentException rather than WBEMException.
		if( null == o || 1 != o.length) {
			throw new IllegalArgumentException(
					ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT
					+ " " + "HITACHI_MaintenanceInformationData"
					+ ", expected a string with index name");
		}
		
		CIMInstance ret = null;
		
		try{
			// Passes the same argument through, so the path's InstanceID embeds this index name.
			CIMObjectPath op = generateObjectPath(p, o);
			
			if(op != null){
				// A non-String argument throws ClassCastException, which is reported as
				// CIM_ERR_FAILED.
				String indexName = (String)o[0];
				// The data is read again for every instance, so each call reflects the file at
				// that moment.
				String data = MaintenanceUtils.parseStorageData(indexName);
				CIMProperty<?>[] keys = op.getKeys();
				CIMProperty<?>[] props = {
						keys[0],
						new CIMProperty<String>(
								"IndexName",
								CIMDataType.STRING_T,
								indexName,
								true),
						new CIMProperty<String>(
								"Data",
								CIMDataType.STRING_T,
								data,
								true)
				};
				
				ret = new CIMInstance(op,(CIMProperty[])props).filterProperties(propList);
			}
		}catch(Throwable th){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), (Object[])null, th);
		}
		return ret;
	}
	
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object...o)
		throws Exception{

		// Same one-argument rule as generateInstance, also thrown outside the try.
		if( null == o || 1 != o.length){
			throw new IllegalArgumentException(
					ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT
					+ " " + "HITACHI_MaintenanceInformationData"
					+ ", expected a string with index name");
		}
		
		CIMObjectPath ret = null;
		try{
			String indexName = (String)o[0];
			String InstanceID = createInstanceID(indexName);
			CIMProperty<?>[] keys = {
					new CIMProperty<String>(
							"InstanceID",
							CIMDataType.STRING_T,
							InstanceID, true)
			};
			// The class name is fixed. Only scheme, host, port, namespace and schema come from op.
			ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
					"HITACHI_MaintenanceInformationData", (CIMProperty[])keys, op.getXmlSchemaName());
		}
		catch(Throwable th){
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
	public CIMInstance getInstance(CIMObjectPath op, 
			boolean localOnly, boolean includeClassOrigin, String[] propertyList)
       throws WBEMException {

		try{
			CIMProperty<?> cpInstID = op.getKey("InstanceID");
			CIMInstance ret = null;
			// A missing or non-string InstanceID is reported as not found, not as a failure.
			if( null == cpInstID || cpInstID.getDataType() != CIMDataType.STRING_T){
				mLogger.severe("ObjectPath doesn't conatin property: InstanceID or it is not a string type: " + op.toString());
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
			
			String cvInstanceID = (String)cpInstID.getValue();
			if( null == cvInstanceID ){
				mLogger.severe("InstanceID is null: " + op.toString());
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
			
			// A path naming another storage system gives CIM_ERR_NOT_FOUND rather than data for
			// this one.
			String cvStorageSys = ProviderLibs.getAllButEndString(cvInstanceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			String actualStorSysName = RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName();
			if( ! actualStorSysName.equals(cvStorageSys)){
				mLogger.severe("StorageSystemName mismatch, " + actualStorSysName 
									+ " does not match ObjectPath: " + op);
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
			// Only the index name is passed on, and generateInstance rebuilds the returned path
			// from it.
			String indexName = ProviderLibs.getEndString(cvInstanceID);
			ret = generateInstance(op, localOnly, includeClassOrigin, 
											propertyList,indexName);
			if( null != ret ){
				ret = ret.filterProperties(propertyList);
			}
			else{
				mLogger.severe("generateInstance returned null");
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
			return ret;	      
	  	}catch(WBEMException we){
	  		throw we;
	  	}catch(Throwable th){
	  		throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), (Object[])null, th);
	  	}
	}
}
