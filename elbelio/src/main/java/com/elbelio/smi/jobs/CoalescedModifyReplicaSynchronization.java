/*
 * Builds and runs one backend request that deletes the snapshot pairs of a batch of
 * pair-modification children. executeJob sets the child list and creates the concrete job.
 * createSetQSPairInfoIN then walks the children: each child whose pair is found in the snapshot
 * cache adds a detail with its P-vol, S-vol, MU number and pool, and every other child is removed
 * with an error. The finished request is queued and run through apply2. No result index is set
 * here.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.SnapshotInfo;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_MRCFsetQSPairDetail;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_IN;
import lanvivan.common.Robj_interface_MRCFsetQSPairMain;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.data.SANRmiException;

/**
 * Folds a batch of ModifyReplicaSynchronization child jobs into one snapshot pair request: one
 * pair-main object that deletes every child's pair (P-vol, S-vol). The array answers with one
 * result for the whole request, which every child reads.
 */
public class CoalescedModifyReplicaSynchronization extends Coalescable
{
    /**
     * The operation code of the pair-main object that deletes the listed snapshot pairs (the S-vol
     * returns to the pool).
     */
    static final int QS_PAIR_OPERATION_DELETE = 2;

    /**
     * Copies the LDKC, CU and LDEV parts of the device number into a newly requested backend
     * volume index object for a pair detail.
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
     * Builds the single delete request. Backend failures are logged and rethrown as
     * CIM_ERR_FAILED.
     */
    private Robj_interface_MRCFsetQSPairInfo_IN createSetQSPairInfoIN() throws WBEMException
    {
        try
        {
            // The backend connection is chosen by this job's device number, so all children are
            // sent to that same array.
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceNumber()).getRMIObject();

            List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
            List<Robj_interface_MRCFsetQSPairDetail> details = new ArrayList<Robj_interface_MRCFsetQSPairDetail>();

            Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();
            while (iter.hasNext())
            {
                AbstractJobImpl childJob = iter.next();
                // A child of another type is removed through the iterator with an error and never
                // reaches the request.
                if (!(childJob instanceof ModifyReplicaSynchronization))
                {
                    String msg = "Expected all elements of the list to contain instances of "
                        + "ModifyReplicaSynchronization, however this instance was a "
                        + childJob.getClass().getSimpleName();
                    markAndRemoveChildJobWithError(iter, childJob, msg);
                    continue;
                }

                // Index 0 is the P-vol, index 1 the S-vol.
                DeviceNumber[] dns = (DeviceNumber[]) childJob.getActionItem();
                // The MU number and the pool come from the cached pair, which is found by its
                // S-vol. A child whose pair is not cached cannot fill a detail, so it is removed.
                SnapshotInfo pair = SnapshotInfo.find(dns[1]);
                if (null == pair)
                {
                    String msg = "Could not find the snapshot pair of S-vol " + dns[1].getDNAsString()
                        + " for job " + childJob.getJobID();
                    markAndRemoveChildJobWithError(iter, childJob, msg);
                    continue;
                }

                Robj_interface_MRCFsetQSPairDetail detail = (Robj_interface_MRCFsetQSPairDetail)
                    rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRDETAIL);
                detail.setRobjLDEVIndex(createLDEVIndex(rmiObj, dns[0]));
                detail.setRobjPairLdevIndex(createLDEVIndex(rmiObj, dns[1]));
                // The MU number identifies which pair of the P-vol is meant, since one P-vol can
                // carry several snapshot pairs.
                detail.setSMuNum(pair.getMuNum());
                detail.setSPoolId(pair.getPoolID());
                details.add(detail);

                affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
            }
            // Set before the empty check, so the affected elements name only children kept in the
            // request.
            setAffectedElements(affectedElements);

            // When every child was removed, nothing is queued, and executeJob stops with this
            // exception.
            if (details.isEmpty())
            {
                throw new WBEMException("No snapshot pair left to delete");
            }

            Robj_interface_MRCFsetQSPairMain main = (Robj_interface_MRCFsetQSPairMain)
                rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRMAIN);
            // One pair-main object carries every detail, so all pairs of the batch are deleted in
            // one backend call.
            main.setIOperation(QS_PAIR_OPERATION_DELETE);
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
            // The backend cause is kept on the WBEMException so it stays visible to callers.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);
        }
        catch (RemoteException re)
        {
            String msg = "Remote Exception with backend: " + re;
            mLogger.log(Level.SEVERE, msg, re);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
        }
    }

    @Override
    protected void executeJob(List<AbstractJobImpl> abstractItems) throws WBEMException
    {
        // The child list must be set, and the concrete job created, before createSetQSPairInfoIN
        // iterates the children.
        setAbstractJobImpls(abstractItems);
        createConcreteJobFromAbstractJobs();

        // Throws when no child is left, before any queue is set.
        Robj_interface_MRCFsetQSPairInfo_IN rmiAction = createSetQSPairInfoIN();
        Queue<Robj_interface_MRCFsetQSPairInfo_IN> q = new LinkedList<Robj_interface_MRCFsetQSPairInfo_IN>();
        q.add(rmiAction);

        setItemQueue(q);
        // Runs the single queued request; the log line below follows only if apply2 returns
        // normally.
        apply2();

        mLogger.log(Level.INFO, "CoalescedJob {0} done", getJob().getInstanceID());
    }
}
