/*
 * Serves a CIM association that links SCSI protocol controllers, each a storage port plus host
 * group, to the arbitrary logical units visible through them. The enumerate, assocEnumerate,
 * refEnumerate and getInstance paths share one approach: they fetch LU paths from the device
 * through LUPathObject.getLUPaths, keep those whose host group matches, build an LU DeviceID with
 * BaseDeviceNumber.makeUniqueDN, and ask the other end's instrumentation for matching objects
 * through an expected-values filter. Results reach the caller through a CustomCloseableIterator,
 * which gets done() on success or setException followed by close() on failure.
 * processIndicationFilter turns listen flags on and off, and registers or unregisters this object
 * as an LUPATH cache callback when listening starts or stops. Once registered, cacheItemAdded and
 * cacheItemDeleted turn LU path cache changes for command devices into creation and deletion
 * indications.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * CIM_ProtocolControllerForUnit represents the host groups on ports
 * (protocol controllers) and the LUs visible on them (devices).
 * <listing>
 * class CIM_ProtocolControllerForUnit : CIM_ControlledBy
 * {
 *     CIM_SCSIProtocolController REF Antecedent;
 *        Put into association when the LU is created.
 *        For example, a port and host group number is picked for
 *        a new LDEV.
 *     CIM_LogicalDevice REF Dependent;
 *        LDEV
 *     [Propagated] uint16 DeviceAccess;
 *        Always set to 2
 *     [Propagated] string DeviceNumber;
 *        lun:path information of the device on the host port
 * };
 * </listing>
 */
public class SCSIPCForSCSIArbitraryLogicalUnitInstrumentation
    extends BaseAssocInstrumentation
    implements CacheUpdateNotifier
{
    /**
     * Receives each PortandHostGroupInfo that getPortandHostGroupInfo streams out during
     * enumerate. For every LU path of that port and host group, it writes association paths or
     * instances into the per-device iterator held in the inherited mIter.
     */
    private class CallbackHandler<E extends PortandHostGroupInfo>
        extends IteratorCallbackIMPL<E>
    {
        /**
         * The arguments reach the superclass in a different order: localOnly and
         * includeClassOrigin come before propertyList there, so changing either signature means
         * reordering this call.
         */
        protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String [] propertyList, boolean localOnly, boolean includeClassOrigin)
        {
            super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
        }

        @Override
        public boolean returnItem(E item)
        {
            boolean ret = true;
            if (!mIter.isClosed())
            {
                try
                {
                    PortandHostGroupInfo hostGroupInfo = item;
                    // The device mapping comes from the host group record's serial number, not
                    // from a request path, because this handler runs once per record across all
                    // devices.
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(hostGroupInfo.getSerialNumber());
                    short port = hostGroupInfo.getPortID();
                    short hostGroup = hostGroupInfo.getHostgroupID();
                    mLogger.info("Looking up LUPath PortID:HostGroupID" + port + ":" + hostGroup);
                    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                    // LU paths are fetched by port only, so the list holds paths for every host
                    // group on that port, and the loop below keeps just this record's host group.
                    LUPathObject.getLUPaths(device.getRMIObject(), callback, port);
                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                    callback = null;
                    mLogger.info("Found " + luPaths.size() + " LUPaths for port");
                    // poll() takes entries from the head until the list is empty, so the list is
                    // used up by the time the loop ends.
                    for (LUPathObject luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll())
                    {
                        mLogger.info("Seeing if hostGroup(" + hostGroup + ") equal luPath hostGroup(" + luPath.getSHostGrp() + ")");
                        // A short comparison; paths for other host groups on the same port only
                        // get a log line.
                        if (hostGroup == luPath.getSHostGrp())
                        {
                            short ldkc = luPath.getDKC();
                            short cu = luPath.getCU();
                            short ldev = luPath.getLDEV();
                            String lunDN = luPath.getLunString();
                            CIMObjectPath opSCSIpc = getReference1Instrumentation().generateObjectPath(mOP, hostGroupInfo);
                            // The filter starts from the controller's SystemName with its trailing
                            // part removed, and DeviceID is then added so the LU instrumentation
                            // returns only the unit this path points to.
                            Hashtable<String, Object> expectedValues = getReference2SearchProperties(opSCSIpc);
                            // The getDKC, getCU and getLDEV values are packed into one long, whose
                            // decimal string must equal the LU's DeviceID key for the filter to
                            // match.
                            long dn = BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev);
                            String deviceID = String.valueOf(dn);
                            expectedValues.put("DeviceID", deviceID);
                            // This controller path becomes the Antecedent of every association
                            // produced for this LU path.
                            CIMObjectPath opSCSIPC = getReference1Instrumentation().generateObjectPath(mOP, hostGroupInfo);
                            CustomCloseableIterator<CIMObjectPath> iterSCSIArbitraryLogicalUnit = new CustomCloseableIterator<CIMObjectPath>();
                            mLogger.info("Calling " + getReference2ClassName() + " looking for DeviceNumber: " + deviceID);
                            // Passing true for isObjectPath makes the LU instrumentation yield
                            // CIMObjectPath items, which matches the iterator's type.
                            // continueOnError is false, so a failure during the lookup goes to the
                            // catch below.
                            getReference2Instrumentation().enumerate(iterSCSIArbitraryLogicalUnit, mOP, false, false, null, null, null, false, true, expectedValues, null);
                            mLogger.info((iterSCSIArbitraryLogicalUnit.hasNext() ? "Found" : "Did not find" ) + " instances of " + getReference2ClassName());
                            while (iterSCSIArbitraryLogicalUnit.hasNext())
                            {
                                CIMObjectPath opSCSIArbitraryLogicalUnit = iterSCSIArbitraryLogicalUnit.next();
                                // mIsObjectPath decides between a bare association path and a full
                                // instance. The instance also carries this path's LUN string as
                                // DeviceNumber and is cut down to mPropertyList.
                                if (mIsObjectPath)
                                {
                                    mIter.add(generateObjectPath(mOP, opSCSIPC, opSCSIArbitraryLogicalUnit));
                                }
                                else
                                {
                                    CIMInstance ci = generateInstance(mOP, opSCSIPC, opSCSIArbitraryLogicalUnit, lunDN);
                                    mIter.add(ci.filterProperties(mPropertyList));
                                }
                            }
                        }
                        else
                        {
                            mLogger.info("No match, getting next luPath");
                        }
                    }
                }
                catch (Throwable thrown)
                {
                    // Any failure, including an unchecked one, becomes CIM_ERR_FAILED with the
                    // cause kept. It is stored on the per-device iterator and that iterator is
                    // closed, so the merged enumeration reports the error.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
                    mIter.setException(we);
                    mIter.close();
                }
            }
            else
            {
                ret = false;
            }
            return ret;
        }
    }

    /**
     * Sets the association class name, then reference 1 as the Antecedent controller class with
     * its instrumentation, then reference 2 as the Dependent LU class with its instrumentation.
     * Both instrumentations are looked up by fully qualified class name.
     */
    protected SCSIPCForSCSIArbitraryLogicalUnitInstrumentation() {
        super("HITACHI_SCSIPCForSCSIArbitraryLogicalUnit", "HITACHI_SCSIProtocolController", "Antecedent", getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"), "HITACHI_SCSIArbitraryLogicalUnit", "Dependent", getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIArbitraryLogicalUnitInstrumentation"));
    }

    /**
     * Returns the objects at the far end of the association, not the associations themselves. Work
     * happens only when assocName is this association's class. The direction follows objectName's
     * class, and a null role or resultRole matches either end. In every case that does not throw,
     * iter ends with done(), even when nothing was added.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String [] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst)
        throws WBEMException
    {
        try
        {
            String cnSCSIPC = getReference1ClassName();
            String cnSCSIArbitraryLogicalUnit = getReference2ClassName();
            String pnSCSIPC = getReference1PropertyName();
            String pnSCSIArbitraryLogicalUnit = getReference2PropertyName();
            if (null != assocName && "HITACHI_SCSIPCForSCSIArbitraryLogicalUnit".equalsIgnoreCase(assocName.getObjectName()))
            {
                if (objectName.getObjectName().equalsIgnoreCase(cnSCSIPC) && (null == role || role.equalsIgnoreCase(pnSCSIPC)) && (null == resultRole || resultRole.equalsIgnoreCase(pnSCSIArbitraryLogicalUnit)))
                {
                    // When shouldTestInst is set, a controller that the controller instrumentation
                    // does not report as existing gives an empty result rather than an error.
                    if (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName))
                    {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        // -1 marks a part that could not be read. A missing DeviceID key, or a
                        // non-numeric part such as "A" (NumberFormatException is an
                        // IllegalArgumentException), leaves a -1 and skips the lookup. If the port
                        // parses but the host group does not, sPortID is already set but
                        // sHostGroupID stays -1, so the check below still skips.
                        short sPortID = -1;
                        short sHostGroupID = -1;
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID)
                        {
                            String cvDeviceID = (String)cpDeviceID.getValue();
                            String portID = ProviderLibs.getAllButEndString(cvDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            String hostGroup = ProviderLibs.getEndString(cvDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            try
                            {
                                sPortID = Short.parseShort(portID);
                                sHostGroupID = Short.parseShort(hostGroup);
                            }
                            catch (IllegalArgumentException e)
                            {
                                //Fall-through
                            }
                        }
                        // Both parts are needed: the port selects which LU paths to fetch and the
                        // host group filters them.
                        if (-1 != sPortID && -1 != sHostGroupID)
                        {
                            CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                            LUPathObject.getLUPaths(device.getRMIObject(), callback, sPortID);
                            LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                            callback = null;
                            for (LUPathObject luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll())
                            {
                                if (sHostGroupID == luPath.getSHostGrp())
                                {
                                    short ldkc = luPath.getDKC();
                                    short cu = luPath.getCU();
                                    short ldev = luPath.getLDEV();
                                    long dn = BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev);
                                    // A new search table is built for each matching path, so the
                                    // DeviceID put into it never carries over to the next path.
                                    Hashtable<String, Object> expectedValues = getReference2SearchProperties(objectName);
                                    String deviceID = String.valueOf(dn);
                                    expectedValues.put("DeviceID", deviceID);
                                    // The temporary iterator's element type follows isObjectPath,
                                    // so the casts in the copy loop below match what the LU
                                    // instrumentation produces.
                                    CustomCloseableIterator<?> iterSCSIArbitraryLogicalUnit;
                                    if (isObjectPath)
                                    {
                                        iterSCSIArbitraryLogicalUnit = new CustomCloseableIterator<CIMObjectPath>();
                                    }
                                    else
                                    {
                                        iterSCSIArbitraryLogicalUnit = new CustomCloseableIterator<CIMInstance>();
                                    }
                                    // objectName serves only as the namespace source here.
                                    // includeClassOrigin, propertyList and continueOnError from
                                    // the caller are passed through to the LU enumeration
                                    // unchanged.
                                    getReference2Instrumentation().enumerate(iterSCSIArbitraryLogicalUnit, objectName, false, includeClassOrigin, propertyList, null, null, continueOnError, isObjectPath, expectedValues, null);
                                    while (iterSCSIArbitraryLogicalUnit.hasNext())
                                    {
                                        if (isObjectPath)
                                        {
                                            iter.add((CIMObjectPath)iterSCSIArbitraryLogicalUnit.next());
                                        }
                                        else
                                        {
                                            iter.add((CIMInstance)iterSCSIArbitraryLogicalUnit.next());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(cnSCSIArbitraryLogicalUnit) && (null == role || role.equalsIgnoreCase(pnSCSIArbitraryLogicalUnit)) &&
                         (null == resultRole || resultRole.equalsIgnoreCase(pnSCSIPC)))
                {
                    // The reverse direction starts from an LU and finds every controller, meaning
                    // every port and host group pair, through which it is visible.
                    if (!shouldTestInst || getReference2Instrumentation().instanceExists(objectName))
                    {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID)
                        {
                            String deviceID = (String)cpDeviceID.getValue();
                            if (null != deviceID)
                            {
                                // The LU DeviceID is split into three shorts for the LU path
                                // lookup. A -1 in any slot means that part could not be read, and
                                // the LU then yields no controllers.
                                short[] deviceIDValues = BaseDeviceNumber.getDevIdStringValues(deviceID);
                                if(-1 != deviceIDValues[0] && -1 != deviceIDValues[1] && -1 != deviceIDValues[2])
                                {
                                    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                                    // This overload selects paths by the three LU values rather
                                    // than by port, so it returns the LU's paths across all ports
                                    // and host groups.
                                    LUPathObject.getLUPaths(device.getRMIObject(), callback, deviceIDValues[0], deviceIDValues[1], deviceIDValues[2]);
                                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                                    for (LUPathObject luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll())
                                    {
                                        short portID = luPath.getSPort();
                                        short domainID = luPath.getSHostGrp();
                                        // The controller ID depends on the port and the array
                                        // serial number, and it becomes the suffix of the
                                        // controller's ElementName.
                                        short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(portID, device.getSerialNumber());
                                        // Rebuilds the controller keys the way they are matched.
                                        // For example, port 3 with host group 5 gives DeviceID
                                        // "3.5", and controller ID 1 gives ElementName "<storage
                                        // system name>.1".
                                        String spcDeviceID = portID + "." + domainID;
                                        String spcSystemName = device.getStorageSystemName() + "." + ctrID;
                                        Hashtable<String, Object> expectedValues = new Hashtable<String, Object>();
                                        expectedValues.put("DeviceID", spcDeviceID);
                                        // The filter matches ElementName rather than SystemName,
                                        // using the storage system name plus controller ID built
                                        // above.
                                        expectedValues.put("ElementName", spcSystemName);
                                        CustomCloseableIterator<?> iterSCSIPC;
                                        if (isObjectPath)
                                        {
                                            iterSCSIPC = new CustomCloseableIterator<CIMObjectPath>();
                                        }
                                        else
                                        {
                                            iterSCSIPC = new CustomCloseableIterator<CIMInstance>();
                                        }
                                        getReference1Instrumentation().enumerate(iterSCSIPC, objectName, false, includeClassOrigin, propertyList, null, null, continueOnError, isObjectPath, expectedValues, null);
                                        while (iterSCSIPC.hasNext())
                                        {
                                            if (isObjectPath)
                                            {
                                                iter.add((CIMObjectPath)iterSCSIPC.next());
                                            }
                                            else
                                            {
                                                iter.add((CIMInstance)iterSCSIPC.next());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // done() marks a normal end, including an empty one when assocName, objectName or role
            // did not match.
            if (null != iter)
            {
                iter.done();
            }
        }
        catch (WBEMException we)
        {
            // The error is stored on the iterator and the iterator is closed before rethrowing, so
            // a consumer reading iter and the direct caller both see the failure.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Unchecked failures such as a bad cast or a null key value are wrapped as
            // CIM_ERR_FAILED with the cause kept.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }


    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> void cacheItemAdded(T pObj)
    {
        // Does nothing unless some indication filter is active. Any exception, including a failed
        // cast when pObj is not an LUPathObject, is only logged, so the cache updater that calls
        // this method never sees it.
        if (isListening())
        {
            try
            {
                LUPathObject luPath = (LUPathObject)pObj;
                DeviceNumber dn = luPath.getDeviceNumber();
                // Only LU paths whose device number reports itself as a command device produce a
                // creation indication.
                if (null != dn && dn.isCommandDevice())
                {
                    // A path holding only the implementation namespace and an empty class name,
                    // used as the base for the generated reference paths.
                    CIMObjectPath opNamespace = new CIMObjectPath(null, null, null, ProviderLibs.getImplementationNamespace(), "", null);
                    short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(luPath.getSPort(), luPath.getSerialNumber());
                    // Finds the port and host group record for this path's controller ID, so the
                    // Antecedent path has the same keys an enumeration would produce.
                    PortandHostGroupInfo pghi = ProviderLibs.checkForPortNHostGrp(ctrID, luPath);
                    CIMObjectPath opSCSIPC = getReference1Instrumentation().generateObjectPath(opNamespace, pghi);
                    CIMObjectPath opSCSIArbitraryLU = getReference2Instrumentation().generateObjectPath(opNamespace, dn);
                    // The indication's source instance is built the same way as query results,
                    // with this path's LUN string as DeviceNumber.
                    CIMInstance sourceInstance = generateInstance(opNamespace, opSCSIPC, opSCSIArbitraryLU, luPath.getLunString());
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
                    mHandle.deliverEvent(indication, null);
                }
            }
            catch (Throwable t)
            {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SCSIPCForSCSIArbitraryLogicalUnit added indication instance", t);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> void cacheItemDeleted(T pObj)
    {
        // Mirrors cacheItemAdded, but wraps the source instance in a deletion indication instead
        // of a creation one.
        if (isListening())
        {
            try
            {
                LUPathObject luPath = (LUPathObject)pObj;
                DeviceNumber dn = luPath.getDeviceNumber();
                if (null != dn && dn.isCommandDevice())
                {
                    CIMObjectPath opNamespace = new CIMObjectPath(null, null, null, ProviderLibs.getImplementationNamespace(), "", null);
                    short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(luPath.getSPort(), luPath.getSerialNumber());
                    PortandHostGroupInfo pghi = ProviderLibs.checkForPortNHostGrp(ctrID, luPath);
                    CIMObjectPath opSCSIPC = getReference1Instrumentation().generateObjectPath(opNamespace, pghi);
                    CIMObjectPath opSCSIArbitraryLU = getReference2Instrumentation().generateObjectPath(opNamespace, dn);
                    CIMInstance sourceInstance = generateInstance(opNamespace, opSCSIPC, opSCSIArbitraryLU, luPath.getLunString());
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
                    mHandle.deliverEvent(indication, null);
                }
            }
            catch (Throwable t)
            {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SCSIPCForSCSIArbitraryLogicalUnit deleted indication instance", t);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> void cacheItemModified(T pObj)
    {
    }

    /**
     * Covers every managed device. Each device gets its own iterator filled by a CallbackHandler
     * as getPortandHostGroupInfo streams that device's host groups. After all devices are queued,
     * processMultipleIterators merges the per-device iterators into iter.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String [] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
        throws WBEMException
    {
        @SuppressWarnings("rawtypes")
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        // Holds one iterator per device, in device order, for the merge step below.
        List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
        try
        {
            for (RMIObjectMapping device: devices)
            {
                CustomCloseableIterator<?> deviceIter;
                // Whether the iterators hold paths or instances is decided jointly by isObjectPath
                // and refInfo through ProviderLibs, and the merge step gets the same decision.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
                {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                }
                else
                {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                // The iterator goes into the list before its device is queried, so the merge step
                // also sees a device whose host group listing fails or finds nothing.
                iterList.add(deviceIter);
                CallbackHandler<PortandHostGroupInfo> callback = new CallbackHandler<PortandHostGroupInfo>(deviceIter, isObjectPath, refInfo, op, propertyList, localOnly, includeClassOrigin);
                PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, device.getStorageSystemName(), false, continueOnError);
            }
            ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        }
        catch (WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            if (null != iter)
            {
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                iter.setException(we);
                iter.close();
                throw we;
            }
        }
        finally
        {
            // done() runs only if no error path already closed iter, so a stored exception is not
            // followed by a normal end.
            if (null != iter && !iter.isClosed())
            {
                iter.done();
            }
        }
    }

    /**
     * Builds an association instance with four properties. The two references are taken from the
     * keys of the generated association path; DeviceAccess is the shared uint16 constant;
     * DeviceNumber is the LUN string of the LU path.
     */
    public CIMInstance generateInstance(CIMObjectPath opObjectName, CIMObjectPath opSCSIPC, CIMObjectPath opSCSIArbitraryLogicalUnit, String lunDN)
        throws Exception
    {
        // The association path is built first and its reference keys are reused, so the instance's
        // reference properties always equal its own path's keys.
        CIMObjectPath opAssoc = generateObjectPath(opObjectName, opSCSIPC, opSCSIArbitraryLogicalUnit);
        CIMProperty<?> cpOpSCSIPC = opAssoc.getKey(getReference1PropertyName());
        CIMProperty<?> cpOpSCSIArbitraryLogicalUnit = opAssoc.getKey(getReference2PropertyName());
        UnsignedInteger16 deviceAccess = ProviderConstants.UINT16_TWO;
        CIMProperty<?> [] props = {cpOpSCSIPC, cpOpSCSIArbitraryLogicalUnit,
                new CIMProperty<UnsignedInteger16>("DeviceAccess", CIMDataType.UINT16_T, deviceAccess, false),
                new CIMProperty<String>("DeviceNumber",CIMDataType.STRING_T, lunDN, false)};
        return new CIMInstance(opAssoc, props);
    }

    /**
     * Checks that a given controller and LU pair is really joined by an LU path and returns that
     * association. Both referenced instances must exist, the controller DeviceID must split into a
     * port and host group, and one LU path on that port and host group must produce the LU's
     * DeviceID. Otherwise CIM_ERR_NOT_FOUND naming the requested path is thrown.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName, boolean localOnly, boolean includeClassOrigin, String [] propertyList)
        throws WBEMException
    {
        try
        {
            String pnSCSIPC = getReference1PropertyName();
            // A missing Antecedent or Dependent key leaves a null, and the request then ends in
            // CIM_ERR_NOT_FOUND.
            CIMObjectPath opSCSIPC = (opObjectName.getKey(pnSCSIPC) != null ? (CIMObjectPath)opObjectName.getKey(pnSCSIPC).getValue() : null);
            String pnSCSIArbitraryLogicalUnit = getReference2PropertyName();
            CIMObjectPath opSCSIArbitraryLogicalUnit = (opObjectName.getKey(pnSCSIArbitraryLogicalUnit) != null ? (CIMObjectPath)opObjectName.getKey(pnSCSIArbitraryLogicalUnit).getValue() : null);
            if (null != opSCSIPC && null != opSCSIArbitraryLogicalUnit)
            {
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opSCSIPC, "SystemName");
                short sPort = -1;
                short sHostGroup = -1;
                // Both getInstance calls fail if either end does not exist. The paths they return,
                // rather than the client's references, become the references in the result.
                CIMInstance instSCSIPC = getReference1Instrumentation().getInstance(opSCSIPC, false, false, null);
                CIMInstance instSCSIArbitraryLogicalUnit = getReference2Instrumentation().getInstance(opSCSIArbitraryLogicalUnit, false, false, null);
                CIMProperty<?> cpSCSIPCDeviceID = opSCSIPC.getKey("DeviceID");
                CIMProperty<?> cpSCSIPCSystemName = opSCSIPC.getKey("SystemName");
                CIMProperty<?> cpSCSIArbitraryLogicalUnitDeviceID = opSCSIArbitraryLogicalUnit.getKey("DeviceID");
                // A missing LU DeviceID key gives null, and the string comparison below can then
                // never succeed.
                String cvSCSIArbitraryLogicalUnitDeviceID = (null != cpSCSIArbitraryLogicalUnitDeviceID ? (String)cpSCSIArbitraryLogicalUnitDeviceID.getValue() : null);
                if (null != cpSCSIPCDeviceID && null != cpSCSIPCSystemName)
                {
                    String cvSCSIPCDeviceID = (String)cpSCSIPCDeviceID.getValue();
                    String port = ProviderLibs.getAllButEndString(cvSCSIPCDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    String hostGroup = ProviderLibs.getEndString(cvSCSIPCDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    try
                    {
                        sPort = Short.parseShort(port);
                        sHostGroup = Short.parseShort(hostGroup);
                    }
                    catch (IllegalArgumentException e)
                    {
                        //Fall-through
                    }
                }
                if (-1 != sPort && -1 != sHostGroup)
                {
                    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                    LUPathObject.getLUPaths(device.getRMIObject(), callback, sPort);
                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                    callback = null;
                    for (LUPathObject luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll())
                    {
                        if (sHostGroup == luPath.getSHostGrp())
                        {
                            short ldkc = luPath.getDKC();
                            short cu = luPath.getCU();
                            short ldev = luPath.getLDEV();
                            String dn = String.valueOf(BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev));
                            // This is an exact string comparison. A makeUniqueDN value of 1234
                            // matches an LU DeviceID of "1234" but not "01234".
                            if (dn.equals(cvSCSIArbitraryLogicalUnitDeviceID))
                            {
                                String lunDN = luPath.getLunString();
                                CIMInstance instAssoc = generateInstance(opObjectName, instSCSIPC.getObjectPath(), instSCSIArbitraryLogicalUnit.getObjectPath(), lunDN);
                                // The first matching path wins; any later paths to the same LU on
                                // this port and host group are not examined.
                                return instAssoc.filterProperties(propertyList);
                            }
                        }
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            // A not-found from either end is thrown again with the association path as its
            // message, so the client sees which association was missing; other WBEM errors pass
            // through unchanged.
            if (we.getID() == WBEMException.CIM_ERR_NOT_FOUND)
            {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
            }
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached when a reference is missing, the controller DeviceID cannot be parsed, or no LU
        // path joins the two ends.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    /**
     * Only SystemName is carried from the controller to the LU search: the controller's
     * "<storage system>.<controller ID>" without its controller ID. Callers add DeviceID
     * themselves.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1)
    {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        CIMProperty<?> cpSysName = opRef1.getKey("SystemName");
        ret.put("SystemName", (null != cpSysName ? ProviderLibs.getAllButEndString((String)cpSysName.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR) : null));
        // Each call returns a new table, so callers that add DeviceID to it do not affect later
        // lookups.
        return ret;
    }

    /**
     * Queries are matched against fixed texts ignoring case only, so a query differing in spacing
     * or wording matches no branch and changes no flag. The listen state is recorded before and
     * compared after, so this object registers with the cache updater only when listening starts
     * and unregisters only when it stops.
     */
    @Override
    public void processIndicationFilter(String query, boolean startListening)
    {
        boolean oldListenState = isListening();
        // In each branch the matching listen flag takes the startListening value, so the same
        // query both subscribes and unsubscribes.
        if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolControllerForUnit".equalsIgnoreCase(query))
        {
            if (startListening)
            {
                setListen4InstAdd(true);
            }
            else
            {
                setListen4InstAdd(false);
            }
        }
        else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolControllerForUnit".equalsIgnoreCase(query))
        {
            if (startListening)
            {
                setListen4InstDel(true);
            }
            else
            {
                setListen4InstDel(false);
            }
        }
        else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolControllerForUnit".equalsIgnoreCase(query))
        {
            if (startListening)
            {
                setListen4InstMod(true);
            }
            else
            {
                setListen4InstMod(false);
            }
        }
        else if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit".equalsIgnoreCase(query))
        {
            if (startListening)
            {
                setListen4InstMod(true);
            }
            else
            {
                setListen4InstMod(false);
            }
        }
        else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit".equalsIgnoreCase(query))
        {
            if (startListening)
            {
                setListen4InstMod(true);
            }
            else
            {
                setListen4InstMod(false);
            }
        }
        else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit".equalsIgnoreCase(query))
        {
            if (startListening)
            {
                setListen4InstMod(true);
            }
            else
            {
                setListen4InstMod(false);
            }
        }
        // Only a change in isListening touches the registration; a second subscription while
        // already listening does not register the callback twice.
        if (!oldListenState && isListening())
        {
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LUPATH, this, null);
        }
        else if (oldListenState && !isListening())
        {
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LUPATH, this, null);
        }
    }

    /**
     * Returns the association objects themselves, built from the given end and each matching far
     * end; unlike assocEnumerate there is no resultRole. The given end's existence is checked by
     * fetching it, and a WBEMException from that fetch gives an empty result instead of an error.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String [] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
        throws WBEMException
    {
        try
        {
            String cnSCSIPC = getReference1ClassName();
            String cnSCSIArbitraryLogicalUnit = getReference2ClassName();
            String pnSCSIPC = getReference1PropertyName();
            String pnSCSIArbitraryLogicalUnit = getReference2PropertyName();
            if (null != assocName && "HITACHI_SCSIPCForSCSIArbitraryLogicalUnit".equalsIgnoreCase(assocName.getObjectName()))
            {
                if (objectName.getObjectName().equalsIgnoreCase(cnSCSIPC) && (null == role || role.equalsIgnoreCase(pnSCSIPC)))
                {
                    CIMInstance instSCSIPC = null;
                    try
                    {
                        // The fetched controller instance supplies the Antecedent path used in
                        // every association built below.
                        instSCSIPC = getReference1Instrumentation().getInstance(objectName, false, true, null);
                    }
                    catch (WBEMException e)
                    {
                        instSCSIPC = null;
                    }
                    if (null != instSCSIPC)
                    {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        short sPortID = -1;
                        short sHostGroupID = -1;
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID)
                        {
                            String cvDeviceID = (String)cpDeviceID.getValue();
                            String portID = ProviderLibs.getAllButEndString(cvDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            String hostGroup = ProviderLibs.getEndString(cvDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            try
                            {
                                sPortID = Short.parseShort(portID);
                                sHostGroupID = Short.parseShort(hostGroup);
                            }
                            catch (IllegalArgumentException e)
                            {
                                //Fall-through
                            }
                        }
                        if (-1 != sPortID && -1 != sHostGroupID)
                        {
                            CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                            LUPathObject.getLUPaths(device.getRMIObject(), callback, sPortID);
                            LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                            callback = null;
                            for (LUPathObject luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll())
                            {
                                if (sHostGroupID == luPath.getSHostGrp())
                                {
                                    short ldkc = luPath.getDKC();
                                    short cu = luPath.getCU();
                                    short ldev = luPath.getLDEV();
                                    long dn = BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev);
                                    // The LUN string is taken per LU path, so each association's
                                    // DeviceNumber reflects the path that linked the two ends.
                                    String lunDN = luPath.getLunString();
                                    Hashtable<String, Object> expectedValues = getReference2SearchProperties(objectName);
                                    String deviceID = String.valueOf(dn);
                                    expectedValues.put("DeviceID", deviceID);
                                    CustomCloseableIterator<CIMObjectPath> iterSCSIArbitraryLogicalUnit = new CustomCloseableIterator<CIMObjectPath>();
                                    // Always asks for paths (true) whatever the caller wanted,
                                    // because only the LU's path is needed to build each
                                    // association; the caller's choice is applied when the
                                    // association is built.
                                    getReference2Instrumentation().enumerate(iterSCSIArbitraryLogicalUnit, objectName, false, includeClassOrigin, propertyList, null, null, continueOnError, true, expectedValues, null);
                                    while (iterSCSIArbitraryLogicalUnit.hasNext())
                                    {
                                        if (isObjectPath)
                                        {
                                            // Each LU path from the lookup becomes the Dependent
                                            // reference, next to the controller path taken from
                                            // the fetched instance.
                                            iter.add(generateObjectPath(objectName, instSCSIPC.getObjectPath(), iterSCSIArbitraryLogicalUnit.next()));
                                        }
                                        else
                                        {
                                            CIMInstance instAssoc = generateInstance(objectName, instSCSIPC.getObjectPath(), iterSCSIArbitraryLogicalUnit.next(), lunDN);
                                            iter.add(instAssoc.filterProperties(propertyList));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(cnSCSIArbitraryLogicalUnit) && (null == role || role.equalsIgnoreCase(pnSCSIArbitraryLogicalUnit)))
                {
                    CIMInstance instSCSIArbitraryLogicalUnit = null;
                    try
                    {
                        // Existence of the LU is confirmed by fetching it, and its path becomes
                        // the Dependent reference of every association returned.
                        instSCSIArbitraryLogicalUnit = getReference2Instrumentation().getInstance(objectName, false, true, null);
                    }
                    catch (WBEMException e)
                    {
                        instSCSIArbitraryLogicalUnit = null;
                    }
                    if (null != instSCSIArbitraryLogicalUnit)
                    {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID)
                        {
                            String deviceID = (String)cpDeviceID.getValue();
                            if (null != deviceID)
                            {
                                short[] deviceIDValues = BaseDeviceNumber.getDevIdStringValues(deviceID);
                                if(-1 != deviceIDValues[0] && -1 != deviceIDValues[1] && -1 != deviceIDValues[2])
                                {
                                    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                                    LUPathObject.getLUPaths(device.getRMIObject(), callback, deviceIDValues[0], deviceIDValues[1], deviceIDValues[2]);
                                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                                    for (LUPathObject luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll())
                                    {
                                        short portID = luPath.getSPort();
                                        short domainID = luPath.getSHostGrp();
                                        short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(portID, device.getSerialNumber());
                                        // Each LU path names a different port and host group, so
                                        // its LUN string belongs only to the associations built in
                                        // this loop pass.
                                        String lunDN = luPath.getLunString();
                                        String spcDeviceID = portID + "." + domainID;
                                        String spcSystemName = device.getStorageSystemName() + "." + ctrID;
                                        Hashtable<String, Object> expectedValues = new Hashtable<String, Object>();
                                        expectedValues.put("DeviceID", spcDeviceID);
                                        expectedValues.put("ElementName", spcSystemName);
                                        CustomCloseableIterator<CIMObjectPath> iterSCSIPC = new CustomCloseableIterator<CIMObjectPath>();
                                        // Controllers are matched on the rebuilt DeviceID and
                                        // ElementName and always come back as paths, for use as
                                        // the Antecedent reference.
                                        getReference1Instrumentation().enumerate(iterSCSIPC, objectName, false, includeClassOrigin, propertyList, null, null, continueOnError, true, expectedValues, null);
                                        while (iterSCSIPC.hasNext())
                                        {
                                            if (isObjectPath)
                                            {
                                                iter.add(generateObjectPath(objectName, iterSCSIPC.next(), instSCSIArbitraryLogicalUnit.getObjectPath()));
                                            }
                                            else
                                            {
                                                CIMInstance instAssoc = generateInstance(objectName, iterSCSIPC.next(), instSCSIArbitraryLogicalUnit.getObjectPath(), lunDN);
                                                iter.add(instAssoc.filterProperties(propertyList));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (null != iter)
            {
                iter.done();
            }
        }
        catch (WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            // This method also logs unchecked failures at SEVERE before storing them on the
            // iterator and rethrowing.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
}
