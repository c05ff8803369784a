/*
 * Serves the association between an array group (the Antecedent end) and its free spaces (the
 * Dependent end) to a CIM/WBEM provider framework. It covers full enumeration, single-instance
 * lookup, associator queries and reference queries. Most paths read the DeviceID and SystemName
 * keys from an object path, resolve the managed device, require that SystemName to equal the
 * device's storage system name, and then look up ChassisArrayGroup data through the device's RMI
 * object. Bulk results arrive asynchronously through CallbackHandler, which expands each array
 * group into one entry per free-space index, while single results are added to the iterator
 * directly. On failure, assocEnumerate and refEnumerate store the exception on the iterator and
 * close it, whereas enumerate only rethrows and marks the iterator done.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * <p>
 * <b>Class Description</b>
 * </p>
 * <p>
 * This class provides a CIM Class instrumentation for the
 * HITACHI_FreeSpaceBasedOnArrayGroup class, associating an array group with
 * its free spaces.
 * </p>
 * <p>
 * <b>Internationalization (i18n)</b>
 * </p>
 * <p>
 * There are no i18n / NLS related items in this class.
 * </p>
 */
public class FreeSpaceBasedOnArrayGroupInstrumentation extends BaseAssocInstrumentation {
    /**
     * Receives the array groups pushed by ChassisArrayGroup.getChassisArrayGroup and writes the
     * resulting paths or instances into the iterator given to its constructor, in one of two
     * output shapes.
     */
    private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E> {
        /**
         * Chooses the output shape for every item: true emits only free-space objects, which are
         * the associator results, and false emits association objects that link an array group to
         * each of its free spaces.
         */
        boolean mIsAssocEnumCall = false;

        protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
                CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList,
                boolean isAssocEnumCall) {
            super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
            mIsAssocEnumCall = isAssocEnumCall;
        }// CallbackHandler(CustomCloseableIterator,boolean,ReferenceInfo,CIMObjectPath,boolean,boolean,String[],boolean)

        /**
         * Associator output for free-space index x of cag: a free-space path or instance built by
         * the Dependent-side instrumentation, with no association wrapper and no isAouVol filter.
         */
        private void doAssocEnumReturn(ChassisArrayGroup cag, int x) throws Exception {
            if (mIsObjectPath) {
                mIter.add(getReference2Instrumentation().generateObjectPath(mOP, cag, x));
            } else {
                mIter.add(getReference2Instrumentation().generateInstance(mOP, mLocalOnly, mIncludeClassOrigin,
                        mPropertyList, cag, x));
            }
        }

        /**
         * Enumeration output for index x: builds the array-group path and the free-space path,
         * then emits the association path or instance that references both.
         */
        private void doEnumReturn(ChassisArrayGroup cag, int x) throws Exception {
            // Array groups for which isAouVol() is true contribute nothing to the plain
            // enumeration, whatever their free-space count.
            if (!cag.isAouVol()) {
                CIMObjectPath agOP = getReference1Instrumentation().generateObjectPath(mOP, cag);
                CIMObjectPath fsOP = getReference2Instrumentation().generateObjectPath(mOP, cag, x);
                if (mIsObjectPath) {
                    // Qualified with the enclosing instance so that the association's own
                    // three-argument builder is called, not a reference instrumentation's.
                    mIter.add(FreeSpaceBasedOnArrayGroupInstrumentation.this.generateObjectPath(mOP, agOP, fsOP));
                } else {
                    mIter.add(FreeSpaceBasedOnArrayGroupInstrumentation.this.generateInstance(mOP, mLocalOnly,
                            mIncludeClassOrigin, mPropertyList, agOP, fsOP));
                }
            }
        }

        /**
         * Called once per array group. It returns false only when the iterator was already closed
         * on entry; a call that closes the iterator after a failure still returns true, so the
         * next call is the one that reports false.
         */
        @Override
        public boolean returnItem(E item) {
            boolean ret = true;
            if (!mIter.isClosed()) {
                try {
                    ChassisArrayGroup cag = item;
                    // getFsIndex() serves as the count of free spaces: a value of 3 yields indexes
                    // 0, 1 and 2, and a value of 0 or below emits nothing for this group.
                    int numFreeSpaces = cag.getFsIndex();
                    for (int x = 0; x < numFreeSpaces; x++) {
                        if (mIsAssocEnumCall) {
                            doAssocEnumReturn(cag, x);
                        } else {
                            doEnumReturn(cag, x);
                        }
                    }
                } catch (WBEMException we) {
                    // A failure stores the exception on the iterator and closes it, so the
                    // consumer sees the error and any later item is refused by the isClosed check
                    // above.
                    mIter.setException(we);
                    mIter.close();
                } catch (Throwable thrown) {
                    // Non-WBEM throwables, errors included, are wrapped as CIM_ERR_FAILED with the
                    // original as cause, so the iterator only ever carries a WBEMException.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
                    mIter.setException(we);
                    mIter.close();
                }
            } else {
                // The iterator is closed, so this item is dropped without being processed.
                ret = false;
            }
            return ret;
        }// returnItem(E)
    }// class CallbackHandler extends IteratorCallbackIMPL

    /**
     * Passes the association class name plus, for each end, its class name, its reference property
     * name and its instrumentation looked up by class name. The first triple is the array-group
     * side (Antecedent) and the second is the free-space side (Dependent).
     */
    protected FreeSpaceBasedOnArrayGroupInstrumentation() {
        super("HITACHI_FreeSpaceBasedOnArrayGroup", // className
                "HITACHI_ArrayGroup", // reference1ClassName
                "Antecedent", // reference1PropertyName
                BaseInstrumentation.getInstrumentationInstance( // reference1Instrumentation
                        "com.elbelio.smi.instrumentation.ArrayGroupInstrumentation"),
                "HITACHI_FreeSpace", // reference2ClassName
                "Dependent", // reference2PropertyName
                BaseInstrumentation.getInstrumentationInstance( // reference2Instrumentation
                        "com.elbelio.smi.instrumentation.FreeSpaceInstrumentation"));
    }// FreeSpaceBasedOnArrayGroupInstrumentation()

    /**
     * Answers associator queries in either direction. From an array group it emits that group's
     * free spaces asynchronously via CallbackHandler, and from a free space it emits the one
     * owning array group directly. Another association class, an unrelated source class, or a role
     * or resultRole that does not match all give an empty, completed result.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
            String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
            boolean shouldTestInst) throws WBEMException {
        try {
            // Set on every path that finishes its output within this method; it stays false only
            // when the work has been handed to the callback.
            boolean closeIter = false;
            // check to see if this is the assoc class that matches the
            // assocName, if not return. If the objectName does not match any of
            // the reference classes then return. If the role and resultRole do
            // not match the reference property names then return.
            if (null != assocName && "HITACHI_FreeSpaceBasedOnArrayGroup"
                    .equalsIgnoreCase(assocName.getObjectName())) {
                // Array group to free spaces: role must be null or Antecedent and resultRole must
                // be null or Dependent, compared case-insensitively.
                if ((objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()))
                        && (null == role || role.equalsIgnoreCase("Antecedent"))
                        && (null == resultRole || resultRole.equalsIgnoreCase("Dependent"))) {
                    // test for the instance based on the caller's request. (If
                    // the instance doesnt exist there are no instances that
                    // match the request then return no objects.)
                    if (shouldTestInst && !getReference1Instrumentation().instanceExists(objectName)) {
                        // shouldTestInst asks for an existence check first; a missing array group
                        // ends in an empty result rather than an error.
                        closeIter = true;
                    } else {
                        // get the rmiObject mapping
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                "SystemName");
                        // grab the chassisID and systemName
                        String chassisArrayID = ((objectName.getKey("DeviceID") != null)
                                && (objectName.getKey("DeviceID").getValue() != null))
                                        ? (String) objectName.getKey("DeviceID")
                                                .getValue()
                                        : null;
                        // Each key value is null when the key is absent from the path or holds a
                        // null value, and either null makes the request match nothing.
                        String sysName = ((objectName.getKey("SystemName") != null)
                                && (objectName.getKey("SystemName").getValue() != null))
                                        ? (String) objectName.getKey("SystemName")
                                                .getValue()
                                        : null;
                        // The path's SystemName must equal the storage system name of the device
                        // resolved from that same path, so a path naming another system yields
                        // nothing.
                        if ((null != chassisArrayID) && (null != sysName)
                                && sysName.equals(device.getStorageSystemName())) {
                            // Runs in associator mode with no ReferenceInfo and localOnly forced
                            // to false; the callback writes straight into the caller's iterator.
                            CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(
                                    iter, isObjectPath, null, objectName, false, includeClassOrigin, propertyList, true);
                            // Restricts the lookup to the array group with this DeviceID. Matching
                            // groups reach CallbackHandler.returnItem, which emits one free space
                            // per index, and because closeIter stays false this method does not
                            // call done().
                            ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath,
                                    chassisArrayID);

                        } else {
                            closeIter = true;
                        }
                    }
                } else if ((objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()))
                        && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
                        && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
                    // ArrayGroup class is one to many. Therefore you should only
                    // return a single array group object.
                    closeIter = true;
                    // Free space to array group. The branch is skipped, leaving an empty result,
                    // when an existence check was requested and the free space does not exist.
                    if (!shouldTestInst || getReference2Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                "SystemName");
                        // ok get information from the object path.
                        String deviceID = ((objectName.getKey("DeviceID") != null)
                                && (objectName.getKey("DeviceID").getValue() != null))
                                        ? (String) objectName.getKey("DeviceID")
                                                .getValue()
                                        : null;
                        // The array-group key is derived from the free-space DeviceID by
                        // getAllButEndString with the ID separator, and it is then used as the
                        // group identifier passed to ChassisArrayGroup.find.
                        String chassisArrayID = ProviderLibs.getAllButEndString(deviceID,
                                ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        String sysName = ((objectName.getKey("SystemName") != null)
                                && (objectName.getKey("SystemName").getValue() != null))
                                        ? (String) objectName.getKey("SystemName")
                                                .getValue()
                                        : null;
                        // An empty derived ID is rejected just like a null one, in addition to the
                        // SystemName check against the device.
                        if ((null != chassisArrayID) && (chassisArrayID.length() > 0) && (null != sysName)
                                && sysName.equals(device.getStorageSystemName())) {
                            // A null result means the device has no such group, which leaves the
                            // result empty.
                            ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), isObjectPath,
                                    chassisArrayID);
                            if (null != cag) {
                                if (isObjectPath) {
                                    iter.add(getReference1Instrumentation().generateObjectPath(objectName, cag));
                                } else {
                                    iter.add(getReference1Instrumentation().generateInstance(objectName, false,
                                            includeClassOrigin, propertyList, cag));
                                }
                            }
                        }
                    }
                } else {
                    // The source class or the roles match neither end of this association.
                    closeIter = true;
                }
            } else {
                // There is no assocName, or it names a different association class.
                closeIter = true;
            }
            // done() is called only on paths that finished adding here. When the lookup went to
            // the callback, this method leaves the iterator open.
            if (closeIter) {
                iter.done();
            }
            return;
        } catch (WBEMException we) {
            // The exception is stored on the iterator and the iterator closed before the rethrow,
            // so both the iterator's consumer and the direct caller see the error.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Unexpected throwables become CIM_ERR_FAILED with the original kept as cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }// assocEnumerate(CustomCloseableIterator,CIMObjectPath,CIMObjectPath,String,String,String,boolean,String[],String,String,boolean,boolean,boolean)

    /**
     * Enumerates every array-group/free-space pair across all managed devices. Each device gets
     * its own iterator and callback, and the per-device results are then merged into the caller's
     * iterator.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {
        try {
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            // ok the results through multiple iterators.
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
            // With no devices, iterList stays empty and only the merge and the final done() run.
            for (RMIObjectMapping device : devices) {
                CustomCloseableIterator<?> deviceIter;
                // The element type of each per-device iterator depends on both isObjectPath and
                // refInfo, and the same decision is passed to the merge so that the types agree.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                // create the callback.
                CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(deviceIter,
                        isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, false);
                // No array-group ID is given, so every group on the device reaches the callback,
                // which applies the isAouVol filter and the per-index expansion.
                ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath);
            }
            // now process all the iterators.
            ProviderLibs.processMultipleIterators(iter, iterList,
                    ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            // Unlike the associator and reference methods, this method only rethrows failures and
            // does not store the exception on iter.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            throw we;
        } finally {
            // Runs after both success and failure, so an iterator that is still open is marked
            // done even when an exception escapes.
            if ((null != iter) && !iter.isClosed()) {
                iter.done();
            }
        }
    }// enumerate(CustomCloseableIterator,CIMObjectPath,boolean,boolean,String[],String,String,boolean,boolean,Hashtable<String,Object>,ReferenceInfo)

    /**
     * Resolves one association instance from its Antecedent and Dependent reference keys. Both
     * referenced instances must exist, must name the same system and the same array group, and
     * that system must be the resolved device's. Any failed check ends in CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {
        try {
            // get the array group path
            String cpnArrayGroup = getReference1PropertyName();
            // A missing reference key leaves the path null here, which leads to NOT_FOUND.
            CIMObjectPath opArrayGroup = (op.getKey(cpnArrayGroup) != null)
                    ? (CIMObjectPath) op.getKey(cpnArrayGroup).getValue()
                    : null;
            // get the free space path
            String cpnFreeSpace = getReference2PropertyName();
            CIMObjectPath opFreeSpace = (op.getKey(cpnFreeSpace) != null)
                    ? (CIMObjectPath) op.getKey(cpnFreeSpace).getValue()
                    : null;
            // only continue if both exist
            if ((null != opFreeSpace) && (null != opArrayGroup)
                    && getReference1Instrumentation().instanceExists(opArrayGroup)
                    && getReference2Instrumentation().instanceExists(opFreeSpace)) {
                // The device is resolved from the array-group path, and the free-space path must
                // then agree with it.
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opArrayGroup,
                        "SystemName");
                // check to see if the array group path matches the device Info
                // of the free space path
                String agChassisArrayID = ((opArrayGroup.getKey("DeviceID") != null)
                        && (opArrayGroup.getKey("DeviceID").getValue() != null))
                                ? (String) opArrayGroup.getKey("DeviceID").getValue()
                                : null;
                String agSysName = ((opArrayGroup.getKey("SystemName") != null)
                        && (opArrayGroup.getKey("SystemName").getValue() != null))
                                ? (String) opArrayGroup.getKey("SystemName").getValue()
                                : null;
                String fsDeviceID = ((opFreeSpace.getKey("DeviceID") != null)
                        && (opFreeSpace.getKey("DeviceID").getValue() != null))
                                ? (String) opFreeSpace.getKey("DeviceID").getValue()
                                : null;
                // Derived the same way as in the associator methods so that it can be compared
                // directly with the array group's DeviceID.
                String fsChassisArrayID = ProviderLibs.getAllButEndString(fsDeviceID,
                        ProviderConstants.ID_SEPERATOR_AS_CHAR);
                String fsSysName = ((opFreeSpace.getKey("SystemName") != null)
                        && (opFreeSpace.getKey("SystemName").getValue() != null))
                                ? (String) opFreeSpace.getKey("SystemName").getValue()
                                : null;

                // if the chassis's ids match then all is good.
                if ((null != fsSysName) && (null != agSysName) && (null != agChassisArrayID)
                        && (null != fsChassisArrayID) && fsSysName.equals(agSysName)
                        && agChassisArrayID.equals(fsChassisArrayID)
                        && fsSysName.equals(device.getStorageSystemName())) {
                    // grab the chassis, array group and free space index from
                    // the device ID.
                    Integer[] cagVals = ProviderLibs.getChassisAndArrayGroupFromDeviceID(fsDeviceID);

                    // get the array group
                    ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), null, cagVals[0], cagVals[1],
                            false);
                    // Entries 0 and 1 of cagVals select the group and entry 2 selects the free
                    // space; when no group is found on the device, execution falls through to
                    // NOT_FOUND.
                    if (cag != null) {
                        // Both references are rebuilt from the device data rather than returned as
                        // the caller supplied them.
                        opArrayGroup = getReference1Instrumentation().generateObjectPath(op, cag);
                        opFreeSpace = getReference2Instrumentation().generateObjectPath(op, cag, cagVals[2]);
                        return generateInstance(op, localOnly, includeClassOrigin, propertyList, opArrayGroup,
                                opFreeSpace);
                    }
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached when any check above fails: a missing key, a nonexistent end, mismatched systems
        // or IDs, or no group found.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }// getInstance(CIMObjectPath,boolean,boolean,String[])

    /**
     * Builds the instance's property array with the given keys first, then StartingAddress,
     * EndingAddress and OrderIndex set to fixed ProviderConstants values, so these three are the
     * same for every instance.
     */
    protected CIMProperty<?>[] getProperties(CIMProperty<?>[] keys) throws WBEMException {
        ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        ProviderLibs.addKeysToProperties(keys, props);
        props.add(new CIMProperty("StartingAddress", CIMDataType.UINT64_T,
                ProviderConstants.UINT64_ZED, false));
        props.add(new CIMProperty("EndingAddress", CIMDataType.UINT64_T,
                ProviderConstants.UINT64_ZED, false));
        props.add(
                new CIMProperty("OrderIndex", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false));

        try {
            // A conversion failure is reported as CIM_ERR_FAILED with its cause attached.
            return props.toArray(new CIMProperty[props.size()]);
        } catch (Exception e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to convert list to array", null, e);
        }
    }// getProperties(CIMProperty<?>[])

    /**
     * Answers reference queries. From an array group it delegates to the free-space enumeration
     * with search properties and a ReferenceInfo; from a free space it emits the single
     * association to its owning array group. Anything else completes with an empty result.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
            String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            // Starts as true, the reverse of assocEnumerate, and is cleared only when the iterator
            // is handed to the free-space enumeration.
            boolean closeIter = true;
            if (null != assocName && "HITACHI_FreeSpaceBasedOnArrayGroup"
                    .equalsIgnoreCase(assocName.getObjectName())) {
                // Only role is checked, because reference queries carry no resultRole.
                if ((objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()))
                        && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
                    CIMInstance instArrayGroup = null;
                    try {
                        // Existence is tested by fetching the instance; a lookup failure counts as
                        // not found and gives an empty result rather than an error.
                        instArrayGroup = getReference1Instrumentation().getInstance(objectName, false, true, null);
                    } catch (WBEMException we1) {
                        // ignore
                    }
                    if (null != instArrayGroup) {
                        // ok they reference the array group, search for the
                        // free spaces that reference this object.
                        String chassisArrayID = ((objectName.getKey("DeviceID") != null)
                                && (objectName.getKey("DeviceID").getValue() != null))
                                        ? (String) objectName.getKey("DeviceID")
                                                .getValue()
                                        : null;
                        String sysName = ((objectName.getKey("SystemName") != null)
                                && (objectName.getKey("SystemName").getValue() != null))
                                        ? (String) objectName.getKey("SystemName")
                                                .getValue()
                                        : null;
                        // Here the device comes from the serial derived from SystemName, not from
                        // getManagedDeviceFromObjectPath as in assocEnumerate.
                        String serial = ProviderLibs.getSerialFromString(sysName);
                        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
                        // The SystemName must match the resolved device's storage system name
                        // before anything is delegated.
                        if ((null != sysName)
                                && sysName.equals(device.getStorageSystemName())) {
                            // this is the current device this array group is on.
                            // now create the free
                            // space path.
                            Hashtable<String, Object> searchProps = new Hashtable<String, Object>();
                            // The ChassisArrayID and SystemName entries carry this group's
                            // DeviceID and system into the free-space enumeration as its
                            // expectedValues.
                            searchProps.put("ChassisArrayID", chassisArrayID);
                            searchProps.put("SystemName", sysName);

                            // A keyless path of the free-space class in the source path's
                            // namespace, with the same scheme, host and port, used as the
                            // enumeration's base path.
                            CIMObjectPath fsOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                                    objectName.getPort(), objectName.getNamespace(), getReference2ClassName(), null);
                            // create the referenceInfo based on the given value
                            ReferenceInfo newRefInfo = new ReferenceInfo(instArrayGroup.getObjectPath(), null,
                                    getReference1PropertyName(), getReference2PropertyName(), false, includeClassOrigin,
                                    propertyList, isObjectPath, this);

                            // The call always passes isObjectPath true and an empty property list,
                            // while the caller's isObjectPath and propertyList, the array group's
                            // own path and both reference property names travel inside newRefInfo.
                            getReference2Instrumentation().enumerate(iter, fsOP, false, true, new String[0], null, null,
                                    continueOnError, true, searchProps, newRefInfo);
                            // The caller's iterator now belongs to that enumeration, so this
                            // method does not mark it done.
                            closeIter = false;
                        }
                    }
                } else if ((objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()))
                        && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
                    CIMInstance instFreeSpace = null;
                    try {
                        // Uses the same fetch-and-ignore existence test, this time for the
                        // free-space side.
                        instFreeSpace = getReference2Instrumentation().getInstance(objectName, false, true, null);
                    } catch (WBEMException we1) {
                        // ignore
                    }
                    if (null != instFreeSpace) {
                        // ArrayGroup class is one to many. Therefore you should only
                        // return a single array group object.
                        // ok get information from the object path.
                        String deviceID = ((objectName.getKey("DeviceID") != null)
                                && (objectName.getKey("DeviceID").getValue() != null))
                                        ? (String) objectName.getKey("DeviceID")
                                                .getValue()
                                        : null;
                        // The owning group's ID is derived from the free-space DeviceID as in
                        // assocEnumerate, but the device is found through the serial taken from
                        // SystemName.
                        String chassisArrayID = ProviderLibs.getAllButEndString(deviceID,
                                ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        String sysName = ((objectName.getKey("SystemName") != null)
                                && (objectName.getKey("SystemName").getValue() != null))
                                        ? (String) objectName.getKey("SystemName")
                                                .getValue()
                                        : null;
                        String serial = ProviderLibs.getSerialFromString(sysName);
                        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);

                        if ((null != chassisArrayID) && (chassisArrayID.length() > 0) && (null != sysName)
                                && sysName.equals(device.getStorageSystemName())) {
                            ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), isObjectPath,
                                    chassisArrayID);
                            if (null != cag) {
                                // The free-space reference comes from the fetched instance, while
                                // the array-group reference is generated from device data.
                                CIMObjectPath opFreeSpace = instFreeSpace.getObjectPath();
                                CIMObjectPath opArrayGroup = getReference1Instrumentation()
                                        .generateObjectPath(objectName, cag);
                                if (isObjectPath) {
                                    iter.add(generateObjectPath(objectName, opArrayGroup, opFreeSpace));
                                } else {
                                    iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList,
                                            opArrayGroup, opFreeSpace));
                                }
                            }
                        }
                    }
                }
            }
            // done() is signalled on every outcome except the delegated case.
            if (closeIter) {
                iter.done();
            }
            return;
        } catch (WBEMException we) {
            // Handles failure as assocEnumerate does: the exception is stored, the iterator
            // closed, and the exception rethrown to the caller.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }// refEnumerate(CustomCloseableIterator,CIMObjectPath,CIMObjectPath,String,boolean,String[],String,String,boolean,boolean)
}// class FreeSpaceBasedOnArrayGroupInstrumentation extends BaseAssocInstrumentation
