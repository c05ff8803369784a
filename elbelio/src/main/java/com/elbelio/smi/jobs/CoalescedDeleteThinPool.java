/*
 * Deletes a batch of thin pools through one pool-deletion request. executeJob stores the child
 * jobs and calls createConcreteJobFromAbstractJobs. createPOOLsetDeletePoolIN then adds a
 * pool-data entry holding the ThinPool's ID for every DeleteThinPool child and records the child's
 * CIM path among the affected elements. Children of other classes go to
 * markAndRemoveChildJobWithError. The single request is queued alone and run by apply2.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLsetDeletePool_IN;
import lanvivan.common.Robj_interface_PoolData;
import lanvivan.serverux.data.SANRmiException;

public class CoalescedDeleteThinPool extends Coalescable
{
    private Robj_interface_POOLsetDeletePool_IN createPOOLsetDeletePoolIN() throws WBEMException
    {
        // Backend failures at any later step are caught below and rethrown, so on those paths the
        // method throws instead of returning this variable.
        Robj_interface_POOLsetDeletePool_IN setDeletePool_IN = null;
        try
        {
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceNumber()).getRMIObject();
            List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();

            // All objects come from this device's cache; the factory can throw SANRmiException or
            // RemoteException, which the catches below translate.
            setDeletePool_IN = (Robj_interface_POOLsetDeletePool_IN)
                rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLSETDELETEPOOL_IN);

            List<AbstractJobImpl> childJobs = getAbstractJobImpls();
            // Sized from the full child count. When mismatched children are dropped, the trailing
            // null slots are trimmed off before setObjPoolData.
            Robj_interface_PoolData[] poolData = new Robj_interface_PoolData[childJobs.size()];

            // x is the next free slot in poolData and also the result index given to the child, so
            // rejected children leave no gaps.
            int x = 0;
            Iterator <AbstractJobImpl> iter = getAbstractJobImpls().iterator();

            while (iter.hasNext())
            {
                AbstractJobImpl childJob = iter.next();
                if (!(childJob instanceof DeleteThinPool))
                {
                    String msg = "Expected all elements of the list to contain instances of "
                        + "DeleteThinPool, however at this instance was a "
                        + childJob.getClass().getSimpleName();

                    markAndRemoveChildJobWithError(iter, childJob, msg);
                }
                else
                {
                    // Save the index so we can correlate the jobs on return.
                    childJob.setResultIndex(x);

                    ThinPool tp = (ThinPool) childJob.getActionItem();

                    // Each entry takes the pool ID from the child's ThinPool, a fixed pool kind of
                    // 2 and an error code of 0.
                    poolData[x] = (Robj_interface_PoolData)
                        rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLDATA);
                    poolData[x].setSPoolId(tp.getPoolID());
                    poolData[x].setByPoolKind((byte) 2);
                    poolData[x].setLErrorCode(0L);

                    affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));

                    // increment counter
                    x++;
                }
            }
            setAffectedElements(affectedElements);
            // Example: four children with one rejected leave x=3, so a three-slot copy replaces
            // the four-slot array and no null entry is sent.
            if (x < poolData.length)
            {
                Robj_interface_PoolData[] trimmed = new Robj_interface_PoolData[x];
                System.arraycopy(poolData, 0, trimmed, 0, x);
                poolData = trimmed;
            }
            setDeletePool_IN.setObjPoolData( poolData);

            return setDeletePool_IN;
        }
        catch (SANRmiException sre)
        {
            // Both backend failure kinds are logged at SEVERE and rethrown as CIM_ERR_FAILED with
            // the cause attached; other exceptions pass through unchanged.
            String msg = "Exception communicating with backend: "+sre.getErrMsgEn();
            mLogger.log(Level.SEVERE, msg, sre);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);
        }
        catch (RemoteException re)
        {
            String msg = "Remote Exception with backend: "+re;
            mLogger.log(Level.SEVERE, msg, re);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
        }
    }

    @Override
    protected void executeJob(List<AbstractJobImpl> actionItems) throws WBEMException
    {       
        // The list must be stored before createPOOLsetDeletePoolIN runs, because that method reads
        // it back through getAbstractJobImpls.
        setAbstractJobImpls(actionItems);
        createConcreteJobFromAbstractJobs();

        Robj_interface_POOLsetDeletePool_IN rmiDelObject = createPOOLsetDeletePoolIN();

        Queue<Robj_interface_POOLsetDeletePool_IN> rmiAction =
            new LinkedList<Robj_interface_POOLsetDeletePool_IN>();
       
        rmiAction.add(rmiDelObject);

        setItemQueue(rmiAction);
       
        apply2();

        mLogger.log(Level.INFO, "CoalescedJob {0} done", getJob().getInstanceID());
    }
}
