/*
 * Serves the dependency between a storage processor system and its SB protocol endpoints, which
 * are built from mainframe Fibre Channel ports. enumerate asks FCPort for each managed device's
 * ports through a callback that fills one iterator per device, then merges those iterators into
 * the caller's. The two search-property methods each turn a key on one path into a filter
 * property.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCPortCallbackHandler;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class HostedStorageProcessorSystemSBProtocolEndpointInstrumentation extends BaseAssocInstrumentation
{
    /**
     * The storage processor system is the Antecedent end and the SB protocol endpoint is the
     * Dependent end; each instrumentation is looked up by its fully qualified class name.
     */
    protected HostedStorageProcessorSystemSBProtocolEndpointInstrumentation()
    {
        super("HITACHI_HostedStorageProcessorSystemSBProtocolEndpoint", "HITACHI_StorageProcessorSystem",
                "Antecedent", BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"),
                        "HITACHI_SBProtocolEndpoint", "Dependent", BaseInstrumentation.
                        getInstrumentationInstance(
                                "com.elbelio.smi.instrumentation.SBProtocolEndpointInstrumentation"));
    }
       
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError, 
            boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
                    throws WBEMException
    {    
        try
        {
            // With 4 mappings, getFCPorts runs 4 times, each time into its own iterator, and the 4
            // iterators are merged at the end. With none, iter is only completed.
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
            for(RMIObjectMapping device: devices)
            {                
                CustomCloseableIterator<?> deviceIter = null;
                if(ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
                    deviceIter = new CustomCloseableIterator<>();
                else
                    deviceIter = new CustomCloseableIterator<>();
                iterList.add(deviceIter);
                
                // The callback receives the per-device iterator, the caller's output options, the
                // reference info, the request path and this association, and is set to the
                // MAINFRAME port type.
                FCPortCallbackHandler<FCPort> callback =  new FCPortCallbackHandler<FCPort>(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, FCPort.PortTypeRequested.MAINFRAME, this);
                                
                // The fourth argument is true only when the caller named at least one property; a
                // null or empty propertyList gives false.
                FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, propertyList != null && propertyList.length != 0, null, null);
            }
            
            // merge the per-device results into the caller's iterator
            ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        }
        catch(WBEMException we)
        {
            if(null != iter)
            {
                // The exception is recorded on iter and iter is closed before rethrowing, so
                // readers of iter see the failure.
                iter.setException(we);
                iter.close();
            }            
            throw we; 
        }
        catch(Throwable th)
        {
        	// Any other failure is wrapped as CIM_ERR_FAILED with its text and cause.
        	WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }          
            throw we; 
        }
        finally
        {
            // Runs after success and after either catch; done is skipped for an iter that a catch
            // already closed.
            if(null != iter && !iter.isClosed())
                iter.done();
        }
    }
      
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(
            CIMObjectPath opSBPE) {
        // Reads the SystemName key of the given path and returns it under ElementName. For a path
        // with SystemName SPS1 the result is {ElementName=SPS1}; a null path, a missing key or a
        // null value gives an empty table.
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        // SystemName
        CIMProperty<?> cpSystemName = (null != opSBPE) ? opSBPE.getKey("SystemName") : null;
    
        String cvSystemName = (null != cpSystemName) ? (String) cpSystemName.getValue() : null;
        if(null != cvSystemName)
            hTable.put("ElementName", cvSystemName);
        
        return hTable;
    }

    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opStorageProcessorSystem) 
    {
        
        // Maps the Name key of the given path to SystemName, so a path with Name SPS1 gives
        // {SystemName=SPS1}. A null path, a missing key or a null value gives an empty table.
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        // Name
        CIMProperty<?> cpName = (null != opStorageProcessorSystem) ? opStorageProcessorSystem.getKey("Name") : null;

        String cvName = (null != cpName) ? (String) cpName.getValue() : null;
        if(null != cvName)
            hTable.put("SystemName", cvName);

        
        return hTable;
        
    }
    
    
}
