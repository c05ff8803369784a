package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageCapabilitiesIMPL;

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
 * The HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool instrumentation.
 * 
 */
public class StorageSettingWithDiskLayoutOfPrimordialPoolInstrumentation
        extends BaseInstrumentation {

    /**
     * Inner private class to handle the async call back from the RMI calls into
     * the array. Adds instances to the calling iterator.
     * 
     * @param <E>
     *            the return type of the invoked RMI method
     */
    private class CallbackHandler<E extends ChassisArrayGroup> extends
            IteratorCallbackIMPL<E> {

        /**
         * -1 returns every array group the array delivers. Any other value selects one array group
         * by number. The system name is handed to each StorageCapabilitiesIMPL built below.
         */
        private int mArrayGroup = -1;
        private String mSystemName = null;

        protected CallbackHandler(final CustomCloseableIterator<?> iter,
                final boolean isObjectPath, final ReferenceInfo refInfo,
                final CIMObjectPath op, final boolean localOnly,
                final boolean includeClassOrigin, final String[] propertyList,
                final int ag, final String systemName) {
            super(iter, isObjectPath, refInfo, op, localOnly,
                    includeClassOrigin, propertyList);
            this.mArrayGroup = ag;
            this.mSystemName = systemName;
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

                    // When a specific array group is requested, stop once it
                    // has been found
                    if (this.mArrayGroup != -1) {
                        // ret has two roles. It is false only for the requested array group, which
                        // both selects that item and tells the caller to stop. Items with other
                        // numbers are skipped and return true.
                        ret = cag.getArrayGroup() != this.mArrayGroup;
                    }
                    // Equivalent to "no array group filter, or this is the requested array group".
                    if (-1 == this.mArrayGroup
                            || (this.mArrayGroup != -1 && false == ret)) {
                        // The wrapper carries the serial number, chassis and array group that
                        // generateObjectPath reads, plus the system name given here.
                        final StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(
                                cag, this.mSystemName);

                        // If we have a ReferenceInfo object, update the info
                        // list
                        if (null != this.mRefInfo) {
                            // As in the disk layout setting, a ReferenceInfo takes precedence over
                            // isObjectPath.
                            this.mRefInfo.addReference(this.mIter,
                                    generateObjectPath(this.mOP, storageCapabilitiesIMPL));
                        }

                        // ReferenceInfo not set, check if this
                        // was called from EnumInstanceNames
                        else if (this.mIsObjectPath) {
                            this.mIter.add(generateObjectPath(this.mOP, storageCapabilitiesIMPL));
                        }

                        // If we get here then we assume it was called from
                        // EnumInstances
                        else {
                            this.mIter.add(generateInstance(this.mOP,
                                    this.mLocalOnly, this.mIncludeClassOrigin,
                                    this.mPropertyList, storageCapabilitiesIMPL));
                        }
                    }
                }

                // If we were unable to process the objects, we need to
                // pass back the appropriate error info to the iterator.
                catch (final Throwable thrown) {
                    // The failure reaches the iterator as CIM_ERR_FAILED. For the requested array
                    // group ret is already false, so this call still returns false.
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
                            new String[] { "InstanceID" });

            // -1 leaves the chassis and array group unfiltered.
            int chassis = -1;
            int ag = -1;

            // Parse the InstanceID
            if (expectedValues != null) {

                // Should only be one device to process
                if (devices.size() == 1) {

                    final String expVal = (String) expectedValues
                            .get("InstanceID");

                    // An InstanceID containing "Primordial" is not parsed. Every InstanceID built
                    // by generateObjectPath starts with
                    // "StorageSettingWithDiskLayoutOfPrimordialPool", so for those IDs chassis and
                    // ag stay -1 and all array groups of the device are enumerated.
                    if (expVal != null && !expVal.contains("Primordial")) {
                        final Integer[] ints = ProviderLibs.getInstanceIDInts(expVal);
                        chassis = ints[0].intValue();
                        ag = ints[1].intValue();
                    }

                } else {
                    // When expectedValues is given, exactly one device must match, so zero devices
                    // fail here too.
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
                // below. Both come from the same helper.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
                    deviceIter = new CustomCloseableIterator<String>(); // objectpaths
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>(); // instances
                }
                // One iterator per device keeps the asynchronous callbacks apart until
                // processMultipleIterators merges them into iter.
                iterList.add(deviceIter);

                // Execute the RMI call and pass in the async callback
                final CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(
                        deviceIter, isObjectPath, refInfo, op, localOnly,
                        includeClassOrigin, propertyList, ag, device
                                .getStorageSystemName());
                // Only chassis is sent to the array. The array group filter is applied in the
                // callback through ag. The third argument is always false, whatever isObjectPath
                // is.
                ChassisArrayGroup.getChassisArrayGroup(device
                        .getRMIObject(), callback, false, chassis);
            }
            ProviderLibs.processMultipleIterators(iter, iterList,
                    ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));

        } // try
        catch (final WBEMException we) {
            // The error is stored on the caller's iterator, if there is one, and is also rethrown.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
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
     * Generate the HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool
     * CIMInstance from the data passed in via varargs. The
     * StorageCapabilitiesIMPL is assumed to be the first argument passed in via
     * varargs.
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
     * @param propertyList
     *            a list of the CIM properties which to explicitly return. If
     *            null or empty all properties should be returned.
     * @param args
     *            any additional parameters needed to generate instances.
     * @return The CIM instance generated for the object.
     * @throws Exception
     */
    public CIMInstance generateInstance(final CIMObjectPath op,
            final boolean localOnly, final boolean includeClassOrigin,
            final String[] propertyList, final Object... args) throws Exception {

        // Need to generate a CIMObjectPath first
        final CIMObjectPath retOP = generateObjectPath(op, args);

        // Argument at index 0 should be the StorageCapabilities IMPL object
        final StorageCapabilitiesIMPL storageCapabilitiesIMPL = (StorageCapabilitiesIMPL) args[0];

        // Need to set the value for the key that needs to be returned
        final CIMProperty<?>[] keys = retOP.getKeys();

        // Unlike the disk layout setting, the redundancy, stripe, parity and name values come from
        // StorageCapabilitiesIMPL. DeltaReservation, ChangeableType, DataOrganization and
        // ExtentType are constants.
        final CIMProperty<?>[] props = new CIMProperty<?>[] {
                keys[0], // Key property InstanceID
                new CIMProperty<Boolean>("NoSinglePointOfFailure",
                        CIMDataType.BOOLEAN_T,
                        storageCapabilitiesIMPL.isNoSinglePointOfFailure(), false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyMax",
                        CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDataRedunMax(), false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyMin",
                        CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDataRedunMin(), false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyGoal",
                        CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDataRedun(), false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyMax",
                        CIMDataType.UINT16_T, storageCapabilitiesIMPL.getPkgRedunMax(), false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyMin",
                        CIMDataType.UINT16_T, storageCapabilitiesIMPL.getPkgRedunMin(), false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyGoal",
                        CIMDataType.UINT16_T, storageCapabilitiesIMPL.getPkgRedun(), false),
                new CIMProperty<UnsignedInteger8>("DeltaReservationMax",
                        CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
                new CIMProperty<UnsignedInteger8>("DeltaReservationMin",
                        CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
                new CIMProperty<UnsignedInteger8>("DeltaReservationGoal",
                        CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
                new CIMProperty<UnsignedInteger16>("ChangeableType",
                        CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLength",
                        CIMDataType.UINT16_T, storageCapabilitiesIMPL.getExtentStripLength(), false),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMax",
                        CIMDataType.UINT16_T, storageCapabilitiesIMPL.getExtentStripLength(), false),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMin",
                        CIMDataType.UINT16_T, storageCapabilitiesIMPL.getExtentStripLength(), false),
                new CIMProperty<UnsignedInteger16>("ParityLayout",
                        CIMDataType.UINT16_T, storageCapabilitiesIMPL.getParityLayout(), false),
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
                        storageCapabilitiesIMPL.getRaidLevel(), false),
                new CIMProperty<String>("Caption", CIMDataType.STRING_T,
                        storageCapabilitiesIMPL.getRaidLevel(), false),
                new CIMProperty<String>("Description", CIMDataType.STRING_T,
                        storageCapabilitiesIMPL.getRaidLevel(), false),
                new CIMProperty<UnsignedInteger16>("DataOrganization",
                        CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                new CIMProperty<UnsignedInteger16>("ExtentType",
                        CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false), };

        // Only propertyList filtering is applied. localOnly and includeClassOrigin do not change
        // the result.
        return new CIMInstance(retOP, props).filterProperties(propertyList);

    } // public CIMInstance generateInstance( final CIMObjectPath op,...

    /**
     * Generates an {@link CIMObjectPath} for the
     * {@link StorageCapabilitiesIMPL} whose data was passed in via VARARGS.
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
        // args[0] must be a StorageCapabilitiesIMPL, which is why the callback and getInstance
        // wrap each ChassisArrayGroup before calling here.
        ProviderLibs.validateVARArgs(new Class[] { StorageCapabilitiesIMPL.class }, args,
                "HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool");

        // Argument at index 0 should be the StorageCapabilites IMPL object
        final StorageCapabilitiesIMPL storageCapabilitiesIMPL = (StorageCapabilitiesIMPL) args[0];

        // The InstanceID is this prefix, the system name, the chassis and the array group joined
        // by ".". For system name "S1", chassis 1 and array group 5 the result is
        // "StorageSettingWithDiskLayoutOfPrimordialPool.S1.1.5".
        final StringBuffer instID = new StringBuffer(
                "StorageSettingWithDiskLayoutOfPrimordialPool");
        instID.append(".");

        // The device is found by serial number. getStorageSystemName is called on the result
        // without a null check.
        final RMIObjectMapping device = RMIObjectMapping
                .getRMIObjectMapping(storageCapabilitiesIMPL.getSerialNumber());
        instID.append(device.getStorageSystemName());

        instID.append(".");
        instID.append(String.valueOf(storageCapabilitiesIMPL.getChassis()));

        instID.append(".");
        instID.append(String.valueOf(storageCapabilitiesIMPL.getArrayGroup()));

        final CIMProperty<?>[] keys = new CIMProperty<?>[] { new CIMProperty<String>(
                "InstanceID", CIMDataType.STRING_T, instID.toString(), true) };

        // Scheme, host, port, namespace and XML schema name come from the request path. Only the
        // class name and the key are replaced.
        return new CIMObjectPath(
                op.getScheme(),
                op.getHost(),
                op.getPort(),
                op.getNamespace(),
                "HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool",
                keys, op.getXmlSchemaName());
    } // public CIMObjectPath generateObjectPath(

    /**
     * Invoke ChassisArrayGroup.find to find the array group in the array.
     * Generate a CIMInstance based on the return value and return it.
     */
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // This runs outside the try, so a failure here propagates as is and is not wrapped as
        // CIM_ERR_FAILED.
        final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID",
                ".", 2);
        try {
            // A path without an InstanceID key ends in CIM_ERR_NOT_FOUND below, not in an error
            // here.
            final String instID = null != op.getKey("InstanceID") ? (String) op
                    .getKey("InstanceID").getValue()
                    : null;
            if (null != instID) {
                // Only element 1 of the parsed InstanceID is used. It is passed unchanged to find.
                final String[] instanceIDParts = ProviderLibs
                        .parseStorageCapabilitiesInstanceID(instID);
                String chassisArrayID = instanceIDParts[1];
                if (null != chassisArrayID) {
                    final ChassisArrayGroup cag = ChassisArrayGroup.find(device
                            .getRMIObject(), false, chassisArrayID);
                    // A null result from find falls through to CIM_ERR_NOT_FOUND.
                    if (null != cag) {
                        // The array group is wrapped the same way as in the callback, so both
                        // paths build the instance from the same kind of object.
                        final StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(
                                cag, device.getStorageSystemName());
                        return generateInstance(op, localOnly,
                                includeClassOrigin, propertyList,
                                storageCapabilitiesIMPL);
                    }
                }

            }
        } catch (final WBEMException we) {
            // Rethrown unchanged so that status codes are not turned into CIM_ERR_FAILED.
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
