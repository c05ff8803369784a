package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

/**
 * The HITACHI_StorageSettingWithDiskLayout instrumentation.
 * 
 */
public class StorageSettingWithDiskLayoutInstrumentation extends
        BaseInstrumentation {

    /**
     * Inner private class to handle the async call back from the RMI calls into
     * the array. Adds instances to the calling iterator.
     * 
     * @param <E>
     *            the return type of the invoked RMI method
     */
    private class CallbackHandler<E extends ChassisArrayGroup> extends
            IteratorCallbackIMPL<E> {

        protected CallbackHandler(final CustomCloseableIterator<?> iter,
                final boolean isObjectPath, final ReferenceInfo refInfo,
                final CIMObjectPath op, final boolean localOnly,
                final boolean includeClassOrigin, final String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, localOnly,
                    includeClassOrigin, propertyList);
        }

        /**
         * Processes the return object from the array, generates instances, and
         * adds them to the calling iterator.
         */
        public boolean returnItem(final E item) {

            // Return true if iterator not closed
            boolean ret = true;

            // If the iterator is closed, there's no point in processing the
            // instances
            if (!this.mIter.isClosed()) {
                try {
                    final ChassisArrayGroup cag = item;

                    // If we have a ReferenceInfo object, update the info list
                    if (null != this.mRefInfo) {
                        // A ReferenceInfo takes precedence: when one is set, the path is recorded
                        // against this iterator and isObjectPath is not consulted, so paths are
                        // produced even for an instance request.
                        this.mRefInfo.addReference(this.mIter,
                                generateObjectPath(this.mOP, cag));
                    }

                    // ReferenceInfo not set, check if this
                    // was called from EnumInstanceNames
                    else if (this.mIsObjectPath) {
                        this.mIter.add(generateObjectPath(this.mOP, cag));
                    }

                    // If we get here then we assume it was called from
                    // EnumInstances
                    else {
                        this.mIter.add(generateInstance(this.mOP, this.mLocalOnly,
                                this.mIncludeClassOrigin, this.mPropertyList,
                                cag));
                    }
                }

                // If we were unable to process the objects, we need to
                // pass back the appropriate error info to the iterator.
                catch (final Throwable thrown) {
                    // Any failure, including a runtime error from the array group data, reaches
                    // the consumer as CIM_ERR_FAILED with the original as cause. Closing the
                    // iterator makes every later call return false, but this call itself still
                    // returns true.
                    final WBEMException we = new WBEMException(
                            WBEMException.CIM_ERR_FAILED, thrown.toString(),
                            null, thrown);
                    this.mIter.setException(we);
                    this.mIter.close();
                }
            }

            // If the iterator is closed
            else {
                // A closed iterator means the consumer has stopped or failed, so the item is
                // dropped and false is returned.
                ret = false;
            } // if( !mIter.isClosed() )
            return ret;
        } // public boolean returnItem( E item )
    } // private class CallbackHandler<E extends ChassisArrayGroup> extends
      // IteratorCallbackIMPL<E>

    /**
     * Called from EnumInstanceNames and EnumInstances.<br>
     * <br>
     * Locates the correct array and invokes ChassisArrayGroup.getChassisArrayGroup() on
     * each. Populates the iterator iter with the results of the RMI method,
     * which in this case will be instances of this class.
     * 
     * @param isObjectPath
     *            if true, object paths are generated instead of instances
     */
    public void enumerate(final CustomCloseableIterator<?> iter,
            final CIMObjectPath op, final boolean localOnly,
            final boolean includeClassOrigin, final String[] propertyList,
            final String filterQueryLanguage, final String filterQuery,
            final boolean continueOnError, final boolean isObjectPath,
            final Hashtable<String, Object> expectedValues,
            final ReferenceInfo refInfo) throws WBEMException {
        try {
            // Send other keys from the objectpath to this method to filter
            // down the devices even futher
            final List<RMIObjectMapping> devices = ProviderLibs
                    .getManagedDevices(op, "InstanceID", expectedValues,
                            new String[] { "InstanceID", "SystemName" });

            // -1 means no chassis or array group was parsed. Both stay -1 when expectedValues is
            // null or holds no InstanceID.
            int chassis = -1;
            int ag = -1;

            // Parse the InstanceID
            if (expectedValues != null) {

                // Should only be one device to process
                if (devices.size() == 1) {

                    // A non-String value fails this cast and is reported as CIM_ERR_FAILED through
                    // the Throwable handler below.
                    final String expVal = (String) expectedValues
                            .get("InstanceID");

                    if (expVal != null) {
                        // Index 0 is the chassis and index 1 the array group, the same order
                        // generateObjectPath writes them into the InstanceID.
                        final Integer[] ints = ProviderLibs.getInstanceIDInts(expVal);
                        chassis = ints[0].intValue();
                        ag = ints[1].intValue();
                    }

                } else {
                    // When expectedValues is given, exactly one device must match, so zero devices
                    // fail here too. The handler below closes the iterator with this error before
                    // rethrowing it.
                    throw new WBEMException("Found " + devices.size()
                            + " managed devices, expected 1: " + op);
                }
            }

            // For each device
            final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(
                    devices.size());
            for (final RMIObjectMapping device : devices) {
                final CustomCloseableIterator<?> deviceIter;
                // The element type must agree with the flag passed to processMultipleIterators
                // below. Both come from the same helper on isObjectPath and refInfo.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
                    deviceIter = new CustomCloseableIterator<String>(); // objectpaths
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>(); // instances
                }
                // Each device gets its own iterator, so the asynchronous callbacks of different
                // devices never write into the same one. They are merged into iter afterwards.
                iterList.add(deviceIter);

                // Execute the RMI call and pass in the async callback
                final CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(
                        deviceIter, isObjectPath, refInfo, op, localOnly,
                        includeClassOrigin, propertyList);
                // chassis and ag are the parsed values, or -1 when none were parsed. The two
                // middle filter arguments are always -1 here.
                ChassisArrayGroup.getChassisArrayGroup(device
                        .getRMIObject(), callback, isObjectPath, chassis, -1,
                        -1, ag);
            }
            ProviderLibs.processMultipleIterators(iter, iterList,
                    ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));

        } // try
        catch (final WBEMException we) {
            // The error is stored on the caller's iterator and also rethrown. iter may be null,
            // and then only the throw reports it.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            // Failures that are not WBEMExceptions are wrapped as CIM_ERR_FAILED, with the
            // original throwable kept as the cause.
            final WBEMException we = new WBEMException(
                    WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // On the error paths iter is already closed, so done() runs only after a successful
            // enumeration.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    } // public void enumerate() throws WBEMException

    /**
     * Generate the HITACHI_StorageSettingWithDiskLayout CIMInstance from the
     * data passed in via varargs. The ChassisArrayGroup is assumed to be the
     * first argument passed in via varargs.
     * 
     * @param op
     *            {@link CIMObjectPath} representing the object to generate.
     * @param localOnly
     *            corresponds to the parameter of same name from
     *            CIMOMHandle.getInstance() method call. The values of
     *            non-key/mandatory properties will not be returned if this is
     *            true.
     * @param includeClassOrigin
     *            corersponds to the parameter of same name from
     *            CIMOMHandle.getInstance() method call. If true will add the
     *            CLASS_ORIGIN qualifier to each property of the returned
     *            instance and include the originating class name as the value.
     * @param propList
     *            a list of the CIM properties which to explicitly return. If
     *            null or empty all properties should be returned.
     * @param args
     *            any additional parameters needed to generate instances.
     * @return The CIM instance generated for the object.
     * @throws Exception
     */
    public CIMInstance generateInstance(final CIMObjectPath op,
            final boolean localOnly, final boolean includeClassOrigin,
            final String[] propList, final Object... args) throws Exception {

        // Need to generate a CIMObjectPath first
        final CIMObjectPath retOP = generateObjectPath(op, args);

        // Argument at index 0 should be the ChassisArrayGroup
        final ChassisArrayGroup cag = (ChassisArrayGroup) args[0];

        // Need to set the value for the key that needs to be returned
        final CIMProperty<?>[] keys = retOP.getKeys();

        // set these defaults for NoSinglePointOfFailure
        boolean raid1Plus = true;

        // In case the raid level is unknown then set
        // NoSinglePointOfFailure to false
        if (cag.getRaidLevel().compareTo("UNKNOWN") == 0
                || cag.getRaidLevel().equalsIgnoreCase("RAID0")) {
            // "UNKNOWN" is matched case-sensitively and "RAID0" in any case. Every other RAID
            // level keeps NoSinglePointOfFailure true. A null RAID level throws above, and the
            // caller reports it as CIM_ERR_FAILED.
            raid1Plus = false;
        }

        // This one RAID level string drives redundancy, stripe length, parity layout and the three
        // name properties, so they always describe the same layout.
        final String rl = cag.getRaidLevel();

        // Min, Max and Goal all receive this single value, so each redundancy range is a single
        // point.
        final int valDataRedundancy = ProviderLibs.getDataRedudancy(rl);
        // UnsignedInteger16 accepts only 0 to 65535. A value outside that range throws, and no
        // instance is produced.
        final UnsignedInteger16 cvDataRedundancy = new UnsignedInteger16(
                valDataRedundancy);

        final int valPackageRedundancy = ProviderLibs.getPackageRedudancy(rl);
        final UnsignedInteger16 cvPackageRedundancy = new UnsignedInteger16(
                valPackageRedundancy);

        final int valExtentStripeLength = ProviderLibs.getExtentStripeLen(rl);
        final UnsignedInteger16 cvExtentStripeLength = new UnsignedInteger16(
                valExtentStripeLength);

        // Get parity value
        final UnsignedInteger16 value = ProviderLibs.getParityLayout(rl);

        // keys[0] is the InstanceID key built by generateObjectPath. DeltaReservation,
        // ChangeableType, DataOrganization and ExtentType are fixed constants and are not read
        // from the array group.
        final CIMProperty<?>[] props = new CIMProperty<?>[] {
                keys[0], // Key property InstanceID
                new CIMProperty<Boolean>("NoSinglePointOfFailure",
                        CIMDataType.BOOLEAN_T, raid1Plus, false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyMax",
                        CIMDataType.UINT16_T, cvDataRedundancy, false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyMin",
                        CIMDataType.UINT16_T, cvDataRedundancy, false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyGoal",
                        CIMDataType.UINT16_T, cvDataRedundancy, false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyMax",
                        CIMDataType.UINT16_T, cvPackageRedundancy, false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyMin",
                        CIMDataType.UINT16_T, cvPackageRedundancy, false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyGoal",
                        CIMDataType.UINT16_T, cvPackageRedundancy, false),
                new CIMProperty<UnsignedInteger8>("DeltaReservationMax",
                        CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
                new CIMProperty<UnsignedInteger8>("DeltaReservationMin",
                        CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
                new CIMProperty<UnsignedInteger8>("DeltaReservationGoal",
                        CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
                new CIMProperty<UnsignedInteger16>("ChangeableType",
                        CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLength",
                        CIMDataType.UINT16_T, cvExtentStripeLength, false),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMax",
                        CIMDataType.UINT16_T, cvExtentStripeLength, false),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMin",
                        CIMDataType.UINT16_T, cvExtentStripeLength, false),
                new CIMProperty<UnsignedInteger16>("ParityLayout",
                        CIMDataType.UINT16_T, value, false),
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
                        cag.getRaidLevel(), false),
                new CIMProperty<String>("Caption", CIMDataType.STRING_T, cag
                        .getRaidLevel(), false),
                new CIMProperty<String>("Description", CIMDataType.STRING_T,
                        cag.getRaidLevel(), false),
                new CIMProperty<UnsignedInteger16>("DataOrganization",
                        CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                new CIMProperty<UnsignedInteger16>("ExtentType",
                        CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),

        };

        // Only propList filtering is applied. localOnly and includeClassOrigin do not change the
        // returned properties.
        return new CIMInstance(retOP, props).filterProperties(propList);

    } // public CIMInstance generateInstance( final CIMObjectPath op,...

    /**
     * Generates an {@link CIMObjectPath} for the {@link ChassisArrayGroup}
     * whose data was passed in via VARARGS.
     * 
     * @param op
     *            {@link CIMObjectPath} for the stub operation being processed.
     *            The hostname and the namespace properties from this CIMOP
     *            should be placed into the new CIMOP that is generated.
     * @param args
     *            any additional parameters needed to generate CIMOP.
     * @return {@link CIMObjectPath} for the CIM object.
     * 
     * @throws Exception
     */
    public CIMObjectPath generateObjectPath(final CIMObjectPath op,
            final Object... args) throws Exception {
        // args[0] must be a ChassisArrayGroup. The types are checked here, before the cast below.
        ProviderLibs.validateVARArgs(new Class[] { ChassisArrayGroup.class }, args,
                "HITACHI_StorageSettingWithDiskLayout");

        // Argument at index 0 should be the ChassisArrayGroup
        final ChassisArrayGroup cag = (ChassisArrayGroup) args[0];

        // The device is found by the array group's serial number. getStorageSystemName is called
        // on the result without a null check.
        final RMIObjectMapping device = RMIObjectMapping
                .getRMIObjectMapping(cag.getSerialNumber());

        // Chassis and array group are written in this order so that getInstanceIDInts returns them
        // as index 0 and index 1 in enumerate and getInstance.
        final String keyValue = ProviderLibs.createInstanceID(
                "HITACHI_StorageSettingWithDiskLayout",
                device.getStorageSystemName(), Integer.valueOf(cag.getChassis()),
                Integer.valueOf(cag.getArrayGroup()), null);

        final CIMProperty<?>[] keys = new CIMProperty<?>[] { new CIMProperty<String>(
                "InstanceID", CIMDataType.STRING_T, keyValue, true) };

        // Scheme, host, port, namespace and XML schema name come from the request path. Only the
        // class name and the key are replaced.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op
                .getNamespace(),
                "HITACHI_StorageSettingWithDiskLayout", keys, op
                        .getXmlSchemaName());
    } // public CIMObjectPath generateObjectPath(

    /**
     * Invoke ChassisArrayGroup.find to find the array group in the array.
     * Generate a CIMInstance based on the return value and return it.
     */
    public CIMInstance getInstance(CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // This runs outside the try, so a failure here propagates as is and is not wrapped as
        // CIM_ERR_FAILED.
        final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                op, "InstanceID", ".", 2);
        try {

            // A path without an InstanceID key is not an error at this point. It ends in
            // CIM_ERR_NOT_FOUND below.
            final String instID = null != op.getKey("InstanceID") ? (String) op
                    .getKey("InstanceID").getValue()
                    : null;
            if (null != instID) {
                final Integer[] intKeys = ProviderLibs.getInstanceIDInts(instID);
                final ChassisArrayGroup data = ChassisArrayGroup.find(device
                        .getRMIObject(), null, intKeys[0].intValue(), intKeys[1]
                        .intValue(), false);
                // A null result from find falls through to CIM_ERR_NOT_FOUND.
                if (data != null) {
                    return generateInstance(op, localOnly, includeClassOrigin,
                            propertyList, data);
                }
            }

        } catch (final WBEMException we) {
            // Rethrown unchanged so that status codes such as CIM_ERR_NOT_FOUND are not turned
            // into CIM_ERR_FAILED.
            throw we;

        } catch (final Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                    null, th);
        } // try

        // If we get here we were unable to find the array group
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    } // public CIMInstance getInstance(CIMObjectPath
    // op, boolean localOnly, ...
}
