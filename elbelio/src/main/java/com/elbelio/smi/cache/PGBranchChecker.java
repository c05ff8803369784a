/*
 * Detects changes in the PG branch of a device's version tree and applies them to the cache.
 * checkVersionDetails passes the all-PG nodes of the current and previous trees to
 * CompareAllPGBranch. When their versions differ, it queues one CacheCompareThread per PG slot on
 * ProcessTask, normal slots first and virtual slots after. Each worker compares one slot pair and
 * its LDEV children, recording fb4-keyed entries in six maps that every worker shares through
 * addAGorPG2Map. Once the wait counter is told processing is done, the maps become cache updates
 * and callbacks for PGs, VDEVs and external array groups.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.ExternalChassisArrayGroup;
import com.elbelio.smi.common.PGInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_BASICVerAllPG;
import lanvivan.common.Robj_interface_BASICVerLDEVInNormalPG;
import lanvivan.common.Robj_interface_BASICVerLDEVInVirtualPG;
import lanvivan.common.Robj_interface_BASICVerNormalPG;
import lanvivan.common.Robj_interface_BASICVerVirtualPG;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Declares no instance fields of its own, so each comparison pass allocates fresh result maps and
 * nothing carries over between passes.
 */
public class PGBranchChecker extends AbstractVersionChecker {

	/**
	 * Slots 0 to 2047 of the all-PG children are treated as normal PGs; every later slot up to the
	 * chosen total is treated as a virtual PG.
	 */
	private static final int MAX_NORMAL_PGS = 2048;
	/**
	 * Default total slot count, also kept when the vendor lookup throws; with it, 65279 - 2048 =
	 * 63231 virtual workers are queued after the normal ones.
	 */
	private static final int MAX_R700_PGS = 65279;
	/**
	 * Total used when the device's mapping matches the type tested in CompareAllPGBranch, giving
	 * 16128 - 2048 = 14080 virtual workers.
	 */
	private static final int MAX_HM700_PGS = 16128;

	/**
	 * Compares one slot pair. Which constructor is used decides whether the normal or the virtual
	 * pair is set, and the six result maps are the same instances for every worker of one pass.
	 */
	private class CacheCompareThread implements Task {

		private final Robj_interface_BASICVerNormalPG currentNormal, previousNormal;
		private final Robj_interface_BASICVerVirtualPG currentVirtual, previousVirtual;
		/**
		 * Keys are fb4 values; the lists hold raw PG numbers for the PG maps.
		 */
		private final HashMap<Integer, List<Integer>> addedPGs;
		private final HashMap<Integer, List<Integer>> removedPGs;
		private final HashMap<Integer, List<Integer>> modifiedPGs;
		/**
		 * Shared counter sized to the total number of workers in the pass; each worker reports to
		 * it once.
		 */
		private final Wait4ProcessTasks task;
		/**
		 * The VDEV maps are also keyed by fb4 but hold array-group numbers computed by
		 * ChassisArrayGroup.makeArrayGroup.
		 */
		private final HashMap<Integer, List<Integer>> addedVDEVS;
		private final HashMap<Integer, List<Integer>> removedVDEVs;
		private final HashMap<Integer, List<Integer>> modifiedVDEVs;

		public CacheCompareThread(
			Wait4ProcessTasks task,
			Robj_interface_BASICVerNormalPG current,
			Robj_interface_BASICVerNormalPG previous,
			HashMap<Integer, List<Integer>> addedPGs,
			HashMap<Integer, List<Integer>> removedPGs,
			HashMap<Integer, List<Integer>> modifiedPGs,
			HashMap<Integer, List<Integer>> addedVDEVs,
			HashMap<Integer, List<Integer>> removedVDEVs,
			HashMap<Integer, List<Integer>> modifiedVDEVs)
		{
			// The virtual pair is passed as null so that doTask takes the normal branch.
			this(task, current, previous, null, null, addedPGs, removedPGs, modifiedPGs, addedVDEVs, removedVDEVs, modifiedVDEVs);
		}

		public CacheCompareThread(
				Wait4ProcessTasks task,
				Robj_interface_BASICVerVirtualPG current,
				Robj_interface_BASICVerVirtualPG previous,
				HashMap<Integer, List<Integer>> addedPGs,
				HashMap<Integer, List<Integer>> removedPGs,
				HashMap<Integer, List<Integer>> modifiedPGs,
				HashMap<Integer, List<Integer>> addedVDEVs,
				HashMap<Integer, List<Integer>> removedVDEVs,
				HashMap<Integer, List<Integer>> modifiedVDEVs)
		{
			// The normal pair is null here; because doTask tests the normal pair first, this is
			// what routes the worker to the virtual comparison.
			this(task, null, null, current, previous,  addedPGs, removedPGs, modifiedPGs, addedVDEVs, removedVDEVs, modifiedVDEVs);
		}

		private CacheCompareThread(
				Wait4ProcessTasks task,
				Robj_interface_BASICVerNormalPG currentNormal,
				Robj_interface_BASICVerNormalPG previousNormal,
				Robj_interface_BASICVerVirtualPG currentVirtual,
				Robj_interface_BASICVerVirtualPG previousVirtual,
				HashMap<Integer, List<Integer>> addedPGs,
				HashMap<Integer, List<Integer>> removedPGs,
				HashMap<Integer, List<Integer>> modifiedPGs,
				HashMap<Integer, List<Integer>> addedVDEVs,
				HashMap<Integer, List<Integer>> removedVDEVs,
				HashMap<Integer, List<Integer>> modifiedVDEVs)
		{
			this.currentNormal=currentNormal;
			this.currentVirtual=currentVirtual;
			this.previousNormal=previousNormal;
			this.previousVirtual=previousVirtual;
			this.addedPGs = addedPGs;
			this.removedPGs = removedPGs;
			this.modifiedPGs = modifiedPGs;
			this.addedVDEVS = addedVDEVs;
			this.removedVDEVs = removedVDEVs;
			this.modifiedVDEVs = modifiedVDEVs;
			this.task = task;
		}

		@Override
		public void doTask() {
			// Log the root cause of any failure and always report the task as processed.
			try {
				// A slot where all four references are null matches neither branch, so nothing is
				// recorded for it.
				if(null != currentNormal || null != previousNormal) {
					CompareNormalPG(currentNormal, previousNormal, addedPGs, removedPGs, modifiedPGs, addedVDEVS, removedVDEVs, modifiedVDEVs);
				}
				else if(null != currentVirtual || null != previousVirtual) {
					CompareVirtualPG(currentVirtual, previousVirtual, addedPGs, removedPGs, modifiedPGs, addedVDEVS, removedVDEVs, modifiedVDEVs);
				}
			}
			catch(Throwable e) {
				// Walks to the innermost cause: for A caused by B caused by C, only C is logged.
				Throwable t = e;
				while(null != t.getCause()) {
					t = t.getCause();
				}
				mLogger.log(Level.SEVERE, "Exception comparing PGs", t);
			}
			finally {
				// Runs even after a failure, so the processed count always matches the number of
				// workers submitted.
				task.taskProcessed();
			}
		}
	}

	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

	/**
	 * @param serialNum the serial number of the device.
	 */
	protected PGBranchChecker(String serialNum) {
		super(serialNum);

		// Constructing an instance registers it with CacheUpdater under the BASIC version id.
		CacheUpdater.registerVersionChecker( CacheUpdater.ConfVerID.BASIC, this);
	}

	/**
	 * Get-or-create runs under the map's lock, so two workers with the same fb4 end up appending
	 * to one list. The append itself locks only that list. With computeAG set, the value stored is
	 * makeArrayGroup(fb4, pg, 1), and a negative result is dropped. The list has already been
	 * created by then, so the fb4 key can remain with an empty list and the map no longer reports
	 * isEmpty.
	 */
	private void addAGorPG2Map(AbstractMap<Integer, List<Integer>> map2Add2,
							   int fb4, int pg, boolean computeAG)
	{
		List<Integer> list;
		synchronized(map2Add2)
		{
			list = map2Add2.get(fb4);
			if(null == list) {
				list = new ArrayList<Integer>();
				map2Add2.put(fb4, list);
			}
		}

		// The -1 only matters when computeAG is true and makeArrayGroup is not reached; otherwise
		// pg is stored.
		int ag = -1;
		if(computeAG) {
			ag = ChassisArrayGroup.makeArrayGroup(fb4, pg, 1);
		}

		if(!computeAG || ag >= 0)
		{
			synchronized(list)
			{
				list.add(computeAG ? ag : pg);
			}
		}
	}

	@Override
	public void checkVersionDetails( Robj_interface_VerLeaf[] currentChildren,
			                         Robj_interface_VerLeaf[] prevChildren)
	{
		// Index 1 of both child arrays is taken to be the all-PG node; any other type there fails
		// the cast with ClassCastException.
		CompareAllPGBranch((Robj_interface_BASICVerAllPG)currentChildren[1], (Robj_interface_BASICVerAllPG)prevChildren[1]);
	}

	private void CompareAllPGBranch(Robj_interface_BASICVerAllPG current, Robj_interface_BASICVerAllPG prior)
	{
		// A difference in either version triggers a full pass over every slot; when both match,
		// the method does nothing.
		if(current.getNVer() != prior.getNVer() || current.getNSummaryVer() != prior.getNSummaryVer() ) {
			mLogger.info("Detected change in ALL PG version");
			HashMap<Integer, List<Integer>> addedPGs = new HashMap<Integer, List<Integer>>();
			HashMap<Integer, List<Integer>> removedPGs = new HashMap<Integer, List<Integer>>();
			HashMap<Integer, List<Integer>> modifiedPGs = new HashMap<Integer, List<Integer>>();
			HashMap<Integer, List<Integer>> addedVDEVs = new HashMap<Integer, List<Integer>>();
			HashMap<Integer, List<Integer>> removedVDEVs = new HashMap<Integer, List<Integer>>();
			HashMap<Integer, List<Integer>> modifiedVDEVs = new HashMap<Integer, List<Integer>>();

			Robj_interface_VerLeaf[] currentPGs = current.getObjChildren();
			Robj_interface_VerLeaf[] priorPGs = prior.getObjChildren();

			int max_pgs = MAX_R700_PGS;
			// The lookup only narrows the total; any WBEMException leaves the default in place and
			// the pass still runs.
			try {
				if(RMIObjectMapping.VendorAndType.HITACHI_HM700 ==
				   RMIObjectMapping.getRMIObjectMapping(getSerialNumber()).getVendorAndType())
				{
					max_pgs = MAX_HM700_PGS;
				}
			}
			catch(WBEMException we) {
				Throwable t = we.getCause();
				if(null == t) {
					t = we;
				}
				mLogger.log(Level.SEVERE, "Error determining max number of PGs", t);
			}

			// One count per worker: 2048 normal plus (max_pgs - 2048) virtual equals max_pgs, for
			// example 16128 in total for the smaller limit.
			Wait4ProcessTasks task = new Wait4ProcessTasks(max_pgs);

			// Slots are indexed directly, so both child arrays must hold at least max_pgs entries,
			// and each slot must cast to the type its range expects.
			for(short x = 0; x < MAX_NORMAL_PGS; ++x) {
				CacheCompareThread worker = new CacheCompareThread(task,
						(Robj_interface_BASICVerNormalPG)currentPGs[x], (Robj_interface_BASICVerNormalPG)priorPGs[x],
						addedPGs, removedPGs, modifiedPGs, addedVDEVs, removedVDEVs, modifiedVDEVs);
				ProcessTask.addTask(worker);
			}

			for(int x = MAX_NORMAL_PGS; x < max_pgs; ++x) {
				CacheCompareThread worker = new CacheCompareThread(task, (Robj_interface_BASICVerVirtualPG)currentPGs[x],
						(Robj_interface_BASICVerVirtualPG)priorPGs[x], addedPGs, removedPGs, modifiedPGs,
						addedVDEVs, removedVDEVs, modifiedVDEVs);
				ProcessTask.addTask(worker);
			}

			if(mLogger.isLoggable(Level.FINE)) {
				mLogger.fine("Waiting for compare threads to complete");
			}
			// Once this returns, the six maps are read below without locks; the log messages
			// around the call mark it as the point where workers are waited for.
			task.processingDone();

			if(mLogger.isLoggable(Level.INFO)) {
				mLogger.fine("Compare threads have completed");
			}

			// PG maps are processed before VDEV maps, each in the order modified, removed, added;
			// the external groups of modified and added PGs come last, as they read their size from
			// the VDEVs.
			// The PG steps do not catch exceptions, so a failure there ends this method and skips
			// every later step. The VDEV steps log their exceptions and continue.
			if(null != modifiedPGs && !modifiedPGs.isEmpty()) {
				processModifiedPG(modifiedPGs);
			}

			if(null != removedPGs && !removedPGs.isEmpty()) {
				processRemovedPG(removedPGs);
			}

			if(null != addedPGs && !addedPGs.isEmpty()) {
				processAddedPG(addedPGs);
			}

			if(null != modifiedVDEVs && !modifiedVDEVs.isEmpty()) {
				processModifiedVDEV(modifiedVDEVs);
			}

			if(null != removedVDEVs && !removedVDEVs.isEmpty()) {
				processRemovedVDEV(removedVDEVs);
			}

			if(null != addedVDEVs && !addedVDEVs.isEmpty() ) {
				processAddedVDEV(addedVDEVs);
			}

			if(null != modifiedPGs && !modifiedPGs.isEmpty()) {
				// The external groups are derived from the same fb4-to-PG map that was used for
				// the PG MODIFY step.
				ExternalChassisArrayGroup[] ecags = ExternalChassisArrayGroup.modifyECAGInCache(modifiedPGs, getSerialNumber());
				CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.ECAG, ecags);
			}

			if(null != addedPGs && !addedPGs.isEmpty()) {
				ExternalChassisArrayGroup[] ecags = ExternalChassisArrayGroup.addExternalCAGFromCache(addedPGs, getSerialNumber());
				CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.ECAG, ecags);
			}

			mLogger.info("Done with ALL PG version");
		}
	}

	/**
	 * When one side's LDEV array is missing entirely, a single array-group entry is recorded as
	 * added or removed. When both are present, slots are compared one by one, and each differing
	 * slot appends the same array group again. For example, two slots that appear and one whose
	 * version changed put the group twice into addedVDEVS and once into modifiedVDEVs. Both arrays
	 * null, as for an unchanged PG, records nothing, and pgIndex is never read.
	 */
	private void compareLDEVInNormalPG(Robj_interface_RJiPGIndex pgIndex,
									   Robj_interface_BASICVerLDEVInNormalPG[] currentLDEVPG,
									   Robj_interface_BASICVerLDEVInNormalPG[] priorLDEVPG,
									   HashMap<Integer, List<Integer>> addedVDEVS,
									   HashMap<Integer, List<Integer>> removedVDEVs,
									   HashMap<Integer, List<Integer>> modifiedVDEVs)
	{
		mLogger.fine("currentLDEVPG: " + currentLDEVPG  + ", priorLDEVPG: " + priorLDEVPG);
		if(currentLDEVPG != null || priorLDEVPG != null) {

			if(currentLDEVPG == null && priorLDEVPG != null) {

				addAGorPG2Map(removedVDEVs, pgIndex.getIFB4(), pgIndex.getIPG(), true);
			}
			else if(currentLDEVPG != null && priorLDEVPG == null) {

				addAGorPG2Map(addedVDEVS, pgIndex.getIFB4(), pgIndex.getIPG(), true);

			}
			else if(currentLDEVPG != null && priorLDEVPG != null)
			{
				// The bound comes from the current array, and the prior array is read at the same
				// index.
				for(int index = 0; index < currentLDEVPG.length; ++index)
				{
					mLogger.severe("currentLDEVPG["+index+"] == " + (null == currentLDEVPG[index] ? "null" :                                                                                                                         currentLDEVPG[index].getNVer()) + ", priorLDEVPG["+index+"] == " + (null == priorLDEVPG[index] ? "null" : priorLDEVPG[index].getNVer()));
					if(currentLDEVPG[index] != null || priorLDEVPG[index] != null) {
						if(currentLDEVPG[index] == null && priorLDEVPG[index] != null) {
							addAGorPG2Map(removedVDEVs, pgIndex.getIFB4(), pgIndex.getIPG(), true);
						}
						else if(currentLDEVPG[index] != null && priorLDEVPG[index] == null) {
							addAGorPG2Map(addedVDEVS, pgIndex.getIFB4(), pgIndex.getIPG(), true);
						}
						else if(currentLDEVPG[index].getNVer() !=
								priorLDEVPG[index].getNVer())
						{
							addAGorPG2Map(modifiedVDEVs, pgIndex.getIFB4(), pgIndex.getIPG(), true);
						}
					}
				}
			}
		}
	}

	/**
	 * Same classification as compareLDEVInNormalPG, for the virtual-PG LDEV types and without the
	 * per-slot logging.
	 */
	private void compareLDEVInVirtualPG(Robj_interface_RJiPGIndex pgIndex,
										Robj_interface_BASICVerLDEVInVirtualPG[] currentLDEVPG,
										Robj_interface_BASICVerLDEVInVirtualPG[] priorLDEVPG,
										HashMap<Integer, List<Integer>> addedVDEVs,
										HashMap<Integer, List<Integer>> removedVDEVs,
										HashMap<Integer, List<Integer>> modifiedVDEVs)
	{
		if(currentLDEVPG != null || priorLDEVPG != null)
		{
			if(currentLDEVPG == null && priorLDEVPG != null) {
				addAGorPG2Map(removedVDEVs, pgIndex.getIFB4(), pgIndex.getIPG(), true);
			}
			else if(currentLDEVPG != null && priorLDEVPG == null) {
				addAGorPG2Map(addedVDEVs, pgIndex.getIFB4(), pgIndex.getIPG(), true);
			}
			else if(currentLDEVPG != null && priorLDEVPG != null)
			{
				for(int index = 0; index < currentLDEVPG.length; ++index)
				{
					if(currentLDEVPG[index] != null || priorLDEVPG[index] != null) {
						if(currentLDEVPG[index] == null && priorLDEVPG[index] != null) {
							addAGorPG2Map(removedVDEVs, pgIndex.getIFB4(), pgIndex.getIPG(), true);
						}
						else if(currentLDEVPG[index] != null && priorLDEVPG[index] == null) {
							addAGorPG2Map(addedVDEVs, pgIndex.getIFB4(), pgIndex.getIPG(), true);
						}
						else if(currentLDEVPG[index].getNVer() !=
								priorLDEVPG[index].getNVer())
						{
							addAGorPG2Map(modifiedVDEVs, pgIndex.getIFB4(), pgIndex.getIPG(), true);
						}
					}
				}
			}
		}
	}

	/**
	 * Classifies one normal slot as removed, added or modified, recording the raw PG number
	 * (computeAG false). It then passes the matching LDEV arrays on so that VDEV changes are
	 * recorded as array groups. The index comes from whichever side is present, or from the
	 * current side on a modify.
	 */
	private void CompareNormalPG(Robj_interface_BASICVerNormalPG currentPGVer,
								 Robj_interface_BASICVerNormalPG priorPGVer,
								 HashMap<Integer, List<Integer>> addedPGs,
								 HashMap<Integer, List<Integer>> removedPGs,
								 HashMap<Integer, List<Integer>> modifiedPGs,
								 HashMap<Integer, List<Integer>> addedVDEVS,
								 HashMap<Integer, List<Integer>> removedVDEVs,
								 HashMap<Integer, List<Integer>> modifiedVDEVs)
	{
		Robj_interface_RJiPGIndex pgIndex = null;
		Robj_interface_BASICVerLDEVInNormalPG[] currentLDEVPG = null, priorLDEVPG = null;

		// An empty slot on both sides needs no LDEV comparison either.
		if(currentPGVer == null && priorPGVer == null) {
			return;
		}
		else if(currentPGVer == null && priorPGVer != null)
		{
			mLogger.info("Detected removal in Normal PG version");
			pgIndex = priorPGVer.getIndex();
			priorLDEVPG = (Robj_interface_BASICVerLDEVInNormalPG[]) priorPGVer.getObjChildren();
			addAGorPG2Map(removedPGs, pgIndex.getIFB4(), pgIndex.getIPG(), false);
		}
		else if(currentPGVer != null && priorPGVer == null)
		{
			mLogger.info("Detected addition in Normal PG version");
			pgIndex = currentPGVer.getIndex();
			currentLDEVPG = (Robj_interface_BASICVerLDEVInNormalPG[]) currentPGVer.getObjChildren();
			addAGorPG2Map(addedPGs, pgIndex.getIFB4(), pgIndex.getIPG(), false);
		}
		else if(currentPGVer.getNVer() != priorPGVer.getNVer() || currentPGVer.getNSummaryVer() != priorPGVer.getNSummaryVer()) {
			mLogger.info("Detected modify in Normal PG version");
			pgIndex = currentPGVer.getIndex();
			currentLDEVPG = (Robj_interface_BASICVerLDEVInNormalPG[]) currentPGVer.getObjChildren();
			priorLDEVPG = (Robj_interface_BASICVerLDEVInNormalPG[]) priorPGVer.getObjChildren();
			addAGorPG2Map(modifiedPGs, pgIndex.getIFB4(), pgIndex.getIPG(), false);
		}
		// After a removal only the prior array is set, so the LDEV step records a removed VDEV
		// entry for the same PG; after an addition only the current array is set, so it records an
		// added one.
		compareLDEVInNormalPG(pgIndex, currentLDEVPG, priorLDEVPG, addedVDEVS, removedVDEVs, modifiedVDEVs);
	}


	/**
	 * Mirrors CompareNormalPG for virtual slots, with the same four cases and the same null
	 * handling before the LDEV comparison.
	 */
	private void CompareVirtualPG( Robj_interface_BASICVerVirtualPG currentPGVer,
								   Robj_interface_BASICVerVirtualPG priorPGVer,
								   HashMap<Integer, List<Integer>> added,
								   HashMap<Integer, List<Integer>> removed,
								   HashMap<Integer, List<Integer>> modified,
								   HashMap<Integer, List<Integer>> addedVDEVs,
								   HashMap<Integer, List<Integer>> removedVDEVs,
								   HashMap<Integer, List<Integer>> modifiedVDEVs)
	{
		Robj_interface_RJiPGIndex pgIndex = null;
		Robj_interface_BASICVerLDEVInVirtualPG[] currentLDEVPG = null, priorLDEVPG = null;

		if(currentPGVer == null && priorPGVer == null) {
			return;
		}
		else if(currentPGVer == null && priorPGVer != null)
		{
			mLogger.info("Detected removal in Virtual PG version");
			pgIndex = priorPGVer.getIndex();
			priorLDEVPG = (Robj_interface_BASICVerLDEVInVirtualPG[]) priorPGVer.getObjChildren();
			addAGorPG2Map(removed, pgIndex.getIFB4(), pgIndex.getIPG(), false);
		}
		else if(currentPGVer != null && priorPGVer == null)
		{
			mLogger.info("Detected addition in Virtual PG version");
			pgIndex = currentPGVer.getIndex();
			currentLDEVPG = (Robj_interface_BASICVerLDEVInVirtualPG[]) currentPGVer.getObjChildren();
			addAGorPG2Map(added, pgIndex.getIFB4(), pgIndex.getIPG(), false);
		}
		else if(currentPGVer.getNVer() != priorPGVer.getNVer() || currentPGVer.getNSummaryVer() != priorPGVer.getNSummaryVer() )
		{
			mLogger.info("Detected modify in Virtual PG version");
			pgIndex = currentPGVer.getIndex();
			currentLDEVPG = (Robj_interface_BASICVerLDEVInVirtualPG[]) currentPGVer.getObjChildren();
			priorLDEVPG = (Robj_interface_BASICVerLDEVInVirtualPG[]) priorPGVer.getObjChildren();
			addAGorPG2Map(modified, pgIndex.getIFB4(), pgIndex.getIPG(), false);
		}
		compareLDEVInVirtualPG(pgIndex, currentLDEVPG, priorLDEVPG, addedVDEVs, removedVDEVs, modifiedVDEVs);
	}


    /**
     * The PG cache update, followed by its ADD callback; the external chassis array groups of the
     * same map are added after the VDEVs.
     */
    private void processAddedPG(HashMap<Integer, List<Integer>> added)
	{
		PGInfo[] pgInfos = PGInfo.addPGInfoToCache(added, getSerialNumber());

		CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.PG, pgInfos);
		pgInfos = null;
	}

	/**
	 * Builds cache entries from the array-group numbers, then sends the ADD callback for VDEVs
	 * with exactly those entries; if the cache step throws, no callback is sent.
	 */
	private void processAddedVDEV(AbstractMap<Integer, List<Integer>> added)
	{
		try {
			ChassisArrayGroup[] cags = ChassisArrayGroup.addCAGToCache(added, getSerialNumber());
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.VDEV,
									cags);
		}
		catch(Exception e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying add CAG to cache.", e);
		}
	}


	/**
	 * The PG cache update, followed by its MODIFY callback; the external chassis array groups of the
	 * same map are modified after the VDEVs.
	 */
	private void processModifiedPG(HashMap<Integer, List<Integer>> modified)
	{
		PGInfo[] pgInfos = PGInfo.modifyPGInfoInCache(modified, getSerialNumber());

		CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.PG, pgInfos);
	}

	/**
	 * If modifyCAGInCache throws, the MODIFY callback for VDEVs is skipped for the whole map.
	 */
	private void processModifiedVDEV(AbstractMap<Integer, List<Integer>> modified)
	{
		try {
			ChassisArrayGroup[] cags = ChassisArrayGroup.modifyCAGInCache(modified, getSerialNumber());
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.VDEV, cags);
		}
		catch(Exception e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying modify CAG from cache.", e);
		}
	}


	/**
	 * Unlike add and modify, external array groups are removed here, straight after the PG DELETE
	 * callback and before any VDEV step, using the same fb4-to-PG map. An exception from the PG
	 * step also prevents the external removal.
	 */
	private void processRemovedPG(HashMap<Integer, List<Integer>> removed)
	{
		PGInfo[] pgInfos = PGInfo.removePGInfoFromCache(removed, getSerialNumber());

		CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.PG, pgInfos);

		ExternalChassisArrayGroup[] ecags = ExternalChassisArrayGroup.removeExternalCAGFromCache(removed, getSerialNumber());
		CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.ECAG, ecags);
	}

	/**
	 * If removeCAGFromCache throws, the DELETE callback for VDEVs is not sent.
	 */
	private void processRemovedVDEV(AbstractMap<Integer, List<Integer>> removed)
	{
		try {
			ChassisArrayGroup[] cags = ChassisArrayGroup.removeCAGFromCache(removed, getSerialNumber());
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.VDEV,
									cags);
		}
		catch(Exception e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying modify CAG in cache.", e);
		}
	}

}
