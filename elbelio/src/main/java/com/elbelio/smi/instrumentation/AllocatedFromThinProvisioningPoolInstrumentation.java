/*
 * Serves the CIM association that links thin provisioning pools (Antecedent) to the AOU storage
 * volumes allocated from them. It handles instance enumeration, reference and associator queries,
 * and single-instance lookups. Each query resolves the managed device from an object path or from
 * the mapping registry, finds pools with ThinPool.find or getThinPools and volumes with
 * DeviceNumber.find or getDNs, and writes results into a CustomCloseableIterator that the caller
 * consumes. getStorageVolumesFromThinPool is the shared worker that turns one pool's volumes into
 * association objects or into volume objects. The three enumerate-style methods finish the
 * iterator with done() on success; on failure they store a WBEMException on a non-null iterator
 * and close it.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.math.BigInteger;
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
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public final class AllocatedFromThinProvisioningPoolInstrumentation
    extends BaseAssocInstrumentation
{
    /**
     * Association class answered by this provider; assocEnumerate and refEnumerate compare the
     * requested association name to it case-insensitively and produce an empty, finished result
     * for any other name.
     */
    private static final String CCN_HITACHI_ALLOCATEDFROMTHINPROVISIONINGPOOL = "HITACHI_AllocatedFromThinProvisioningPool";

    /**
     * Passed to the base constructor as the Antecedent class name; the Dependent counterpart
     * follows.
     */
    private static final String CCN_ANTECEDENT = "HITACHI_ThinProvisioningPool";

    private static final String CCN_DEPENDENT = "HITACHI_StorageVolume";


    /**
     * Per-device callback used by enumerate: for each ThinPool delivered by ThinPool.getThinPools,
     * it writes that pool's association objects into its own child iterator (mIter), not into the
     * caller's iterator.
     */
    private class CallbackHandler<E extends ThinPool>
        extends IteratorCallbackIMPL<E>
    {

        private CallbackHandler(final CustomCloseableIterator<?> iter,
                                final boolean isObjectPath, final ReferenceInfo refInfo,
                                final CIMObjectPath op, final boolean localOnly,
                                final boolean includeClassOrigin,
                                final String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
        }

        /**
         * Returns false once the child iterator is closed and true otherwise. A failure while
         * processing a pool is stored on the child iterator and closes it, but this call still
         * returns true, so the next item is the one that sees the closed state and gets false.
         */
        @Override
        public boolean returnItem(final E item)
        {
            boolean ret = true;

            if (!mIter.isClosed())
            {
                try
                {
                    final ThinPool tp = item;
                    // The device is found by the pool's serial number in the global mapping; a
                    // missing mapping or any other throwable lands in the catch below instead of
                    // escaping the callback.
                    final RMIObjectMapping device = RMIObjectMapping
                        .getRMIObjectMapping(tp.getSerialNumber());

                    // isAssocCall is false, so the pool's volumes come back as association objects
                    // rather than as volumes; the pool is looked up again by its ID with the AOU
                    // type.
                    getStorageVolumesFromThinPool(device.getRMIObject(), this.mIter,
                                                  this.mOP, this.mLocalOnly,
                                                  this.mIncludeClassOrigin,
                                                  this.mPropertyList, this.mIsObjectPath,
                                                  tp.getPoolID(), false);
                }
                catch (final Throwable thrown)
                {
                    // The message comes from toString and the throwable is kept as the cause, so
                    // the consumer of the child iterator gets the full error.
                    final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                                                               thrown.toString(), null, thrown);
                    this.mIter.setException(we);
                    this.mIter.close();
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
     * The Antecedent property holds pool paths, served by the instrumentation loaded under the
     * ThinProvisioningPoolInstrumentation class name. The Dependent property holds volume paths,
     * served by the StorageVolumeInstrumentation instance.
     */
    protected AllocatedFromThinProvisioningPoolInstrumentation()
    {

        super(CCN_HITACHI_ALLOCATEDFROMTHINPROVISIONINGPOOL, CCN_ANTECEDENT, "Antecedent", BaseInstrumentation
            .getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation"), CCN_DEPENDENT, "Dependent", BaseInstrumentation
            .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    /**
     * Associator query: a pool path yields that pool's AOU volumes, and a volume path yields the
     * pool the volume belongs to. When given, role and resultRole must name the source and target
     * reference properties, and shouldTestInst asks for an existence check of the source first.
     * Any other combination finishes the iterator with no results.
     */
    @Override
    public void assocEnumerate(final CustomCloseableIterator<?> iter, 
    					       final CIMObjectPath assocName,
                               final CIMObjectPath objectName, 
                               final String resultClass, 
                               final String role,
                               final String resultRole, 
                               final boolean includeClassOrigin, 
                               final String[] propertyList,
                               final String filterQueryLanguage, 
                               final String filterQuery, 
                               final boolean continueOnError,
                               final boolean isObjectPath, 
                               final boolean shouldTestInst) throws WBEMException
    {
        try
        {
            boolean needToCloseIter = true;

            // A null assocName matches nothing and falls through to done().
            if (null != assocName && CCN_HITACHI_ALLOCATEDFROMTHINPROVISIONINGPOOL.equalsIgnoreCase(assocName.getObjectName()))
            {
                // Pool-to-volumes direction: the source must be the Antecedent class, and role and
                // resultRole, each when non-null, must be the Antecedent and Dependent properties.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())))
                {
                    // With shouldTestInst false the existence check is skipped and the path is
                    // taken as given.
                    if (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName))
                    {
                        final RMIObjectMapping device = ProviderLibs
                            .getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        final CIMProperty<?> cpPoolID = objectName
                            .getKey("InstanceID");
                        // The pool ID is the tail that getEndString returns for the separator; a
                        // tail of "12" gives poolID 12, while a non-numeric tail or one outside
                        // -32768..32767 makes Short.parseShort throw, which the Throwable catch
                        // turns into CIM_ERR_FAILED.
                        final String strPoolID = (String) cpPoolID.getValue();

                        final short poolID = Short.parseShort(
                        		ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

                        // isAssocCall true makes the worker add the volume objects themselves;
                        // localOnly is always passed as false here.
                        getStorageVolumesFromThinPool(device.getRMIObject(), iter, objectName, false,
                                                      includeClassOrigin, propertyList, isObjectPath,
                                                      poolID, true);
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())))
                {
                    if (!shouldTestInst || getReference2Instrumentation().instanceExists(objectName))
                    {
                        final RMIObjectMapping device = ProviderLibs
                            .getManagedDeviceFromObjectPath(objectName, "SystemName");
                        final CIMProperty<?> cpDevID = objectName
                            .getKey("DeviceID");
                        final String strDevID = (String) cpDevID.getValue();

                        final DeviceNumber dn = DeviceNumber.find(strDevID,
                                                                  device.getRMIObject());

                        // Only AOU volumes belong to this association; a missing volume and a
                        // non-AOU volume both end in the same log line and no result.
                        if (null != dn && dn.isAOUVol())
                        {
                            // The pool is looked up by the volume's thin pool ID with the AOU
                            // type, so at most one pool object is added per volume.
                            final ThinPool tp = ThinPool.find(device.getRMIObject(), dn.getThinPoolID(), ThinPool.ThinPoolType.AOU);

                            if (null != tp)
                            {
                            	// isObjectPath picks between the pool's path and a full pool
                            	// instance built by the pool instrumentation.
                            	if (isObjectPath)
                            	{
                            		final CIMObjectPath retOP = getReference1Instrumentation().generateObjectPath(objectName, tp);

                            		if (null != retOP)
                            		{
                            			iter.add(retOP);
                            		}
                            	}
                            	else
                            	{
                            		final CIMInstance ret = getReference1Instrumentation().generateInstance(
                            				objectName, false, includeClassOrigin, propertyList, tp);

                            		if (null != ret)
                            		{
                            			iter.add(ret);
                            		}
                            	}
                            }
                            else
                            {
                                mLogger.info("Could not find a thin pool with ID: " + dn.getThinPoolID());
                            }
                        }
                        else
                        {
                            mLogger.info("Could not find DeviceNumber with ID: " + strDevID);
                        }
                    }
                }
            }

            // Also reached when no branch matched, so a non-matching request still finishes the
            // iterator, empty.
            if (null != iter)
            {
                iter.done();
            }

        }
        catch (final WBEMException we)
        {
            // Storing the error before closing lets the consumer of iter see why it ended; the
            // exception is then rethrown to the caller as well.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (final Throwable th)
        {
            // Any other throwable, such as a NullPointerException from a missing key or device, is
            // wrapped as CIM_ERR_FAILED with the original as cause.
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,
                                                       th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Instance enumeration over every known device: one child iterator per device is filled by
     * getThinPools through a CallbackHandler, and processMultipleIterators then merges the
     * children into iter. Each child's element type follows what isReturnIteratorForObjectPath
     * reports, paths or instances.
     */
    @Override
    public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op,
                          final boolean localOnly, final boolean includeClassOrigin,
                          final String[] propertyList, final String filterQueryLanguage,
                          final String filterQuery, final boolean continueOnError,
                          final boolean isObjectPath,
                          final Hashtable<String, Object> expectedValues,
                          final ReferenceInfo refInfo) throws WBEMException
    {
    	// This call sits outside the try, so a failure here propagates without being stored on
    	// iter.
    	final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        try
        {
        	// Sized to the device count; children are added in the iteration order of the devices
        	// collection.
        	final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());

        	for (RMIObjectMapping device : devices)
        	{
        		final CustomCloseableIterator<?> deviceIter;

        		if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
        		{
        			deviceIter = new CustomCloseableIterator<CIMObjectPath>();
        		}
        		else
        		{
        			deviceIter = new CustomCloseableIterator<CIMInstance>();
        		}

        		iterList.add(deviceIter);

        		final CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>(deviceIter,
        				isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);

        		// Each pool this call delivers goes to callback.returnItem, which fills
        		// deviceIter; errors raised inside the callback stay on deviceIter and do not
        		// reach the catch blocks here.
        		ThinPool.getThinPools(device.getRMIObject(), callback, (short) -1, true);
        	}

        	// The boolean tells the merge whether paths or instances flow through the child
        	// iterators.
        	ProviderLibs
        	.processMultipleIterators(
        			iter,
        			iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
        }
        catch (final WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (final Throwable th)
        {
            if (null != iter)
            {
                final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th
                    .toString(), null, th);
                iter.setException(we);
                iter.close();
                throw we;
            }
        }
        finally
        {
            // Runs after both success and failure; the catch blocks close iter, so done() is
            // called only when they did not.
            if (null != iter && !iter.isClosed())
            {
                iter.done();
            }
        }
    }

    /**
     * Builds one association instance. args[0] is the pool (Antecedent) path and args[1] the
     * volume path, and both are passed on to generateObjectPath. The instance holds the first two
     * keys of that generated path plus SpaceConsumed read from the volume. It returns null, after
     * a severe log, when the volume path lacks DeviceID or the volume cannot be found.
     */
    @Override
    public CIMInstance generateInstance(final CIMObjectPath opObjectName,
    							        final boolean localOnly,
    							        final boolean includeClassorigin,
    							        final String[] propList,
    							        final Object... args) throws Exception
    {
    	CIMInstance ret = null;

    	final CIMObjectPath opAssoc = generateObjectPath(opObjectName, args);
    	final CIMObjectPath opStorageVol = (CIMObjectPath)args[1];

    	// The device comes from the volume path's SystemName key, not from the association path.
    	final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVol,
    			"SystemName");

    	final CIMProperty<?>[] keys = opAssoc.getKeys();
    	final CIMProperty<?> cpDeviceID = opStorageVol.getKey("DeviceID");

    	if (null != cpDeviceID)
    	{
    		final String deviceIDStr = (String)cpDeviceID.getValue();

    		final DeviceNumber dn = DeviceNumber.find(deviceIDStr, device.getRMIObject());

    		if (null != dn)
    		{
    			// SpaceConsumed goes from long through BigInteger to UnsignedInteger64 to fit the
    			// CIM UINT64 type; a value of 1048576 stays 1048576.
    			final UnsignedInteger64 spaceConsumed = new UnsignedInteger64(BigInteger.valueOf(dn.getSpaceConsumed()));

    			// Only keys[0] and keys[1] are copied, so the generated path must carry at least
    			// two keys.
    			final CIMProperty<?>[] props = { keys[0],
    											 keys[1],
    											 new CIMProperty<UnsignedInteger64>("SpaceConsumed",
    													 CIMDataType.UINT64_T, spaceConsumed, false) };

    			// filterProperties reduces the result to propList.
    			ret = new CIMInstance(opAssoc, props).filterProperties(propList);
    		}
    		else
    		{
    			mLogger.severe("Could not find volume: " + opAssoc);
    			ret = null;
    		}
    	}
    	else
    	{
    		mLogger.severe("The AOU volume: " + opAssoc + " does not have the " +
    				"DeviceID" + " property!");
    		ret = null;
    	}

    	return ret;
    }

    /**
     * Single-instance lookup: the Dependent (volume) reference is fetched first, and the
     * Antecedent (pool) reference only if that succeeds. If either fetch throws WBEMException or
     * returns null, the method ends with CIM_ERR_NOT_FOUND. When both exist, the instance is
     * rebuilt from their returned object paths rather than from the keys as sent.
     */
    @Override
    public CIMInstance getInstance(final CIMObjectPath opObjectName, final boolean localOnly,
                                   final boolean includeClassOrigin, final String[] propertyList) throws WBEMException
    {
        try
        {
            final String pnReference2 = getReference2PropertyName();
            // A missing key leaves the reference null, and it is still passed to the volume
            // instrumentation's getInstance.
            CIMObjectPath opReference2 = (null != opObjectName.getKey(pnReference2)) ? (CIMObjectPath) opObjectName.getKey(pnReference2).getValue() : null;

            CIMInstance instReference2 = null;

            try
            {
                // An empty property list is requested because only the returned object path is
                // used below.
                instReference2 = getReference2Instrumentation().getInstance(opReference2, false, true, new String[] {});
            }
            catch (final WBEMException we)
            {
                /* Ignore */
            }

            if (null != instReference2)
            {
                final String pnReference1 = getReference1PropertyName();
                final CIMObjectPath opReference1 = (null != opObjectName.getKey(pnReference1)) ? (CIMObjectPath) opObjectName.getKey(pnReference1).getValue() : null;

                CIMInstance instReference1 = null;
                try
                {
                    instReference1 = getReference1Instrumentation().getInstance(opReference1, false, true, new String[] {});
                }
                catch (final WBEMException we)
                {
                    /* Ignore */
                }

                if (null != instReference1)
                {
                    opReference2 = instReference2.getObjectPath();
                    
                    // args order here must match generateInstance: pool path first, volume path
                    // second.
                    final CIMInstance instReturn = generateInstance(opObjectName,localOnly,includeClassOrigin,propertyList,instReference1.getObjectPath(),instReference2.getObjectPath());
                    return instReturn.filterProperties(propertyList);
                }
            }

        }
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached only when a reference could not be resolved; success returns above and other
        // failures throw from the catch blocks.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    /**
     * Adds the AOU volumes of the given thin pool to the iterator, either as
     * association objects or, for associator calls, as the volumes themselves.
     */
    private void getStorageVolumesFromThinPool(final RMIObjectCache rmiObj,
                                               final CustomCloseableIterator<?> iter, final CIMObjectPath op,
                                               final boolean localOnly, final boolean includeClassOrigin,
                                               final String[] propertyList, final boolean isObjectPath,
                                               final short tPoolID, final boolean isAssocCall) throws Exception
    {
        // When no AOU pool has this ID the method only logs; otherwise the pool path antOp is
        // built once and reused for every volume.
        final ThinPool tp = ThinPool.find(rmiObj, tPoolID, ThinPool.ThinPoolType.AOU);

        if (null != tp)
        {
            final CIMObjectPath antOp = getReference1Instrumentation().generateObjectPath(op, tp);
            CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();

            // Collects the pool's AOU volumes into a list held by the callback; poll drains it, so
            // each volume is handled once, in list order.
            DeviceNumber.getDNs(rmiObj, callback, tPoolID, true, VolumeTypeEnum.AOUVOL);

            final LinkedList<DeviceNumber> dns = callback.getReturnValue();

            callback = null;

            DeviceNumber dn = dns.poll();

            while (dn != null)
            {
                // Each volume path is derived from the request path op and this DeviceNumber.
                final CIMObjectPath depOp = getReference2Instrumentation().generateObjectPath(op, dn);

                if (null != dn)
                {
                    if (isObjectPath)
                    {
                        CIMObjectPath retOP;
                        if (!isAssocCall)
                        {
                            // Association call: the path carries both references, the shared pool
                            // path and this volume's path.
                            retOP = generateObjectPath(op, antOp, depOp);
                        }
                        else
                        {
                            // Associator call: the volume path itself is the result, so antOp is
                            // not used in this branch.
                            retOP = depOp;
                        }

                        if (null != retOP)
                        {
                            iter.add(retOP);
                        }
                    }
                    else
                    {
                        CIMInstance ret;
                        if (!isAssocCall)
                        {
                            ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, antOp, depOp);
                        }
                        else
                        {
                            // For associator calls the volume instance itself is built from the
                            // DeviceNumber, using the caller's includeClassOrigin flag.
                            ret = getReference2Instrumentation().generateInstance(op, localOnly, includeClassOrigin, propertyList, dn);
                        }

                        if (null != ret)
                        {
                            iter.add(ret);
                        }
                    }

                    // The next poll advances the loop, and null ends it once the list is empty.
                    dn = dns.poll();
                }
            }
        }
        else
        {
            mLogger.info("Could not find a thin pool with ID: " + tPoolID);
        }
    }

    /**
     * Reference query: returns association objects, never the endpoint objects, for a given pool
     * or volume; role, when set, must name the property that holds the source. Unlike
     * assocEnumerate, the source's existence is always checked.
     */
    @Override
    public void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName,
                             final CIMObjectPath objectName, final String role,
                             final boolean includeClassOrigin, final String[] propertyList,
                             final String filterQueryLanguage, final String filterQuery,
                             final boolean continueOnError, final boolean isObjectPath)
        throws WBEMException
    {
        try
        {
            boolean needToCloseIter = true;

            if (null != assocName && CCN_HITACHI_ALLOCATEDFROMTHINPROVISIONINGPOOL.equalsIgnoreCase(assocName.getObjectName()))
            {
                // Pool as source: each AOU volume of the pool yields one association.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())))
                {
                    if (getReference1Instrumentation().instanceExists(objectName))
                    {
                        final RMIObjectMapping device = ProviderLibs
                            .getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        final CIMProperty<?> cpPoolID = objectName
                            .getKey("InstanceID");
                        final String strPoolID = (String) cpPoolID.getValue();

                        final short poolID = Short.parseShort(
                        		ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

                        // false selects association objects, and localOnly is forced to false.
                        getStorageVolumesFromThinPool(device.getRMIObject(), iter, objectName, false,
                                                      includeClassOrigin, propertyList, isObjectPath, poolID, false);
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())))
                {
                    // Volume as source: at most one association, to the volume's pool.
                    if (getReference2Instrumentation().instanceExists(objectName))
                    {
                        final RMIObjectMapping device = ProviderLibs
                            .getManagedDeviceFromObjectPath(objectName, "SystemName");
                        final CIMProperty<?> cpDevID = objectName
                            .getKey("DeviceID");
                        final String strDevID = (String) cpDevID.getValue();

                        final DeviceNumber dn = DeviceNumber.find(strDevID,
                                                                  device.getRMIObject());

                        if (null != dn)
                        {
                            // A volume that exists but is not AOU gives no result and no log line.
                            if (dn.isAOUVol())
                            {
                                final ThinPool tp = ThinPool.find(device.getRMIObject(), dn.getThinPoolID(), ThinPool.ThinPoolType.AOU);

                                if (null != tp)
                                {
                                    // The Dependent reference is a copy of the caller's path with
                                    // all its parts and keys, not a path regenerated from the
                                    // DeviceNumber.
                                    final CIMObjectPath depOp = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                                                                  objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
                                    final CIMObjectPath antOp = getReference1Instrumentation().generateObjectPath(objectName, tp);

                                    if (isObjectPath)
                                    {
                                        final CIMObjectPath retOP = generateObjectPath(objectName, antOp, depOp);

                                        if (null != retOP)
                                        {
                                            iter.add(retOP);
                                        }
                                    }
                                    else
                                    {
                                        final CIMInstance ret = generateInstance(objectName, false, includeClassOrigin, propertyList, antOp, depOp);

                                        if (null != ret)
                                        {
                                            iter.add(ret);
                                        }
                                    }
                                }
                                else
                                {
                                    mLogger.info("Could not find a thin pool with ID: " + dn.getThinPoolID());
                                }

                            }
                        }
                        else
                        {
                            mLogger.info("Could not find a DeviceNumber with ID: " + strDevID);
                        }
                    }
                }
            }
            if (null != iter)
            {
                iter.done();
            }
        }
        catch (final WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (final Throwable th)
        {
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,
                                                       th);
            // In this method the throwable itself is also logged at SEVERE before being wrapped
            // and stored.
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
