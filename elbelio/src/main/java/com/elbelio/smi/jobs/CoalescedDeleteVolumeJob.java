/*
 * Deletes a batch of logical volumes, grouping their DeviceNumbers by FB4, PG and VDEV so that
 * each group becomes one DelCV request. executeJob collects the DeviceNumber and CIM path of each
 * DeleteVolume child and sends other classes to markAndRemoveChildJobWithError. sortDNs groups the
 * numbers, createDelCVObjects builds one DelCV per non-empty group, and
 * convertDeviceNumber2LDEVIndex expands each group's members and their composite components into
 * LDEV index objects. The resulting queue may hold several requests and is run through apply, not
 * apply2.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DelCV;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.data.SANRmiException;

public class CoalescedDeleteVolumeJob extends Coalescable
{
    /**
     * Each polled number yields one index from its own CU, LDEV and LDKC, followed by one per
     * composite component; a group of two numbers where the first has two components yields 1+2+1
     * = 4 indices, in that order.
     */
    private Robj_interface_RJiLDEVIndex[] convertDeviceNumber2LDEVIndex(
        RMIObjectCache  rmiObj, Queue<DeviceNumber> dns2Delete)
            throws RemoteException, SANRmiException
    {
        List<Robj_interface_RJiLDEVIndex> retVal = new ArrayList<Robj_interface_RJiLDEVIndex>();

        DeviceNumber dn = null;

        // Polling until null drains the caller's queue, so the group queue held in the map is
        // empty afterwards.
        while ( (dn = dns2Delete.poll()) != null)
        {
            Robj_interface_RJiLDEVIndex ldevIndex = (Robj_interface_RJiLDEVIndex)
                rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);

            ldevIndex.setSCU(dn.getCu());
            ldevIndex.setSLDEV(dn.getLdev());
            ldevIndex.setSLDKC(dn.getLdkc());

            retVal.add(ldevIndex);
            Long[] deviceIDs = dn.getCompositeComponents();

            for (short counter = 0; counter < deviceIDs.length; counter++) {
                // Each component ID is turned into a string and parsed into three shorts, read
                // here as LDKC, CU and LDEV in that order.
                short[] dkcCUldev =
                    BaseDeviceNumber.getDevIdStringValues(deviceIDs[counter].toString());

                ldevIndex = (Robj_interface_RJiLDEVIndex)
                    rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
                ldevIndex.setSLDKC(dkcCUldev[0]);
                ldevIndex.setSCU(dkcCUldev[1]);
                ldevIndex.setSLDEV(dkcCUldev[2]);
                retVal.add(ldevIndex);
            }
        }
        return retVal.toArray(new Robj_interface_RJiLDEVIndex[retVal.size()]);
    }

    /**
     * The map's key iteration order sets the order of the DelCV queue; a Hashtable does not keep
     * insertion order.
     */
    private Queue<Robj_interface_DelCV> createDelCVObjects(Map<String, Queue<DeviceNumber>> sortedDNMap)
        throws WBEMException
    {
        Queue<Robj_interface_DelCV> ret = new LinkedList<Robj_interface_DelCV>();
        
        RMIObjectCache rmiObj = RMIObjectMapping.
            getRMIObjectMapping(getDeviceNumber()).getRMIObject();

        Set<String> keys = sortedDNMap.keySet();
        try {
            for (String key : keys)
            {
                // The value returned is typically of type LinkedList
                Queue<DeviceNumber> dns2Delete = sortedDNMap.get(key);

                // Absent or empty groups produce no request, so an empty map gives an empty queue.
                if (dns2Delete != null && dns2Delete.size() > 0)
                {
                    Robj_interface_DelCV delCV = (Robj_interface_DelCV)
                        rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.DELCV);

                    // Peeking leaves the first number in the queue so it is still converted below;
                    // every member shares these three values because sortDNs keyed the group on
                    // them.
                    DeviceNumber tempDN = dns2Delete.peek();
                    delCV.setIFB4(tempDN.getFb4());
                    delCV.setIPG(tempDN.getPg());
                    delCV.setIVDEV(tempDN.getVdev());

                    delCV.setObjLDEVIndex(convertDeviceNumber2LDEVIndex(rmiObj, dns2Delete));
                    ret.add(delCV);
                }
            }
            return ret;
        }

        catch (SANRmiException sre) {
            String msg = "Exception communicating with backend: " + sre.getErrMsgEn();
            mLogger.log(Level.SEVERE, msg, sre);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);
        }
        catch (RemoteException re) {
            String msg = "Remote Exception with backend: "+re;
            mLogger.log(Level.SEVERE, msg, re);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
        }
    }

    @Override
    protected void executeJob(List<AbstractJobImpl> abstractItems)
        throws WBEMException
    {  
        setAbstractJobImpls(abstractItems);

        // Sized for every child, though rejected children add no path.
        List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>(abstractItems.size());
        LinkedList<DeviceNumber> dns = new LinkedList<DeviceNumber>();

        createConcreteJobFromAbstractJobs();

        Iterator <AbstractJobImpl> iter = getAbstractJobImpls().iterator();
        while (iter.hasNext())
        {
            AbstractJobImpl childJob = iter.next();
            if (!(childJob instanceof DeleteVolume))
            {
                String msg = "AbstractJob should contain  a DeleteVolume instance but it contains a "
                    + childJob.getClass().getSimpleName();

                markAndRemoveChildJobWithError(iter, childJob, msg);
            }
            else
            {
                DeleteVolume dv = (DeleteVolume) childJob;
                dns.offer( (DeviceNumber) dv.getActionItem());

                // The CIM path is built with the child's own owning element rather than this
                // job's.
                affectedElements.add(childJob.getJob().getCIMObjectPath(dv.getOwningElement()));
            }
        }
        setAffectedElements(affectedElements);

        // Group the device numbers by FB4, PG and VDEV
        Map<String, Queue<DeviceNumber>> sortedDNHash= sortDNs(dns);
        // Backend errors while building the requests surface here as CIM_ERR_FAILED WBEMExceptions
        // before anything is queued.
        Queue<Robj_interface_DelCV> delCVs = createDelCVObjects(sortedDNHash);

        setItemQueue(delCVs);
        apply();
        mLogger.log(Level.INFO, "CoalescedJob {0} done", getJob().getInstanceID());

    }

    /**
     * Drains dns. The key is FB4, PG and VDEV joined by ':', so fb4=1, pg=2, vdev=3
     * gives "1:2:3".
     */
    private Map<String, Queue<DeviceNumber>> sortDNs(Queue<DeviceNumber> dns)
        throws WBEMException
    {
        // Hashtable forbids null keys and values; keys here come from toString and values are
        // created before insertion, so neither is null.
        Map<String, Queue<DeviceNumber>> sortedDNMap = new Hashtable<String, Queue<DeviceNumber>>();
        Object dnObj;
        while ( (dnObj = dns.poll()) != null)
        {
            if (!(dnObj instanceof DeviceNumber))
            {
                String msg = "Expected all elements of the list to contain instances of DeviceNumber, however this instance was a "
                    + dnObj.getClass().getSimpleName();
                throw new WBEMException(msg);
            }

            DeviceNumber dn = (DeviceNumber) dnObj;

            StringBuilder key = new StringBuilder();
            key.append(dn.getFb4());
            key.append(':');
            key.append(dn.getPg());
            key.append(':');
            key.append(dn.getVdev());

            // An existing queue for the key is reused, so numbers with equal FB4, PG and VDEV land
            // in one group, kept in arrival order.
            Queue<DeviceNumber> ldevs = sortedDNMap.get(key.toString());
            if (ldevs == null)
            {
                ldevs = new LinkedList<DeviceNumber>();
                sortedDNMap.put(key.toString(), ldevs);
            }
            ldevs.add(dn);
        }
        return sortedDNMap;
     }
}
