/*
 * Coalesces a batch of expose-path or hide-path child jobs for one device into one queue of
 * backend RMI method objects, then applies it. executeJob stores the children and builds the
 * concrete job. It then calls the expose or hide builder, chosen by the constructor flag. Each
 * builder walks the children and removes, with an error, any child that is not an ExposeHidePaths.
 * For the rest it appends host group, WWN and LU path operations through PortandHostGroupInfo and
 * records the child's job path as an affected element. The resulting list is regrouped by each
 * operation object's simple class name before it is set as the item queue and applied.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

public class CoalescableExposePathsJob extends Coalescable {
	/**
	 * Read only by executeJob: true builds expose operations, false builds hide operations.
	 */
	boolean exposePaths;
	/**
	 * Keys are operation class simple names; LinkedHashMap keeps groups in order of first
	 * appearance. Example: two children each queuing A, B, C give A1 B1 C1 A2 B2 C2, regrouped to
	 * A1 A2 B1 B2 C1 C2. The code shown never clears this map.
	 */
	AbstractMap<String, List<Object>> sortedOperations = new LinkedHashMap<String, List<Object>>();
	
	public CoalescableExposePathsJob(boolean exposePaths){
		super();
		this.exposePaths = exposePaths;
	}
	
	/**
	 * Rebuilds the child's affected elements with the protocol controller path, generated from
	 * portInfo[0], always at index 0 and any existing paths shifted up by one. With no existing
	 * paths the result holds only the controller. portInfo[0] is whatever createNewHostGroup left
	 * there.
	 */
	private void addProtocolController2ChildAffectElements(AbstractJobImpl job,PortandHostGroupInfo[] portInfo) throws Exception {
		BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation");
		CIMObjectPath opProtocolController = bi.generateObjectPath(getOwningElement(), portInfo[0]);
		CIMObjectPath[] childAffectedElements = job.getAffectedElements();
		CIMObjectPath[] newPaths;

		if (childAffectedElements != null) {
			newPaths = new CIMObjectPath[childAffectedElements.length + 1];  // add one to add the protocol controller
			newPaths[0] = opProtocolController; // put the AffectedProtocolController into the first element
			System.arraycopy(childAffectedElements, 0, newPaths, 1, childAffectedElements.length);
		} else {
			newPaths = new CIMObjectPath[1];  
			newPaths[0] = opProtocolController;
		}
		job.setAffectedElements(newPaths);
	}
	
    /**
     * Per valid child, the order is: host group creation when an FC port is set, WWN addition when
     * initiator ports are non-empty, then one LU path addition per usable LUN. A non-zero return
     * code throws at once, so nothing is applied for the batch. Remote and SANRmi errors and any
     * other Throwable are wrapped as CIM_ERR_FAILED; a WBEMException is rethrown unchanged.
     */
    private Queue<Object> createExposePathsMethodList() throws WBEMException {
    	LinkedList<Object> methodList = new LinkedList<Object>();
    	try {
    		RMIObjectMapping rmiMapping = RMIObjectMapping.getRMIObjectMapping(getDeviceNumber());
    		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
    		List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
    		Iterator<AbstractJobImpl> iter = this.getAbstractJobImpls().iterator();
    		while(iter.hasNext()) {
    			AbstractJobImpl childJob = iter.next();
    			// Removal goes through the live iterator so the loop can continue; a rejected
    			// child adds no operations and no affected element.
    			if (!(childJob instanceof ExposeHidePaths))	{
    				String msg = "AbstractJob should contain  a ExposehidePaths instance but it contains a "+ childJob.getClass().getSimpleName();
    				markAndRemoveChildJobWithError(iter, childJob, msg);
    				continue;
    			}
    			ExposeHidePathsData data = (ExposeHidePathsData) childJob.getActionItem();
    			// One-element array handed to createNewHostGroup and then read at index 0 when the
    			// protocol controller path is built.
    			PortandHostGroupInfo[] portInfo = new PortandHostGroupInfo[1];
    			// add the host group
    			if (data.getFCPort() != null){
    				int  retVal = PortandHostGroupInfo.createNewHostGroup(methodList,portInfo, rmiMapping, data.getFCPort(), data.getHostGrp(), mLogger);
    				if (retVal != 0) throw new WBEMException("Unable to create new host group");  
    				// Protocol controller was created... add it to the affected elements
    				this.addProtocolController2ChildAffectElements(childJob, portInfo);
    			}
    			String[] initiatorPorts = data.getInitiatorPorts();
    			// add WWN
    			if ((null != initiatorPorts) && (initiatorPorts.length > 0)) {
    				int retVal = PortandHostGroupInfo.addWWN(methodList, rmiObj, data.getPortNum(), data.getHostGrp(), data.getInitiatorPorts());
    				if (retVal != 0)  throw new WBEMException("Unable to add WWN");
    			} /* no else-  user opted not to add WWN */

    			// add lun paths to pg
    			short[][] luValsArray = data.getLuVals();
    			short[] lunNums = data.getsLunNums();
    			// lunNums and luValsArray are parallel: index i of each describes one path. So
    			// luValsArray must be at least as long as lunNums. An entry is skipped when its
    			// LUN is -1 or its luVals is null.
    			if ((lunNums != null) && (luValsArray != null)) {
    				for (int i = 0; i < lunNums.length; i++) {
    					short lunNum = lunNums[i];
    					short[] luVals = luValsArray[i];
    					if ((luVals != null) && (lunNum != -1)) {
        					// When an FC port is present, its own port number is used instead of
        					// data.getPortNum().
        					short port;
        					if (data.getFCPort()!= null) {
        						port = data.getFCPort().getPort();
        					}else{
        						port = data.getPortNum();
        					}
        		        	// The first three elements of luVals are passed through, so each
        		        	// non-null luVals needs at least three entries.
        		        	int  retVal = PortandHostGroupInfo.addLUPath(methodList, rmiObj, port, data.getHostGrp(), luVals[0], luVals[1], luVals[2], lunNum);
          		        	// usedLuns only feeds the log message below.
          		        	HashSet<Short> usedLuns = LUPathObject.getLunNums(rmiMapping.getSerialNumber(), port, data.getHostGrp());
        		        	
        		        	mLogger.log(Level.INFO, "adding addLUPath to method list with:\n\tport = "+port+"\n\t hostgroup = "+data.getHostGrp()+"\n\tlunNum = "+lunNum+".\nLun" +
        		        						  "Nums currently used on this port are:" + usedLuns.toString());
      		        	        ((ExposeHidePaths)childJob).setLuNums(lunNum);
        					// The check comes after logging and setLuNums, so the child has
        					// already recorded the LUN when this throws.
        					if (retVal != 0) throw new WBEMException("Unable to add LU Path");  
    					}
    				}
    			}
    			// Exactly one affected element per accepted child; the collected list replaces
    			// this job's affected elements after the loop.
    			affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
    		}
    		setAffectedElements(affectedElements);
    		return methodList;
    	} catch (RemoteException re) {
    		throw new  WBEMException(WBEMException.CIM_ERR_FAILED, re.toString(), null, re);  
    	} catch (SANRmiException sre) {
    		throw new  WBEMException(WBEMException.CIM_ERR_FAILED, sre.getErrMsgEn(), null, sre);
    	} catch (WBEMException we) {
    		throw we;
    	} catch (Throwable t) {
    		throw new  WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
    	}
    }
    
    
    /**
     * Queues per child the expose steps in reverse: LU path deletions first, then WWN deletion,
     * then host group deletion when an FC port is set. It uses the same failure and exception
     * wrapping as the expose builder.
     */
    private Queue<Object> createHidePathsMethodsList() throws WBEMException {
    	LinkedList<Object> methodList = new LinkedList<Object>();
    	try {
    		RMIObjectMapping rmiMapping = RMIObjectMapping.getRMIObjectMapping(getDeviceNumber());
    		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
    		
    		List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
    		Iterator<AbstractJobImpl> iter = this.getAbstractJobImpls().iterator();
    		while(iter.hasNext()) {
    			AbstractJobImpl childJob = iter.next();
    			if (!(childJob instanceof ExposeHidePaths))	{
    				String msg = "AbstractJob should contain  a ExposeHidePaths instance but it contains a "+childJob.getClass().getSimpleName();
    				markAndRemoveChildJobWithError(iter, childJob, msg);
    				continue;
    			}
    			ExposeHidePathsData data = (ExposeHidePathsData) childJob.getActionItem(); 

    			short[] lunNums = data.getsLunNums();
    			// Each LUN other than -1 yields one deletion; luVals are not consulted when
    			// hiding.
    			if (lunNums != null) for (short lunNum : lunNums) {
                    if (lunNum != -1) {
                       int  retVal = PortandHostGroupInfo.deleteLUPath(methodList, rmiObj, data.getPortNum(), data.getHostGrp(), lunNum);
                       if (retVal != 0) throw new WBEMException("Unable to delete LUPath");
                       ((ExposeHidePaths)childJob).setLuNums(lunNum);
                    }
    			}
    			// delete WWN
    			if (data.getInitiatorPorts() != null){
    				int  retVal = PortandHostGroupInfo.deleteWWN(methodList, rmiObj, data.getPortNum(), data.getHostGrp(), data.getInitiatorPorts());
    				if (retVal != 0) throw new WBEMException("Unable to create deleteWWN object");
    				}
    			// delete the host group
    			if ( data.getFCPort()!= null){
    				int  retVal = PortandHostGroupInfo.deleteHostGroup(methodList,rmiMapping , data.portNum, data.getHostGrp(), mLogger);
    				if (retVal != 0) throw new WBEMException("Unable to delete new host group");  
    			}
    			affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));

    		}
    		setAffectedElements(affectedElements);
    		return methodList;
    	} catch (RemoteException re) {
    			throw new  WBEMException(WBEMException.CIM_ERR_FAILED, re.toString(), null, re);
    		} catch (SANRmiException sre) {
    			throw new  WBEMException(WBEMException.CIM_ERR_FAILED, sre.getErrMsgEn(), null, sre);
    		} catch (WBEMException we) {
    			throw we;
    		} catch (Throwable t) {
    			throw new  WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
    		}
    	
    }

	/**
	 * Applies only when the builder produced at least one operation. With an empty list nothing is
	 * applied, but completion is still logged.
	 */
	@Override
	protected void executeJob(List<AbstractJobImpl> actionItems)
			throws WBEMException {
		this.setAbstractJobImpls(actionItems);
        this.createConcreteJobFromAbstractJobs();
		Queue<Object> sortedActions = new LinkedList<Object>();
		Queue<Object> methodList;
		if (exposePaths){
			methodList = createExposePathsMethodList();
		}
		else{
			methodList = createHidePathsMethodsList();
		}
		if (!methodList.isEmpty()) {
		    sortChildOperations(methodList);
	        Set<String> keys = sortedOperations.keySet();
	        for (String key : keys) {
	            List<Object> actions = sortedOperations.get(key);
	            sortedActions.addAll(actions);
	            mLogger.log(Level.INFO, "Key {0} contains {1} actions", new Object[]{key, actions.size()});
	        }
		setItemQueue(sortedActions);
		this.apply();
		}
		mLogger.log(Level.INFO,"CoalescedJob {0} done", this.getJob().getInstanceID());

	}
	 /**
	  * Buckets each operation into sortedOperations under its runtime class simple name, creating
	  * the bucket on first sight, so operations of one type keep their relative order.
	  */
	 private void sortChildOperations(Queue<Object> methodList) {
	        for (Object jobData : methodList) {
	            String clzName = jobData.getClass().getSimpleName();
	            List<Object> actions = sortedOperations.get(clzName);
	            if (actions == null) {
	                actions = new ArrayList<Object>();
	                sortedOperations.put(clzName, actions);
	            }
	            actions.add(jobData);
	        }
	    }

}
