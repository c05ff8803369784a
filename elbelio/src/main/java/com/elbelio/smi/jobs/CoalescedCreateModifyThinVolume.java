package com.elbelio.smi.jobs;

import com.elbelio.jserver.soma.SMISSecurityLib;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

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

import lanvivan.common.Robj_interface_AOUAddVvol;
import lanvivan.common.Robj_interface_AOUsetAddVvol_IN;
import lanvivan.serverux.data.SANRmiException;

/**
 * Coalesces CreateModifyThinVolume children into one add-virtual-volume request, then names the
 * new volumes. One child may request several volumes.
 */
public class CoalescedCreateModifyThinVolume extends
        CoalescedCreateModifyVolumeBase {

    /**
     * Each accepted child's result index is the counter value before its first volume, so its
     * volumes take consecutive indexes. For example, if child A requests 2 volumes and child B
     * requests 1, A gets 0 and B gets 2. elementNames is appended once per volume in that same
     * order.
     */
    private Robj_interface_AOUsetAddVvol_IN createAOUsetAddVvolIN()
            throws WBEMException {

        Robj_interface_AOUsetAddVvol_IN setAddVvol = null;

        try {
            // get the magical proxy object
            RMIObjectCache rmiObj =
                RMIObjectMapping.getRMIObjectMapping(getDeviceNumber())
                    .getRMIObject();

            List<CIMObjectPath> affectedElements =
                new ArrayList<CIMObjectPath>();
            
            setAddVvol =
                (Robj_interface_AOUsetAddVvol_IN) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SETAOUADDVVOL_IN);

            // create the helper to set the volume names later
            SetResourceNameHelper helper = new SetResourceNameHelper(rmiObj);

            int x = 0;

            // process all of the children
            for (Iterator<AbstractJobImpl> iter =
                getAbstractJobImpls().iterator(); iter.hasNext();) {

                AbstractJobImpl childJob = iter.next();
                if (!(childJob instanceof CreateModifyThinVolume)) {

                    // update the job status to be in an 'error' state
                    String msg =
                        "Expected all elements of the list to contain "
                            + "instances of CreateModifyThinVolume, however this "
                            + "instance was a "
                            + childJob.getClass().getSimpleName();

                    markAndRemoveChildJobWithError(iter, childJob, msg);
                } // if we found something we did expect
                else {

                    CreateModifyThinVolume child =
                        (CreateModifyThinVolume) childJob;
                    List<CreateModifyThinVolume.CreateThinVolumeData> datas = child.getActionItem();

                    // Set before the inner loop so the index points at this child's first volume.
                    child.setResultIndex(x);

                    for (CreateModifyThinVolume.CreateThinVolumeData data : datas) {
                        // obtain the available CU:LDEV pair for the requested
                        // emulation type
                        short[] cuLDev = getCULdev(rmiObj, data.getEmulationType());
                        
                        // add the virtual volume object to setAddVvol
                        setVirtualVolumeObject(cuLDev[0], cuLDev[1], setAddVvol, data, childJob);
                        
                        elementNames.add(getResourceNameRMIObject(helper, cuLDev[0], cuLDev[1], data.getElementName()));
                        
                        x++; // increase the magic counter
                    }
                    // Only one affected element is added per child, however many volumes it
                    // requested.
                    affectedElements.add(child.getJob().getCIMObjectPath(getOwningElement()));
                }
            }
            // Only reached when every child was processed. A WBEMException from getCULdev or
            // setVirtualVolumeObject passes out uncaught and skips this.
            setAffectedElements(affectedElements);
        } catch (SANRmiException sre) {

            String msg =
                "Exception communicating with backend: "
                    + sre.getErrMsgEn();
            mLogger.log(Level.SEVERE, msg, sre);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);
        } catch (java.rmi.RemoteException re) {
            String msg = "Remote Exception with backend: " + re;
            mLogger.log(Level.SEVERE, msg, re);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
        }

        return setAddVvol;
    }

    /**
     * This is step 1 of the job. The request must be queued before apply2 runs, and elementNames
     * is trimmed afterwards to match the volumes that succeeded.
     */
    private void doCreateVolumesStep() throws WBEMException {

        mLogger.log(Level.INFO, "Job {0} is now creating volume(s).", getJob()
            .getInstanceID());

        // this creates the object and sets the affected elements field
        Robj_interface_AOUsetAddVvol_IN rmiCreateObject = createAOUsetAddVvolIN();

        Queue<Robj_interface_AOUsetAddVvol_IN> rmiAction =
            new LinkedList<Robj_interface_AOUsetAddVvol_IN>();

        rmiAction.add(rmiCreateObject);

        setItemQueue(rmiAction);

        // update the overall job percent complete value
        getHitachiJobServiceObject().updateServerJobPercentComplete(66, true);

        // update the percent complete
        updateChildrenJobPercentComplete(66);

        // process the pending jobs
        apply2(false);

        // notify the client that step 1 is done; the indexes of the failed
        // jobs are then dropped from the element names, highest first
        List<Integer> failedJobs =
            doStepCompleteNotification(HitachiJobCallbackIF2.StepCompleted.AFTER_STEP_1);

        if (0 != failedJobs.size()) {
            Collections.reverse(failedJobs);

            for (Integer index : failedJobs) {
                // intValue() selects remove(int index) rather than remove(Object).
                elementNames.remove(index.intValue());
            }
        }
    }

    /**
     * A naming failure is only logged; the job still finishes as done.
     */
    private void doElementNameStep() throws WBEMException {
        if (0 != elementNames.size()) {
            mLogger.log(Level.INFO, "Job {0} is setting the volume name(s).",
                getJob().getInstanceID());

            // update the overall job percent complete value
            getHitachiJobServiceObject().updateServerJobPercentComplete(99,
                true);

            // update the percent complete
            updateChildrenJobPercentComplete(99);

            try {
                ElementNameData.changeElementNames(this, elementNames);
            } catch (Throwable e) {
                Throwable t = e;

                // Logs the innermost cause rather than any wrapper exceptions around it.
                while (null != t.getCause()) {
                    t = t.getCause();
                }

                mLogger.log(Level.WARNING, "Naming newly created volumes failed", t);
            }
        } // if we had to rename volumes
        else {
            mLogger.log(Level.WARNING, "Job {0} has no elements to name",
                getJob().getInstanceID());
        }
    }

    /**
     * Progress goes 33, 66, then 99 if names are set. markServerJobDone runs even when naming
     * failed or there was nothing to name.
     */
    @Override
    protected void executeJob(
        List<AbstractJobImpl> actionItems) throws WBEMException {
        // set all of the base class members
        this.setAbstractJobImpls(actionItems);

        this.createConcreteJobFromAbstractJobs();

        // calling this will mark that the job started if this job was queued.
        markServerJobStarted(0);

        getHitachiJobServiceObject().updateServerJobPercentComplete(33, true);

        // update the percent complete
        updateChildrenJobPercentComplete(33);

        // do the requested work here that this coalesce job was for
        doCreateVolumesStep();

        // now deal w/ the volume names
        doElementNameStep();

        markServerJobDone();

        mLogger.log(Level.INFO, "CoalescedJob {0} done", getJob()
            .getInstanceID());
    }

    /**
     * Builds the AOU virtual volume object for the given CU and LDEV and adds
     * it to <code>setAddVvol</code>.
     * @param cu
     *            the cu
     * @param ldev
     *            the LDEV Number
     * @param setAddVvol 
     *            the AOUsetAddVvol_IN object the volume is added to
     * @param data
     *            the requested thin volume
     * @param childJob
     *            the job the volume belongs to
     * @throws WBEMException 
     * @throws SANRmiException 
     * @throws RemoteException 
     */
    private void setVirtualVolumeObject(short cu, short ldev,
        Robj_interface_AOUsetAddVvol_IN setAddVvol, CreateModifyThinVolume.CreateThinVolumeData data,
        AbstractJobImpl childJob) throws WBEMException, RemoteException, SANRmiException {


            // default SSID when the device is not an HM700
            int ssid = 4;
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceNumber());
            
            // we need to actually calculate the ssid for the Volume creation
        if (RMIObjectMapping.VendorAndType.HITACHI_HM700 == device.getVendorAndType()) {
            // Only HM700 devices compute the SSID from the CU and LDEV; all other devices keep the
            // default.
            ssid = ProviderLibs.getSubSystemID(cu, ldev, true,
                    device.getSerialNumber());
        }
            
            
            // if we still have valid values then create the actual object
            if (ssid > -1) {
            Robj_interface_AOUAddVvol vvolData =
                (Robj_interface_AOUAddVvol) device.getRMIObject().smisCreateHitachiRMIObj(
                    RMIObjectCache.creationObjects.AOUADDVVOL);

                vvolData.setPoolID(data.getThinPool().getPoolID());
            // The DKC is always 0, matching the log below and the makeUniqueDN call used for
            // naming.
            vvolData.setLDEVIndex((short) 0, cu, ldev);
                vvolData.setSSID(ssid);
                
                // get LDEV size in sectors (rounded up)
                long size = data.getSize() / 512;
            // Rounds up to whole 512-byte sectors. For example, 1000 gives 1 then 2 sectors, and
            // 1024 gives exactly 2.
            if ((data.getSize() % 512) > 0) {
                    size++;
                }
                
            vvolData.setLLDEVLBASize(size);
            vvolData.setThreshold(0);
            vvolData.setRelocateTier(false);
            vvolData.setSCLPR((short) 0);
            // we use just the emulation type...
            vvolData.setEmulationType(data.getEmulationType());
                
            mLogger.info(
            		"Creating an AOU volume w/the following params:\n"
            		+"Thin Pool ID: "+data.getThinPool().getPoolID()+", "
                    + "ssid: " + ssid + ", "
                    + "DKC: " + 0 + ", "
                    + "cu: " + cu + ", "
                    + "ldev: " + ldev + ", "
                    + "size: " + size );
                    

            setAddVvol.setAddVvol(vvolData);
            } else {
                String msg =
                    "Unable to get SSID for CU: " + cu + ", LDEV: " + ldev;

								
                mLogger.log(Level.SEVERE, msg);

                // The failure is audited against the child's user before throwing. Because the
                // caller does not catch WBEMException, the whole batch request is abandoned.
                SMISSecurityLib.auditOperationFailure(
                    childJob.getUserName(), childJob.getClientIP(),
                    childJob.getMethodName(),
                    "Unable to get SSID for CU: " + cu, null);

                throw new WBEMException(msg);
            }
    }

}
