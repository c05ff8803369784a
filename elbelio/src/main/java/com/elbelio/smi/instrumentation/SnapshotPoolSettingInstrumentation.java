/*
 * Answers CIM requests for HITACHI_SnapshotPoolSetting by turning thin pools read from managed
 * storage arrays into object paths or instances. Enumeration finds the matching arrays and may
 * parse a pool ID from an expected InstanceID. It asks each array for its pools through a callback
 * that fills a per-array iterator, then merges those iterators into the caller's iterator.
 * generateObjectPath builds the single InstanceID key from the array's storage system name and the
 * pool ID, and generateInstance adds fixed setting values to that key. getInstance goes the other
 * way: it parses the pool ID from the end of the InstanceID and looks up a QS pool.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.math.BigInteger;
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
 * Generate instances of SnapshotPoolSetting.
 */
public class SnapshotPoolSettingInstrumentation extends BaseInstrumentation {

    /**
     * Inner class to implement callback handler for list
     * iterator.
     */
    private class CallbackHandler<E extends ThinPool> extends IteratorCallbackIMPL<E> {

        protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
                CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
        }

        /**
         * Returns false only when the target iterator was already closed. If building the result
         * fails, the error is stored on the iterator as CIM_ERR_FAILED and the iterator is closed,
         * yet this call still returns true. Later calls then return false.
         */
        @Override
        public boolean returnItem(E item) {
            boolean ret = true;
            if (!mIter.isClosed()) {
                try {
                    ThinPool tp = item;
                    // A ReferenceInfo takes precedence over isObjectPath: when one is given, the
                    // path is registered as a reference rather than added to the iterator
                    // directly.
                    if (null != mRefInfo) {
                        mRefInfo.addReference(mIter,
                                SnapshotPoolSettingInstrumentation.this.generateObjectPath(mOP, tp));
                    } else if (mIsObjectPath) {
                        mIter.add(SnapshotPoolSettingInstrumentation.this.generateObjectPath(mOP, tp));
                    } else {
                        mIter.add(SnapshotPoolSettingInstrumentation.this.generateInstance(mOP, mLocalOnly,
                                mIncludeClassOrigin, mPropertyList, tp));
                    }
                } catch (Throwable thrown) {
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null,
                            thrown);
                    mIter.setException(we);
                    mIter.close();
                }
            } else {
                ret = false;
            }
            return ret;
        }

    }

    @Override
    public void enumerate(final CustomCloseableIterator<?> iter, CIMObjectPath op, final boolean localOnly,
            final boolean includeClassOrigin, final String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        // This runs before the try block, so a WBEMException raised while resolving devices
        // reaches the caller without being set on iter or closing it.
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", ".", 2,
                expectedValues, "Name", ".", 2);
        try {

            // Get PoolID from ExpectedValues.
            short poolID = -1;
            // poolID stays -1 when there is no expected InstanceID. Otherwise it is the text after
            // the separator; for example, an InstanceID ending in the separator followed by "5"
            // gives 5. A non-numeric value or one above 32767 makes parseShort throw, which the
            // Throwable branch turns into CIM_ERR_FAILED.
            if (expectedValues != null) {
                String expVal = (String) expectedValues.get("InstanceID");
                if (expVal != null) {
                    String pool = ProviderLibs.getEndString(expVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    poolID = Short.parseShort(pool);
                }
            }
            
            // Create an iterator of all the ThinPools in each managed array.
            final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
            for (final RMIObjectMapping device : devices) {
                CustomCloseableIterator<?> deviceIter;
                // Each per-array iterator's element type comes from the same test that is passed
                // to processMultipleIterators below, so the merged results match what the caller
                // expects.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                final CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>(deviceIter, isObjectPath,
                        refInfo, op, localOnly, includeClassOrigin, propertyList);
                // Pools are delivered one at a time to callback.returnItem, which writes into this
                // array's own iterator rather than into iter.
                ThinPool.getThinPools(device.getRMIObject(), callback, poolID, false);
            }
            // Runs only after every array has been queued, combining all per-array iterators into
            // iter.
            ProviderLibs.processMultipleIterators(iter, iterList,
                    ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        } catch (WBEMException we) {
            if (null != iter){
                iter.setException(we);
                iter.close();
            }
            // The error is both recorded on iter, for consumers reading it, and rethrown to the
            // caller.
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter){
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // done() is skipped when an error path has already closed iter, so a finished iterator
            // is never also marked done after failing.
            if (null != iter && !iter.isClosed()){
                iter.done();
            }
        }
    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propList, Object... values) throws Exception {
        // generateObjectPath validates values, so values[0] is known to be a ThinPool here.
        CIMObjectPath retOP = generateObjectPath(op, values);
        CIMProperty<?>[] keys = retOP.getKeys();
        // keys[0] is the InstanceID key, the only key generateObjectPath creates. Apart from that
        // key, every property is a constant or null that does not depend on the pool.
        CIMProperty<?>[] props = new CIMProperty<?>[] { keys[0],
                new CIMProperty<UnsignedInteger16>("DataOrganization", CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_TWO, false),
                new CIMProperty<String>("CUImage", CIMDataType.STRING_T, null, false),
                new CIMProperty<String>("SubsystemID", CIMDataType.STRING_T, null, false),
                new CIMProperty<String>("EmulatedDevice", CIMDataType.STRING_T, null, false),
                new CIMProperty<UnsignedInteger16>("ExtentType", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO,
                        false),
                new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, false, false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_ONE, false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_ONE, false),
                new CIMProperty<UnsignedInteger16>("DataRedundancyGoal", CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_ONE, false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_ZED, false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_ZED, false),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyGoal", CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_ZED, false),
                new CIMProperty<UnsignedInteger8>("DeltaReservationMax", CIMDataType.UINT8_T,
                        ProviderConstants.UINT8_100, false),
                new CIMProperty<UnsignedInteger8>("DeltaReservationMin", CIMDataType.UINT8_T,
                        ProviderConstants.UINT8_100, false),
                new CIMProperty<UnsignedInteger8>("DeltaReservationGoal", CIMDataType.UINT8_T,
                        ProviderConstants.UINT8_100, false),
                new CIMProperty<UnsignedInteger16>("ChangeableType", CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_ZED, false),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLength", CIMDataType.UINT16_T, null, false),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMax", CIMDataType.UINT16_T, null, false),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMin", CIMDataType.UINT16_T, null, false),
                new CIMProperty<UnsignedInteger16>("ParityLayout", CIMDataType.UINT16_T, null, false),
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "UNKNOWN", false),
                new CIMProperty<String>("Caption", CIMDataType.STRING_T, "UNKNOWN", false),
                new CIMProperty<String>("Description", CIMDataType.STRING_T, "UNKNOWN", false) };
        // Keeps only the properties named in propList on the returned instance.
        return new CIMInstance(retOP, props).filterProperties(propList);
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... values) throws Exception {
        // Checks that values holds a ThinPool before the cast on the next line.
        ProviderLibs.validateVARArgs(new Class<?>[] { ThinPool.class }, values, "HITACHI_SnapshotPoolSetting");
        ThinPool tp = (ThinPool) values[0];
        // The array is found by the pool's serial number, and its storage system name becomes part
        // of the key.
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
        // enumerate and getInstance read the pool ID back from the end of this string, so the pool
        // ID must stay its final part.
        String keyValue = ProviderLibs.createInstanceID("HITACHI_SnapshotPoolSetting", device.getStorageSystemName(), null, BigInteger.valueOf(tp.getPoolID()), null);
        CIMProperty<?>[] keys = new CIMProperty<?>[] { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,
                keyValue, true) };
        // Scheme, host, port, namespace and schema come from the request path; only the class name
        // and keys are replaced.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                "HITACHI_SnapshotPoolSetting", keys, op.getXmlSchemaName());
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // Resolved before the try block, so a failure to find the array propagates as thrown and
        // is not wrapped.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID", ".", 2);
        try {
            // A path without an InstanceID key is reported as CIM_ERR_NOT_FOUND rather than as a
            // failure.
            String instID = null != op.getKey("InstanceID") ? (String) op.getKey("InstanceID").getValue() : null;
            if (null == instID){
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }
            String strPoolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
            // A value that is not a valid short throws NumberFormatException, which becomes
            // CIM_ERR_FAILED, not CIM_ERR_NOT_FOUND.
            short poolID = Short.valueOf(strPoolID);
            // Only a pool of type QS is accepted. A null result falls through to
            // CIM_ERR_NOT_FOUND.
            ThinPool data = ThinPool.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.QS);

            if (data != null) {
                return generateInstance(op, localOnly, includeClassOrigin, propertyList, data);
            }
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }
}
