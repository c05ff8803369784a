/*
 * Serves an association between storage pools, each resolved to a chassis array group, and QS-type
 * thin pools (snapshot pools), answering associator, reference, enumerate and getInstance
 * requests. From the storage pool side, the code reads the InstanceID key, finds the chassis array
 * group, scans its contained device numbers for pool volumes and collects the distinct thin pools
 * they belong to. From the snapshot pool side, it maps each of the pool's LDEVs to its chassis
 * array group. Results go into a CustomCloseableIterator as paths or instances, with done called
 * on success and setException plus close on failure. Association instances carry a SpaceConsumed
 * total of the pool's LDEV bytes that fall in the given array group.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public final class SnapshotPoolAllocatedFromStoragePoolInstrumentation extends BaseAssocInstrumentation {

    /**
     * Passes the association class name followed by two (class, role, instrumentation) triples:
     * the storage pool as Antecedent and the snapshot pool as Dependent. The rest of the class
     * reaches these through the getReference1 and getReference2 accessors.
     */
    protected SnapshotPoolAllocatedFromStoragePoolInstrumentation() {
        super(   "HITACHI_SnapshotPoolAllocatedFromStoragePool"
                                        , "HITACHI_StoragePool"   , "Antecedent", getInstrumentationInstance ("com.elbelio.smi.instrumentation.StoragePoolInstrumentation")
                , "HITACHI_SnapshotPool"   , "Dependent", getInstrumentationInstance ("com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation"));
    }


    /**
     * Returns the objects on the far side of the association. A storage pool path yields its
     * distinct snapshot pools, and a snapshot pool path yields its storage pools. A non-null role
     * must match the property name of the side objectName belongs to. Any other association name
     * or class adds nothing but still finishes the iterator with done.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
                                String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
                                String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst)
                                throws WBEMException {
        try {
            boolean needToCloseIter   = true;
            // The class name comparison ignores case. A null assocName skips straight to done and
            // leaves iter empty.
            if (   (null != assocName) && ("HITACHI_SnapshotPoolAllocatedFromStoragePool".equalsIgnoreCase(assocName.getObjectName())) ) {
                if (   ((objectName.getObjectName()).equalsIgnoreCase(getReference1ClassName()))
                        && ((null == role) || (role.equalsIgnoreCase(getReference1PropertyName())))   ) {

                    // getThinProvisioningDataFromCAG fills these three collections together, keyed
                    // by pool ID. poolIDs keeps the order in which pools were found and holds no
                    // duplicates.
                    Hashtable<Short, CIMObjectPath> poolObject   = new Hashtable<Short, CIMObjectPath>();
                    Hashtable<Short, ThinPool> thinPoolObject  = new Hashtable<Short, ThinPool>();
                    ArrayList<Short> poolIDs   = new ArrayList<Short>();

                    // When the storage pool does not exist, the collections stay empty and the
                    // output call below adds nothing.
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping   device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        CIMProperty<?>  instID = objectName.getKey("InstanceID");
                        if (instID != null) {
                            String     val = (String) instID.getValue();
                            if (val != null && val.length() > 0) {
                                ChassisArrayGroup  cag = ChassisArrayGroup.find(device.getRMIObject(), false, val);
                                if (cag != null) {
                                    // Example: if the array group holds three device numbers, two
                                    // of them pool volumes in pool 5 and one in pool 7, poolIDs
                                    // ends as [5, 7], and both maps hold entries for 5 and 7.
                                    getThinProvisioningDataFromCAG(objectName, poolIDs, poolObject, thinPoolObject, cag.getContainedDNs());
                                } else {
                                    mLogger.severe("Can not find CAG: " + objectName);
                                }
                            } else {
                                mLogger.severe("InstanceID property doesn't have a value: " + objectName);
                            }
                        } else {
                            mLogger.severe("ObjectPath doesn't have aInstanceID property: " + objectName);
                        }
                    }

                    // Runs even when a lookup above failed and was only logged. An empty poolIDs
                    // then adds no elements.
                    returnAssocElementByThinPool(objectName, isObjectPath, poolIDs, thinPoolObject, iter, false, propertyList);

                } else if (((objectName.getObjectName()).equalsIgnoreCase(getReference2ClassName()))
                            && ((null == role) || (role.equalsIgnoreCase(getReference2PropertyName())))  ) {
                    if (getReference2Instrumentation().instanceExists(objectName)) {

                        // The false flag makes getThinPoolCags emit storage pool objects rather
                        // than association objects.
                        getThinPoolCags(iter, objectName, isObjectPath, includeClassOrigin, propertyList, false);
                    }
                }
            }
            // done tells the consumer the result is complete. The catch blocks instead attach the
            // exception, close the iterator and rethrow.
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException   we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable   th) {
            // Any other throwable is wrapped as CIM_ERR_FAILED and logged, so callers only ever
            // receive a WBEMException.
            WBEMException   we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }


    /**
     * Walks every managed device, lists its QS-type thin pools and emits the association objects
     * for each pool through getThinPoolCags in reference mode. Each device writes into its own
     * iterator. processMultipleIterators then merges the iterators in iterList into iter.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
                        String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
                        boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

        Collection<RMIObjectMapping>        devices = RMIObjectMapping.getAllRMIObjectMappings();
        List<CustomCloseableIterator<?>>    iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
        try {
            Hashtable<Short, CIMObjectPath> poolObject   = new Hashtable<Short, CIMObjectPath>();
            Hashtable<Short, ThinPool> thinPoolObject  = new Hashtable<Short, ThinPool>();
            ArrayList<Short> poolIDs   = new ArrayList<Short>();

            for (RMIObjectMapping device : devices) {

                CustomCloseableIterator<?>                  deviceIter ;

                // The element type comes from the same helper that is passed to
                // processMultipleIterators below, so the per-device iterators and the merge agree
                // on paths versus instances.
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);

                CommonClassAsList<ThinPool>   callback   = new CommonClassAsList<ThinPool>();
                // The callback collects the device's pools into a linked list. poll then drains
                // that list one pool at a time until it returns null.
                ThinPool.getThinPools(device.getRMIObject(), callback, (short) -1, ThinPool.ThinPoolType.QS);
                LinkedList<ThinPool>   tps = callback.getReturnValue();
                callback = null;

                ThinPool tp = tps.poll();
                while (tp != null) {
                    // The generated snapshot pool path becomes the source object for
                    // getThinPoolCags, which resolves the pool again and groups its LDEVs.
                    CIMObjectPath tpOP = getReference2Instrumentation().generateObjectPath(op, tp);
                    getThinPoolCags(deviceIter, tpOP, isObjectPath, includeClassOrigin, propertyList, true);

                    tp = tps.poll();
                }

                returnRefElementByThinPool(   op, isObjectPath, poolIDs, poolObject, thinPoolObject, deviceIter,
                                                localOnly, propertyList   );

                // Each device iterator is marked done before the merge step reads it.
                deviceIter.done();
            }

            ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        } catch (WBEMException   we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable   th) {
            if (null != iter) {
                WBEMException   we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                iter.setException(we);
                iter.close();
                throw we;
            }
        } finally {
            // When no error path closed iter, it is marked done here, after the merge has run.
            if (null != iter) {
                if (!iter.isClosed()) {
                    iter.done();
                }
            }
        }
    }


    /**
     * params[0] must be the storage pool path and params[1] the ThinPool, which validateVARArgs
     * checks. The method builds the association path from the storage pool path and the snapshot
     * pool's own instance path. It keeps that path's first two keys and adds SpaceConsumed.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath   opObjectName, boolean   localOnly, boolean   includeClassorigin
                                        , String[]   propList, Object... params)
                                        throws Exception {
        ProviderLibs.validateVARArgs(new Class<?>[] {CIMObjectPath.class, ThinPool.class}, params, "HITACHI_SnapshotPoolAllocatedFromStoragePool");

        ThinPool tp = (ThinPool) params[1];
        RMIObjectMapping   device = RMIObjectMapping.getRMIObjectMapping (tp.getSerialNumber());

        // The snapshot pool instance is generated with no property list only so that its object
        // path can feed the association path.
        CIMInstance tpInst = getReference2Instrumentation().generateInstance(opObjectName, localOnly, true, null, tp);
        CIMObjectPath   opAssoc = generateObjectPath(opObjectName, params[0], tpInst.getObjectPath());

        CIMObjectPath   poolOP = (CIMObjectPath) params[0];
        CIMProperty<?>  poolInstID = poolOP.getKey("InstanceID");
        String          poolInstIDVal = (String) poolInstID.getValue();

        // The helper splits the storage pool's InstanceID into two numbers: index 0 is compared
        // with an LDEV's Fb4 and index 1 with its computed array group.
        Integer[]   rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(poolInstIDVal);
        int         poolFB4 = rets[0];
        int         poolAG = rets[1];

        poolOP =  null;
        poolInstID = null;
        poolInstIDVal = null;
        rets = null;


        UnsignedInteger64   value = ProviderConstants.UINT64_ZED;

        BigInteger  spaceConsumed = BigInteger.ZERO;
        Set<String> ldevs   = tp.getContainingLDEVs();

        // Adds the byte counts of the pool's LDEVs whose array group and Fb4 both match the
        // storage pool. LDEVs that cannot be found are skipped. Example: LDEVs of 1000 and 2000
        // bytes in the matching group plus one of 500 bytes elsewhere give a SpaceConsumed of
        // 3000. BigInteger keeps the running sum from overflowing before it is converted to
        // UINT64.
        for (String   ldev: ldevs) {
            DeviceNumber   dn = DeviceNumber.find(ldev, device.getRMIObject());
            if (dn == null) {
                continue;
            }
            int dnAG = ChassisArrayGroup.makeArrayGroup(dn.getFb4(), dn.getPg(), dn.getVdev(), true);
            if ((dnAG == poolAG) && (dn.getFb4() == poolFB4)) {
                spaceConsumed   = spaceConsumed.add(BigInteger.valueOf(dn.getNumOfBytes()));
            }
        }

        value   = new UnsignedInteger64(spaceConsumed);

        // The first two keys of the generated association path become the instance's reference
        // properties.
        CIMProperty<?>[]  keys = opAssoc.getKeys();

        CIMProperty<?>[]  props =
        {
              keys[0]
            , keys[1]
            , new CIMProperty<UnsignedInteger64>(   "SpaceConsumed", CIMDataType.UINT64_T, value, false   )
        };

        // filterProperties reduces the three properties to those named in propList.
        return new CIMInstance(opAssoc, props).filterProperties(propList);
    }


    /**
     * Reads both reference keys as CIMObjectPath values, using null when a key is absent. An
     * instance is built only when both referenced objects exist and the snapshot pool resolves to
     * a ThinPool. Every other outcome ends in CIM_ERR_NOT_FOUND. A WBEMException passes through
     * unchanged, and any other throwable becomes CIM_ERR_FAILED.
     */
    @Override
    public CIMInstance getInstance(   CIMObjectPath   opObjectName, boolean   localOnly, boolean   includeClassOrigin
                                    , String[]   propertyList)
                                    throws WBEMException
    {
        try {
            String  pnReference1 = getReference1PropertyName();
            CIMObjectPath   opStoragePool = (opObjectName.getKey(pnReference1) != null) ? ((CIMObjectPath) (opObjectName.getKey(pnReference1).getValue())   ):(null);

            if (getReference1Instrumentation().instanceExists(opStoragePool)) {
                String  pnReference2 = getReference2PropertyName();
                CIMObjectPath   opThinPool = (opObjectName.getKey(pnReference2) != null) ? ((CIMObjectPath) (opObjectName.getKey(pnReference2).getValue())   ):(null);
                if (getReference2Instrumentation().instanceExists(opThinPool)) {
                    ThinPool tp = ProviderLibs.getSnapShotPool(opThinPool);
                    if (tp != null) {
                        return generateInstance(opObjectName, localOnly, includeClassOrigin, propertyList, opStoragePool, tp);
                    }
                }
            }
        } catch (WBEMException    we) {
            throw we;
        } catch (Throwable    th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),null, th);
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }


    /**
     * Resolves each LDEV string on the given cache and finds its chassis array group from its Fb4
     * and computed array group. Results are keyed by chassis array ID, so LDEVs that share a group
     * produce a single entry. LDEVs that cannot be found are logged and skipped, and an empty set
     * returns an empty table.
     */
    private Hashtable<String, ChassisArrayGroup> getPoolDataFromDNs(   RMIObjectCache   objCache
                                                                        , Set<String>   dns
                                                                    )
                                                                    throws WBEMException {
        Hashtable<String, ChassisArrayGroup>    cags = new Hashtable<String, ChassisArrayGroup>();

        for (String   dnStr: dns) {
            if (   !(cags.contains(dnStr))   ) {
                DeviceNumber   dn = DeviceNumber.find(dnStr, objCache);

                if (dn != null) {
                    ChassisArrayGroup   cag = ChassisArrayGroup.find(objCache, null, dn.getFb4(), ChassisArrayGroup.makeArrayGroup(dn.getFb4(), dn.getPg(), dn.getVdev(), true), false);
                    if (   !(cags.contains(cag.getChassisArrayID()))   ) {
                        cags.put(cag.getChassisArrayID(), cag);
                    }
                } else {
                    mLogger.severe("Unable to find DN: " + dnStr);
                }
            }
        }
        return cags;
    }


    /**
     * Dispatches the same way as assocEnumerate but emits association objects instead of far-side
     * objects. The storage pool side goes through returnRefElementByThinPool. The snapshot pool
     * side goes through getThinPoolCags in reference mode.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role
            , boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError
            , boolean isObjectPath) throws WBEMException {
        try {
            boolean needToCloseIter   = true;
            if (   (null != assocName) && ("HITACHI_SnapshotPoolAllocatedFromStoragePool".equalsIgnoreCase(assocName.getObjectName())) ) {
                if (   ((objectName.getObjectName()).equalsIgnoreCase(getReference1ClassName()))
                        && ((null == role) || (role.equalsIgnoreCase(getReference1PropertyName())))   ) {

                    Hashtable<Short, CIMObjectPath> poolObject   = new Hashtable<Short, CIMObjectPath>();
                    Hashtable<Short, ThinPool> thinPoolObject  = new Hashtable<Short, ThinPool>();
                    ArrayList<Short> poolIDs   = new ArrayList<Short>();

                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping   device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        CIMProperty<?>  instID = objectName.getKey("InstanceID");
                        if (instID != null) {
                            String     val = (String) instID.getValue();
                            if (val != null && val.length() > 0) {
                                ChassisArrayGroup  cag = ChassisArrayGroup.find(device.getRMIObject(), false, val);
                                if (cag != null) {
                                    getThinProvisioningDataFromCAG(objectName, poolIDs, poolObject, thinPoolObject, cag.getContainedDNs());
                                } else {
                                    mLogger.severe("Can not find CAG: " + objectName);
                                }
                            } else {
                                mLogger.severe("InstanceID property doesn't have a value: " + objectName);
                            }
                        } else {
                            mLogger.severe("ObjectPath doesn't have aInstanceID property: " + objectName);
                        }
                    }

                    // Each collected pool is paired with the storage pool path stored under its ID
                    // in poolObject, which here is always objectName.
                    returnRefElementByThinPool(objectName, isObjectPath, poolIDs, poolObject, thinPoolObject, iter, false, propertyList);

                } else if (((objectName.getObjectName()).equalsIgnoreCase(getReference2ClassName()))
                            && ((null == role) || (role.equalsIgnoreCase(getReference2PropertyName())))  ) {
                    if (getReference2Instrumentation().instanceExists(objectName)) {

                        getThinPoolCags(iter, objectName, isObjectPath, includeClassOrigin, propertyList, true);
                    }
                }
            }
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException     we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable     th) {
            WBEMException     we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }


    /**
     * Adds one storage pool path or instance per array group in the table. Hashtable enumeration
     * order is unspecified, so the output order can vary between calls.
     */
    private void returnAssocElementByCAG(   CustomCloseableIterator<?>   iter   , CIMObjectPath   objectName   , boolean   isObjectPath
                                            , boolean   includeClassOrigin   , String[] propertyList   , Hashtable<String, ChassisArrayGroup>   cags)
                                            throws Exception {

        Enumeration<ChassisArrayGroup>  theList =   cags.elements();
        while (theList.hasMoreElements()) {
            ChassisArrayGroup   cag =   theList.nextElement();
            if (isObjectPath) {
                CIMObjectPath   poolOP = getReference1Instrumentation().generateObjectPath(objectName, cag);

                iter.add(poolOP);
            } else {
                CIMInstance inst = getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, cag);

                iter.add(inst);
            }
        }
    }


    /**
     * Emits one snapshot pool path or instance per pool ID, following the discovery order kept in
     * poolIDs. Instances are generated with includeClassOrigin set to true.
     */
    private void returnAssocElementByThinPool(   CIMObjectPath   objectName   , boolean   isObjectPath
                                                , ArrayList<Short> poolIDs, Hashtable<Short, ThinPool>   thinPoolObject
                                                , CustomCloseableIterator<?>   iter, boolean localOnly
                                                , String[] propertyList)
                                                throws Exception{
        for (Short   poolID : poolIDs) {
            ThinPool   tp  = thinPoolObject.get(poolID);

            if (isObjectPath) {
                CIMObjectPath tpOP = getReference2Instrumentation().generateObjectPath(objectName, tp);

                iter.add(tpOP);
            } else {
                CIMInstance inst = getReference2Instrumentation().generateInstance(objectName, localOnly, true, propertyList, tp);

                iter.add(inst);
            }
        }
    }

    /**
     * For each array group, builds that storage pool's path, then adds either an association path
     * or an association instance computed by generateInstance for the given ThinPool.
     */
    private void returnRefElementByCAG(   CustomCloseableIterator<?>   iter   , CIMObjectPath   objectName   , boolean   isObjectPath
                                        , boolean   includeClassOrigin   , String[] propertyList   , ThinPool tp
                                        , Hashtable<String, ChassisArrayGroup>   cags)
    throws Exception  {
        Enumeration<ChassisArrayGroup>  theList =   cags.elements();
        while (theList.hasMoreElements()) {
            ChassisArrayGroup   cag =   theList.nextElement();
            CIMObjectPath   poolOP = getReference1Instrumentation().generateObjectPath(objectName, cag);

            if (isObjectPath) {
                // Rebuilds objectName with the same scheme, host, port, namespace, class and keys,
                // plus a fixed resource URI string as the final argument. Because the variable is
                // reassigned, later loop passes start from the rebuilt path.
                objectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort()
                                                ,   objectName.getNamespace()   ,   objectName.getObjectName(), objectName.getKeys(), "http://schemas.vendor.example/wbem/wsman/1/vsp");
                iter.add(generateObjectPath(objectName, poolOP, objectName));
            } else {
                iter.add (generateInstance(objectName, false, includeClassOrigin, propertyList, poolOP, tp));
            }
        }
    }


    /**
     * For each pool ID, pairs the stored storage pool path with its ThinPool and emits an
     * association path or instance. The output order follows poolIDs.
     */
    private void returnRefElementByThinPool(   CIMObjectPath   op   , boolean   isObjectPath
                                                , ArrayList<Short> poolIDs, Hashtable<Short, CIMObjectPath> poolObject
                                                , Hashtable<Short, ThinPool>   thinPoolObject
                                                , CustomCloseableIterator<?>   iter, boolean localOnly
                                                , String[] propertyList)
                                                throws Exception {

        for (Short   poolID : poolIDs) {

            CIMObjectPath   poolOP = poolObject.get(poolID);

            // Connection details come from the request path op, while namespace, class name and
            // keys come from the stored storage pool path, with the fixed resource URI string
            // appended.
            poolOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), poolOP.getNamespace(), poolOP.getObjectName(), poolOP.getKeys(), "http://schemas.vendor.example/wbem/wsman/1/vsp");
            ThinPool   tp  = thinPoolObject.get(poolID);

            if (isObjectPath) {
                CIMObjectPath tpOP = getReference2Instrumentation().generateObjectPath(op,tp);

                iter.add(generateObjectPath(op, poolOP, tpOP));
            } else {
                iter.add(generateInstance(op   , localOnly, true, propertyList, poolOP, tp));
            }
        }
    }


    /**
     * Resolves the snapshot pool from its path, finds the owning device by the pool's serial
     * number and groups the pool's LDEVs by chassis array group. referenceCall selects association
     * objects when true and storage pool objects when false. A pool that cannot be resolved is
     * logged and nothing is added.
     */
    private void getThinPoolCags(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean isObjectPath, boolean includeClassOrigin
            , String[] propertyList, boolean referenceCall) throws Exception {
        ThinPool tp = ProviderLibs.getSnapShotPool(objectName);

        if (tp != null) {
            RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());

            Hashtable<String, ChassisArrayGroup> cags = getPoolDataFromDNs(device.getRMIObject(), tp.getContainingLDEVs());

            if (referenceCall) {
                returnRefElementByCAG(iter, objectName, isObjectPath, includeClassOrigin, propertyList, tp, cags);
            } else {
                returnAssocElementByCAG(iter, objectName, isObjectPath, includeClassOrigin, propertyList, cags);
            }
        } else {
            mLogger.severe("Unable to find ThinPool(" + objectName + ")");
        }
    }

    /**
     * Looks at each contained device number on the device matching its serial number. Only those
     * flagged as pool volumes are looked up as QS thin pools by their pool ID. Pool volumes
     * without a matching thin pool are logged at info level. A null argument makes the method log
     * all four values and change nothing.
     */
    private void getThinProvisioningDataFromCAG(   CIMObjectPath poolOP   , ArrayList<Short> poolIDs
                                                    , Hashtable<Short, CIMObjectPath> poolObject   , Hashtable<Short, ThinPool>   thinPoolObject
                                                    , ArrayList<BaseDeviceNumber> containedDNs
                                                )
                                                throws WBEMException{
        if (       (poolIDs != null) && (poolObject != null) && (thinPoolObject != null)
                && (containedDNs != null)
            ) {
            for (BaseDeviceNumber   bdn : containedDNs) {
                RMIObjectMapping   device = RMIObjectMapping.getRMIObjectMapping (bdn.getSerialNumber());

                DeviceNumber   dn = DeviceNumber.find(bdn.getDNAsString(), true, device.getRMIObject());

                if (dn != null) {
                    if (dn.isVolumeIsPool() ) {

                        ThinPool tp = ThinPool.find(device.getRMIObject(), dn.getSPoolID(), ThinPool.ThinPoolType.QS);
                        if (tp != null) {
                            // The first occurrence of a pool ID is written to all three
                            // collections at once, which keeps them in step: every ID in poolIDs
                            // has entries in both maps.
                            if (!(poolIDs.contains(tp.getPoolID()))) {

                                poolIDs.add(tp.getPoolID());
                                poolObject.put(tp.getPoolID(), poolOP);
                                thinPoolObject.put(tp.getPoolID(), tp);
                            }
                        } else {
                            mLogger.info("Unable to locate ThinPool(" + dn.getSPoolID() + "), probably an AOU");
                        }
                    }
                }
            }
        } else {
            mLogger.info("A required parameter was null\npoolIDs = " + poolIDs + ", poolObject = " + poolObject
                            + ", thinPoolObject = " + thinPoolObject + ", containedDNs = " + containedDNs);
        }
    }
}
