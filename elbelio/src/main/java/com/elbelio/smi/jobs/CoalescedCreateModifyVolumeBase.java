package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.ProviderLibs;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_CVSgetLDEVIDInfo;
import lanvivan.common.Robj_interface_RJiLDEVIDInfo;
import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.serverux.data.SANRmiException;

/**
 * Shared LDEV allocation and volume naming for coalesced volume-creation jobs.
 */
public abstract class CoalescedCreateModifyVolumeBase extends Coalescable {

    /**
     * Holds the LDEV numbers already handed out by this job, so volumes in one batch get distinct
     * LDEVs. It holds the LDEV number alone, so a number taken under one CU is also skipped under
     * every other CU.
     */
    private final List<Short> usedLDEVs = new ArrayList<Short>();
    protected final List<Robj_interface_RJiResourceName> elementNames =
        new ArrayList<Robj_interface_RJiResourceName>();
    /**
     * Holds the first helper passed to getResourceNameRMIObject; later helpers do not replace it.
     */
    private SetResourceNameHelper resourceNameHelper = null;

    protected CoalescedCreateModifyVolumeBase() {
        super();
    }

    /**
     * Retrieves an available LDEV and the CU it is associated with.
     * 
     * @param rmiobj
     *            The RMI Target
     * @param emulationType
     *            The emulation type of the volume.
     *        
     * @return a short array of the CU in position 0 and LDEV in position 1
     * 
     * @throws WBEMException
     *             An issue happened trying to retrieve that LDEV or CU, or no LDEV is free.
     */
    protected short[] getCULdev(RMIObjectCache rmiobj, int emulationType) throws WBEMException {
        // Both stay -1 if getLDEVIDInfo returns no CUs. If no LDEV is free, ldev stays -1 and
        // the call fails.
        short cu = -1;
        short ldev = -1;

        Robj_interface_CVSgetLDEVIDInfo[] ldevIDs;
        try {
            ldevIDs = rmiobj.getLDEVIDInfo();
        } catch (RemoteException re) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                "Unable to get available LDEVs " + re, null, re);
        } catch (SANRmiException se) {
            mLogger.log(Level.SEVERE, "RMI excpetion getting available LDEVs "
                + se.toString(), se);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                "RMI excpetion getting available LDEVs " + se.toString(),
                null, se);
        }

        // Both loops stop as soon as ldev is set, so the first usable slot wins.
        for (int index = 0; index < ldevIDs.length && ldev == -1; index++) {
            Robj_interface_CVSgetLDEVIDInfo id = ldevIDs[index];
            cu = id.getSCU();
            Robj_interface_RJiLDEVIDInfo[] objs = id.getObjLDEVID();

            // The slot's position within its CU's list is used as the LDEV number.
            for (short jj = 0; jj < objs.length && ldev == -1; jj++) {
                switch (objs[jj].getLDEVID()) {
                case -1: // cannot be assigned
                    mLogger.finest("Cannot assign dkc:cu " + id.getSLDKC()
                        + ":" + cu);
                    break;
                case 0: // already in use
                    mLogger.finest("Already assigned dkc:cu " + id.getSLDKC()
                        + ":" + cu);
                    break;
                case 1: // unused, any emulation type
                    ldev = jj;
                    mLogger.finest("Unassigned, no emulation restriction"
                        + " dkc:cu " + id.getSLDKC() + ":" + cu);
                    break;
                case 2: // unused, restricted to an emulation type group

                    byte emulationByteVal = objs[jj].getEmulationTypeGroup();
                    mLogger.finest("Unassigned dkc:cu " + id.getSLDKC() + ":"
                        + cu + ", restricted to emulation "
                        + emulationByteVal);

                    // is the found LDEV within the correct emulation type
                    // range?
                    if (ProviderLibs.isEmulationTypeGroup(rmiobj,
                        emulationByteVal, emulationType)) {
                        mLogger.finest("dkc:cu " + id.getSLDKC() + ":" + cu
                            + ", emulation type is supported");

                        ldev = jj;
                    }
                    break;
                default:
                    mLogger.warning("Unknown dkc:cu " + id.getSLDKC() + ":"
                        + cu + " value: " + objs[jj].getLDEVID());
                    break;
                }

                // if we have a valid ldev and it has already been found then
                // we won't grab that CU because of limiting the path
                if (ldev != -1 && usedLDEVs.contains(ldev)) {
                    mLogger.finest("LDEV(" + ldev + ") has already been "
                        + "assigned");
                    ldev = -1;
                } else if (ldev != -1) {
                    // Reserves the LDEV so later calls in this job skip it.
                    usedLDEVs.add(ldev);
                }
            }
        }

        if (-1 == ldev) {
            String msg = "No available LDEV for emulation type: " + emulationType;
            mLogger.log(Level.SEVERE, msg);
            throw new WBEMException(msg);
        }

        mLogger.finest("Found LDEV, using LDEV: " + ldev + ", CU:" + cu);

        return new short[] { cu, ldev };

    }

    /**
     * Retrieves the RJiResourceName RMI Object which wraps the cu, ldev, and
     * <code>newElementName</code>. If no new name is given, the existing
     * LDevNickname is used, or an empty name if there is none.
     * 
     * @param helper
     *            The target helper class
     * @param cu
     *            The CU
     * @param ldev
     *            The LDEV
     * @param newElementName
     *            The new element name for the volume, may be null
     * @return The RJiResourceName RMI Object
     * @throws WBEMException
     */
    protected Robj_interface_RJiResourceName getResourceNameRMIObject(
            SetResourceNameHelper helper, short cu, short ldev,
            String newElementName) throws WBEMException {
        // grab the existing name of the volume
        String elementName = "";

        // save this object since all of our method calls will be from the
        // same RMI target
        if (null == this.resourceNameHelper) {
            synchronized (this) {
                if (null == this.resourceNameHelper) {
                    this.resourceNameHelper = helper;
                }
            }
        }

        // set the newElement to be the elementName for later
        elementName = newElementName;

        // grab the number from the CU and LDEV
        String dnNum =
            Long.toString(BaseDeviceNumber.makeUniqueDN((short) 0, cu, ldev));

        // if we don't have a name for this volume, see if we have one in
        // the DB
        if (null == elementName) {
            // The nickname lookup runs only when the name is null. An empty requested name is kept
            // as given. A lookup failure is logged and falls back to an empty name.
            try {
                LDevNickname volLabel =
                    LDevNickname.find(helper.getRMIObject(), dnNum);

                if (volLabel != null) {
                    elementName = volLabel.getNickname();
                } else {
                    elementName = "";
                }
            } catch (WBEMException e) {
                elementName = "";
                mLogger.log(Level.SEVERE, "Error getting Label for volume "
                    + dnNum + ", using default", e);
            }
        }

        // Keyed by the unique device number built from DKC 0 and this CU and LDEV.
        ElementNameData ld =
            new ElementNameData(dnNum, getDeviceNumber(),
                SetResourceNameHelper.ResourceType.LDEV, elementName);

        return helper.getResourceNameRMIobject(ld);
    }

}
