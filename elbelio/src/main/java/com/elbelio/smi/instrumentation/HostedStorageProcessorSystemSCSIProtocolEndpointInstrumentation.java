/*
 * Publishes the association between storage processor systems (Antecedent) and their open Fibre
 * Channel SCSI protocol endpoints (Dependent). enumerate walks every device mapping and gives each
 * device its own iterator. It passes that iterator to FCPort.getFCPorts through an
 * FCPortCallbackHandler, then merges all per-device iterators into the caller's iterator. The two
 * search-property methods translate keys between the ends: the endpoint's SystemName becomes the
 * processor system's Name and ElementName, and the processor system's Name becomes the endpoint's
 * SystemName.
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

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class HostedStorageProcessorSystemSCSIProtocolEndpointInstrumentation extends
        BaseAssocInstrumentation {

    /**
     * Binds the association class and its two reference property names, and looks up the
     * instrumentation for each end by class name.
     */
    protected HostedStorageProcessorSystemSCSIProtocolEndpointInstrumentation() {
        super(
                "HITACHI_HostedStorageProcessorSystemSCSIProtocolEndpoint",
                "HITACHI_StorageProcessorSystem",
                "Antecedent",
                BaseInstrumentation.getInstrumentationInstance(
                                    "com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"),
                "HITACHI_SCSIProtocolEndpoint",
                "Dependent",
                BaseInstrumentation.getInstrumentationInstance(
                                    "com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation"));
    }

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        try {
            /*
             * Let's retrieve the iterator associated with SSPs that we'll fill
             * with information about SCSIPE
             */
            Collection<RMIObjectMapping> devices = RMIObjectMapping
                    .getAllRMIObjectMappings();
            // Sized to the device count; the list holds one iterator per device, in the order the
            // devices are visited.
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices
                    .size());
            for (RMIObjectMapping device : devices) {
                // Create SSP iterator
                CustomCloseableIterator<?> deviceIter;
                // The element type is chosen by the same test that is later passed to
                // processMultipleIterators, so the per-device iterators match what the merge
                // expects.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                /*
                 * Set the info needed for SCSIPE and call
                 * FCPort.getFCPorts().
                 */
                FCPortCallbackHandler<FCPort> callback = new FCPortCallbackHandler<FCPort>(
                        deviceIter, isObjectPath, refInfo,
                        // HostedStorageProcessorSystemSCSIProtocolEndpoint
                        op,
                        // Only return objectpath if asked for iterator
                        // of OP or needed for reference row
                        isObjectPath,
                        // Needed if propertylist is defined and
                        // calling ScsiProtocolEndpoint.generate()
                        isObjectPath,
                        // Specify desired property list if not requesting
                        // objectpaths, not referencing for other classes
                        // and there are properties specified
                        propertyList,
                        // Only want open ports
                        FCPort.PortTypeRequested.OPEN,
                        // Helper Instrumentation
                        this);
                // Get SCSIPEs one device at a time
                FCPort.getFCPorts(
                        // RMI object
                        device.getRMIObject(),
                        callback,
                        // IsObjectPath passsed for propertyList param
                        isObjectPath,
                        // ensureOptionalPropertiesInstalled
                        (propertyList == null || propertyList.length == 0) ? false
                                : true, null, null);
            }
            // Process list of iterrators to produce a single iterator to return.
            ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        } catch (WBEMException we) {
            // The exception is recorded on iter and iter is closed before rethrowing, so a
            // consumer reading iter sees the failure as well as the caller.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other failure is wrapped as CIM_ERR_FAILED, with the throwable's toString as the
            // message and the throwable as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // The error paths close iter, so done is skipped after a failure and runs only once
            // the merge has succeeded.
            if ((null != iter) && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * Given an endpoint path with SystemName "X", returns {ElementName=X, Name=X}. A null path or
     * a missing key gives an empty table, and the null check also keeps a null value out of the
     * Hashtable, which would throw.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(
            CIMObjectPath opSCSIPE) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        CIMProperty<?> cpSystemName = (null != opSCSIPE) ? opSCSIPE
                .getKey("SystemName") : null;
        String cvSystemName = (null != cpSystemName) ? (String) cpSystemName
                .getValue() : null;
        if (null != cvSystemName) {
            // SystemName matches the Name property
            hTable.put("ElementName", cvSystemName);
            hTable.put("Name", cvSystemName);
        }
        return hTable;
    }

    /**
     * Reverse direction: a processor system path with Name "X" yields {SystemName=X}, and a null
     * path or missing key yields an empty table.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(
            CIMObjectPath opStorageProcessorSystem) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        CIMProperty<?> cpName = (null != opStorageProcessorSystem) ? opStorageProcessorSystem
                .getKey("Name") : null;
        String cvName = (null != cpName) ? (String) cpName.getValue() : null;
        if (null != cvName) {
            // SystemName matches the Name property
            hTable.put("SystemName", cvName);
        }
        return hTable;
    }
}
