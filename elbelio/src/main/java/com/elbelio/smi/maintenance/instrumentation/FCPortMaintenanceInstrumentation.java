/*
 * Publishes the maintenance view of each FC port on the managed storage systems as a CIM instance
 * keyed by one InstanceID string. createInstanceID and parseInstanceID define that key's format
 * and must stay in step with each other and with the association class that also parses it.
 * enumerate streams ports per device through callback handlers into per-device iterators, then
 * merges them into the caller's iterator. getInstance parses the key, locates the single port and
 * rebuilds it. generateInstance fills in addressing, resource group and FC-SP authentication
 * settings, leaving group or FC-SP properties null when that lookup finds nothing.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCPortCallbackHandler;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.AuthUserInfoFCSP;
import com.elbelio.smi.maintenance.common.ResourceGroupInfo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * The CIM wrapper for an FC Port.
 */
public class FCPortMaintenanceInstrumentation extends BaseInstrumentation 
{

    /**
     * Static method to create the InstanceID for the specified parameters.
     */
    public static String createInstanceID(RMIObjectMapping rmiobj, FCPort fcPort) throws Exception
    {
        // Both arguments are required; a null throws IllegalArgumentException rather than
        // producing a partial key.
        if (null == rmiobj)
        {
            throw new IllegalArgumentException("HITACHI_FCPortMaintenance: createInstanceID: cannot create InstanceID because specified RMIObj is null");
        }

        if (null == fcPort)
        {
            throw new IllegalArgumentException("HITACHI_FCPortMaintenance: createInstanceID: cannot create InstanceID because specified FCPort is null");
        }
        
        // Gives six dot-separated parts when the system name holds one dot: port class, WWN,
        // system class, both halves of the name, and control ID. For WWN W, name S.123 and control
        // ID 4 the parts are the port class, W, the system class, S, 123 and 4.
        return "HITACHI_FCPort" + "." + fcPort.getPortWWN()
            + "." + "HITACHI_StorageProcessorSystem" + "." + rmiobj.getStorageSystemName()
            + "." + fcPort.getControlID();
    }


    /**
     * Static method to return the values of the InstanceID.
     * @param   instanceID  to parse
     * @return  [0] = port WWN, [1] = control ID, [2] = last part of the StorageSystem name (serial number)
     */
    public static String[] parseInstanceID(String instanceID) throws WBEMException
    {
        String[] ret = null;

        if (null != instanceID)
        {
            StringTokenizer tokenizer = new StringTokenizer(instanceID, ".");
            int tokCount = tokenizer.countTokens();

            // Only six tokens are accepted, and the output order differs from the token order: the
            // fifth token goes to slot 2 and the sixth to slot 1, so the example above parses to
            // {W, 4, 123}.
            if (tokCount == 6)
            {
                ret = new String[3];

                tokenizer.nextToken(); //FC port class name
                ret[0] = tokenizer.nextToken(); //Port WWN
                tokenizer.nextToken(); //class name
                tokenizer.nextToken(); //first part of storageSystemName
                ret[2] = tokenizer.nextToken(); //SerialNumber
                ret[1] = tokenizer.nextToken(); //Control ID
            }
        }

        // A null or wrongly sized ID throws INVALID_PARAMETER instead of returning null, so
        // callers never receive a partial array.
        if (null == ret)
        {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Invalid instanceID value for HITACHI_FCPortMaintenance");
        }

        return ret;
    }
    

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, 
                          CIMObjectPath op, 
                          boolean localOnly, 
                          boolean includeClassOrigin, 
                          String[] propertyList, 
                          String filterQueryLanguage, 
                          String filterQuery, 
                          boolean continueOnError, 
                          boolean isObjectPath, 
                          Hashtable<String, Object> expectedValues, 
                          ReferenceInfo refInfo) throws WBEMException
    {
    	
    	try
    	{
    		
    	
	        // Devices are narrowed by any InstanceID in expectedValues.
	        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);

	        /* If a value was specified for HostWWN then we need to verify it on a port by port basis */
	        String expWWN = null;
	        // A missing HostWWN is only logged; expWWN then stays null when it is handed to
	        // getFCPorts.
	        if (null != expectedValues)
	        {
	            expWWN = (String)expectedValues.get("HostWWN");

	            if (null == expWWN)
	            {
	                mLogger.warning("ExpectedValues WWN is null: " + expectedValues.toString());
	            }
	        }


	        /*  Create one iterator per device, typed by whether object paths or instances are returned. */
	        List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
	        
	        for (RMIObjectMapping device : devices)
	        {
	            CustomCloseableIterator<?> deviceIter;

	            // Reference requests use an instance iterator even when isObjectPath is set.
	            if (isObjectPath && null == refInfo)
	            {
	                deviceIter = new CustomCloseableIterator<CIMObjectPath>();
	            }
	            else
	            {
	                deviceIter = new CustomCloseableIterator<CIMInstance>();
	            }

	            // Each per-device iterator is kept in iterList in device order so all of them can
	            // be merged after the loop. The getFCPorts call below passes true as its fourth
	            // argument unless propertyList is an empty array: null gives true, {} gives false.
	            iterList.add(deviceIter);

	            /* Create a callback handler prior to enumeration. */
	            FCPortCallbackHandler<FCPort> callback  = new FCPortCallbackHandler(deviceIter, 
	            		isObjectPath, 
	                  refInfo, 
	                  op,
	                  localOnly, 
	                  includeClassOrigin, 
	                  propertyList, 
	                  FCPort.PortTypeRequested.ALL, 
	                  this);

	            /* Call the enumeration method */
	            FCPort.getFCPorts(device.getRMIObject(), 
	            		callback, 
	                  isObjectPath, 
	                  null == propertyList || propertyList.length > 0, 
	                  expWWN, 
	                  null,
	                  null);
	        }

	 
	        /*  Now all that needs to be done is to pass the iterList into
	         *  the processMultipleIterators method.
	         */
	        ProviderLibs.processMultipleIterators(iter, 
	            iterList, 
	            ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        }
        catch (WBEMException we)
        {
        	// Unlike the disk drive enumerate, a failure here is stored on the iterator, the
        	// iterator is closed, and the exception is also rethrown to the caller.
        	if (null != iter)
        	{
        		iter.setException(we);
        		iter.close();
        	}
        	throw we;
        }
        catch (Throwable th)
        {
            // Non-WBEM failures are wrapped as CIM_ERR_FAILED with the cause attached before the
            // same store, close and rethrow sequence.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        	if (null != iter)
        	{
        		iter.setException(we);
        		iter.close();
        	}
        	throw we;
        }
        finally
        {
        	// Also runs after a rethrow; a closed iterator is left alone, and any other is marked
        	// done.
        	if ((null != iter) && (!iter.isClosed()))
        	{
        		iter.done();
        	}
        }
    }


    /**
     * Method to generate a CIMInstance for the HITACHI_FCPortMaintenance based on the specified parameters.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath p, 
    		boolean localOnly, 
    		boolean includeClassOrigin, 
    		String[] propList, 
    		Object... o) throws Exception
    {

        // Building the path first supplies the InstanceID key used as the first property.
        CIMObjectPath op = generateObjectPath(p, o);
        FCPort fcPort = (FCPort)o[0];
        
        // These two lookups sit outside the try, so their exceptions leave the method unwrapped.
        String[] FabricConnection = fcPort.getFabricAndPort();
        String[] fibreAddressInfo = ProviderLibs.lookupFibreAddressInfo(fcPort.getPortFibreAddress());

        CIMInstance ret = null;

        try
        {
          UnsignedInteger64 rsgID = null;
          String rsgName = null;
          // The resource group and FC-SP settings are each looked up by port; a missing group is
          // logged and both group properties stay null.
          ResourceGroupInfo rsg = ResourceGroupInfo.find(fcPort.getPort());
          
          if (rsg != null)
          {
              rsgID = new UnsignedInteger64(BigInteger.valueOf(rsg.getId()));
              rsgName = rsg.getNickName();
          }
          else
          {
              mLogger.warning("Unable to find ResourceGroupInfo that matches: " + fcPort);
          }
          
          AuthUserInfoFCSP fcsp = AuthUserInfoFCSP.find(fcPort.getPort());
          String authMode = null;
          Boolean authFabricSwitch = null;
          if (fcsp != null)
          {
              int mode = fcsp.getInteractive();
              // Interactive mode 0 maps to bi-directional and any other value to unidirectional;
              // fabric switch 0 maps to true and anything else to false.
              authMode = (mode == 0) ? "bi-directional" : "unidirectional";
              
              int fSwitch = fcsp.getFabricSwitch();
              authFabricSwitch = new Boolean(fSwitch == 0);
          }
          
          // Fabric is true only when the first element of getFabricAndPort equals On, ignoring
          // case, and the second element is published as Connection. Every FC-SP property is null
          // when no FC-SP entry exists.
          CIMProperty<?>[] keys = op.getKeys();
          CIMProperty<?>[] props = { 
        		  keys[0], 
        		  
                  new CIMProperty<String>("PortAddress", CIMDataType.STRING_T, fibreAddressInfo[0], false),
                  new CIMProperty<String>("LoopID", CIMDataType.STRING_T, fibreAddressInfo[1], false),

                  new CIMProperty<Boolean>("Fabric", CIMDataType.BOOLEAN_T, 
                  		Boolean.valueOf(FabricConnection[0].equalsIgnoreCase("On")), 
                  		false),
                  
                  new CIMProperty<String>("Connection", CIMDataType.STRING_T, FabricConnection[1], false),

                  new CIMProperty<Boolean>("SecuritySwitch", CIMDataType.BOOLEAN_T,
                		  new Boolean(fcPort.isPortSecuritySwitch()), false),

                  new CIMProperty<String>("PortAttribute", CIMDataType.STRING_T, 
                		  fcPort.getPortKindAsString(), false),

                  new CIMProperty<UnsignedInteger64>("ResourceGroupID", CIMDataType.UINT64_T, rsgID, false),

                  new CIMProperty<String>("ResourceGroupName", CIMDataType.STRING_T, rsgName, false),

                  new CIMProperty<UnsignedInteger32>("FCSPTimeOut", CIMDataType.UINT32_T, 
                		  fcsp == null ? null : new UnsignedInteger32(fcsp.getAuthTOVTTime()), false),

                  new CIMProperty<UnsignedInteger32>("FCSPRefusalInterval", CIMDataType.UINT32_T, 
                		  fcsp == null ? null : new UnsignedInteger32(fcsp.getRejectTime()), false),

                  new CIMProperty<UnsignedInteger32>("FCSPRefusalFrequency", CIMDataType.UINT32_T, 
                		  fcsp == null ? null : new UnsignedInteger32(fcsp.getRejectCount()), false),

                  new CIMProperty<String>("FCSPSwitchPortUsername", CIMDataType.STRING_T,
                		  fcsp == null ? null : ProviderLibs.getHexString(fcsp.getSwitchUserName()), false),

                  new CIMProperty<String>("FCSPAuthenticationMode", CIMDataType.STRING_T, authMode, false),

                  new CIMProperty<Boolean>("FCSPAuthenticationOfFabricSwitch", CIMDataType.BOOLEAN_T,
                		  authFabricSwitch, false),
                  
                  new CIMProperty<String>("DKCEmulationType", CIMDataType.STRING_T, 
                		  fcPort.getDKCEmulation(), false)
                  
            };

          // propList is not applied here, so the instance carries every property built above.
          ret = new CIMInstance(op, props);
        }
        catch (Throwable th)
        {
            // Every failure inside the try, WBEMException included, is rewrapped as
            // CIM_ERR_FAILED.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        return ret;
    }

    /**
     * Method to generate a CIMObjectPath for the HITACHI_FCPortMaintenance based on the specified parameters.
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception
    {
        // validateVARArgs is given FCPort as the expected argument class before o[0] is cast.
        ProviderLibs.validateVARArgs(new Class[]{FCPort.class}, o, "HITACHI_FCPortMaintenance");

        FCPort fcPort = (FCPort)o[0];

        CIMObjectPath ret = null;

        try
        {
            // The device mapping for the port's serial number supplies the system name; any
            // failure here, including createInstanceID's null checks, becomes CIM_ERR_FAILED.
            String instanceID = createInstanceID(RMIObjectMapping.getRMIObjectMapping(fcPort.getSerialNumber()), fcPort);

            CIMProperty<?>[] keys = new CIMProperty[] {
                    new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instanceID, true) };

            ret = new CIMObjectPath(
                    op.getScheme(),
                    op.getHost(),
                    op.getPort(),
                    op.getNamespace(),
                    "HITACHI_FCPortMaintenance",
                    keys,
                    op.getXmlSchemaName());
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        return ret;
    }


    @Override
    public CIMInstance getInstance(CIMObjectPath op,
                                   boolean localOnly,
                                   boolean includeClassOrigin,
                                   String[] propertyList) throws WBEMException
    {
        try
        {
            // A missing InstanceID key skips the lookup and ends in NOT_FOUND.
            String cvInstanceID = (null != op.getKey("InstanceID")) ? (String)op.getKey("InstanceID").getValue() : null;

            if (null != cvInstanceID)
            {
            	FCPort fcPort = null;
            	try
            	{
            		// Any exception from parsing, the mapping lookup or find is swallowed here and
            		// leaves fcPort null, so a malformed ID ends in NOT_FOUND rather than
            		// INVALID_PARAMETER.
            		String[] portValues = parseInstanceID(cvInstanceID);
            		
            		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(portValues[2]);
            		
            		// The port is found by WWN across all port types on that device; the control
            		// ID from the key is not used.
            		fcPort = FCPort.find(portValues[0], FCPort.PortTypeRequested.ALL, device.getRMIObject());
            	}
            	catch (Exception e) { /* Unable to find portID using specified InstanceID. Exception ignored.*/ }
            	if (null != fcPort)
            	{
            		// Exceptions from generateInstance are not swallowed: WBEMExceptions pass
            		// through the outer catch, and any other exception becomes CIM_ERR_FAILED.
            		return generateInstance(op, localOnly, includeClassOrigin, propertyList, fcPort);
            	}
            }
            
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        }
        catch(WBEMException we)
        {
        	throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }
}
