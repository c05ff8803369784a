/*
 * Serves CIM requests for HITACHI_StorageCapabilitiesOfThinProvisioningPool by turning thin pools
 * read from managed storage devices into capability instances, object paths or references.
 * enumerate walks every managed device and gives each one its own result iterator. A
 * CallbackHandler fills that iterator as ThinPool.getThinPools reports pools, and the iterators
 * are then merged into the caller's. getInstance parses the requested InstanceID and looks up one
 * AOU pool directly. Both routes wrap a pool in StorageCapabilitiesIMPL and build output through
 * generateObjectPath, whose InstanceID key generateInstance reuses, while the extrinsic methods
 * answer stripe and parity queries with empty or zero outputs and fixed return codes.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageCapabilitiesIMPL;
import com.elbelio.smi.common.ThinPool;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Instrumentation for HITACHI_StorageCapabilitiesOfThinProvisioningPool,
 * extends {@link StorageCapabilitiesInstrumentation}.
 *
 */
public class StorageCapabilitiesOfThinProvisioningPoolInstrumentation extends
        StorageCapabilitiesInstrumentation {

    /**
     * Receives thin pools one at a time and adds each accepted one to a single device's result
     * iterator as a reference, an object path or a full instance. An mPoolID of -1 accepts every
     * pool; any other value accepts only the pool whose ID matches.
     */
    private class CallbackHandler<E extends ThinPool> extends
            IteratorCallbackIMPL<E> {
        /**
         * Pool to keep, or -1 for all pools. It is widened from the short passed to the
         * constructor, so the pool ID comparison is done as int.
         */
        private int mPoolID = -1;
        /**
         * Storage system name of the device being walked, passed into every
         * StorageCapabilitiesIMPL built by this handler.
         */
        private final String mSystemName;

        protected CallbackHandler(CustomCloseableIterator<?> iter,
                boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
                boolean localOnly, boolean includeClassOrigin,
                String[] propertyList, short pPoolID, String systemName) {
            super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin,
                    propertyList);
            mPoolID = pPoolID;
            mSystemName = systemName;
        }

        /**
         * Returns false once the wanted pool has been handled or when the iterator is already
         * closed. Returns true for each pool that is skipped, and for every pool when there is no
         * filter. A failure leaves ret at the value it had reached.
         */
        @Override
        public boolean returnItem(E item) {
            boolean ret = true;
            // Once the iterator is closed, for example after an earlier failure in this method, no
            // further item is built or added.
            if (false == mIter.isClosed()) {
                try {
                    @SuppressWarnings("unchecked") final ThinPool tp = item;
                    // Example: with mPoolID 3, a pool with ID 5 gives ret true and is skipped, and
                    // the pool with ID 3 gives ret false and is added.
                    if (-1 != mPoolID) {
                        if (tp.getPoolID() != mPoolID) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                    // The second clause amounts to a match, because ret can only be false at this
                    // point after the ID check found one.
                    if (-1 == mPoolID || (-1 != mPoolID && ret == false)) {
                        final StorageCapabilitiesIMPL storageCapabilitiesIMPL =
                                new StorageCapabilitiesIMPL(tp, mSystemName);
                        // A non-null ReferenceInfo means only references were asked for, so just
                        // the object path is recorded through it and nothing is added directly.
                        if (null != mRefInfo) //return only refs
                        {
                            mRefInfo.addReference(mIter,
                                        generateObjectPath(mOP, storageCapabilitiesIMPL));
                        }
                        else //return instances or object paths
                        {
                            if (mIsObjectPath) {
                                mIter.add(
                                        generateObjectPath(mOP, storageCapabilitiesIMPL));

                            } else {
                                mIter.add(
                                            generateInstance(mOP, mLocalOnly, mIncludeClassOrigin,
                                        mPropertyList, storageCapabilitiesIMPL));
                            }
                        }
                    }
                }
                catch (Throwable thrown) {
                    // Any failure, checked or not, is recorded on this device's iterator as
                    // CIM_ERR_FAILED and closes that iterator. The error travels with the results
                    // instead of the exception leaving returnItem.
                    final WBEMException we =
                            new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    thrown.toString(), null, thrown);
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
     *
     * Constant property names of the StorageCapabilitiesOfThinProvisioningPool class.
     *
     */
    private static final String DEFAULT = "Default",
            CPN_NOSINGLEPOINTOFFAILURE_DEFAULT = "NoSinglePointOfFailure"
                    + DEFAULT,
            CPN_DATAREDUNDANCY_DEFAULT = "DataRedundancy" + DEFAULT,
            CPN_PACKAGEREDUNDANCY_DEFAULT = "PackageRedundancy" + DEFAULT,
            CPN_DELTARESERVATION_DEFAULT = "DeltaReservation" + DEFAULT,
            CPN_EXTENTSTRIPELENGTH_DEFAULT = "ExtentStripeLength" + DEFAULT,
            CPN_PARITYLAYOUT_DEFAULT = "ParityLayout" + DEFAULT;
    // attribute names have "Default" as a suffix

    /** {@inheritDoc} */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError,
            boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {

        // Runs before the try, so a failure to resolve devices propagates without an exception
        // being set on iter or iter being closed. The call receives the InstanceID key name,
        // expectedValues and the two key property names SystemName and InstanceID.
        List<RMIObjectMapping> devices = ProviderLibs
                                         .getManagedDevices(
                                             op, "InstanceID",
                                             expectedValues,
                                             new String[] { "SystemName", "InstanceID" });
        try {
            // -1 means no pool filter, both for CallbackHandler and for ThinPool.getThinPools.
            short poolID = -1;
            if (null != expectedValues) {
                final String expVal = (String) expectedValues.get("InstanceID");
                if (null != expVal) {
                    // The pool ID is the end part of the expected InstanceID as returned by
                    // getEndString for the separator character. A non-numeric part, or one outside
                    // the short range, makes parseShort throw, and the Throwable handler turns
                    // that into CIM_ERR_FAILED.
                    final String val = ProviderLibs.getEndString(expVal,
                            ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    poolID = Short.parseShort(val);
                }
            }
            // Each device gets its own iterator, so its pools are collected separately before the
            // merge below.
            final List<CustomCloseableIterator<?>> iterList =
                    new ArrayList<CustomCloseableIterator<?>>(devices.size());
            for (RMIObjectMapping device : devices) {
                CustomCloseableIterator<?> deviceIter = null;
                // The element type follows isReturnIteratorForObjectPath, and the same test is
                // passed to processMultipleIterators below, so the merge expects the same kind of
                // element.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
                    deviceIter =
                            new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                @SuppressWarnings("unchecked") final CallbackHandler<ThinPool> callback =
                        new CallbackHandler<ThinPool>(deviceIter,
                                isObjectPath, refInfo, op, localOnly, includeClassOrigin,
                                propertyList, poolID, device.getStorageSystemName());
                // Each pool reported for this device passes through the callback into deviceIter.
                // The poolID value goes to both the lookup and the callback.
                ThinPool.getThinPools(device.getRMIObject(), callback, poolID, true);
            }
            // Combines all per-device iterators into the caller's iter.
            ProviderLibs.
            processMultipleIterators(iter, iterList,
                    ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        } catch (WBEMException we) {
            // A WBEMException is recorded on iter and rethrown unchanged, keeping its original
            // status code.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other failure, including NumberFormatException from parsing the pool ID, is
            // wrapped as CIM_ERR_FAILED and rethrown.
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // Marks iter as finished only if no error closed it. After a failure, iter stays
            // closed and done() is not called.
            if (null != iter && false == iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * A single value of 100 used for the DeltaReservation maximum, minimum and default, so all
     * three are equal for every pool.
     */
    private static UnsignedInteger16 UINT16_100 = new UnsignedInteger16(100);

    /** {@inheritDoc} */
    @Override
    protected Object extrinsic_GetSupportedParityLayouts(CIMObjectPath op,
            CIMArgument<?>[] outArgs) throws WBEMException {
        // Reports an empty ParityLayout array with the UINT32_TWO code. outArgs must have at least
        // one slot.
        outArgs[0] =
                new CIMArgument<UnsignedInteger16[]>(
                        "ParityLayout",
                        CIMDataType.UINT16_ARRAY_T,
                        new UnsignedInteger16[0]);
        return ProviderConstants.UINT32_TWO;
    }

    /** {@inheritDoc} */
    @Override
    protected Object extrinsic_GetSupportedStripeDepthRange(CIMObjectPath op,
            CIMArgument<?>[] outArgs) {
        // Minimum, maximum and divisor are all zero, returned with the UINT32_ONE code. outArgs
        // needs at least three slots, or the later stores throw ArrayIndexOutOfBoundsException.
        outArgs[0] =
                new CIMArgument<UnsignedInteger64>(
                        "MinimumStripeDepth",
                        CIMDataType.UINT64_T,
                        ProviderConstants.UINT64_ZED);
        outArgs[1] =
                new CIMArgument<UnsignedInteger64>(
                        "MaximumStripeDepth",
                        CIMDataType.UINT64_T,
                        ProviderConstants.UINT64_ZED);
        outArgs[2] =
                new CIMArgument<UnsignedInteger64>(
                        "StripeDepthDivisor",
                        CIMDataType.UINT64_T,
                        ProviderConstants.UINT64_ZED);
        return ProviderConstants.UINT32_ONE;
    }

    /** {@inheritDoc} */
    @Override
    protected Object extrinsic_GetSupportedStripeDepths(CIMObjectPath op,
            CIMArgument<?>[] outArgs) {
        // Reports an empty StripeDepths list with UINT32_ONE, the same code the stripe-depth range
        // returns.
        outArgs[0] =
                new CIMArgument<UnsignedInteger64[]>(
                        "StripeDepths",
                        CIMDataType.UINT64_ARRAY_T,
                        new UnsignedInteger64[0]);
        return ProviderConstants.UINT32_ONE;
    }

    /** {@inheritDoc} */
    @Override
    protected UnsignedInteger32 extrinsic_GetSupportedStripeLengthRange(
            CIMObjectPath op, CIMArgument<?>[] outArgs) {
        // Same three zero arguments as the stripe-depth range, under stripe-length names, but with
        // the UINT32_TWO code.
        outArgs[0] =
                new CIMArgument<UnsignedInteger64>(
                        "MinimumStripeLength",
                        CIMDataType.UINT64_T,
                        ProviderConstants.UINT64_ZED);
        outArgs[1] =
                new CIMArgument<UnsignedInteger64>(
                        "MaximumStripeLength",
                        CIMDataType.UINT64_T,
                        ProviderConstants.UINT64_ZED);
        outArgs[2] =
                new CIMArgument<UnsignedInteger64>(
                        "StripeLengthDivisor",
                        CIMDataType.UINT64_T,
                        ProviderConstants.UINT64_ZED);
        // This method alone is declared to return UnsignedInteger32 rather than Object, which
        // still satisfies the override.
        return ProviderConstants.UINT32_TWO;
    }

    /** {@inheritDoc} */
    @Override
    protected Object extrinsic_GetSupportedStripeLengths(CIMObjectPath op,
            CIMArgument<?>[] outArgs) throws WBEMException {
        // Reports an empty StripeLengths list typed as a UINT16 array, returned with UINT32_TWO
        // like the parity layouts.
        outArgs[0] =
                new CIMArgument<UnsignedInteger16[]>(
                        "StripeLengths",
                        CIMDataType.UINT16_ARRAY_T,
                        new UnsignedInteger16[0]);
        return ProviderConstants.UINT32_TWO;
    }

    /** {@inheritDoc} */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propList, Object... o)
            throws Exception {
        // Building the path first also runs its argument check, so a missing or wrongly typed o[0]
        // fails before the cast below.
        final CIMObjectPath retOP = generateObjectPath(op, o);
        final StorageCapabilitiesIMPL storageCapabilitiesIMPL =
                (StorageCapabilitiesIMPL) o[0];
        // keys[0] is the InstanceID key built by generateObjectPath. Copying it into the instance
        // gives the instance the same key value as its path.
        final CIMProperty<?>[] keys = retOP.getKeys();
        // Shared text for ElementName, Caption and Description, built from getArrayGroup. For
        // array group 7 the text is StorageCapabilitiesOfThinProvisioningPool.7.
        final String poolID =
                "StorageCapabilitiesOfThinProvisioningPool." +
                Integer.toString(storageCapabilitiesIMPL.getArrayGroup());
        // NoSinglePointOfFailure and its Default both come from isNoSinglePointOfFailure.
        // DataRedundancy and PackageRedundancy take their Default from a separate getter rather
        // than from Max or Min. The two supported lists are the same for every pool.
        final CIMProperty<?>[] props =
                                   { keys[0], new CIMProperty<UnsignedInteger16>("ElementType",
                                        CIMDataType.UINT16_T,
                                        storageCapabilitiesIMPL.getElementType(),
                                            false),
                                    new CIMProperty<Boolean>("NoSinglePointOfFailure",
                                        CIMDataType.BOOLEAN_T,
                                        storageCapabilitiesIMPL.isNoSinglePointOfFailure(),
                                        false),
                                    new CIMProperty<Boolean>(CPN_NOSINGLEPOINTOFFAILURE_DEFAULT,
                                        CIMDataType.BOOLEAN_T,
                                        storageCapabilitiesIMPL.isNoSinglePointOfFailure(),
                                    false),
                                    new CIMProperty<UnsignedInteger16>("DataRedundancyMax",
                                        CIMDataType.UINT16_T,
                                    storageCapabilitiesIMPL.getDataRedunMax(),
                                    false),
                                    new CIMProperty<UnsignedInteger16>("DataRedundancyMin",
                                        CIMDataType.UINT16_T,
                                    storageCapabilitiesIMPL.getDataRedunMin(),
                                    false),
                                    new CIMProperty<UnsignedInteger16>(CPN_DATAREDUNDANCY_DEFAULT,
                                        CIMDataType.UINT16_T,
                                        storageCapabilitiesIMPL.getDataRedun(),
                                        false),
                                    new CIMProperty<UnsignedInteger16>("PackageRedundancyMax",
                                                    CIMDataType.UINT16_T,
                                    storageCapabilitiesIMPL.getPkgRedunMax(),
                                    false),
                                    new CIMProperty<UnsignedInteger16>("PackageRedundancyMin",
                                        CIMDataType.UINT16_T,
                                    storageCapabilitiesIMPL.getPkgRedunMin(),
                                    false),
                                    new CIMProperty<UnsignedInteger16>(CPN_PACKAGEREDUNDANCY_DEFAULT,
                                        CIMDataType.UINT16_T,
                                        storageCapabilitiesIMPL.getPkgRedun(),
                                        false),
                                    new CIMProperty<UnsignedInteger16>("DeltaReservationMax",
                                        CIMDataType.UINT16_T,
                                        UINT16_100,
                                        false),
                                    new CIMProperty<UnsignedInteger16>("DeltaReservationMin",
                                        CIMDataType.UINT16_T,
                                        UINT16_100,
                                        false),
                                    new CIMProperty<UnsignedInteger16>(CPN_DELTARESERVATION_DEFAULT,
                                        CIMDataType.UINT16_T,
                                        UINT16_100,
                                        false),
                                    new CIMProperty<UnsignedInteger16>(CPN_EXTENTSTRIPELENGTH_DEFAULT,
                                        CIMDataType.UINT16_T,
                                        storageCapabilitiesIMPL.getExtentStripLength(),
                                        false),
                                    new CIMProperty<UnsignedInteger16>(CPN_PARITYLAYOUT_DEFAULT,
                                        CIMDataType.UINT16_T,
                                        storageCapabilitiesIMPL.getParityLayout(),
                                    false),
                                    new CIMProperty<String>("ElementName",
                                        CIMDataType.STRING_T,
                                        poolID,
                                    false),
                                    new CIMProperty<String>("Caption",
                                        CIMDataType.STRING_T,
                                        poolID,
                                    false),
                                    new CIMProperty<String>("Description",
                                        CIMDataType.STRING_T,
                                        poolID,
                                    false),
                                    new CIMProperty<UnsignedInteger16[]>("SupportedDataOrganizations",
                                        CIMDataType.UINT16_ARRAY_T,
                                        new UnsignedInteger16[] {
                                                    ProviderConstants.UINT16_TWO,
                                                    ProviderConstants.UINT16_FOUR },
                                    false),
                                    new CIMProperty<UnsignedInteger16[]>("SupportedExtentTypes",
                                        CIMDataType.UINT16_ARRAY_T,
                                        new UnsignedInteger16[] {
                                                    ProviderConstants.UINT16_TWO,
                                                    ProviderConstants.UINT16_THREE,
                                                    ProviderConstants.UINT16_FOUR },
                                    false) };
        // filterProperties trims the finished instance down to the names in propList once every
        // property has been built.
        return new CIMInstance(retOP, props)
               .filterProperties(propList);
    }

    /** {@inheritDoc} */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
            throws WBEMException {
        // Checks o against the single expected type StorageCapabilitiesIMPL, naming the CIM class
        // in any error, before o[0] is cast.
        ProviderLibs.validateVARArgs(new Class<?>[] { StorageCapabilitiesIMPL.class }, o,
                "HITACHI_StorageCapabilitiesOfThinProvisioningPool");
        final StorageCapabilitiesIMPL storageCapabilitiesIMPL =
                (StorageCapabilitiesIMPL) o[0];
        // InstanceID is the only key, so pools are told apart solely by getInstanceID.
        final CIMProperty<?>[] keys =
                               { new CIMProperty<String>("InstanceID",
                                    CIMDataType.STRING_T,
                                    storageCapabilitiesIMPL.getInstanceID(),
                                                true) };
        // Scheme, host, port, namespace and XML schema name are copied from the request path; only
        // the class name and keys are replaced.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                op.getNamespace(), "HITACHI_StorageCapabilitiesOfThinProvisioningPool", keys,
                op.getXmlSchemaName());
    }

    /**
     * <p>{@inheritDoc} </p>
     * Get the instance
     * @param op - CIMObjectPath
     * @param localOnly - Only return the properties set on the instance
     * @param includeClassOrigin - include the class origin in the properties
     * @param propertyList - Only include the properties named in the list,
                            otherwise include all properties,
                            (null) leave all properties
     * @return CIMInstance
     * @throws WBEMException
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {

        // Resolved before the try, so a failure here is not wrapped by the handlers below.
        RMIObjectMapping device =
                ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
        try {
            // A path without an InstanceID key yields null here, which leads to the NOT_FOUND
            // error just below.
            final String instID =
                    (null != op.getKey("InstanceID")
                            ? (String) op.getKey(
                                    "InstanceID")
                                            .getValue()
                            : null);
            if (null == instID) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                        op.toString());
            }
            // Part 0 must equal the device's storage system name. Part 1 is parsed as a short and
            // passed to ThinPool.find as the pool to look up.
            final String[] instanceIDParts =
                    ProviderLibs.parseStorageCapabilitiesInstanceID(instID);
            final String systemName = instanceIDParts[0], chassisArrayID =
                    instanceIDParts[1];
            if (null != systemName && null != chassisArrayID) {
                // A system name that differs from that of the device resolved from the same path
                // skips the lookup and falls through to NOT_FOUND.
                if (systemName.equals(device.getStorageSystemName())) {
                    // Only pools of type AOU are searched. A non-numeric part 1 makes parseShort
                    // throw, which becomes CIM_ERR_FAILED.
                    final ThinPool tp =
                            ThinPool.find(
                                    device.getRMIObject(),
                                    Short.parseShort(chassisArrayID),
                                    ThinPool.ThinPoolType.AOU);
                    if (null != tp) {
                        final StorageCapabilitiesIMPL storageCapabilitiesIMPL =
                                new StorageCapabilitiesIMPL(tp, systemName);
                        if (null != storageCapabilitiesIMPL) {
                        	return generateInstance(op, localOnly, includeClassOrigin,
                                    propertyList, storageCapabilitiesIMPL);
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            // Rethrown as is, so a NOT_FOUND raised inside the try keeps its code instead of
            // becoming CIM_ERR_FAILED.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                    null, th);
        }
        // Reached when an InstanceID part is null, when the system name does not match, or when no
        // pool matches.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                op.toString());
    }
}
