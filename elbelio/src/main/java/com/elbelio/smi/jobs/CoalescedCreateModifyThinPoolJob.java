/*
 * Batches several thin pool create-or-expand child jobs into one backend request and then, if any
 * names remain, sets the pool names. executeJob runs the pool step: getSetAddPoolObj builds one
 * POOLsetAddPool input with a pool data entry and a name entry for each accepted child, and apply2
 * sends it. After the step-1 notification, the names of failed children are dropped, and the rest
 * drive the naming step. assignedPoolIDs is shared between getAssignedPoolIDs and getThinPoolID,
 * so two new pools in one batch never receive the same free ID.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PoolNickname;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AddPoolDataSx;
import lanvivan.common.Robj_interface_POOLsetAddPoolSx_IN;
import lanvivan.common.Robj_interface_PoolVolDataSx;
import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.serverux.data.SANRmiException;

public class CoalescedCreateModifyThinPoolJob extends Coalescable {

    /**
     * Holds the device's pool IDs in ascending order, because getThinPoolID binary-searches it. It
     * is filled by getAssignedPoolIDs and grows by one each time getThinPoolID hands out a free
     * ID.
     */
    List<Short> assignedPoolIDs = new ArrayList<Short>();
    /**
     * Holds one name entry per accepted child, in result-index order, so a failed child's result
     * index is also its position here.
     */
    private final List<Robj_interface_RJiResourceName> elementNames =
        new ArrayList<Robj_interface_RJiResourceName>();
    
    /**
     * Moves the children to 75% and passes the surviving names to
     * ElementNameData.changeElementNames. Nothing here catches a WBEMException from that call, so
     * it reaches executeJob before either completion mark is set.
     */
    private void doElementNameStep() throws WBEMException {
        mLogger.log(Level.INFO, "Job {0} is setting the pool name(s).", getJob().getInstanceID());
        updateChildrenJobPercentComplete(75);
        ElementNameData.changeElementNames(this, elementNames);

    }
    
    /**
     * getSetAddPoolObj also fills elementNames and the affected elements, so those lists are only
     * complete after this call.
     */
    private void doPoolCreationStep() throws WBEMException {
                Robj_interface_POOLsetAddPoolSx_IN rmiActions = getSetAddPoolObj();

                Queue<Robj_interface_POOLsetAddPoolSx_IN> q =
                    new LinkedList<Robj_interface_POOLsetAddPoolSx_IN>();

                q.offer(rmiActions);

                // The single batched request must be queued before apply2 runs.
                setItemQueue(q);
        
                // update the percent complete
                updateChildrenJobPercentComplete(25);

                // do the work
        mLogger.log(Level.INFO, "Job {0} creating pool(s).", getJob().getInstanceID());

                apply2(false);

        // notify the client that step 1 is done; the indexes of the failed
        // jobs are then dropped from the element names, highest first
                List<Integer> failedJobs = doStepCompleteNotification(
                    HitachiJobCallbackIF2.StepCompleted.AFTER_STEP_1);

        // With no failures, every collected name is kept.
        if (0 != failedJobs.size()) {
                    // Reversing assumes the list arrives in ascending order. For failures [1, 3],
                    // removal runs as 3 then 1. If 1 were removed first, the entry at 3 would
                    // shift to 2 and the wrong name would be dropped.
                    Collections.reverse(failedJobs);

                    for (Integer index : failedJobs) {
                        // intValue() is required here. remove(Integer) would resolve to
                        // remove(Object), which searches for an equal element among resource names
                        // and removes nothing.
                        elementNames.remove(index.intValue());
                    }
                }
    }
    
    /**
     * The child list must be set first, because every later step reads it through
     * getAbstractJobImpls.
     */
    @Override
    protected void executeJob(List<AbstractJobImpl > abstractItems)
        throws WBEMException {
        // set all of the base class members
        this.setAbstractJobImpls(abstractItems);

        this.createConcreteJobFromAbstractJobs();

        // calling this will mark that the job started if this job was queued.
        markServerJobStarted(0);

        // Create the pools
        doPoolCreationStep();
        
        // now deal w/ the pool names
        if (0 != this.elementNames.size()) {
            // update the overall job percent complete value
            getHitachiJobServiceObject()
                .updateServerJobPercentComplete(50, true);

            // update the percent complete
            updateChildrenJobPercentComplete(50);
            
            doElementNameStep();

            // Naming ran, so the job closes with markServerJobDone; the no-naming branch below
            // uses markServerJobComplete instead.
            markServerJobDone();
        } // if we had to rename pools
        else {
            markServerJobComplete();
        } // if we didn't have to rename pools

        
        mLogger.log(Level.INFO, "CoalescedJob {0} done", getJob().getInstanceID());
    }

    /**
     * Loads all thin pools on this job's device into assignedPoolIDs, draining the returned list
     * with poll. An empty device leaves the list unchanged.
     */
    private void getAssignedPoolIDs() throws WBEMException {
        CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
        
        ThinPool.getThinPools(
                RMIObjectMapping.getRMIObjectMapping(getDeviceNumber()).
                    getRMIObject(), callback, (short)-1, true);

        LinkedList<ThinPool> pools = callback.getReturnValue();
        callback = null;
        
            mLogger.info("Found " + pools.size()
                    + " thin pools");
        
        
        for (ThinPool pool = pools.poll(); pool != null; pool = pools.poll())
        {
            assignedPoolIDs.add(pool.getPoolID());
        }
        
        // Sorting is required because getThinPoolID uses Collections.binarySearch, which gives
        // undefined results on an unsorted list.
        Collections.sort(assignedPoolIDs);
        
    }
    
    /**
     * Builds the name entry for one pool, keyed by its pool ID as a decimal string. An explicit
     * name in tpData wins. Otherwise, when expanding a pool, its existing nickname is reused, and
     * in all other cases the name is empty.
     */
    private Robj_interface_RJiResourceName getElementNameInfo(
            SetResourceNameHelper helper, CreateModifyThinPool.CreateThinPoolData tpData)
            throws WBEMException {
        // grab the existing name of the pool
        String elementName = "";
        elementName = tpData.getElementName();

        // A null name means no new name was requested, so the existing label is kept rather than
        // cleared.
        if (null == elementName) {
            elementName = "";

            // retrieve the pool that exists
            ThinPool tp = tpData.getPool2Expand();

            // We won't have a pool to expand if we're creating a ThinPool
            if (null != tp) {
                // A failed label lookup is logged and falls back to an empty name instead of
                // failing the whole batch.
                try {

                    PoolNickname poolLabel =
                        PoolNickname.find(helper.getRMIObject(), tp.getPoolID());

                    if (poolLabel != null) {
                        elementName = poolLabel.getNickname();
                    } else {
                        elementName = "";
                    }

                } catch (WBEMException e) {
                    elementName = "";
                    mLogger.log(Level.SEVERE,
                        "Error getting Label for pool " + tpData.getPoolID()
                            + ", using default", e);
                }
            }
        }

        ElementNameData ld =
            new ElementNameData(Short.toString(tpData.getPoolID()),
                getDeviceNumber(), SetResourceNameHelper.ResourceType.POOL, elementName);

        return helper.getResourceNameRMIobject(ld);
    }

    /**
     * Builds the batched add-pool input. RemoteException and SANRmiException become WBEMException
     * code 1, a WBEMException passes through unchanged, and any other Throwable becomes
     * CIM_ERR_FAILED.
     */
    private Robj_interface_POOLsetAddPoolSx_IN getSetAddPoolObj() throws WBEMException {
        Robj_interface_POOLsetAddPoolSx_IN setAddPool_IN = null;
        
        try {
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(this.getDeviceNumber()).getRMIObject();
            
            int numChildren = getAbstractJobImpls().size(); 
            List<CIMObjectPath> affectedElements =
                    new ArrayList<CIMObjectPath>(numChildren);
            List<Robj_interface_AddPoolDataSx> poolDatas =
                    new ArrayList<Robj_interface_AddPoolDataSx>(numChildren);
            
            // retrieve the assigned pool IDs
            getAssignedPoolIDs();
            
                SetResourceNameHelper helper =
                    new SetResourceNameHelper(rmiObj);
                int x = 0;

                // Get all of the children jobs from this master job
                for (Iterator<AbstractJobImpl> iter =
                    getAbstractJobImpls().iterator(); iter.hasNext();) {

                    AbstractJobImpl childJob = iter.next();

                    // if this job is not the expected type
                    if (!(childJob instanceof CreateModifyThinPool)) {

                        // update the job status to be in an 'error' state
                        String msg = "Expected all elements of the list to "
                            + "contain instances of CreateModifyThinPool, "
                            + "however this instance contains a "
                            + childJob.getClass().getSimpleName();

                        // A child of the wrong type is errored out and gets no result index, pool
                        // data, name or affected element.
                        markAndRemoveChildJobWithError(iter, childJob, msg);
                    } else {
                        CreateModifyThinPool.CreateThinPoolData tpData =
                            (CreateModifyThinPool.CreateThinPoolData) childJob.getActionItem();
                        
                        ThinPool pool2Expand = tpData.getPool2Expand();

                        short poolID;
                        
                        // A new pool takes the next free ID; an expansion reuses the ID of the
                        // pool being expanded.
                        if (pool2Expand == null) {
                            poolID = getThinPoolID();
                        }
                        else {
                            poolID = pool2Expand.getPoolID();
                        }

                        // -1 comes from getThinPoolID when every ID is taken. Only this child
                        // fails, and the rest of the batch continues.
                        if (-1 == poolID) {

                            // update the job status to be in an 'error' state
                            String msg =
                                "Could not find pool ID for CreateModifyThinPool: "
                                    + tpData.toString();

                            markAndRemoveChildJobWithError(iter, childJob, msg);
                            
                        } else {

                            // set the result index for this job
                            childJob.setResultIndex(x++);

                            Robj_interface_AddPoolDataSx poolData =
                                    (Robj_interface_AddPoolDataSx) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.ADDPOOLDATA);
                            
                            // The ID is stored before setPoolVolArray and getElementNameInfo run,
                            // since both read tpData.getPoolID() for logging and for the name key.
                            tpData.setPoolID(poolID);
                            
                            setDefaultPoolValues(poolID, poolData);

                            // set the pool vol data
                            setPoolVolArray(rmiObj, tpData, pool2Expand, poolData);
                                                                                  
                            poolDatas.add(poolData);

                            // obtain the elementName info for the pool which
                            // may or not be null
                            elementNames.add(getElementNameInfo(helper, tpData));

                            // add the affected element
                            affectedElements.add(
                                childJob.getJob().getCIMObjectPath(getOwningElement()));
                        }
                    }
                } // for all jobs in the batch

                // set the affected elements
                    setAffectedElements(affectedElements);
                
            // The input is built after the loop. If every child was rejected, it carries an empty
            // pool data array.
            setAddPool_IN = (Robj_interface_POOLsetAddPoolSx_IN) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLSETADDPOOL_IN);
            setAddPool_IN.setObjPoolData(poolDatas.toArray(
                    new Robj_interface_AddPoolDataSx[poolDatas.size()]));
            }
         catch (RemoteException re) {
            throw new WBEMException(
                1,
                re.toString(), null, re);

        } catch (SANRmiException sre) {

            throw new WBEMException(
                1,
                sre.getErrMsgEn(), null, sre);

    } catch (WBEMException we) {
        throw we;
    } catch (Throwable t) {
        throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
    }

    return setAddPool_IN;
}
    
    /**
     * Scans from MAX_THINPOOL_ID down to 0 and claims the highest ID not in assignedPoolIDs. It
     * inserts that ID at its sorted position so later calls in the same batch skip it. If no ID is
     * free, it returns -1.
     */
    private short getThinPoolID() throws WBEMException {
            
        short id=-1;

        mLogger.info("ThinPool used IDs: " + assignedPoolIDs);

        short count=ThinPool.MAX_THINPOOL_ID;
        
        // search downwards from 127 for the first ID not yet in use
        while (count > -1)
            {                
                // count autoboxes to Short, so it compares against the Short elements. Example
                // with a maximum of 127 and used IDs [0, 126, 127]: 127 and 126 are found, and 125
                // returns -2.
                int IndexOfID = Collections.binarySearch(assignedPoolIDs, count);
                    
                if (IndexOfID < 0)
                    {
                        id = count;
                        // For a negative result r, abs(r) - 1 equals the insertion point -(r + 1).
                        // From -2 this gives 1, and the list becomes [0, 125, 126, 127], still
                        // sorted.
                        IndexOfID = Math.abs(IndexOfID) - 1;
                        this.assignedPoolIDs.add(IndexOfID, id);
                        mLogger.info(id +
                            " is the first free ID found");
                        break;
                    }

                count--;
            }
        
        return id;
    }
    
    /**
     * Every pool in the batch gets these same fixed settings; only the pool ID differs between
     * entries.
     */
    private void setDefaultPoolValues(
            short poolID, Robj_interface_AddPoolDataSx poolData) {
        
        poolData.setSPoolId(poolID);
        poolData.setSPoolThreshold((short)70);
        poolData.setSPoolThresholdMode((short)2);
        poolData.setSPoolFixThreshold((short)0);
        poolData.setSPoolGrainSize((short)168);
        poolData.setByPoolKind((byte)2);
        poolData.setByRelocationSpeed((byte)3);
        poolData.setIMaxSubscription(65535);
        poolData.setSTierControlInfo((short)32);
        poolData.setSExecutionCycle((short)129);
        poolData.setByRelocateStartPeriodHour((byte)0);
        poolData.setByRelocateStartPeriodMinute((byte)0);
        poolData.setByRelocateEndPeriodHour((byte)0);
        poolData.setByRelocateEndPeriodMinute((byte)0);
        poolData.setByMonitorStartPeriodHour((byte)0);
        poolData.setByMonitorStartPeriodMinute((byte)0);
        poolData.setByMonitorEndPeriodHour((byte)23);
        poolData.setByMonitorEndPeriodMinute((byte)59);
        poolData.setITierRelocatePolicy(0);
        poolData.setSPoolDepletionThreshold((short)80);
    }
    
    /**
     * Creates one pool volume entry per DeviceNumber in tpData.getDns(), in list order, and
     * attaches the array to poolData. An empty list yields an empty array.
     */
    private void setPoolVolArray(RMIObjectCache rmiObj,
            CreateModifyThinPool.CreateThinPoolData tpData, ThinPool pool2Expand,
            Robj_interface_AddPoolDataSx poolData)
        throws RemoteException, SANRmiException {

        // obtain the LDEVs to create the pool from
        List<DeviceNumber> dns = tpData.getDns();
        
        Robj_interface_PoolVolDataSx[] poolVolArray =
            new Robj_interface_PoolVolDataSx[dns.size()];

        // see whether we're expanding or creating a pool to set the
        // log message appropriately
        StringBuilder msg = new StringBuilder(
            (pool2Expand == null ? "Creating a" : "Expanding")
            + " ThinPool w/ID: ");

        msg.append(tpData.getPoolID());
        msg.append(", ");
        msg.append(pool2Expand == null ? "Created from" : "Adding");
        msg.append(" the following LDEVs (DKC:CU:LDEV): \n");

        // convert each of the volumes to set the pool array
        int index = 0;
        
        for (DeviceNumber dn : dns) {
            
            // Each slot gets its own object from the RMI cache before its DKC, CU and LDEV are
            // set.
            poolVolArray[index] = (Robj_interface_PoolVolDataSx) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLVOLDATA);

            poolVolArray[index].setSLDKC(dn.getLdkc());
            poolVolArray[index].setSCU(dn.getCu());
            poolVolArray[index].setSLDEV(dn.getLdev());

            // The per-LDEV lines are only appended when INFO is enabled; the header part of the
            // message is built either way.
            if (mLogger.isLoggable(Level.INFO)) {
                msg.append("\t");
                msg.append(index);
                msg.append(": ");
                msg.append(dn.getLdkc());
                msg.append(":");
                msg.append(dn.getCu());
                msg.append(":");
                msg.append(dn.getLdev());
                msg.append('\n');
            }
            
            index++;
        }

        mLogger.info(msg.toString());

        // set the pool vol info into the pool data obj
        poolData.setObjPoolVolData(poolVolArray);
    }
    
}
