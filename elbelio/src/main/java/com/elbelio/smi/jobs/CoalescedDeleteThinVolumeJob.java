/*
 * Releases a batch of thin volumes with one release request. executeJob stores the children and
 * calls createConcreteJobFromAbstractJobs. createEXDPGOperationObjects then creates the request,
 * builds a parity-group operation object from each DeleteThinVolume child's DeviceNumber, sets it
 * on the request and collects the child's CIM path as an affected element. Other child classes go
 * to markAndRemoveChildJobWithError. The request is queued alone and run through apply2.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_EXDPGOperation;
import lanvivan.common.Robj_interface_EXDsetAOUReleaseVvol_IN;
import lanvivan.serverux.data.SANRmiException;

public class CoalescedDeleteThinVolumeJob extends Coalescable
{

    private Robj_interface_EXDsetAOUReleaseVvol_IN createEXDPGOperationObjects()
        throws WBEMException
    {
        // If every child is rejected, the request is still returned, with setRobjPG never called
        // on it.
        Robj_interface_EXDsetAOUReleaseVvol_IN ret = null;

        try {
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(
                getDeviceNumber()).getRMIObject();
            
            ret = (Robj_interface_EXDsetAOUReleaseVvol_IN)
                rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.EXDSETAOURELEASEVVOL_IN);

            List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
            // Here x only feeds setResultIndex; it counts accepted children, so a rejected child
            // does not use up an index.
            int x = 0;

            Iterator <AbstractJobImpl> iter = getAbstractJobImpls().iterator();
            while (iter.hasNext())
            {
                AbstractJobImpl childJob = iter.next();
                if (!(childJob instanceof DeleteThinVolume))
                {
                    String msg = "Expected all elements of the list to contain instances of "
                        + "DeleteThinVolume, however this instance was a "
                        + childJob.getClass().getSimpleName();

                    markAndRemoveChildJobWithError(iter, childJob, msg);
                }
                else
                {
                    // Save the index so we can correlate the jobs on return
                    childJob.setResultIndex(x);

                    DeviceNumber dn = (DeviceNumber) childJob.getActionItem();

                    // A new operation object is made per child, holding only that child's FB4 and
                    // PG values taken from its DeviceNumber.
                    Robj_interface_EXDPGOperation vvolData = (Robj_interface_EXDPGOperation)
                        rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.EXDPGOPERATION);
                    vvolData.setIFB4(dn.getFb4());
                    vvolData.setIPG(dn.getPg());

                    // Set the parity group of the thin volume to release
                    ret.setRobjPG(vvolData);
                    affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
                    // increment counter
                    x++;
                }
            }
            setAffectedElements(affectedElements);
            return ret;
        }
        catch (SANRmiException sre)
        {
            // SANRmiException supplies an English message for the log text; both failure kinds
            // become CIM_ERR_FAILED with the cause kept.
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
    protected void executeJob(List<AbstractJobImpl> abstractItems)
        throws WBEMException
    {   
        // This must be stored first: createEXDPGOperationObjects iterates the list through
        // getAbstractJobImpls.
        setAbstractJobImpls(abstractItems);
        createConcreteJobFromAbstractJobs();

        Robj_interface_EXDsetAOUReleaseVvol_IN rmiDelObject = createEXDPGOperationObjects();
        Queue<Robj_interface_EXDsetAOUReleaseVvol_IN> rmiAction =
            new LinkedList<Robj_interface_EXDsetAOUReleaseVvol_IN>();
        rmiAction.add(rmiDelObject);

        setItemQueue(rmiAction);
        apply2();

        mLogger.log(Level.INFO, "CoalescedJob {0} done", getJob().getInstanceID());
    }
}
