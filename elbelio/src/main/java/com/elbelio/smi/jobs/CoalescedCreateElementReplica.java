/*
 * Builds and runs one backend request for a whole batch of snapshot-creation children. executeJob
 * sets the child list, and createSetQSPairInfoIN then checks each child. It gives each valid child
 * a pool, a source-sized S-vol and a pair detail, and removes each invalid child with an error.
 * The request is queued and applied. Then doStepCompleteNotification lets each child read the
 * shared pair result and returns the indexes that failed. doElementName uses those indexes against
 * the requested list. The fields freeSVols and requested are filled while the request is built, so
 * naming only works after createSetQSPairInfoIN has run for the same batch.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_MRCFgetQSPairInfo_IN;
import lanvivan.common.Robj_interface_MRCFgetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFgetQSPairLdev2;
import lanvivan.common.Robj_interface_MRCFgetQSPairParam;
import lanvivan.common.Robj_interface_MRCFgetQSPairStatus2;
import lanvivan.common.Robj_interface_MRCFsetQSPairDetail;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_IN;
import lanvivan.common.Robj_interface_MRCFsetQSPairMain;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.serverux.data.SANRmiException;

/**
 * Folds a batch of CreateElementReplica child jobs into one snapshot pair request: one pair-main
 * object that creates every child's pair. Each child gets an unpaired snapshot volume of its
 * source's size as the S-vol. After the pairs are created the S-vols are named with the
 * children's labels; a naming failure is only logged.
 */
public class CoalescedCreateElementReplica extends Coalescable
{
    /**
     * The operation code of the pair-main object that creates the listed snapshot pairs.
     */
    static final int QS_PAIR_OPERATION_CREATE = 1;

    /**
     * The unpaired snapshot volumes not yet given to a child of this batch.
     */
    private final List<DeviceNumber> freeSVols = new ArrayList<DeviceNumber>();

    /**
     * The children that were put in the request, in request order.
     */
    private final List<CreateElementReplica> requested = new ArrayList<CreateElementReplica>();

    /**
     * Copies the LDKC, CU and LDEV parts of the device number into a newly requested backend
     * volume index object, which is how a pair detail names its P-vol and its S-vol.
     */
    private Robj_interface_RJiLDEVIndex createLDEVIndex(RMIObjectCache rmiObj, DeviceNumber dn)
        throws RemoteException, SANRmiException
    {
        Robj_interface_RJiLDEVIndex ldevIndex = (Robj_interface_RJiLDEVIndex)
            rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
        ldevIndex.setSLDKC(dn.getLdkc());
        ldevIndex.setSCU(dn.getCu());
        ldevIndex.setSLDEV(dn.getLdev());
        return ldevIndex;
    }

    /**
     * Builds the single create request for the batch. The free S-vol list and the default pool are
     * read once up front. Each child then either leaves the child list with an error or gets a
     * result index, an S-vol and a detail. Backend failures are logged and rethrown as
     * CIM_ERR_FAILED.
     */
    private Robj_interface_MRCFsetQSPairInfo_IN createSetQSPairInfoIN() throws WBEMException
    {
        try
        {
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceNumber()).getRMIObject();
            // Must run before the loop, because takeSVol draws only from the list that this call
            // fills.
            getFreeSVols(rmiObj);
            // Read once for the whole batch; every child that named no pool falls back to this
            // same pool ID.
            short defaultPoolID = getFirstSnapshotPoolID(rmiObj);

            List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
            List<Robj_interface_MRCFsetQSPairDetail> details = new ArrayList<Robj_interface_MRCFsetQSPairDetail>();
            // Next result index. Only children that reach the request get one, so the indexes run
            // 0..n-1 in request order.
            int x = 0;

            Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();
            while (iter.hasNext())
            {
                AbstractJobImpl childJob = iter.next();
                // A child of another job type is removed through the iterator with an error and
                // never appears in the request.
                if (!(childJob instanceof CreateElementReplica))
                {
                    String msg = "Expected all elements of the list to contain instances of "
                        + "CreateElementReplica, however this instance was a "
                        + childJob.getClass().getSimpleName();
                    markAndRemoveChildJobWithError(iter, childJob, msg);
                    continue;
                }

                CreateElementReplica.CreateReplicaData data =
                    (CreateElementReplica.CreateReplicaData) childJob.getActionItem();

                // -1 means no TargetSettingGoal was given. The batch default is used instead, and
                // it is itself still -1 when the array has no snapshot pool.
                if (-1 == data.getPoolID())
                {
                    data.setPoolID(defaultPoolID);
                }
                // Rejects both a missing default and a named pool that the array does not list as
                // a snapshot pool. For example, a request for pool 5 fails when only pools 0 and 1
                // exist.
                if (-1 == data.getPoolID()
                    || null == ThinPool.find(rmiObj, data.getPoolID(), ThinPool.ThinPoolType.QS))
                {
                    markAndRemoveChildJobWithError(iter, childJob,
                        "No snapshot pool " + (-1 == data.getPoolID() ? "" : "with ID " + data.getPoolID() + " ")
                        + "found for " + childJob);
                    continue;
                }

                // The S-vol is removed from freeSVols, so two children with same-size sources get
                // different volumes. It is stored in the child's data, where the child's cache
                // check and the naming step read it.
                DeviceNumber target = takeSVol(data.getSource());
                if (null == target)
                {
                    markAndRemoveChildJobWithError(iter, childJob,
                        "No unpaired snapshot volume of the size of the source found for " + childJob);
                    continue;
                }
                data.setTarget(target);

                // The index is assigned only after every check has passed, so removed children
                // leave no gap. With three children where the second fails, the others get 0 and
                // 1.
                childJob.setResultIndex(x++);

                Robj_interface_MRCFsetQSPairDetail detail = (Robj_interface_MRCFsetQSPairDetail)
                    rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRDETAIL);
                detail.setRobjLDEVIndex(createLDEVIndex(rmiObj, data.getSource()));
                detail.setRobjPairLdevIndex(createLDEVIndex(rmiObj, target));
                detail.setSPoolId(data.getPoolID());
                details.add(detail);
                // requested keeps the same order as details, so a child's position here equals its
                // result index; doElementName relies on this to match the failed indexes.
                requested.add((CreateElementReplica) childJob);

                mLogger.log(Level.INFO, "Job {0}: snapshot of {1} to {2} in pool {3}",
                    new Object[] { childJob.getJobID(), data.getSource().getDNAsString(), target.getDNAsString(), data.getPoolID() });

                affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
            }
            // Set before the empty check, so the affected elements name only children still in the
            // request, possibly none.
            setAffectedElements(affectedElements);

            // When every child was removed, no request is built, and executeJob stops with this
            // exception before anything is queued.
            if (details.isEmpty())
            {
                throw new WBEMException("No snapshot pair left to create");
            }

            Robj_interface_MRCFsetQSPairMain main = (Robj_interface_MRCFsetQSPairMain)
                rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRMAIN);
            // One pair-main object carries all the details, so every pair of the batch goes to the
            // backend in a single call.
            main.setIOperation(QS_PAIR_OPERATION_CREATE);
            main.setObjQSPairDetail(details.toArray(new Robj_interface_MRCFsetQSPairDetail[details.size()]));

            Robj_interface_MRCFsetQSPairInfo_IN ret = (Robj_interface_MRCFsetQSPairInfo_IN)
                rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRINFO_IN);
            ret.setQSPairMain(main);
            return ret;
        }
        catch (SANRmiException sre)
        {
            String msg = "Exception communicating with backend: " + sre.getErrMsgEn();
            mLogger.log(Level.SEVERE, msg, sre);
            // Both kinds of backend failure become CIM_ERR_FAILED with the cause attached, so
            // callers of executeJob see only WBEMException.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);
        }
        catch (RemoteException re)
        {
            String msg = "Remote Exception with backend: " + re;
            mLogger.log(Level.SEVERE, msg, re);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
        }
    }

    /**
     * Names the S-vols of the children whose pair was created and that were given a label.
     */
    private void doElementName(List<Integer> failedJobs) throws WBEMException
    {
        // The helper turns each (S-vol, label) pair into one resource-name object; all of them are
        // sent together in a single change.
        SetResourceNameHelper helper = new SetResourceNameHelper(
            RMIObjectMapping.getRMIObjectMapping(getDeviceNumber()).getRMIObject());
        List<Robj_interface_RJiResourceName> names = new ArrayList<Robj_interface_RJiResourceName>();
        // x is both the position in requested and the child's result index. For example, with
        // three requested children and failedJobs [1], only the labelled S-vols of children 0 and
        // 2 are named.
        for (int x = 0; x < requested.size(); x++)
        {
            CreateElementReplica.CreateReplicaData data =
                (CreateElementReplica.CreateReplicaData) requested.get(x).getActionItem();
            if (!failedJobs.contains(x) && null != data.getLabel())
            {
                names.add(helper.getResourceNameRMIobject(new ElementNameData(data.getTarget(), data.getLabel())));
            }
        }
        // No backend call is made when no child needs a name.
        if (!names.isEmpty())
        {
            mLogger.log(Level.INFO, "Job {0} is now setting the snapshot volume name(s).", getJob().getInstanceID());
            ElementNameData.changeElementNames(this, names);
        }
    }

    @Override
    protected void executeJob(List<AbstractJobImpl> abstractItems) throws WBEMException
    {
        // The child list must be set before the concrete job is created and before
        // createSetQSPairInfoIN iterates it.
        setAbstractJobImpls(abstractItems);
        createConcreteJobFromAbstractJobs();
        markServerJobStarted(0);

        // Throws when every child was removed; in that case nothing is queued, applied or marked
        // done here.
        Robj_interface_MRCFsetQSPairInfo_IN rmiAction = createSetQSPairInfoIN();
        Queue<Robj_interface_MRCFsetQSPairInfo_IN> q = new LinkedList<Robj_interface_MRCFsetQSPairInfo_IN>();
        q.add(rmiAction);
        setItemQueue(q);

        // Children show 25% once the request is built and 50% once they have read the pair result.
        updateChildrenJobPercentComplete(25);
        apply2(false);

        // The children read the pair result here; the indexes returned are positions in the
        // child list, which holds only the requested children once the others are removed.
        List<Integer> failedJobs = doStepCompleteNotification(HitachiJobCallbackIF2.StepCompleted.AFTER_STEP_1);

        updateChildrenJobPercentComplete(50);
        // Naming runs only after the result is read, so it sees which pairs failed. Any failure,
        // even an Error, is only logged, so the job is still marked done below.
        try
        {
            doElementName(failedJobs);
        }
        catch (Throwable e)
        {
            Throwable t;
            // Walks to the innermost cause, which is logged in place of the wrapping exceptions.
            for (t = e; null != t.getCause(); t = t.getCause()) {}
            mLogger.log(Level.WARNING, "Naming newly created snapshot volumes failed", t);
        }

        // Reached whether or not naming succeeded.
        markServerJobDone();
        mLogger.log(Level.INFO, "CoalescedJob {0} done", getJob().getInstanceID());
    }

    /**
     * The ID of the first snapshot pool of the array, or -1 when it has none.
     */
    private short getFirstSnapshotPoolID(RMIObjectCache rmiObj) throws WBEMException
    {
        // Lists every snapshot pool and keeps the smallest ID. For example, pools 3, 1 and 7 give
        // 1, and an empty list leaves -1.
        CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
        ThinPool.getThinPools(rmiObj, callback, (short) -1, ThinPool.ThinPoolType.QS);
        short ret = -1;
        for (ThinPool pool : callback.getReturnValue())
        {
            // -1 also means "none yet", so the first pool always replaces it.
            if (-1 == ret || pool.getPoolID() < ret)
            {
                ret = pool.getPoolID();
            }
        }
        return ret;
    }

    /**
     * Collects the snapshot volumes that are in no pair. The pairs are read from the array, not
     * from the cache: a pair made by the batch before this one shows in the cache only after the
     * next version check.
     */
    private void getFreeSVols(RMIObjectCache rmiObj) throws WBEMException, RemoteException, SANRmiException
    {
        CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
        // Lists the volumes of the snapshot volume type; these are the candidate S-vols.
        DeviceNumber.getDNs(rmiObj, callback, (short) -1, true, VolumeTypeEnum.QSVVOL);
        LinkedList<DeviceNumber> vvols = callback.getReturnValue();
        Set<String> paired = new HashSet<String>();
        // With no candidates, the backend query is skipped and freeSVols stays empty.
        if (!vvols.isEmpty())
        {
            Robj_interface_MRCFgetQSPairParam param = (Robj_interface_MRCFgetQSPairParam)
                rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFGETQSPAIRPARAM);
            // A single query asks for the pair records of every candidate at once.
            param.setRobjLDEVIndex(ProviderLibs.deviceNumbersToLDEVIndexArray(rmiObj, vvols));
            param.setSVolEnable();
            Robj_interface_MRCFgetQSPairInfo_IN in = (Robj_interface_MRCFgetQSPairInfo_IN)
                rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFGETQSPAIRINFO_IN);
            in.setQSPairParam(param);
            Robj_interface_MRCFgetQSPairStatus2 status = (Robj_interface_MRCFgetQSPairStatus2)
                ((Robj_interface_MRCFgetQSPairInfo_OUT) rmiObj.getCmnData(in)).getQSPairStatus();
            for (Robj_interface_MRCFgetQSPairLdev2 pair : status.getQSPairLdev2())
            {
                // as SnapshotInfo: the record of an S-vol, skipped without the S-vol attribute
                if (0 != pair.getSVolAtrb())
                {
                    Robj_interface_RJiLDEVIndex sVol = pair.getRobjLDEVIndex();
                    // These keys are later compared against getDNAsString, so a candidate counts
                    // as free only when its string is absent from this set.
                    paired.add(String.valueOf(BaseDeviceNumber.makeUniqueDN(sVol.getSLDKC(), sVol.getSCU(), sVol.getSLDEV())));
                }
            }
        }
        // poll empties vvols as it copies the unpaired volumes into freeSVols in list order;
        // takeSVol then scans them in that order.
        for (DeviceNumber dn = vvols.poll(); dn != null; dn = vvols.poll())
        {
            if (!paired.contains(dn.getDNAsString()))
            {
                freeSVols.add(dn);
            }
        }
        mLogger.info("Found " + freeSVols.size() + " unpaired snapshot volumes");
    }

    /**
     * Takes the first free snapshot volume with the size of the source, so no two children of the
     * batch get the same one.
     */
    private DeviceNumber takeSVol(DeviceNumber source)
    {
        // Sizes must match exactly in blocks. For example, a 2097152-block source takes only a
        // 2097152-block volume. null is returned when no such volume is left.
        for (Iterator<DeviceNumber> iter = freeSVols.iterator(); iter.hasNext();)
        {
            DeviceNumber dn = iter.next();
            if (dn.getNumOfBlocksAsLong() == source.getNumOfBlocksAsLong())
            {
                // Removing through the iterator keeps a taken volume from being offered to a later
                // child of the batch.
                iter.remove();
                return dn;
            }
        }
        return null;
    }
}
