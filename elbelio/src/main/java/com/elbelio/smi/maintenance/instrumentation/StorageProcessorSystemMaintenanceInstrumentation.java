/*
 * Publishes controller (CHA) data from managed storage devices as
 * HITACHI_StorageProcessorSystemMaintenance CIM objects. enumerate picks devices through
 * ProviderLibs.getManagedDevices and may narrow the search to one controller ID taken from an
 * expected Name. It then collects the CHAInfo records for each device and emits each as a
 * reference, an object path or an instance. The InstanceID key is the device's storage system name
 * joined to the controller ID by "."; getInstance splits it to find the device mapping and the
 * controller. generateInstance always builds its path through generateObjectPath, so both share
 * the same key.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * This class is the instrumentation for the HITACHI_StorageProcessorSystemMaintenance CIM class.  It is responsible for
 * returning instances, object paths and enumerations of objects of type HITACHI_StorageProcessorSystemMaintenance.
 *
 */
public class StorageProcessorSystemMaintenanceInstrumentation extends BaseInstrumentation
{
	/**
	 * This static method helps out when constructing instanceIDs.
	 * @param info The CHA information of the Storage Processor
	 * @return The constructed instance ID.
	 * @throws Exception On Error
	 */
	public static String createInstanceID(CHAInfo info) throws Exception
	{
		// For a CHA whose serial number maps to system name N and whose controller ID is 4, the ID
		// is "N.4".
		StringBuilder ret = new StringBuilder(RMIObjectMapping.getRMIObjectMapping(info.getSerialNumber()).getStorageSystemName());
		ret.append(".");
		ret.append(info.getCtrID());
		return ret.toString();
	}

	/**
	 * This static method splits the instanceID string into its elements.
	 * There should be 3 tokens.
	 *
	 * @param instanceID The string to parse
	 * @throws WBEMException On error
	 * @return The array that contains the parsed strings.
	 */
	public static String[] parseInstanceID(String instanceID) throws WBEMException
	{
		if(null != instanceID)
        {
        	// Exactly three "."-separated tokens are required. For "A.B.7" the tokens are "A", "B"
        	// and "7", and getInstance uses "B" as the device mapping key and 7 as the controller
        	// ID.
        	StringTokenizer tokenizer = new StringTokenizer(instanceID,".");
        	int tokCount = tokenizer.countTokens();
        	if(tokCount == 3)
            {
                String[] ret = new String[3];
                for(int x = 0;x < 3;x++)
                {
                    ret[x] = tokenizer.nextToken();
                }
                return ret;
            }
        }
        throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,"Invalid instanceID value for StorageProcessorSystemMaintenance: " + instanceID);
	}

	@Override
     public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,boolean isObjectPath,Hashtable<String,Object> expectedValues,ReferenceInfo refInfo)
        throws WBEMException
    {
        try
        {
        	List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,"InstanceID",expectedValues,"Name");

            // The value -1 goes through to getCHAInfoByCtrID when no controller ID was requested.
            int expCtrID = -1;
            if(null != expectedValues)
            {
                // Expected values mark an association lookup, which must resolve to exactly one
                // device. Otherwise the call logs the problem, finishes the iterator empty and
                // returns without an error.
                if(1 != devices.size())
                {
                    mLogger.log(Level.SEVERE,"{0} called with parameters for an association call, no device info" + "available. expValues: {1}, devices found: {2}",new Object[]{"HITACHI_StorageProcessorSystemMaintenance",expectedValues,devices.size()});
                    if(null != iter)
                    {
                        iter.done();
                    }
                    return;
                }
                String expName = null != expectedValues ? (String)expectedValues.get("Name") : null;
                if(null != expName)
                {
                    // The part of the expected Name that getEndString returns for the ID separator
                    // must parse as an integer, or the call fails with CIM_ERR_FAILED.
                    try{expCtrID = Integer.parseInt(ProviderLibs.getEndString(expName,ProviderConstants.ID_SEPERATOR_AS_CHAR));}catch(Exception e){throw new WBEMException(WBEMException.CIM_ERR_FAILED,"StorageProcessorSystemMaintenance: invalid expected name value: " + expName);}
                }
            }

            for(RMIObjectMapping device:devices)
            {
            	// A fresh callback for each device collects that device's CHAInfo list, and poll
            	// then drains the list one record at a time.
            	CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
                CHAInfo.getCHAInfoByCtrID(device.getRMIObject(),callback,expCtrID);
                LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
                callback = null;

                CHAInfo chaInfo;
                while(null != (chaInfo = chaInfoList.poll()))
                {
                    // The path is built once per record and serves all three output modes; refInfo
                    // takes priority over isObjectPath.
                    CIMObjectPath retOP = generateObjectPath(op,chaInfo);
                    if(null != refInfo)
                    {
                        refInfo.addReference(iter,retOP);
                    }
                    else if(isObjectPath)
                    {
                        iter.add(retOP);
                    }
                    else
                    {
                        iter.add(generateInstance(op,localOnly,includeClassOrigin,propertyList,chaInfo));
                    }
                }
            }
        }
        catch(WBEMException we)
        {
            // On failure the iterator receives the exception and is closed, and done is not
            // called; the done call below runs only after a complete pass.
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
        if(null != iter)
        {
            iter.done();
        }
    }

	/**
	 * Creates an instance object based on the values the user passed in.
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath,boolean,boolean,String[],Object...)
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath p,boolean localOnly,boolean includeClassOrigin,String[] propList,Object... o)
		throws Exception
	{
		// generateObjectPath runs first and passes CHAInfo to validateVARArgs as the sole expected
		// argument type, before the cast on the next line.
		CIMObjectPath op = generateObjectPath(p,o);
		CHAInfo info = (CHAInfo)o[0];
		CIMInstance ret = null;

		try
		{
			CIMProperty<?>[] keys = op.getKeys();

			// keys[0] is the InstanceID key; CHALocation and PackageType come from the CHA's
			// display name and package type.
			CIMProperty<?>[] props =
			{
				keys[0],
				new CIMProperty<String>("CHALocation",CIMDataType.STRING_T,info.getDisplayName(),false),
				new CIMProperty<String>("PackageType",CIMDataType.STRING_T,info.getPKGType(),false)
			};

			ret = new CIMInstance(op,props);
		}
		catch(Throwable th){throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);}
		return ret;
	}

	/**
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath
	 *
	 **/
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op,Object... o)
		throws Exception
	{
		ProviderLibs.validateVARArgs(new Class[] {CHAInfo.class},o,"HITACHI_StorageProcessorSystemMaintenance");
		CHAInfo info = (CHAInfo)o[0];
		CIMObjectPath ret = null;

		try
		{
			String instanceID = createInstanceID(info);
			CIMProperty<?>[] keys =
			{
				new CIMProperty<String>("InstanceID",CIMDataType.STRING_T,instanceID,true)
			};
			ret = new CIMObjectPath(op.getScheme(),op.getHost(),op.getPort(),op.getNamespace(),"HITACHI_StorageProcessorSystemMaintenance",keys,op.getXmlSchemaName());
		}
		catch(Throwable th){throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);}
		return ret;
	}

	 /**
	 * This method returns an instance based on the values the user passed in.
     **/
	@Override
     public CIMInstance getInstance(CIMObjectPath op,boolean localOnly,boolean includeClassOrigin,String[] propertyList)
        throws WBEMException
    {
        try
        {
            // A missing InstanceID key leads directly to CIM_ERR_NOT_FOUND.
            String cvInstanceID = null != op.getKey("InstanceID") ? (String) op.getKey("InstanceID").getValue() : null;

            if(null != cvInstanceID)
            {
                String[] keys = parseInstanceID(cvInstanceID);
                if(keys.length == 3)
                {
                	// The second token selects the device mapping and the third, parsed as an
                	// integer, selects the controller within it. A null result from find gives
                	// CIM_ERR_NOT_FOUND, and a non-numeric token is also reported as
                	// CIM_ERR_NOT_FOUND rather than CIM_ERR_FAILED.
                	RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(keys[1]);
                	CHAInfo obj = CHAInfo.find(Integer.parseInt(keys[2]),device.getRMIObject());
                	if(null != obj)
                    {
                		return generateInstance(op,localOnly,includeClassOrigin,propertyList,obj);
                    }
                }
            }
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        }
        catch(WBEMException we){throw we;}
        catch(NumberFormatException nfe){throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString(), null, nfe);}
        catch(Throwable th){throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);}
    }
}
