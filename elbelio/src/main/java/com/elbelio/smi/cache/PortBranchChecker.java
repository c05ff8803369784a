/*
 * Finds FCPort entries added, removed or changed between two readings of a device's basic version
 * tree and pushes each group into the cache with a matching callback. checkVersionDetails reads
 * the AllPort node and CompareAllPortBranch compares its versions. ComparePorts then classifies
 * each port index before the process methods run in the order modify, remove, add. An instance
 * registers under the BASIC id when built.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ProviderConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_BASICVerAllPort;
import lanvivan.common.Robj_interface_BASICVerPort;
import lanvivan.common.Robj_interface_VerLeaf;

public class PortBranchChecker extends AbstractVersionChecker {

	
	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

	protected PortBranchChecker(String serialNum) {
		super(serialNum);
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
	}


	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
			Robj_interface_VerLeaf[] prevChildren) {

		
		// The AllPort node is the child at index 2 of each reading, so both arrays need at least
		// three entries.
		CompareAllPortBranch((Robj_interface_BASICVerAllPort)currentChildren[2]
		                       		  ,(Robj_interface_BASICVerAllPort)prevChildren[2]);

	}
	
	private void CompareAllPortBranch(Robj_interface_BASICVerAllPort current,
			Robj_interface_BASICVerAllPort prior) {
		
		// Nothing to compare unless both readings have the AllPort node.
		if(current == null || prior == null)
			return;
		
		if(current.getNVer() != prior.getNVer() || current.getNSummaryVer() != prior.getNSummaryVer()) {
			mLogger.info("Detected change in ALL Port version");
			
			ComparePorts((Robj_interface_BASICVerPort[])current.getObjChildren(),
					(Robj_interface_BASICVerPort[])prior.getObjChildren());

		}
		
	}
	
	/**
	 * Walks port indexes up to the length of the current array and reads prior at the same index,
	 * so prior must be at least as long. Example: index 3 null now and non-null before goes to
	 * removed; index 4 non-null in both with versions 4 and 5 goes to modified.
	 */
	private void ComparePorts(Robj_interface_BASICVerPort[] current,
			Robj_interface_BASICVerPort[] prior) {
		
		List<Short> added = new ArrayList<Short>();
		List<Short> modified = new ArrayList<Short>();
		List<Short> removed = new ArrayList<Short>();
		
		for(short index = 0; index < current.length; index++) {
			
			if(current[index] == null && prior[index] == null)
				continue;
			
			if(current[index] == null && prior[index] != null) {
				removed.add(index);
				continue;
			}
			
			if(current[index] != null && prior[index] == null) {
				added.add(index);
				continue;
			}
					
			if(current[index].getNVer() != prior[index].getNVer())
				modified.add(index);
			
			
		}
		
		
		// Modified ports are processed first, then removed, then added; the lists are local, so
		// nothing needs clearing afterward.
		if(modified != null && !modified.isEmpty()) {
			processModifiedPort(modified);
		}
		
		if((removed != null & !removed.isEmpty())) {
			processRemovedPort(removed);
		}
		
		if(added != null && !added.isEmpty()) {
			processAddedPort(added);
		}
		
	}
	private void processAddedPort(List<Short> added) {
		// Any Throwable from the cache update or callback is logged and dropped, so a failure here
		// does not reach the caller.
		try {
			FCPort[] ports = FCPort.addFCPortToCache(added, this.getSerialNumber());

			CacheUpdater.doCallback(this.getSerialNumber(), 
					CacheUpdateType.ADD, CacheUpdater.CallBackType.PORT, ports);
			

			
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Exception occurred trying to add FCPort to cache.", t);
		} 

		
		
	}
	
	private void processModifiedPort(List<Short> modified) {
		
		
		try {
			FCPort[] ports = FCPort.modifyFCportInCache(modified, this.getSerialNumber());
			CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.MODIFY,
					CacheUpdater.CallBackType.PORT, ports);
		} catch (Throwable e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying modify FCPort in cache.", e);

		} 
		
	}
	
	private void processRemovedPort(List<Short> removed) {
		// Only WBEMException is caught here, unlike the add and modify paths; any other exception
		// leaves ComparePorts and skips processAddedPort.
		try {
			FCPort[] ports  = FCPort.removeFCPortFromCache(removed, this.getSerialNumber());
			CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE,
					CacheUpdater.CallBackType.PORT, ports);
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying remove FCPort from cache.", e);

		}
		
		
	}
	

}
