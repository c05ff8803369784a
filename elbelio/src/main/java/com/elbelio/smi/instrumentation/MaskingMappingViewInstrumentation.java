/*
 * Serves a CIM association class that ties three objects together: a host's storage hardware ID
 * (one host WWN), a storage volume (a device number) and a SCSI protocol endpoint (a Fibre Channel
 * port). Full enumeration, reference walks and association walks each fetch port and host group
 * records or LU paths from the managed device, then queue one WorkerThread per record on the
 * shared task pool. Each worker writes object paths, instances or references into the caller's
 * CustomCloseableIterator. On failure a worker records the exception there and tells its sibling
 * tasks to stop. Single lookups go through getInstance, which checks all three references and
 * rebuilds the entry from the matching LU path.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class MaskingMappingViewInstrumentation extends BaseAssocInstrumentation
{
	/**
	 * Names the class of the source object in an association walk, so that workers leave that
	 * class out of their results and the source is never returned to itself.
	 */
	enum ExcludeFromAssocOp
	{
		StorageHardwareID,
		StorageVolume,
		ProtocolEndPoint
	}
	/**
	 * One unit of parallel work, bound either to a single port and host group record or to a
	 * single device number and LU path; doTask picks the branch from whichever of pghi or dn is
	 * set, and isAssocOp decides whether matching LU paths yield whole view entries or only the
	 * objects on the far side of the association.
	 */
	private class WorkerThread implements Task
	{
		/**
		 * Shared by all workers queued for one request; it carries the stop flag and the count of
		 * processed tasks.
		 */
		private final Wait4ProcessTasks theTask;
		/**
		 * Destination for results, shared with sibling workers; its isDone state is checked before
		 * and during work so a finished or failed request stops early.
		 */
		private final CustomCloseableIterator<?> theIter;
		private final CIMObjectPath op;
		/**
		 * When true, object paths are written instead of full instances.
		 */
		private final boolean objectPath;
		private final String[] propertyList;
		private final boolean localOnly;
		private final boolean includeClassOrigin;
		/**
		 * Set only through the private constructor, as enumerate does; when present, results go
		 * through refInfo.addReference instead of straight into the iterator, and this takes
		 * priority over objectPath.
		 */
		private final ReferenceInfo refInfo;
		private PortandHostGroupInfo pghi;
		private DeviceNumber dn;
		private FCPort port;
		private LUPathObject luPath;
		/**
		 * When set, only this host WWN among the host group's WWNs produces an entry; null lets
		 * every WWN through.
		 */
		private String hostWWN2Match;
		private String filterQueryLang;
		private String filterQuery;
		private String resultRole;
		private boolean continueOnError;
		/**
		 * False for view enumeration and reference walks, true for association walks; it selects
		 * processAssocLUPath over processLUPath.
		 */
		private boolean isAssocOp;
		/**
		 * Set once the hardware ID and endpoint references of the host group have been emitted,
		 * so further LU paths in the same host group add only their volumes.
		 */
		private boolean hostGroupRefsAdded;
		/**
		 * Set together with isAssocOp; the reference of this class is skipped in association
		 * output.
		 */
		ExcludeFromAssocOp exclude;
		
		/**
		 * Reference walk from a protocol endpoint: the given port is reused for every LU path
		 * instead of being looked up again.
		 */
		public WorkerThread(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean includeClassOrigin,
				boolean localOnly, String[] propertyList, PortandHostGroupInfo phgi, FCPort port, Wait4ProcessTasks task,
				boolean isObjectPath)
		{
			this(iter, objectName, includeClassOrigin, localOnly, propertyList, (ReferenceInfo)null, phgi, task, isObjectPath);
			this.port = port;
		}
		
		/**
		 * Reference walk from a hardware ID: hostWWN restricts output to that one WWN.
		 */
		public WorkerThread(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean includeClassOrigin,
				boolean localOnly, String[] propertyList, PortandHostGroupInfo phgi, String hostWWN, Wait4ProcessTasks task,
				boolean isObjectPath)
		{
			this(iter, objectName, includeClassOrigin, localOnly, propertyList, (ReferenceInfo)null, phgi, task, isObjectPath);
			this.hostWWN2Match = hostWWN;
		}
		
		/**
		 * Worker keyed by a volume's device number and one of its LU paths; doTask routes it
		 * through doByDN because pghi stays null.
		 */
		public WorkerThread(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean includeClassOrigin,
				boolean localOnly, String[] propertyList, DeviceNumber dn, LUPathObject luPath,
				ExcludeFromAssocOp excluded, Wait4ProcessTasks task,
				boolean isObjectPath)
		{
			this(iter, objectName, includeClassOrigin, localOnly, propertyList, (ReferenceInfo)null, (PortandHostGroupInfo)null, task, isObjectPath);
			this.dn = dn;
			this.luPath = luPath;
			// A null exclusion means a reference walk, so isAssocOp stays false; any exclusion
			// turns the worker into an association worker.
			if (excluded != null)
			{
				exclude = excluded;
				isAssocOp = true;
			}
		}
		
		/**
		 * Base constructor that every other one chains to; it clears all optional fields so each
		 * entry point sets only what it needs. enumerate calls it directly to pass refInfo.
		 */
		private WorkerThread(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean includeClassOrigin,
				boolean localOnly, String[] propertyList, ReferenceInfo refInfo, PortandHostGroupInfo pghi, Wait4ProcessTasks task,
				boolean isObjectPath)
		{
			theIter = iter;
			objectPath = isObjectPath;
			op = objectName;
			this.localOnly = localOnly;
			this.includeClassOrigin = includeClassOrigin;
			this.propertyList = propertyList;
			this.refInfo = refInfo;
			this.pghi = pghi;
			this.theTask = task;
			dn = null;
			port = null;
			hostWWN2Match = null;
			filterQueryLang = null;
			filterQuery = null;
			resultRole = null;
			isAssocOp = false;
			exclude = null;
		}
		
		/**
		 * Association walk from a storage volume: adds result role and filter settings to the
		 * device number constructor, whose non-null exclusion already sets isAssocOp.
		 */
		public WorkerThread(CustomCloseableIterator<?> iter, CIMObjectPath opStorageVol, boolean includeClassOrigin,
				boolean localOnly, String[] propertyList, String resultRole, String filterQueryLanguage, String filterQuery,
				DeviceNumber dn, LUPathObject luPath,
				ExcludeFromAssocOp exclude, Wait4ProcessTasks task, boolean isObjectPath)
		{
			this(iter, opStorageVol, includeClassOrigin, localOnly, propertyList, dn, luPath, exclude, task, isObjectPath);
			this.filterQueryLang = filterQueryLanguage;
			this.filterQuery = filterQuery;
			this.resultRole = resultRole;
		}
		
		/**
		 * Association walk from a hardware ID or protocol endpoint: one host group record per
		 * worker, with localOnly forced to false and isAssocOp forced to true.
		 */
		public WorkerThread(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean includeClassOrigin, String[] propertyList,
				PortandHostGroupInfo pghi, String resultRole, String filterQueryLanguage,
				String filterQuery, ExcludeFromAssocOp excluded, boolean continueOnError, Wait4ProcessTasks task, boolean isObjectPath)
		{
			this(iter, objectName, includeClassOrigin, false, propertyList, (ReferenceInfo)null, pghi, task, isObjectPath);
			this.resultRole = resultRole;
			this.filterQueryLang = filterQueryLanguage;
			this.filterQuery = filterQuery;
			this.continueOnError = continueOnError;
			this.isAssocOp = true;
			this.exclude = excluded;
		}
		
		/**
		 * Fetches the port and host group records for the LU path's port and runs the same LU path
		 * against each record; the per-path methods then drop records whose host group ID differs
		 * from the LU path's.
		 */
		private void doByDN() throws WBEMException, Exception
		{
			CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
			// The device is found by the volume's serial number.
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
			PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, device.getStorageSystemName(), null,
					String.valueOf(luPath.getSPort()), null, null, true, null, true);
			LinkedList<PortandHostGroupInfo> phgis = callback.getReturnValue();
			callback = null;
			
			// Each poll overwrites the pghi field, which the per-path methods read, so the field
			// always holds the current record and ends as null once the list is drained.
			while (null != (pghi = phgis.poll()))
			{
				if (!isAssocOp)
					processLUPath(luPath);
				else
					processAssocLUPath(luPath);
			}
		}
		
		/**
		 * Lists the LU paths defined on this record's port and host group and hands them to
		 * processLUPaths.
		 */
		private void doByPGHI() throws Exception
		{
			CommonClassAsList<LUPathObject> luPathCallback = new CommonClassAsList<LUPathObject>();
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(pghi.getSerialNumber());
			LUPathObject.getLUPaths(device.getRMIObject(), luPathCallback, pghi.getPortID(), pghi.getHostgroupID());
			LinkedList<LUPathObject> luPaths = luPathCallback.getReturnValue();
			luPathCallback = null;
			
			// A null list yields no output; doTask still counts the task as processed.
			if (null != luPaths)
				processLUPaths(luPaths);
		}
		
		/**
		 * Entry point run by the task pool. All work is skipped when a sibling has already asked
		 * to stop or the iterator is finished, so queued workers drain quickly after a failure.
		 */
		@Override
		public void doTask()
		{
			if (!theTask.shouldStop() && !theIter.isDone())
			{
				try
				{ 
					// At most one branch runs: a host group record takes priority over a device
					// number, and a worker with neither produces nothing.
					if (null != pghi)
						doByPGHI();
					else if(null != dn)
						doByDN();
				}
				catch (Throwable t)
				{
					// Any failure, checked or not, is wrapped as a WBEMException with
					// CIM_ERR_FAILED unless it already is one, so the iterator's consumer always
					// sees a CIM error.
					WBEMException we;
					if (t instanceof WBEMException)
						we = (WBEMException)t;
					else
						we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing view: " + t,
								(CIMObjectPath)null, t);
					// Recording the exception on the shared iterator and setting stop makes the
					// other workers of the same request quit at their next check.
					theIter.setException(we);
					theTask.setStop(true);
				}
				// Always count this task as processed, whether or not it failed
				finally
				{
					theTask.taskProcessed();
					// Once the tasks have been told to stop, finish the iterator
					if (theTask.shouldStop())
						theIter.done();
				}

			}
		}

		/**
		 * Association output for one LU path. The volume is emitted for every LU path that matches
		 * the host group, while hardware IDs (one per host WWN) and the endpoint are held back by
		 * hostGroupRefsAdded. Each part is also skipped when it is the excluded source class, or
		 * when resultRole names a different reference property.
		 */
		private void processAssocLUPath(LUPathObject luPath) throws Exception
		{
			// LU paths of other host groups on the same port contribute nothing.
			if (luPath.getSHostGrp() == pghi.getHostgroupID())
			{
				if (!hostGroupRefsAdded && exclude != ExcludeFromAssocOp.StorageHardwareID && (null == resultRole || resultRole.equalsIgnoreCase(
						MaskingMappingViewInstrumentation.this.getReference1PropertyName())))
				{
					String[] wwns = pghi.getHostWWNs();
					for (String wwn : wwns)
					{
						// Checked for each WWN so that a long WWN list stops promptly after a
						// failure elsewhere.
						if (theTask.shouldStop() || theIter.isDone())
							break;
						RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(luPath.getSerialNumber());

						if (objectPath)
							theIter.add(MaskingMappingViewInstrumentation.this.getReference1Instrumentation().generateObjectPath(op,
									device.getRMIObject(), wwn));
						else
							theIter.add(MaskingMappingViewInstrumentation.this.getReference1Instrumentation().generateInstance(op,
									false, includeClassOrigin, propertyList, device.getRMIObject(), wwn));
					}
				}
				
				if (exclude != ExcludeFromAssocOp.StorageVolume && (null == resultRole || resultRole.equalsIgnoreCase(
						MaskingMappingViewInstrumentation.this.getReference2PropertyName())))
				{
					DeviceNumber devNum = luPath.getDeviceNumber();
					
					if (objectPath)
						theIter.add(MaskingMappingViewInstrumentation.this.getReference2Instrumentation().generateObjectPath(op,
								devNum));
					else
						theIter.add(MaskingMappingViewInstrumentation.this.getReference2Instrumentation().generateInstance(op, 
								false, includeClassOrigin, propertyList, devNum));
				}
				
				if (!hostGroupRefsAdded && exclude != ExcludeFromAssocOp.ProtocolEndPoint && (null == resultRole || resultRole.equalsIgnoreCase(
												MaskingMappingViewInstrumentation.this.mReference3PropertyName)))
				{
					// The endpoint is the OPEN type port with the LU path's port number on the LU
					// path's own device.
					RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(luPath.getSerialNumber());

					FCPort fcPort = FCPort.find(luPath.getSPort(), FCPort.PortTypeRequested.OPEN, device
							.getRMIObject());
					
					if (objectPath)
						theIter.add(MaskingMappingViewInstrumentation.this.mReference3.generateObjectPath(op, 
								fcPort));
					else
						theIter.add(MaskingMappingViewInstrumentation.this.mReference3.generateInstance(
								op, false, includeClassOrigin, propertyList, fcPort));
				}
				// Set even when every part above was filtered out, so any later matching LU path
				// handled by this worker adds only its volume.
				hostGroupRefsAdded = true;
			}
		}
		
		/**
		 * View output for one LU path: one entry per host WWN of the current host group, each
		 * built from the port, the device number and that WWN. Example: a host group with WWNs A
		 * and B and a matching LU path gives two entries, or only one when hostWWN2Match is B.
		 */
		private void processLUPath(LUPathObject luPath) throws Exception
		{
			if (luPath.getSHostGrp() == pghi.getHostgroupID())
			{
				
				// A worker started from a volume uses its own dn; host group workers take the LU
				// path's device number.
				DeviceNumber devNum = dn == null ? luPath.getDeviceNumber() : dn;
				if (devNum != null)
				{
					RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(pghi.getSerialNumber());
					
					// A preset port from an endpoint walk is reused; otherwise the LU path's port
					// is looked up as an OPEN type port on the host group's device. A null device
					// number or port yields no entries.
					FCPort fcPort = port == null ? FCPort.find(luPath.getSPort(), FCPort.PortTypeRequested.OPEN, device
							.getRMIObject()) : port;
					if (fcPort != null)
					{
						String[] wwns = pghi.getHostWWNs();
						for (String wwn : wwns)
						{
							// Leaves mid-list when a sibling failed or the iterator was finished.
							if (theTask.shouldStop() || theIter.isDone())
							{
								return;
							}

							// compareTo returning zero means an exact, case-sensitive match of the
							// WWN strings.
							if (hostWWN2Match == null || hostWWN2Match.compareTo(wwn) == 0)
							{
								// Output priority is refInfo, then object path, then full
								// instance; the instance call also passes pghi and luPath, giving
								// the five arguments checkVarArgs requires.
								if (null != refInfo)
									refInfo.addReference(theIter, MaskingMappingViewInstrumentation.this.generateObjectPath(op, fcPort,
											devNum, wwn));
								else if (objectPath)
									theIter.add(MaskingMappingViewInstrumentation.this.generateObjectPath(op, fcPort,
											devNum, wwn));
								else
									theIter.add(MaskingMappingViewInstrumentation.this.generateInstance(op, localOnly,
											includeClassOrigin, propertyList, fcPort, devNum, wwn, pghi, luPath));
							}
						}
					}
				}
			}
		}
		
		/**
		 * Drains the list by polling, so the caller's list is empty afterward.
		 */
		private void processLUPaths(LinkedList<LUPathObject> luPaths) throws Exception
		{
			LUPathObject luPath;

			while (null != (luPath = luPaths.poll()))
			{
				if (!isAssocOp)
					processLUPath(luPath);
				else
					processAssocLUPath(luPath);
			}
		}
	}
	
	/**
	 * Third reference, kept in this class; the first two are held by the superclass through the
	 * constructor call below and read back with its getReference1 and getReference2 accessors.
	 */
	private final String mReference3PropertyName = "ProtocolEndpoint";
	private final String mReference3ClassName = "HITACHI_SCSIProtocolEndpoint";
	private final BaseInstrumentation mReference3;
	/**
	 * Registers the hardware ID as reference 1 and the storage volume as reference 2 with the
	 * superclass, each with its instrumentation instance, then loads the endpoint instrumentation
	 * for reference 3.
	 */
	protected MaskingMappingViewInstrumentation()
	{
		super("HITACHI_MaskingMappingView", "HITACHI_StorageHardwareID", "StorageHardwareID",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation")
				, "HITACHI_StorageVolume", "LogicalDevice",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
		mReference3 = BaseInstrumentation.getInstrumentationInstance(
				"com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation");
	}

	/**
	 * Association walk from a hardware ID: takes the host WWN from the end of its InstanceID,
	 * fetches each port and host group record holding that WWN and queues one association worker
	 * per record, with hardware IDs excluded. Returns true when nothing was queued, so
	 * assocEnumerate finishes the iterator itself; false leaves that to the workers.
	 */
	private boolean assocByHardwareID(CustomCloseableIterator<?> iter, CIMObjectPath opHardwareID, String resultClass, String role,
			String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException
	{
		boolean ret = true;
		// The source must exist when shouldTestInst is set, and a given role must name the
		// hardware ID property; otherwise nothing is queued and true is returned.
		if ((!shouldTestInst || getReference1Instrumentation().instanceExists(opHardwareID)) &&
				(null == role || role.equalsIgnoreCase(getReference1PropertyName())))
		{
			String cvHardwareID = (String)opHardwareID.getKey("InstanceID").getValue();
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opHardwareID, "InstanceID");
			String hostWWN = ProviderLibs.getEndString(cvHardwareID);
			CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
			PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, null, null, null, null,
					hostWWN, true, null, continueOnError);
			LinkedList<PortandHostGroupInfo> phgis = callback.getReturnValue();
			callback = null;

			if (phgis.size() > 0)
			{
				// One counter sized to the number of workers and shared by all of them.
				Wait4ProcessTasks task = new Wait4ProcessTasks(phgis.size());
				PortandHostGroupInfo phgi;
				while (null != (phgi = phgis.poll()))
				{
					WorkerThread worker = new WorkerThread(iter, opHardwareID, includeClassOrigin, propertyList, phgi,
							resultRole,
							filterQueryLanguage, filterQuery, ExcludeFromAssocOp.StorageHardwareID, continueOnError, task, isObjectPath);
					ProcessTask.addTask(worker);
				}
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Same pattern as assocByHardwareID, for a protocol endpoint: the port named by the Name key
	 * is looked up among all port types, and every host group record on it gets an association
	 * worker with endpoints excluded. An unknown port or an empty record list returns true.
	 */
	private boolean assocByProtocolEndPoint(CustomCloseableIterator<?> iter, CIMObjectPath opSCSIPCEndPt, String resultClass,
			String role, String resultRole, boolean includeClassOrigin, String[] propertyList, 
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, 
			boolean shouldTestInst)
			throws WBEMException
	{
		boolean ret = true;
		// The inverse of the guard used in the other two assocBy methods, written as an early
		// return.
		if ((shouldTestInst && !mReference3.instanceExists(opSCSIPCEndPt)) ||
				(null != role && !role.equalsIgnoreCase(mReference3PropertyName)))
			return ret;
		String cvName = (String)opSCSIPCEndPt.getKey("Name").getValue();
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opSCSIPCEndPt, "SystemName");
		FCPort port = FCPort.find(cvName, FCPort.PortTypeRequested.ALL, device.getRMIObject());

		if (port != null)
		{
			CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
			PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, null, null,
					String.valueOf(port.getPort()), null, null, true, null, continueOnError);
			LinkedList<PortandHostGroupInfo> phgis = callback.getReturnValue();
			callback = null;

			if (phgis.size() > 0)
			{
				Wait4ProcessTasks task = new Wait4ProcessTasks(phgis.size());
				PortandHostGroupInfo phgi;
				while (null != (phgi = phgis.poll()))
				{
					WorkerThread worker = new WorkerThread(iter, opSCSIPCEndPt, includeClassOrigin, propertyList, phgi,
							resultRole,
							filterQueryLanguage, filterQuery, ExcludeFromAssocOp.ProtocolEndPoint, continueOnError, task, isObjectPath);
					ProcessTask.addTask(worker);
				}
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Association walk from a storage volume: finds the device number for DeviceID, then queues
	 * one worker per LU path of that device number, with volumes excluded. These workers run
	 * doByDN, since they carry a device number and no host group record.
	 */
	private boolean assocByStorageVolume(CustomCloseableIterator<?> iter, CIMObjectPath opStorageVol, String resultClass,
			String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException
	{
		boolean ret = true;
		if ((!shouldTestInst || getReference2Instrumentation().instanceExists(opStorageVol)) &&  
				(null == role || role.equalsIgnoreCase(getReference2PropertyName())))
		{
			String cvDevID = (String)opStorageVol.getKey("DeviceID").getValue();
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVol, "SystemName");
			DeviceNumber dn = DeviceNumber.find(cvDevID, device.getRMIObject());

			if (dn != null)
			{
				CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
				LUPathObject.getLUPaths(device.getRMIObject(), callback, dn.getDn());
				LinkedList<LUPathObject> luPaths = callback.getReturnValue();
				callback = null;

				// With no device number or no LU paths, true is returned and nothing is queued.
				if (luPaths.size() > 0)
				{
					Wait4ProcessTasks task = new Wait4ProcessTasks(luPaths.size());
					LUPathObject luPath;
					while (null != (luPath = luPaths.poll()))
					{
						WorkerThread worker = new WorkerThread(iter, opStorageVol, includeClassOrigin, false, propertyList,
								resultRole,
								filterQueryLanguage, filterQuery, dn, luPath, ExcludeFromAssocOp.StorageVolume, task, isObjectPath);
						ProcessTask.addTask(worker);
						
					}
					ret = false;
				}
			}
		}
		return ret;
	}
	/**
	 * Dispatches on the source object's class to one of the three assocBy methods. needToCloseIter
	 * stays true for another association class, another source class, or when the chosen method
	 * queued nothing; the iterator is then finished here with no results.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, 
			String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, 
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, 
			boolean shouldTestInst)
		throws WBEMException
	{
		try
		{
			boolean needToCloseIter = true;
			// Class names are compared case-insensitively.
			if (null != assocName && "HITACHI_MaskingMappingView".equalsIgnoreCase(assocName.getObjectName()))
			{
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()))
				{
					needToCloseIter = assocByHardwareID(iter, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList,
							filterQueryLanguage, filterQuery, continueOnError, isObjectPath, shouldTestInst);
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()))
				{
					needToCloseIter = assocByStorageVolume(iter, objectName, resultClass, role, resultRole, includeClassOrigin,
							propertyList,
							filterQueryLanguage, filterQuery, continueOnError, isObjectPath, shouldTestInst);
				}
				else if (objectName.getObjectName().equalsIgnoreCase(mReference3ClassName))
				{
					needToCloseIter = assocByProtocolEndPoint(iter, objectName, resultClass, role, resultRole, includeClassOrigin,
							propertyList,
							filterQueryLanguage, filterQuery, continueOnError, isObjectPath, shouldTestInst);
				}
			}
			if (null != iter && needToCloseIter)
				iter.done();
		}
		catch (WBEMException we)
		{
			// On failure the exception is recorded on the iterator and the iterator is closed
			// before rethrowing, so the iterator's consumer sees the error as well as the caller.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					(CIMObjectPath)null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	/**
	 * Checks the varargs of generateObjectPath and generateInstance against a fixed order: FCPort,
	 * DeviceNumber and the WWN String, then for instances also PortandHostGroupInfo and
	 * LUPathObject. Example: an object path call with (port, dn, wwn) passes, while one with four
	 * arguments, or with dn before port, throws IllegalArgumentException.
	 */
	@SuppressWarnings("rawtypes")
	private void checkVarArgs(boolean isObjectPath, Object... o)
	{
		Class[] types =
			{ FCPort.class, DeviceNumber.class, String.class, PortandHostGroupInfo.class, LUPathObject.class };

		// There are only three elements we want to test if we are doing an object path
		int numObjs2Test = isObjectPath ? 3 : types.length;
		// The count must match exactly, so extra trailing arguments are rejected rather than
		// ignored.
		if (o == null || o.length != numObjs2Test)
			throw new IllegalArgumentException(isObjectPath ? 
					ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT :
						new StringBuilder().append(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT).
							append(", expected ").append(numObjs2Test).append(" but got ").
							append(o == null ? "null" : o.length).append(" ").
							append("HITACHI_MaskingMappingView").toString());
		else
			for (int x = 0; x < numObjs2Test; x++)
				if (!types[x].isInstance(o[x]))
					throw new IllegalArgumentException("generateObjectPath param index: " + x +
							" was expected to be a '" + types[x].getSimpleName() + "' but was a '" +
							o[x].getClass().getSimpleName() + "'");
	}
	
	/**
	 * Full enumeration over every managed device. Each device gets its own iterator and one worker
	 * per port and host group record; ProviderLibs.processMultipleIterators then merges the
	 * per-device iterators into the caller's iterator.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean localOnly, 
			boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, 
			boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
		throws WBEMException
	{
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try
		{
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices
					.size());
			// Look for masking instances on every managed device, each with its own iterator.
			for (RMIObjectMapping device : devices)
			{
				CustomCloseableIterator<?> deviceIter;
				// ProviderLibs decides each device iterator's element type from isObjectPath and
				// refInfo.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				else
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				iterList.add(deviceIter);
				CommonClassAsList<PortandHostGroupInfo> pghiCallback = new CommonClassAsList<PortandHostGroupInfo>();
				// The device's records are fetched once here, before any of its workers is queued.
				PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), pghiCallback, null, true, true);
				LinkedList<PortandHostGroupInfo> pghis = pghiCallback.getReturnValue();
				pghiCallback = null;

				// A device without records has its iterator finished at once, because no worker
				// will ever write to it.
				if (pghis.size() > 0)
				{
					Wait4ProcessTasks task = new Wait4ProcessTasks(pghis.size());
					PortandHostGroupInfo pghi;
					while (null != (pghi = pghis.poll()))
					{
						WorkerThread worker = new WorkerThread(deviceIter, objectName, includeClassOrigin, localOnly, propertyList,
								refInfo, pghi,
								task, isObjectPath);
						ProcessTask.addTask(worker);
					}
				}
				else
					deviceIter.done();

			}
			ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
			
			// The caller's iterator is finished here unless it has already been closed.
			if (null != iter && !iter.isClosed())
				iter.done();
		}
		catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					(CIMObjectPath)null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	/**
	 * Authorized privilege columns: InstanceID and ElementName both carry the ID built from the
	 * host group record and the WWN, and the activity and grant values are fixed constants of
	 * AuthorizedPrivilegeInstrumentation.
	 */
	private void generateAuthorizedPrivledgeProps(String wwn, PortandHostGroupInfo pghi, ArrayList<CIMProperty<?>> props)
	{
		String instID = AuthorizedPrivilegeInstrumentation.createInstanceID(pghi, wwn);
		props.add(new CIMProperty<String>("APInstanceID", CIMDataType.STRING_T, instID, false));
		props.add(new CIMProperty<String>("APElementName", CIMDataType.STRING_T, instID, false));
		props.add(new CIMProperty<UnsignedInteger16[]>("APActivities", CIMDataType.UINT16_ARRAY_T,
				AuthorizedPrivilegeInstrumentation.CPV_ACTIVITIES, false));
		props.add(new CIMProperty<Boolean>("APPrivilegeGranted", CIMDataType.BOOLEAN_T, 
				AuthorizedPrivilegeInstrumentation.CPV_PRIVILEGEGRANTED, false));
	}
	
	/**
	 * Builds the full view instance. The path's three reference keys come first, followed by
	 * properties copied from the related classes, each name prefixed with a short tag (SHID, LD,
	 * SPEP, AP, SPC, PCFU). The result is then cut down to propertyList.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath objectPath, boolean localOnly, boolean includeClassOrigin, String[] propertyList, Object... o)
		throws Exception
	{
		CIMInstance ret = null;
		checkVarArgs(false, o);
		// Only the first three arguments go to generateObjectPath, so the instance carries the
		// same keys its path does.
		CIMObjectPath op = generateObjectPath(objectPath, o[0], o[1], o[2]);
		
		CIMProperty<?>[] keys = op.getKeys();
		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>(25);
		props.add(keys[0]);
		props.add(keys[1]);
		props.add(keys[2]);
		
		// Get the values
		FCPort port = (FCPort)o[0];
		DeviceNumber dn = (DeviceNumber)o[1];
		String wwn = (String)o[2];
		PortandHostGroupInfo pghi = (PortandHostGroupInfo)o[3];
		LUPathObject luPath = (LUPathObject)o[4];
		
		generateStorageHardwareIDProps(wwn, props);
		// LDDeviceID is the only copied property flagged as a key, by the last constructor
		// argument true.
		props.add(new CIMProperty<String>("LDDeviceID", CIMDataType.STRING_T, dn.getDNAsString(), true));
		generateSCSIProtocolEndPointProps(port, props);
		generateAuthorizedPrivledgeProps(wwn, pghi, props);
		generateSCSIPCProps(pghi, props);
		generateSCSIPCForStorageVolumeProps(luPath, props);
		
		CIMProperty<?>[] retProps = props.toArray(new CIMProperty<?>[props.size()]);
		ret = new CIMInstance(op, retProps).filterProperties(propertyList);
		return ret;
	}

	/**
	 * Builds the view's path from three reference paths: the hardware ID from the WWN and the
	 * device that holds dn, the volume from dn and the endpoint from port.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath objectPath, Object... o)
		throws Exception
	{
		CIMObjectPath ret = null;
		checkVarArgs(true, o);
		// Get the values
		FCPort port = (FCPort)o[0];
		DeviceNumber dn = (DeviceNumber)o[1];
		String wwn = (String)o[2];
		
		// The device is looked up by the volume's serial number, so the hardware ID is always
		// placed on the volume's device.
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
		CIMObjectPath storageHardwareID = getReference1Instrumentation().generateObjectPath(objectPath,
				device.getRMIObject(),
				wwn);
		CIMObjectPath storageVolume = getReference2Instrumentation().generateObjectPath(objectPath, dn);
		CIMObjectPath scsiProtEndPt = mReference3.generateObjectPath(objectPath, port);
		
		CIMProperty<?>[] keys = new CIMProperty<?>[]
			{
				new CIMProperty<CIMObjectPath>(getReference1PropertyName(), new CIMDataType(getReference1ClassName()), 
						storageHardwareID, true),
				new CIMProperty<CIMObjectPath>(getReference2PropertyName(), new CIMDataType(getReference2ClassName()), 
								storageVolume, true),
				new CIMProperty<CIMObjectPath>(mReference3PropertyName, new CIMDataType(mReference3ClassName), scsiProtEndPt, true)
			};
		// Scheme, host, port and namespace come from the given path, while the class name and the
		// last argument are fixed.
		ret = new CIMObjectPath(objectPath.getScheme(), objectPath.getHost(),
					objectPath.getPort(), objectPath.getNamespace(), "HITACHI_MaskingMappingView", keys,
					"http://schemas.vendor.example/wbem/wsman/1/vsp");
		return ret;
	}
	
	private void generateSCSIPCForStorageVolumeProps(LUPathObject luPath,
			ArrayList<CIMProperty<?>> props)
	{
		props.add(new CIMProperty<UnsignedInteger16>("PCFUDeviceAccess", CIMDataType.UINT16_T, 
				SCSIPCForStorageVolumeInstrumentation.DEVICEACCESS, false));
		props.add(new CIMProperty<String>("PCFUDeviceNumber", CIMDataType.STRING_T, luPath.getLunString(), false));
	}

	/**
	 * SCSI protocol controller columns; the DeviceID is built from the record's port and host
	 * group IDs by SCSIProtocolControllerInstrumentation.
	 */
	private void generateSCSIPCProps(PortandHostGroupInfo phgi, ArrayList<CIMProperty<?>> props)
	{
		String port = String.valueOf(phgi.getPortID());
		String hostgroup = String.valueOf(phgi.getHostgroupID());
		String ctrID = String.valueOf(phgi.getCtrlID());
		
		String deviceID = SCSIProtocolControllerInstrumentation.createDeviceID(port, hostgroup);
		String sysName = null;
		// If the system name cannot be built, the failure is logged and SPCSystemName is still
		// added, with a null value.
		try
		{
			sysName = SCSIProtocolControllerInstrumentation.createSystemName(ctrID, phgi.getSerialNumber());
		}
		catch (Exception e)
		{
			mLogger.log(Level.SEVERE, "Unable to get SPCSystemName value!", e);
			sysName = null;
		}
		
		props.add(new CIMProperty<String>("SPCDeviceID", CIMDataType.STRING_T, deviceID, false));
		props.add(new CIMProperty<String>("SPCSystemName", CIMDataType.STRING_T, sysName, false));
		props.add(new CIMProperty<String>("SPCCreationClassName", 
				CIMDataType.STRING_T, "HITACHI_SCSIProtocolController", false));
		props.add(new CIMProperty<String>("SPCSystemCreationClassName", CIMDataType.STRING_T,
				"HITACHI_StorageProcessorSystem", false));
	}

	/**
	 * Endpoint columns, taken from the port's role and WWN together with fixed constants from
	 * SCSIProtocolEndpointInstrumentation.
	 */
	private void generateSCSIProtocolEndPointProps(FCPort port, ArrayList<CIMProperty<?>> props)
	{
		props.add(new CIMProperty<UnsignedInteger16>("SPEPConnectionType", CIMDataType.UINT16_T, 
				SCSIProtocolEndpointInstrumentation.CPV_CONNECTIONTYPE, false));
		props.add(new CIMProperty<UnsignedInteger16>("SPEPRole", CIMDataType.UINT16_T, port.getPortRole(),
				false));
		props.add(new CIMProperty<String>("SPEPCreationClassName", CIMDataType.STRING_T,
				"HITACHI_SCSIProtocolEndpoint", false));
		props.add(new CIMProperty<String>("SPEPName", CIMDataType.STRING_T, port.getPortWWN(), false));
		props.add(new CIMProperty<String>("SPEPSystemCreationClassName", CIMDataType.STRING_T,
				"HITACHI_StorageProcessorSystem", false));
		// Unlike SPCSystemName, a failure here leaves SPEPSystemName out of the instance
		// altogether.
		try
		{
			props.add(new CIMProperty<String>("SPEPSystemName", CIMDataType.STRING_T, 
					SCSIProtocolEndpointInstrumentation.createSystemName(port), false));
		}
		catch (Exception e)
		{
			mLogger.log(Level.SEVERE, "Unable to get SPEPSystemName value!", e);
		}
		
		props.add(new CIMProperty<UnsignedInteger16>("SPEPProtocolIFType", CIMDataType.UINT16_T, 
				SCSIProtocolEndpointInstrumentation.CPV_PROTOCOLIFTYPE, false));
		props.add(new CIMProperty<String>("SPEPOtherTypeDescription", CIMDataType.STRING_T, "SCSI", false));
	}

	/**
	 * Hardware ID columns: the WWN as StorageID plus a fixed ID type.
	 */
	private void generateStorageHardwareIDProps(String wwn, ArrayList<CIMProperty<?>> props)
	{
		props.add(new CIMProperty<String>("SHIDStorageID", CIMDataType.STRING_T, wwn, false));
		props.add(new CIMProperty<UnsignedInteger16>("SHIDIDType", CIMDataType.UINT16_T, 
				StorageHardwareIDInstrumentation.CPV_IDTYPE, false));
	}
	
	/**
	 * Single instance lookup: each of the three reference keys must name an existing object,
	 * checked in the order hardware ID, volume, endpoint. The first miss is logged at the finest
	 * level and ends in CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList)
		throws WBEMException
	{
		try
		{
			// A missing key yields null, which is then handed to instanceExists.
			CIMObjectPath opReference1 = opObjectName.getKey(getReference1PropertyName()) != null ?
					(CIMObjectPath)opObjectName.getKey(getReference1PropertyName()).getValue() : null;
			if (getReference1Instrumentation().instanceExists(opReference1))
			{
				CIMObjectPath opReference2 = opObjectName.getKey(getReference2PropertyName()) != null ?
						(CIMObjectPath)opObjectName.getKey(getReference2PropertyName()).getValue() : null;
				if (getReference2Instrumentation().instanceExists(opReference2))
				{
					CIMObjectPath opReference3 = opObjectName.getKey(mReference3PropertyName) != null ?
							(CIMObjectPath)opObjectName.getKey(mReference3PropertyName).getValue() : null;
					if (mReference3.instanceExists(opReference3))
					{
						return getInstance(opObjectName, localOnly, includeClassOrigin, propertyList, opReference1, opReference2, opReference3);
					}
					else
					{
						mLogger.finest("Unable to find instance: " + opReference3);
					}
				}
				else
				{
					mLogger.finest("Unable to find instance: " + opReference2);
				}
			}
			else
			{
				mLogger.finest("Unable to find instance: " + opReference1);
			}
		}
		catch (WBEMException we)
		{
			throw we;
		}
		catch (Throwable th)
		{
			// Any other failure becomes CIM_ERR_FAILED with the cause attached.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), (CIMObjectPath)null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}
	
	/**
	 * Rebuilds a view instance from its three references: the device number from the volume's
	 * DeviceID, the port from the endpoint's Name, the host group record from that port and the
	 * WWN at the end of the hardware ID's InstanceID, then an LU path of that host group for the
	 * device number. Each failed step throws CIM_ERR_FAILED naming what was not found.
	 */
	private CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, CIMObjectPath opHardwareID, CIMObjectPath opStorVol,
			CIMObjectPath opSCSIPCEndPt)
		throws WBEMException, Exception
	{
		String cvDevID = (String)opStorVol.getKey("DeviceID").getValue();
		// The device comes from the volume's SystemName and is reused for the port and host group
		// lookups.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorVol, "SystemName");
		DeviceNumber dn = DeviceNumber.find(cvDevID, device.getRMIObject());
		if (dn != null)
		{
			String cvName = (String)opSCSIPCEndPt.getKey("Name").getValue();
			FCPort port = FCPort.find(cvName, FCPort.PortTypeRequested.ALL, device.getRMIObject());
			if (port != null)
			{
				String cvHardwareID = (String)opHardwareID.getKey("InstanceID").getValue();
				String hostWWN = ProviderLibs.getEndString(cvHardwareID);
				PortandHostGroupInfo phgi = PortandHostGroupInfo.find(device.getSerialNumber(),
						device.getStorageSystemName(), null, String.valueOf(port.getPort()), null, hostWWN, true, null);
				if (phgi != null)
				{
					CIMInstance ret = null;
					CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
					LUPathObject.getLUPaths(device.getRMIObject(), callback, (short)-1, phgi.getHostgroupID(),
							dn.getDn());
					LinkedList<LUPathObject> luPaths = callback.getReturnValue();
					callback = null;
					LUPathObject luPath;
					// Stops at the first LU path whose host group matches the record's; later
					// paths are never checked.
					while (null != (luPath = luPaths.poll()) && ret == null)
						if (luPath.getSHostGrp() == phgi.getHostgroupID())
							ret = generateInstance(op, localOnly, includeClassOrigin, propertyList,
									port, dn, hostWWN, phgi, luPath);
					if (ret != null)
					{
						return ret;
					}else
					{
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Looked up LUPathObject with port: " +
								port.getPort() +
								" and HostGroup: " + phgi.getHostgroupID() + " and found " + luPaths.size() + ", there should only be 1");
					}
				}
				else
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to find PortandHostGroupInfo for WWN: "
							+ hostWWN);
			}
			else
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
						"Unable to find FCPort with name: " + cvName);
		}
		else
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
					"Unable to find DeviceNumber with DeviceID: " + cvDevID);
	}
	
	/**
	 * Reference walk from a protocol endpoint: one worker per host group record on the port, each
	 * reusing the port; with no records the iterator is finished at once.
	 */
	private void processByProtocolEndPt(CustomCloseableIterator<?> iter, CIMObjectPath objectName,
			boolean includeClassOrigin, String[] propertyList, boolean isObjectPath, FCPort port) throws Exception
	{
		CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
		PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, null, null,
				String.valueOf(port.getPort()), null, null, true, null, true);
		LinkedList<PortandHostGroupInfo> phgis = callback.getReturnValue();
		callback = null;

		if (phgis.size() > 0)
		{
			Wait4ProcessTasks task = new Wait4ProcessTasks(phgis.size());
			PortandHostGroupInfo phgi;
			while (null != (phgi = phgis.poll()))
			{
				WorkerThread worker = new WorkerThread(iter, objectName, includeClassOrigin, false, propertyList,
						phgi, port,
						task, isObjectPath);
				ProcessTask.addTask(worker);
			}
		}
		else
			iter.done();
	}
	
	/**
	 * Reference walk from a hardware ID: records are fetched on the hardware ID's device by host
	 * WWN, and each worker keeps only entries for that WWN.
	 */
	private void processByStorageHardwareID(CustomCloseableIterator<?> iter, CIMObjectPath opStorHardID,
			boolean includeClassOrigin, String[] propertyList, boolean isObjectPath, String hostWWN) throws Exception
	{
		CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorHardID, "InstanceID");

		PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, 
				device.getStorageSystemName(), null, null, null, hostWWN, true, null, true);
		LinkedList<PortandHostGroupInfo> phgis = callback.getReturnValue();
		callback = null;

		if (phgis.size() > 0)
		{
			Wait4ProcessTasks task = new Wait4ProcessTasks(phgis.size());
			PortandHostGroupInfo phgi;
			while (null != (phgi = phgis.poll()))
			{
				WorkerThread worker = new WorkerThread(iter, opStorHardID, includeClassOrigin, false, propertyList,
						phgi, hostWWN,
						task, isObjectPath);
				ProcessTask.addTask(worker);
			}
		}
		else
		{
			iter.done();
		}
	}
	
	/**
	 * Reference walk from a storage volume: one worker per LU path of the device number; the null
	 * exclusion keeps these workers in view mode rather than association mode.
	 */
	private void processByStorageVolume(CustomCloseableIterator<?> iter, CIMObjectPath objectName,
			boolean includeClassOrigin, String[] propertyList, boolean isObjectPath, DeviceNumber dn) throws Exception
	{
		CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
		LUPathObject.getLUPaths(device.getRMIObject(), callback, dn.getDn());
		LinkedList<LUPathObject> luPaths = callback.getReturnValue();
		callback = null;

		if (luPaths.size() > 0)
		{
			Wait4ProcessTasks task = new Wait4ProcessTasks(luPaths.size());
			LUPathObject luPath;
			while (null != (luPath = luPaths.poll()))
			{
				WorkerThread worker = new WorkerThread(iter, objectName, includeClassOrigin, false, propertyList,
						dn, luPath, null,
						task, isObjectPath);
				ProcessTask.addTask(worker);
			}
		}
		else
			iter.done();
	}
	
	/**
	 * Returns the view entries that reference the given object. The role must be null or name the
	 * source's reference property, and the source must exist; otherwise, or for another
	 * association class, the iterator is finished with no results.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
		throws WBEMException
	{
		try
		{
			boolean needToCloseIter = true;
			if (null != assocName && "HITACHI_MaskingMappingView".equalsIgnoreCase(assocName.getObjectName()))
			{
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()))
				{
					if (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
					{
						if (getReference1Instrumentation().instanceExists(objectName))
						{
							// The WWN is the end of the InstanceID, as cut by
							// ProviderLibs.getEndString.
							String cvHardwareID = (String)objectName.getKey("InstanceID").getValue();
							String hostWWN = ProviderLibs.getEndString(cvHardwareID);
							processByStorageHardwareID(iter, objectName, includeClassOrigin, propertyList, isObjectPath, hostWWN);
							needToCloseIter = false;
						}
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()))
				{
					if (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
					{
						if (getReference2Instrumentation().instanceExists(objectName))
						{
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
							String cvDevID = (String)objectName.getKey("DeviceID").getValue();
							DeviceNumber dn = DeviceNumber.find(cvDevID, device.getRMIObject());
							// An existing volume whose device number cannot be found is reported
							// as an error, not as an empty result.
							if (null == dn)
							{
								throw new WBEMException(WBEMException.CIM_ERR_FAILED,
										"Unable to find DeviceNumber with DeviceID: " + cvDevID);
							}
							else
							{
								processByStorageVolume(iter, objectName, includeClassOrigin, propertyList, isObjectPath, dn);
								needToCloseIter = false;
							}
						}
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(mReference3ClassName))
				{
					if (null == role || role.equalsIgnoreCase(mReference3PropertyName))
					{
						if (mReference3.instanceExists(objectName))
						{
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
							String cvName = (String)objectName.getKey("Name").getValue();
							FCPort port = FCPort.find(cvName, FCPort.PortTypeRequested.ALL, device.getRMIObject());

							if (port == null)
							{
								throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
										"Unable to find FCPort with name: " + cvName);
							}

							processByProtocolEndPt(iter, objectName, includeClassOrigin, propertyList, isObjectPath, port);
							needToCloseIter = false;
							
						}
					}
				}
			}
			if (null != iter && needToCloseIter)
			{
				iter.done();
			}
		}
		catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					(CIMObjectPath)null, th);
			// Only unexpected failures are logged here; a WBEMException is passed on without
			// logging.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
