/*
 * Builds and runs one backend request that sets guard values and retention terms for a batch of
 * protect children. createSetGuardRetentionIN groups the children by (LDKC, CU), creating one
 * guard-retention object per group and writing each child's LDEV values into its group's object.
 * executeJob queues that single request and runs it through apply2. Children that share a CU share
 * a result index.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ODGDsetGuardRetention;
import lanvivan.common.Robj_interface_ODGDsetGuardRetention_IN;
import lanvivan.serverux.data.SANRmiException;

/**
 * Folds a batch of Protect child jobs into one set-guard-retention request. The request holds one
 * guard-retention object per (LDKC, CU); each child sets the guard values and the retention term of
 * its LDEV in the object of its CU and reads its error code from the result at the same index.
 */
public class CoalescedProtectJob extends Coalescable
{
    /**
     * Builds the grouped request. Children of the wrong type are removed with an error. Backend
     * failures are logged and rethrown as CIM_ERR_FAILED.
     */
    private Robj_interface_ODGDsetGuardRetention_IN createSetGuardRetentionIN() throws WBEMException
    {
        try
        {
            // The backend connection is chosen by this job's device number, so the whole batch
            // goes to one array.
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceNumber()).getRMIObject();

            List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
            List<Robj_interface_ODGDsetGuardRetention> guardRetentions = new ArrayList<Robj_interface_ODGDsetGuardRetention>();
            // (LDKC, CU) -> index of its object in guardRetentions
            Map<String, Integer> cuIndexes = new HashMap<String, Integer>();

            Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();
            while (iter.hasNext())
            {
                AbstractJobImpl childJob = iter.next();
                // A child of another type is removed through the iterator and never gets an index.
                if (!(childJob instanceof Protect))
                {
                    String msg = "Expected all elements of the list to contain instances of "
                        + "Protect, however this instance was a "
                        + childJob.getClass().getSimpleName();
                    markAndRemoveChildJobWithError(iter, childJob, msg);
                    continue;
                }

                Protect.ProtectData data = (Protect.ProtectData) childJob.getActionItem();
                DeviceNumber dn = data.getDn();

                // The key is, for example, "0:5" for LDKC 0 and CU 5, so two LDEVs in CU 5 use one
                // object.
                String key = dn.getLdkc() + ":" + dn.getCu();
                Integer index = cuIndexes.get(key);
                // The first child of a CU creates its object. CUs first seen in the order 5, 2, 5
                // get the indexes 0, 1, 0.
                if (null == index)
                {
                    Robj_interface_ODGDsetGuardRetention guardRetention = (Robj_interface_ODGDsetGuardRetention)
                        rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.ODGDSETGUARDRETENTION);
                    guardRetention.setSLDKC(dn.getLdkc());
                    guardRetention.setSCU(dn.getCu());
                    index = Integer.valueOf(guardRetentions.size());
                    guardRetentions.add(guardRetention);
                    cuIndexes.put(key, index);
                }

                Robj_interface_ODGDsetGuardRetention guardRetention = guardRetentions.get(index.intValue());
                // Each child's guard values and retention terms are written under its LDEV number
                // inside the CU object shared with other children of that CU.
                guardRetention.setByGuardStatus(dn.getLdev(), data.getGuardVals());
                guardRetention.setIRetentionTerm(dn.getLdev(), data.getRetentionTerms());

                // Save the index so we can correlate the jobs on return
                childJob.setResultIndex(index.intValue());

                affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
            }
            // Lists only the children kept in the request.
            setAffectedElements(affectedElements);

            Robj_interface_ODGDsetGuardRetention_IN ret = (Robj_interface_ODGDsetGuardRetention_IN)
                rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.ODGDSETGUARDRETENTION_IN);
            // The array order matches the index order, so result index i refers to the object of
            // the i-th CU first seen.
            ret.setObjGuardRetention(guardRetentions.toArray(
                new Robj_interface_ODGDsetGuardRetention[guardRetentions.size()]));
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
        // The child list must be set, and the concrete job created, before the request builder
        // iterates the children.
        setAbstractJobImpls(abstractItems);
        createConcreteJobFromAbstractJobs();

        // All children go into this one request, so a single queue entry covers the whole batch.
        Robj_interface_ODGDsetGuardRetention_IN rmiAction = createSetGuardRetentionIN();
        Queue<Robj_interface_ODGDsetGuardRetention_IN> q = new LinkedList<Robj_interface_ODGDsetGuardRetention_IN>();
        q.add(rmiAction);

        setItemQueue(q);
        // Runs the queued request; the children read their results by the index set during
        // building.
        apply2();

        mLogger.log(Level.INFO, "CoalescedJob {0} done", getJob().getInstanceID());
    }
}
