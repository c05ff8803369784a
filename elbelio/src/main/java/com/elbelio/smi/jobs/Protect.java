/*
 * Builds a server job that applies a guard byte and a retention term to one open volume, then
 * turns the per-volume error code it gets back into the job's outcome. The constructor checks the
 * volume, stores a ProtectData as the action item, registers this object as its own state callback
 * and records the volume's object path as the only affected element. On BEFORE_TRANSACTION the job
 * is marked started, and on AFTER_TRANSACTION the RMI result is read and the job marked done.
 * After every callback type except AFTER_JOB_COMPLETE, the refreshed job instance is pushed to the
 * job service.
 */
package com.elbelio.smi.jobs;

import com.elbelio.jserver.soma.SMISSecurityLib;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ODGDsetGuardRetention;
import lanvivan.common.Robj_interface_ODGDsetGuardRetention_OUT;

public class Protect extends AbstractJobImpl implements HitachiJobCallbackIF {
    
    private static final String METHOD_NAME = "Protect";
    
    /**
     * Holds the constructor arguments as the job's action item; Protect.toString prints it through
     * getActionItem.
     */
    class ProtectData {
        DeviceNumber dn;
        byte guardVals;
        int retentionTerms;
        public ProtectData(DeviceNumber dn, byte guardVals, int retentionTerms) {
            super();
            this.dn = dn;
            this.guardVals = guardVals;
            this.retentionTerms = retentionTerms;
        }
        protected DeviceNumber getDn() {
            return dn;
        }
        protected byte getGuardVals() {
            return guardVals;
        }
        protected int getRetentionTerms() {
            return retentionTerms;
        }
        /**
         * Produces e.g. Parameters [DeviceNumber=..., guardVals=3, retentionTerms=30]; the byte
         * prints as signed decimal, so a guard byte of 0x80 shows as -128.
         */
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Parameters [DeviceNumber=");
            builder.append(dn);
            builder.append(", guardVals=");
            builder.append(guardVals);
            builder.append(", retentionTerms=");
            builder.append(retentionTerms);
            builder.append("]");
            return builder.toString();
        }
        
        
    }
    
    private CIMObjectPath opLDEVExtent;
    /**
     * LDEV number of the protected volume, kept so processResult can pick this volume's error code
     * out of the returned result.
     */
    private final int dnNumber;
    
    public Protect(String pUserName, String pIPAddress, CIMObjectPath owningService, DeviceNumber dn2Protect,
            byte guardVals, int retentionTerms, CIMObjectPath opLDEVExtent) throws WBEMException {
        // hang the following collection off the job.
        // Associator: HITACHI_AffectedJobElementStorageVolume
        // AssociatorClass: HITACHI_StorageProtectionSOwningJobElement
        super(dn2Protect.getSerialNumber(), METHOD_NAME, pUserName, pIPAddress, owningService,
                "HITACHI_AffectedJobElementStorageVolume", "HITACHI_StorageProtectionSOwningJobElement", null);
        // Because super() must run first, the base job already exists when a non-open volume is
        // rejected here.
        if (!dn2Protect.isOpenVolume()) { 
            throw new WBEMException("Must pass in a DeviceNumber which is OPEN");
        }
        ProtectData data = new ProtectData(dn2Protect, guardVals, retentionTerms);
        dnNumber = dn2Protect.getLdev();
        setActionItem(data);
        setCallback(this);
        // Comes after super() because it needs getOwningElement from the base; a path generation
        // failure propagates out of the constructor as WBEMException.
        setAffectedElements(dn2Protect, opLDEVExtent);
    }
    
    protected Coalescable getCoalescableObject() {
        return new CoalescedProtectJob();
    }
    
    /*
     * @see com.elbelio.smi.jobs.HitachiJobCallbackIF#jobStateCallback(com.elbelio.smi.jobs.HitachiJobCallbackIF.CallBackType)
     */
    public void jobStateCallback(CallBackType type) throws WBEMException {
        switch(type) {
            case BEFORE_TRANSACTION :
                getHitachiJobServiceObject().markServerJobStarted();
                break;
            case AFTER_TRANSACTION :
                processResult();
                break;
            default : break;    
        }
        // Runs after the switch so the pushed instance carries the started or done mark just set.
        if(type != HitachiJobCallbackIF.CallBackType.AFTER_JOB_COMPLETE)
            getHitachiJobServiceObject().updateJob(getJob().getCIMInstance(getOwningElement()));
    }
    
    /**
     * Turns every outcome into one markServerJobDone call: null means success, and a nonzero code,
     * a result of the wrong type or any other throwable (such as an index beyond the result array)
     * becomes a WBEMException.
     */
    private void processResult() {
        WBEMException we = null;
        try {
            Object t = getRMIResult();
            Robj_interface_ODGDsetGuardRetention_OUT outObject = (Robj_interface_ODGDsetGuardRetention_OUT) t;
            Robj_interface_ODGDsetGuardRetention[] grResults = outObject.resultGuardRetention();
            // getResultIndex() selects this job's entry in the returned array and the LDEV number
            // selects the volume within it; 0 means success.
            int actionResult = grResults[getResultIndex()].getIErrorCode(dnNumber);
            // notify the server that we're done
            if(actionResult != 0) {
                // there has been a failure
                String msg = "Job, " + getJobID() + ", received error: " + actionResult;
                mLogger.log(Level.SEVERE, msg);
                SMISSecurityLib.auditOperationFailure(getUserName(), getClientIP(), getMethodName(),
                    msg, null);
                we = new WBEMException(msg);
            }
        } catch (WBEMException e) {
            we = e;
        } catch (ClassCastException cce) {
            we = new WBEMException(WBEMException.CIM_ERR_FAILED, cce.toString(), null, cce);
        } catch (Throwable t) {
            we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);    
        }
        getHitachiJobServiceObject().markServerJobDone(we);        
    }
    
    /**
     * Uses the caller's path when given; otherwise builds one through the storage-volume
     * instrumentation from the owning element and volume, rethrowing WBEMException as is and
     * wrapping anything else with the volume in the message.
     */
    private void setAffectedElements(DeviceNumber dn, CIMObjectPath pOPLDEVExtent)
            throws WBEMException {
        // create the op of dn
        if(pOPLDEVExtent == null) {
            BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
            try {
                opLDEVExtent = bi.generateObjectPath(getOwningElement(), dn);
            } catch (WBEMException we) {
                throw we;    
            } catch (Throwable e) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error generating objectpath for volume: " + dn, null, e);
            }
        } else {
            opLDEVExtent = pOPLDEVExtent;
        }            
        super.setAffectedElements(new CIMObjectPath[] {opLDEVExtent});
    }
    
    /**
     * Yields e.g. Protect Parameters [DeviceNumber=..., guardVals=3, retentionTerms=30].
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Protect ");
        builder.append(getActionItem());
        return builder.toString();
    }
}
