/*
 * Creates normal volumes for a batch of child jobs on one device. executeJob runs three phases in
 * fixed order: create LDEVs, quick-format them, then set their names. createRMIObjects picks a
 * CU/LDEV pair for each requested volume and builds an AddCV object for it. It also stores the
 * resulting device number on the volume data and queues a format request in formatJobs and a
 * naming object in elementNames. One SetSSID per subsystem ID is appended after all AddCV objects.
 * Only the creation phase propagates failures; format and naming failures are logged as warnings.
 * Progress goes to 33, 66 and 99 percent on the server job and to 25, 50 and 75 on the children.
 */
package com.elbelio.smi.jobs;

import com.elbelio.jserver.soma.SMISSecurityLib;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.ProviderLibs;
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

import lanvivan.common.Robj_interface_AddCV;
import lanvivan.common.Robj_interface_CVSAddCV;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_SetQuickFormat;
import lanvivan.common.Robj_interface_SetSSID;
import lanvivan.serverux.data.SANRmiException;

public class CoalescedCreateModifyNormalVolume extends CoalescedCreateModifyVolumeBase {
    /**
     * Filled while the creation objects are built and applied later by doFormatJob, so it holds
     * one request per volume queued for creation.
     */
    private final Queue<Robj_interface_SetQuickFormat> formatJobs = new LinkedList<Robj_interface_SetQuickFormat>();

    /**
     * Builds a quick-format request for a single LDEV with LDKC 0 and instruction 0, and only
     * queues it; nothing is sent here.
     */
    private void addFormatJob(RMIObjectCache rmiobj, short cuNum, short ldevNum)
    throws RemoteException, SANRmiException {
        Robj_interface_SetQuickFormat qf = (Robj_interface_SetQuickFormat) rmiobj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SETQUICKFORMAT);
        Robj_interface_RJiLDEVIndex ldev = (Robj_interface_RJiLDEVIndex) rmiobj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
        ldev.setSCU(cuNum);
        ldev.setSLDEV(ldevNum);
        ldev.setSLDKC((short)0);
        qf.setIInstruct(0);
        qf.setObjLDEVIndex(new Robj_interface_RJiLDEVIndex[] {ldev}); 
        formatJobs.add(qf);
    }

    
    /**
     * Merges SSID requests so each subsystem ID keeps one entry. If the same SSID and CU exist,
     * only the stored LDEV is lowered to the smaller value. If the same SSID exists under a
     * different CU, it throws. Example: existing (ssid 5, cu 1, ldev 10); adding (5, 1, 3) sets
     * ldev to 3, and adding (5, 2, 4) throws. A new SSID creates a new SetSSID object.
     */
    private void addSSID2List(List<Robj_interface_SetSSID> ssids, int ssid, short cu, short ldev, RMIObjectCache rmiObj)
    throws RemoteException, SANRmiException, WBEMException {
        boolean exists = false;
        for (Robj_interface_SetSSID  setSSID : ssids) {
            if (setSSID.getISetSubsystemID() == ssid) {
                exists = true;
                if (setSSID.getSCU() == cu) { // keep the lowest LDEV for this CU
                    if (ldev < setSSID.getSLDEV()) setSSID.setSLDEV(ldev);
                } else {
                    throw new WBEMException(
                            "Created two SSID objects with " +
                            "the same CU\nFirst (ssid:cu:ldev): " +
                            setSSID.getISetSubsystemID() + ":" +
                            setSSID.getSCU() + ":" + setSSID.getSLDEV() +
                            "\nSecond (ssid:cu:ldev): " + ssid + ":" +
                            cu + ":" + ldev);
                }
            }
        }
        if (!exists) {
            Robj_interface_SetSSID setSSID = (Robj_interface_SetSSID) 
            rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SETSSID);
            setSSID.setISetSubsystemID(ssid);
            setSSID.setSCU(cu);
            setSSID.setSLDEV(ldev);
            setSSID.setSLDKC((short)0);
            ssids.add(setSSID);
        }
    
    }
    
    /**
     * Combines the chassis array group's FB4, PG and VDEV values from data with the single
     * CVSAddCV entry describing the new LDEV.
     */
    private Robj_interface_AddCV createAddCVObject(RMIObjectCache rmiObj, short cu, short ldev, CreateModifyNormalVolume.CreateNormalVolumeData data)
    throws RemoteException, SANRmiException, WBEMException {
        Robj_interface_AddCV addVol = (Robj_interface_AddCV) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.ADDCV);
        ChassisArrayGroup cag = data.getChassisArrayGroup();
        addVol.setIFB4(cag.getFb4());
        addVol.setIPG(cag.getPg());
        addVol.setIVDEV(cag.getVdev());
        Robj_interface_CVSAddCV[] cv2Add = this.getAddCVObjectForJob(data, cu, ldev, rmiObj);
        addVol.setObjLDEVIndex(cv2Add); 
        return addVol;
    }
        
    
    /**
     * Creates all the RMI objects necessary to create all the 
     * volumes required by this job
     * @return the queue of RMI objects to apply
     * @throws WBEMException if communicating with the backend fails
     */
    private Queue<Object> createRMIObjects() throws WBEMException {
        Queue<Object> ret = new LinkedList<Object>();
        
        try {
            RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(this.getDeviceNumber()); 
            RMIObjectCache rmiObj = device.getRMIObject();
            List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
            ArrayList<Robj_interface_SetSSID> ssids = new ArrayList<Robj_interface_SetSSID>();
            SetResourceNameHelper helper = new SetResourceNameHelper(rmiObj);
            // Counts volumes across all children; each child's result index is the count before
            // its own volumes. Example: a first child with two volumes gets 0, the next child gets
            // 2.
            int x = 0;
            Iterator<AbstractJobImpl> iter = this.getAbstractJobImpls().iterator();
            while(iter.hasNext()) {
                AbstractJobImpl childJob = iter.next();
                if (!(childJob instanceof CreateModifyNormalVolume)) {
		            String msg = "Expected all elements of the list to contain instances of CreateModifyNormalVolume, however this job had a "+ childJob.getClass().getSimpleName();
		            markAndRemoveChildJobWithError(iter, childJob, msg);
		            continue;
		        }	
                CreateModifyNormalVolume child = (CreateModifyNormalVolume) childJob;
                List<CreateModifyNormalVolume.CreateNormalVolumeData> datas = child.getActionItem();
                childJob.setResultIndex(x);
                for (CreateModifyNormalVolume.CreateNormalVolumeData data : datas) {
                    // Element 0 is used as the CU and element 1 as the LDEV for every object built
                    // from this pair.
                    short[] cuLDev = this.getCULdev(rmiObj, data.getEmulationType());
                    Robj_interface_AddCV vol2CreateObj = this.createAddCVObject(rmiObj, cuLDev[0], cuLDev[1], data);
                    ret.add(vol2CreateObj);
                    // The stored device number is built from LDKC 0 and the same CU and LDEV.
                    long dn = BaseDeviceNumber.makeUniqueDN((short) 0, cuLDev[0], cuLDev[1]);
                    data.setCreatedDNStr(Long.toString(dn));
                    this.createSSID(device, cuLDev[0], cuLDev[1], ssids, childJob);
                    this.addFormatJob(rmiObj, cuLDev[0], cuLDev[1]);
                    elementNames.add(this.getResourceNameRMIObject(helper, cuLDev[0], cuLDev[1], data.getElementName()));
                    x++;
                }
                affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
            }
            this.setAffectedElements(affectedElements);
            // SetSSID objects go after every AddCV in the queue. A WBEMException from the SSID
            // helpers is not caught below and propagates as is.
            ret.addAll(ssids);
            return ret;
        } catch (SANRmiException sre) {
            String msg =  "Exception communicating with backend: " + sre.getErrMsgEn();
            mLogger.log(Level.SEVERE, msg, sre);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);
        } catch (RemoteException re) {
            String msg = "Remote Exception with backend: " + re;
            mLogger.log(Level.SEVERE, msg, re);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
        }
    }
    
    /**
     * The HM700 type always uses subsystem ID 4; other types look it up. A negative result is
     * audited as a failure for the child's user and then thrown, which stops the whole batch.
     */
    private void createSSID(RMIObjectMapping device, short cu, short ldev, ArrayList<Robj_interface_SetSSID> ssids, AbstractJobImpl childJob)
    throws WBEMException, RemoteException, SANRmiException {
        // get the SSID
        int ssid;
        // HM700 uses subsystem number 4
        if (RMIObjectMapping.VendorAndType.HITACHI_HM700 != device.getVendorAndType()) {
            ssid = ProviderLibs.getSubSystemID(cu, ldev, true, device.getSerialNumber());
        } else {
            ssid = 4;
        }
        if (ssid > -1) {
            this.addSSID2List(ssids, ssid, cu, ldev, device.getRMIObject());
        } else {
            String msg = "Unable to get SSID for CU: " + cu + ", LDEV: " + ldev;
            mLogger.log(Level.SEVERE, msg);
            SMISSecurityLib.auditOperationFailure(childJob.getUserName(), childJob.getClientIP(), childJob.getMethodName(), "Unable to get SSID for CU: " + cu, null);
            throw new WBEMException(msg);
        }
    }
    
    /**
     * Any WBEMException raised here propagates out of executeJob, so the format and naming phases
     * and markServerJobDone are skipped.
     */
    private void doCreateLDEVs() throws WBEMException {
        mLogger.log(Level.INFO, "Job {0} is now creating volume(s).", this.getJob().getInstanceID());
        Queue<Object> vols2Create = this.createRMIObjects();
        this.setItemQueue(vols2Create);
        this.getHitachiJobServiceObject().updateServerJobPercentComplete(33, true);
        this.updateChildrenJobPercentComplete(25);
        this.apply(false);
        this.getResult();
        
    }
    
    /**
     * Errors are reduced to the innermost cause for logging and then swallowed, so naming failures
     * never fail the job.
     */
    private void doElementName() throws WBEMException {
        mLogger.log(Level.INFO, "Job {0} is now setting the volume name(s).", this.getJob().getInstanceID());
        this.getHitachiJobServiceObject().updateServerJobPercentComplete(99, true);
        this.updateChildrenJobPercentComplete(75);
        try {
            ElementNameData.changeElementNames(this, elementNames);
        } catch (Throwable e) {
        	Throwable t;
            // Empty loop body: it only advances t until a Throwable with no cause is reached.
            for(t = e; null != t.getCause(); t = t.getCause()) {}
            mLogger.log(Level.WARNING, "Naming newly created volumes failed", t);
        }
    }
    
    /**
     * Reuses the item queue for the format requests. Any failure is logged by its innermost cause
     * and swallowed, so the naming phase still runs.
     */
    private void doFormatJob() {
        mLogger.info("Job " + this.getJob().getInstanceID() + " is now formatting created volume(s).");
        this.getHitachiJobServiceObject().updateServerJobPercentComplete(66, true);
        this.updateChildrenJobPercentComplete(50);
        this.setItemQueue(this.formatJobs);
        try {
            this.apply(false);
        } catch (Throwable e){
        	Throwable t;
            for(t = e; null != t.getCause(); t = t.getCause()) {}
            mLogger.log(Level.WARNING, "Formatting newly created volumes failed", t);
        }
    }
    
    /**
     * The phases must run in this order: formatting and naming act on the LDEVs created in the
     * first phase.
     */
    @Override
    protected void executeJob(List<AbstractJobImpl> actionItems) throws WBEMException {

        this.setAbstractJobImpls(actionItems);
        this.createConcreteJobFromAbstractJobs();
        this.markServerJobStarted(0);
        
        this.doCreateLDEVs();
        
        this.doFormatJob();
        
        this.doElementName();
        
        this.markServerJobDone();
        
        mLogger.log(Level.INFO,"CoalescedJob {0} done", this.getJob().getInstanceID());
        
    }

	/**
	 * Returns a one-element array describing the new LDEV on LDKC 0 with the requested emulation
	 * type and a size in blocks.
	 */
	private Robj_interface_CVSAddCV[] getAddCVObjectForJob(CreateModifyNormalVolume.CreateNormalVolumeData data, short cu, short ldev, 
            RMIObjectCache rmiObj) throws RemoteException, SANRmiException, WBEMException
    {
        Robj_interface_CVSAddCV cv2Add= (Robj_interface_CVSAddCV)
        rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.CVSAddCV);
        cv2Add.setSLDKC((short)0);
        cv2Add.setSCU(cu); 
        cv2Add.setSLDEV(ldev);
        cv2Add.setIEmulationType(data.getEmulationType());
        // Rounds up: a size of 2049 gives 2 with remainder 1, so 3; exactly 2048 gives 2.
        long size = data.getSize() / 1024;  // now in blocks
        if ((data.getSize() % 1024) > 0) size = size + 1;  // add one unless already a multiple of 1024
        cv2Add.setLUserSize(size);
        cv2Add.setBySizeUnit((byte)0); // always in blocks
        cv2Add.setLPosition(-1L);  // should always be -1
        cv2Add.setOption(0, false);  // should always be 0
        return new Robj_interface_CVSAddCV[] {cv2Add};
    }
}
