/*
 * Serves a SCSI protocol controller CIM class from port and host-group records. Each record
 * becomes an instance whose DeviceID joins the port and host-group IDs and whose SystemName joins
 * the storage system name and the controller ID. enumerate asks each managed device for its
 * records through a per-device iterator and CallbackHandler, then merges those iterators into the
 * caller's; getInstance parses the four keys back out and looks the record up with find.
 * generateObjectPath and generateInstance hold the one record-to-CIM mapping used by queries and
 * indications alike. processIndicationFilter registers this object with CacheUpdater for
 * port/host-group changes only while some matching subscription is active, and the cacheItem
 * methods turn those changes into indications.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

public class SCSIProtocolControllerInstrumentation extends BaseInstrumentation
        implements CacheUpdateNotifier  {

    /**
     * Reported unchanged as MaxUnitsControlled on every generated instance; nothing here reads it
     * from the device.
     */
    private static final int UNITS_CONTROLLED = 126;

    /** Indication filter queries that are currently active, in upper case. */
    private final Set<String> mActiveFilters = new HashSet<String>();

    /**
     * This class exists to turn a PortandHostGroupInfo into an object path or instance. We could
     * use a common template (the Object) via generics, but the generateInstance method does take
     * in varargs and this makes life easier at this time.
     */
    private class CallbackHandler <E extends PortandHostGroupInfo> extends IteratorCallbackIMPL<E> {

        /**
         * Only forwards the output mode and generation options to IteratorCallbackIMPL, which
         * keeps them in the mIter, mRefInfo, mOP and related fields that returnItem reads.
         */
        protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
        }

        /**
         * Returns true to ask for more items and false once the iterator is closed. A failing item
         * closes the iterator but still returns true for that call; the next call then sees the
         * closed iterator and returns false.
         */
        @Override
        public boolean returnItem (E item) {

            boolean ret = true;

            if (!mIter.isClosed()) {
                try {
                    PortandHostGroupInfo phgi = item;

                    // refInfo wins over isObjectPath: when both are set, only a reference is
                    // recorded and nothing is added to the iterator directly.
                    if (null != mRefInfo) {
                        mRefInfo.addReference(mIter, generateObjectPath(mOP, phgi));
                    } else if (mIsObjectPath) {
                        mIter.add(generateObjectPath(mOP, phgi));
                    } else {
                        CIMInstance ci = generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, phgi);
                        mIter.add(ci);
                    }
                } catch (Throwable thrown) {
                    // Any failure, including a ClassCastException or a failed device lookup inside
                    // generateObjectPath, is stored on the iterator as CIM_ERR_FAILED rather than
                    // thrown, so the producer feeding this callback is not unwound.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
                    mIter.setException(we);
                    mIter.close();
                }
            } else {
                ret = false;
            }

            return ret;
        }
    }

    /**
     * Joins with a literal "." so that getInstance and enumerate can split the value at its last
     * separator. For example, port CL1-A and host group 001 give CL1-A.001.
     */
    protected static String createDeviceID (String port, String hostgroup) {

        return port  + "." + hostgroup ;
    }

    /**
     * Prefixes the controller ID with the storage system name that RMIObjectMapping holds for the
     * serial number. For example, system name S and controller 1 give S.1; any failure of the
     * lookup propagates to the caller.
     */
    protected static String createSystemName(String ctrID, String serialNum) throws Exception {

        return RMIObjectMapping.getRMIObjectMapping(serialNum).getStorageSystemName() +
                           "." + ctrID;

    }

    /**
     * Called by CacheUpdater while registered; it does nothing unless a creation filter is active.
     * The object path carries no keys, only the scheme, host, namespace and schema that
     * generateObjectPath copies onto the real path.
     */
    @Override
    public <T extends Serializable> void cacheItemAdded(T pObj) {

        if (isListening()) {

            try {

                CIMObjectPath op = new CIMObjectPath(null,
                                                     JServerProperties.getServerHost(),
                                                     null,
                                                     ProviderLibs.getImplementationNamespace(),
                                                     "HITACHI_SCSIProtocolController",
                                                     null,
                                                     "http://schemas.vendor.example/wbem/wsman/1/vsp");

                // pObj must be a PortandHostGroupInfo, because generateObjectPath checks the
                // varargs type; a wrong type ends in the catch below and is only logged.
                CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);

                IndicationHelper helper = new IndicationHelper(mHandle);

                CIMInstance indication = helper.createInstCreationInstance(sourceInstance);

                // Exceptions are logged and never rethrown, so a failure in one indication cannot
                // break the cache update that triggered it.
                mHandle.deliverEvent(indication, null);

            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                            "Caught exception trying to generate a HITACHI_SCSIProtocolController added indication instance",
                            t);
            }

        }

    }

    /**
     * Builds the indication from the removed record itself, since after a deletion there is
     * nothing left in the cache to look up.
     */
    @Override
    public <T extends Serializable> void cacheItemDeleted(T pObj) {

        if (isListening()) {

            try {

                CIMObjectPath op = new CIMObjectPath(null,
                                                     JServerProperties.getServerHost(),
                                                     null,
                                                     ProviderLibs.getImplementationNamespace(),
                                                     "HITACHI_SCSIProtocolController",
                                                     null,
                                                     "http://schemas.vendor.example/wbem/wsman/1/vsp");

                CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);

                IndicationHelper helper = new IndicationHelper(mHandle);

                CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);

                mHandle.deliverEvent(indication, null);

            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                            "Caught exception trying to generate a HITACHI_SCSIProtocolController deleted indication instance",
                            t);
            }

        }

    }

    /**
     * pObj is taken as the previous state of the record. The current state is fetched again with
     * find using the same serial, system, controller, port and host-group IDs, and both states go
     * into one modification indication.
     */
    @Override
    public <T extends Serializable> void cacheItemModified(T pObj) {

        if (isListening()) {

            try {

                CIMObjectPath op = new CIMObjectPath(null,
                                                     JServerProperties.getServerHost(),
                                                     null,
                                                     ProviderLibs.getImplementationNamespace(),
                                                     "HITACHI_SCSIProtocolController",
                                                     null,
                                                     "http://schemas.vendor.example/wbem/wsman/1/vsp");

                // The previous instance is generated with localOnly false, while the new one below
                // uses true; generateInstance builds the same properties either way.
                CIMInstance prevInstance = generateInstance(op, false, true, null, pObj);


                // The cast throws for a non-PortandHostGroupInfo argument; the catch below logs it
                // and no event is sent.
                PortandHostGroupInfo port = (PortandHostGroupInfo)pObj;
                PortandHostGroupInfo newInst = PortandHostGroupInfo.find(port.getSerialNumber(),
                                                     port.getSystemName(),
                                                              String.valueOf(port.getCtrlID()),
                                                              String.valueOf(port.getPortID()),
                                                              String.valueOf(port.getHostgroupID()),
                                                              (String)null,
                                                              false, (String)null);

                // If find returns null, no indication is delivered at all, even though a
                // modification was reported.
                if (newInst != null) {

                    CIMInstance sourceInstance = generateInstance(op, true, true, null, newInst);
                    IndicationHelper helper = new IndicationHelper(mHandle);

                    CIMInstance indication =
                        helper.createInstModificationInstance(sourceInstance, prevInstance);

                    mHandle.deliverEvent(indication, null);
                } else {
                    mLogger.severe("Unable to find a port that that matches: " + port.toString());
                }

            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                            "Caught exception trying to generate a HITACHI_SCSIProtocolController modified indication instance",
                            t);
            }

        }

    }


    /**
     *
     * @param iter the iterator result to place the values into.
     * @param op the object path giving the scheme, host, namespace and xml schema of the results.
     * @param localOnly passed on when generating the instances.
     * @param includeClassOrigin passed on when generating the instances.
     * @param propertyList the properties to keep on the generated instances.
     * @param filterQueryLanguage <b>not supported</b>
     * @param filterQuery <b>not supported</b>
     * @param continueOnError - normally set to true. If it is set to false, the implementor
     *                          will process elements in the order returned from the query. If the
     *                          expected result is an error, no elements are returned. If it is set
     *                          to true, the implementor can process elements in any order and return
     *                          partial results that the implementor has collected so far.
     * @param isObjectPath - if true, the iterator will contain CIMObjectPaths instead of CIMIstances.
     * @param expectedValues - can contain the key values of an existing HITACHI_SCSIProtocolController
     *                         used to narrow the results.
     * @param refInfo - if set, references are added to it instead of plain results.
     *
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
                              boolean localOnly, boolean includeClassOrigin, String[] propertyList,
                              String filterQueryLanguage, String filterQuery,
                              boolean continueOnError, boolean isObjectPath,
                              Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws
        WBEMException {


        // Runs outside the try, so a failure here reaches the caller without setting an exception
        // on iter and without calling iter.done().
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues, new String [] {"SystemName", "ElementName"});

        try {
            String expCtrID = null;
            String expPortID = null;
            String expDomainID = null;
            String expClientType = null;


            /*
             * The only key properties supported, so far are:
             *
             * expDeviceID (e.g. CL1-A.001)
             * expectedValue.get("PortID") (e.g. CL1-A) [redundant if expDeviceID is present]
             * expectedValue.get("DomainID") (e.g. 001) [redundant if expDeviceID is present]
             * expectedValues.get("SystemName")
             * expectedValues.get("InstanceID") (client type)
             *
             */

            if (null!= expectedValues)
            {
                //consistency check
                if (1 != devices.size()) {
                    // Because this throw is inside the try, the WBEMException catch below also
                    // stores it on iter and closes iter before rethrowing.
                    throw new WBEMException("HITACHI_SCSIProtocolController.enumerate called for association but found insf. managed devices. Found devices: " + devices.size() + ", expectedValues: " + expectedValues);


                }

                String expSysName = (String) expectedValues.get("SystemName");

                if (null != expSysName) {
                    // The controller ID is the last part of SystemName, matching createSystemName;
                    // for example, S.1 gives 1.
                    expCtrID = ProviderLibs.getEndString(expSysName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                }

                /*
                 * The DeviceID has the form PORT.DOMAIN. If it is missing, the port and
                 * domain may be given separately as PortID and DomainID.
                 */

                expClientType = (String) expectedValues.get("InstanceID");
                // A DeviceID takes precedence: PortID and DomainID are read only when DeviceID is
                // absent, and either may stay null, which leaves that part unfiltered.
                String expDeviceID = (String) expectedValues.get("DeviceID");
                if (null != expDeviceID) {
                    // Splits at the last separator, so a DeviceID built by createDeviceID yields
                    // its port and host-group parts back.
                    expPortID = ProviderLibs.getAllButEndString(expDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    expDomainID = ProviderLibs.getEndString(expDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);

                } else {
                    String strPortID = (String) expectedValues.get("PortID");
                    if (null != strPortID) {
                        expPortID = strPortID;
                    }

                    String strDomainID = (String) expectedValues.get("DomainID");
                    if (null != strDomainID) {
                        expDomainID = strDomainID;
                    }
                }


            }

            // Each device gets its own result iterator, so devices are searched independently and
            // merged into iter afterwards.
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>> (devices.size());

            for (RMIObjectMapping device:devices) {

                CustomCloseableIterator<?> deviceIter;
                // The element type follows isReturnIteratorForObjectPath, which looks at both
                // isObjectPath and refInfo, while the callback below picks its mode from the same
                // two flags.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {

                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }

                iterList.add(deviceIter);

                CallbackHandler<PortandHostGroupInfo> callback =
                    new CallbackHandler<PortandHostGroupInfo>(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);

                // Streams the device's matching records into callback.returnItem, which fills
                // deviceIter. The filters are the values parsed above, or all null when
                // expectedValues was null.
                PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, null,
                                                             expCtrID, expPortID, expDomainID,
                                                             null, false, expClientType, continueOnError);
            }

            // Merges every per-device iterator into the caller's iterator; the last argument tells
            // it whether paths or instances are expected.
            ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));

        } catch (WBEMException we) {
            // Before rethrowing, the error is also stored on iter and iter is closed, so a
            // consumer reading iter sees the failure too.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw (we);
        } catch (Throwable th) {
            // Any other Throwable is reported as CIM_ERR_FAILED with the cause kept.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

            if (null != iter) {
                 iter.setException(we);
                 iter.close();
             }

            throw (we);
        } finally {
            // done() is called only when no error closed iter, so a failed enumeration never also
            // signals normal completion.
            if (null!= iter && !iter.isClosed()) {
                iter.done();
            }
        }

    }

    /**
     * Builds the object path first, so its varargs check and key layout apply here too. It then
     * adds fixed status values and the name fields from the record, and trims the result to
     * propList.
     */
    @Override
    public CIMInstance generateInstance (CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... o) throws Exception {

        // Called outside the try: an argument-type failure from validateVARArgs propagates as
        // thrown, not wrapped.
        CIMObjectPath retOP = generateObjectPath(op, o);
        PortandHostGroupInfo phgi = (PortandHostGroupInfo) o[0];

        CIMInstance ret = null;

        try {

            CIMProperty<?> [] keys = retOP.getKeys();
            // Index 1 is DeviceID, the second of the four keys that generateObjectPath creates. It
            // is reused for Name, Caption, Description and, as a fallback, ElementName.
            String spcDeviceID = (String) keys[1].getValue();

            //key properties first, instance properties second.
            ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

            // The four key properties go first, in the same order as on the path.
            props.add(keys[0]);
            props.add(keys[1]);
            props.add(keys[2]);
            props.add(keys[3]);

            // HostMode is the only non-key numeric property taken from the record; the state and
            // health values below are constants, identical for every controller.
            UnsignedInteger16 hostMode = phgi.getHostMode();

            props.add(new CIMProperty<UnsignedInteger16>("HostMode",
                                                          CIMDataType.UINT16_T,
                                                           hostMode, false));

            props.add(new CIMProperty<UnsignedInteger32>("MaxUnitsControlled",
                                                         CIMDataType.UINT32_T,
                                                         new UnsignedInteger32(UNITS_CONTROLLED), false));

            props.add(new CIMProperty<UnsignedInteger16>("EnabledState",
                                                         CIMDataType.UINT16_T,
                                                         ProviderConstants.UINT16_FIVE, false));

            props.add(new CIMProperty<UnsignedInteger16>("RequestedState",
                                                         CIMDataType.UINT16_T,
                                                         ProviderConstants.UINT16_TWELVE, false));

            props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault",
                                                         CIMDataType.UINT16_T,
                                                         ProviderConstants.UINT16_TWO, false));

			props.add(new CIMProperty<String>("Name",
					                          CIMDataType.STRING_T,
					                          spcDeviceID, false));

			// StatusDescriptions is derived from the same one-element status array given to
			// OperationalStatus, so the two stay paired.
			props.add(new CIMProperty<UnsignedInteger16 []>("OperationalStatus",
                                                       CIMDataType.UINT16_ARRAY_T,
                                                       new UnsignedInteger16[] {ProviderConstants.UINT16_TWO}, false));

			props.add(new CIMProperty<String []>("StatusDescriptions",
                                            CIMDataType.STRING_ARRAY_T,
                                            ProviderConstants.getOpStatusDescriptions(new UnsignedInteger16[] {ProviderConstants.UINT16_TWO}), false));

			props.add(new CIMProperty<UnsignedInteger16>("HealthState",
                                                       CIMDataType.UINT16_T,
                                                       ProviderConstants.UINT16_FIVE, false));

            props.add(new CIMProperty<String>("Caption",
                                            CIMDataType.STRING_T,
                                            spcDeviceID, false));

            props.add(new CIMProperty<String>("Description",
                                            CIMDataType.STRING_T,
                                            spcDeviceID, false));

            String elementName = phgi.getHostGroupNickName();

            // Both null and an empty nickname fall back to the DeviceID, so ElementName is never
            // empty while DeviceID is non-empty.
            if (null == elementName || elementName.length() == 0) {
                elementName = spcDeviceID; //no nickname, fall back to the device id.
            }

            props.add(new CIMProperty<String>("ElementName",
                                            CIMDataType.STRING_T,
                                            elementName, false));


            CIMProperty<?>[] propArray =
                props.toArray(new CIMProperty[props.size()]);

			//keeps only the properties in propList.
            ret = new CIMInstance(retOP, propArray).filterProperties(propList);

        } catch (Throwable th) {
            // Failures while building properties, such as the cast of o[0] or a missing key,
            // become CIM_ERR_FAILED.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }



        return ret;

    }

    /**
    *
    * @param op wildcardedObject path containing the xmlns and/or namespace
    * @param o is a singleton containing a PortandHostGroupInfo
    * @return the object path of the HITACHI_SCSIProtocolController
    */
   @Override
   public CIMObjectPath generateObjectPath (CIMObjectPath op, Object... o)
       throws Exception {

       // Requires exactly a PortandHostGroupInfo in the varargs before the cast below relies on
       // it.
       ProviderLibs.validateVARArgs(new Class<?>[] {PortandHostGroupInfo.class}, o, "HITACHI_SCSIProtocolController");

       PortandHostGroupInfo phgi = (PortandHostGroupInfo) o[0];

       // String.valueOf turns the record's IDs into key text, so the IDs need not be strings
       // already.
       String port = String.valueOf(phgi.getPortID());
       String hostgroup = String.valueOf(phgi.getHostgroupID());
       String ctrID = String.valueOf(phgi.getCtrlID());

       CIMObjectPath ret = null;

       try {

           // Fails when no RMIObjectMapping exists for the serial number; that failure is wrapped
           // below as CIM_ERR_FAILED.
           String systemName = createSystemName(ctrID, phgi.getSerialNumber());
           String deviceID = createDeviceID(port, hostgroup);

           CIMProperty<?>[] keys =
               { new CIMProperty<String>("CreationClassName",
                                         CIMDataType.STRING_T,
                                         "HITACHI_SCSIProtocolController", true),
                 new CIMProperty<String>("DeviceID",
                                             CIMDataType.STRING_T,
                                             deviceID, true),
                 new CIMProperty<String>("SystemCreationClassName",
                                              CIMDataType.STRING_T,
                                              "HITACHI_StorageProcessorSystem", true),
                 new CIMProperty<String>("SystemName",
                                              CIMDataType.STRING_T,
                                              systemName, true) };

           // Scheme, host, port, namespace and schema are copied from the incoming path, so the
           // result is addressed like the request; only the class name and keys are set here.
           ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                                   op.getNamespace(),
                                   "HITACHI_SCSIProtocolController",
                                   keys, op.getXmlSchemaName());

       } catch (Throwable th) {
           throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
       }

       return ret;


   }

    /**
     * Returns the instance for a fully keyed path, or throws CIM_ERR_NOT_FOUND when any key is
     * missing, a class name differs, the system name belongs to another storage system, or no
     * record matches.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                   boolean includeClassOrigin,
                                   String[] propertyList) throws
        WBEMException {

        // Resolved outside the try, so errors from locating the managed device propagate without
        // being rewrapped.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

        try {
            String ccName =
                null != op.getKey("CreationClassName") ?
                    (String) op.getKey("CreationClassName").getValue() :
                    null;

            String sccName =
                null != op.getKey("SystemCreationClassName") ?
                    (String) op.getKey("SystemCreationClassName").getValue() :
                    null;

            String deviceIDKeyVal = null != op.getKey("DeviceID") ?
                (String) op.getKey("DeviceID").getValue() : null;

            String sysNameKeyVal = null != op.getKey("SystemName") ?
                (String) op.getKey("SystemName").getValue() : null;


            // All four keys must be present and both class names must match exactly, case
            // included; otherwise control falls through to NOT_FOUND.
            if (null != deviceIDKeyVal && null != sysNameKeyVal && null != ccName && null != sccName &&
                ccName.equals("HITACHI_SCSIProtocolController") && sccName.equals("HITACHI_StorageProcessorSystem")) {

                // Drops the controller part from SystemName; what remains must equal this device's
                // storage system name. For example, S.1 must belong to storage system S.
                String ssVal = ProviderLibs.getAllButEndString(sysNameKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);


                if ( null != ssVal &&
                    ssVal.equals(device.getStorageSystemName())) {


                    // The SystemName and DeviceID parts are split the same way enumerate splits
                    // them, giving the controller, port and host-group IDs for find.
                    String ctrID = ProviderLibs.getEndString(sysNameKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);

                    String portID = ProviderLibs.getAllButEndString(deviceIDKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    String domainID = ProviderLibs.getEndString(deviceIDKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);

                    PortandHostGroupInfo phgi = null;
                    try {
                        // The system name passed to find is the one parsed from the request,
                        // already checked against the device.
                        phgi = PortandHostGroupInfo.find(device.getSerialNumber(), ssVal, ctrID,
                                                         portID,
                                                         domainID, null, false, null);
                    } catch (WBEMException we) {
                        //don't do anything - a missing entry is reported as not found below.
                    }

                    if (phgi != null) {

                        CIMInstance ci =
                            generateInstance(op, localOnly, includeClassOrigin,
                                             propertyList,
                                             phgi);
                        // The instance is generated from the request path, so scheme, host and
                        // namespace follow the caller's path, while the keys are rebuilt from the
                        // record.
                        return ci.filterProperties(propertyList);

                    }

                }

            }

        } catch (WBEMException we) {
            // WBEMExceptions, including CIM_ERR_FAILED from generateInstance, pass through
            // unchanged; only other Throwables are wrapped.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Only the five listed queries, compared ignoring case, are passed on to
     * setListen4InstModWhileAnyActive along with mActiveFilters; any other query leaves the filter
     * set untouched.
     */
    @Override
    public void processIndicationFilter(String query, boolean startListening) {

        // The listening state is read before and after the update, so CacheUpdater is only
        // contacted when the state actually flips.
        boolean oldListenState = isListening();

        if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolController".equalsIgnoreCase(query)) {
            setListen4InstModWhileAnyActive(mActiveFilters, query, startListening);
        } else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolController".equalsIgnoreCase(query)) {
            setListen4InstModWhileAnyActive(mActiveFilters, query, startListening);
        } else if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIProtocolController".equalsIgnoreCase(query)) {
            setListen4InstModWhileAnyActive(mActiveFilters, query, startListening);
        } else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIProtocolController".equalsIgnoreCase(query)) {
            setListen4InstModWhileAnyActive(mActiveFilters, query, startListening);
        } else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIProtocolController".equalsIgnoreCase(query)) {
            setListen4InstModWhileAnyActive(mActiveFilters, query, startListening);
        }

        // Registers on the change from not listening to listening and unregisters on the change
        // back. Repeated starts or stops that leave the state unchanged therefore never register
        // twice or unregister an absent callback.
        if (!oldListenState && isListening()) {
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
        } else if (oldListenState && !isListening()) {
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
        }

    }


}
