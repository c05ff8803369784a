package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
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
 * Exposes one HITACHI_MaintenanceInformation instance per storage system, holding the full list of
 * index names.
 */
public class MaintenanceInformationInstrumentation extends BaseInstrumentation{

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
	 * This call creates an instance of HITACHI_MaintenanceInformation from the supplied parameters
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
			if(op != null){

				// Read from the same file that MaintenanceInformationData enumerates, but as a
				// separate read at call time.
				String[] indexListNames = MaintenanceUtils.parseStorageDataIndexListFile();
				// keys[0] is the InstanceID built by generateObjectPath, so the instance property
				// and its path always agree.
				CIMProperty<?>[] keys = op.getKeys(); //Key is the same as the op.
				CIMProperty<?>[] props = {
						keys[0],
						new CIMProperty<String[]>(
								"IndexNameList",
								CIMDataType.STRING_ARRAY_T,
								indexListNames)
				};
				ret = new CIMInstance(op,(CIMProperty[])props).filterProperties(propList);
			}
		}catch(Throwable th){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), (Object[])null, th);
		}
		return ret;
	}
	
	/**
	 * This creates an object path. In some case this is all that is really needed, so its broken up for reuse.
	 * @param op the path supplying scheme, host, port, namespace and schema
	 * @param o  unused
	 * @return the object path of the single HITACHI_MaintenanceInformation instance
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object...o)
		throws Exception{
		CIMObjectPath ret = null;
		try{
			// InstanceID is the storage system name alone, with no separator. getInstance compares
			// against it with equals.
			String instID = RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName();
			CIMProperty<?>[] keys = {
					new CIMProperty<String>(
							"InstanceID",
							CIMDataType.STRING_T,
							instID, true)
			};
			ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
					"HITACHI_MaintenanceInformation", (CIMProperty[])keys, op.getXmlSchemaName());
		}catch(WBEMException we){
			throw we;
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
	public CIMInstance getInstance(CIMObjectPath op, 
			boolean localOnly, boolean includeClassOrigin, String[] propertyList)
       throws WBEMException {

	    try{
			// A missing key, a non-string key, a null value or a different system name all fall
			// through to the single CIM_ERR_NOT_FOUND below.
			CIMProperty<?> cpInstID =op.getKey("InstanceID");
			if(null == cpInstID){
				mLogger.severe("ObjectPath doesn't conatin property: IndexNameList: " + op.toString());
			}
			else if(cpInstID.getDataType() != CIMDataType.STRING_T){
				mLogger.severe("IndexNameList is not a String array: " + op.toString());
			}
			else{
				String cvInstanceID = (String)cpInstID.getValue();
				if(null == cvInstanceID){
					mLogger.severe("IndexNameList is null: " + op.toString());
				}
				else{
				    String modelSN = RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName();
				    if(cvInstanceID.equals(modelSN)){
						CIMInstance ret = generateInstance(op, localOnly,
								includeClassOrigin, propertyList, (Object[])null);
						if(null != ret){
							return ret.filterProperties(propertyList);
						}
					}
				}
			}
			// Also reached when generateInstance returns null.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	  	}catch(WBEMException we){
	  		throw we;
	  	}catch(Throwable th){
	  		throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), (Object[])null, th);
	  	}
	}
}
