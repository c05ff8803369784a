/*
 * Merges a batch of child jobs into one set-resource-name request and runs it. executeJob stores
 * the children and calls createConcreteJobFromAbstractJobs. getSetResourceNameArray then turns
 * each CreateModifyVolumeLabel child's ElementNameData into a resource-name object through
 * SetResourceNameHelper and records that child's CIM path as an affected element. Children of any
 * other class go to markAndRemoveChildJobWithError. The single request is queued alone and handed
 * to apply2.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.common.Robj_interface_RJiSetResourceName_IN;

public class CoalescedCreateVolumeLabelJob extends Coalescable
{
    @Override
    protected void executeJob(List<AbstractJobImpl> abstractItems) throws WBEMException
    {
        setAbstractJobImpls(abstractItems);
        createConcreteJobFromAbstractJobs();
        // This must come after setAbstractJobImpls, because the builder reads the children back
        // through getAbstractJobImpls().
        Robj_interface_RJiSetResourceName_IN rmiActions = getSetResourceNameArray();

        Queue<Robj_interface_RJiSetResourceName_IN> q = new LinkedList<Robj_interface_RJiSetResourceName_IN>();

        // The queue holds exactly one item, so every accepted child travels in the same request.
        q.offer(rmiActions);
        setItemQueue(q);
        apply2();
        mLogger.log(Level.INFO, "CoalescedJob {0} done", getJob().getInstanceID());

    }

    private Robj_interface_RJiSetResourceName_IN getSetResourceNameArray() throws WBEMException
    {
        try
        {
            // The cache is looked up by this job's device number, so every resource-name object in
            // the batch comes from that one device's cache.
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceNumber()).getRMIObject();
            SetResourceNameHelper helper = new SetResourceNameHelper(rmiObj);

            // Sized from the full child count before any mismatched child is dropped. If some are
            // dropped, resourceNames is trimmed to the accepted count before it is passed on.
            int numChildren = getAbstractJobImpls().size();
            List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>(numChildren);
            Robj_interface_RJiResourceName[] resourceNames = new Robj_interface_RJiResourceName[numChildren];
            // x counts accepted children only and is both the next free slot and that child's
            // result index, so slots stay dense; children A, B (wrong type), C give A index 0, C
            // index 1 and x=2.
            int x = 0;

            Iterator <AbstractJobImpl> iter = getAbstractJobImpls().iterator();

            while (iter.hasNext())
            {
                AbstractJobImpl childJob = iter.next();
                if (!(childJob instanceof CreateModifyVolumeLabel))
                {
                    String msg = "Expected all elements of the list to contain instances of CreateVolumeLabel, however this instance was a " + childJob.getClass().getSimpleName();
                    markAndRemoveChildJobWithError(iter, childJob, msg);
                }
                else
                {
                    // The index lines this job up with its entry in the results.
                    childJob.setResultIndex(x);
                    ElementNameData ld = (ElementNameData) childJob.getActionItem();
                    Robj_interface_RJiResourceName resourceName = helper.getResourceNameRMIobject(ld);

                    resourceNames[x] = resourceName;
                    affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
                    ++x;
                }
            }
            setAffectedElements(affectedElements);
            return helper.getRMISetResourceInput(Arrays.copyOf(resourceNames, x));
        }
        catch (Throwable t)
        {
            // Any failure, including runtime errors from the cast or the helper, is rethrown as a
            // CIM_ERR_FAILED WBEMException with the original as cause.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred building RMI Objects: "+t, null, t);
        }

    }
}
