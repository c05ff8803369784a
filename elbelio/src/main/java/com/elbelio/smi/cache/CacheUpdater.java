/*
 * Runs one daemon polling thread per storage device, keyed by serial number in a static registry,
 * that detects configuration changes and fans them out to listeners. The constructor reads every
 * configuration version and its detail branch, creates the branch checkers and replays any
 * callback registrations that arrived before the device existed. run() then calls getVersionInfo()
 * every interval; each key whose summary version moved goes to checkVersionDetail, which hands the
 * current and previous leaf arrays to the version checkers registered for that key. Item-level
 * changes reach CacheUpdateNotifier listeners through doCallback, one ProcessTask task per
 * element. The running flag is static, so setRunning and stopUpdaterThread act on every updater at
 * once.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.maintenance.cache.Updater;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ConfVerDetailList;
import lanvivan.common.Robj_interface_ConfVerSummary;
import lanvivan.common.Robj_interface_VerBranch;
import lanvivan.common.Robj_interface_VerLeaf;
import lanvivan.serverux.data.SANRmiException;

public class CacheUpdater extends Thread
{
	/**
	 * Configuration object enumeration identifiers
	 *
	 */
	public enum ConfVerID
	{
		/**
		 * Each numeric value is the key passed to the summary's getNVer and to the detail request,
		 * and looked up again in the detail list.
		 */
		BASIC( 100728833 ), 
		THIN_PROVISION( 100728834 ), 
		POOL( 100728835 ), 
		RETENTION( 100728836 ), 
		LOCAL_COPY( 100728837 ), 
		MIGRATION( 100728838 ), 
		REMOTE_COPY( 100728839 ), 
		REMOTE_COPY_J( 100728840 ), 
		PAV( 100728841 ), 
		NICKNAME( 100728843 ), 
		CACHE( 100728842 ),
		RESOURCEGRP( 100794369 ),
		FCSP( 117440513 );
		
		private int mVal;
		
		ConfVerID( int val )
		{
			mVal = val;
		}
		
		public int getValue()
		{
			return mVal;
		}
	}
	
	
	/**
	 * Enumeration identifiers for categories of cache update callbacks
	 *
	 */
	public enum CallBackType
	{
		/**
		 * These constants key each updater's mUpdateCallbackList, so a listener receives only the
		 * categories it registered for.
		 */
		LDEV( 0 ), PG( 1 ), PORT( 2 ), LUPATH( 3 ), LUSE( 4 ), CHA( 5 ), LICENSE( 6 ), POOL( 7 ), THINPOOL( 8 ), 
		CACHE( 10 ), NICKNAME( 11 ), DKAINFO( 12 ), MPPCB( 13 ), PORTHOSTGROUP( 100 ), VDEV( 101 ), ECAG( 103 ),
		SNAPSHOT( 104 ), LDEVNICKNAME( 105 ), POOLNICKNAME(106), CACHEINFODATA(200), DCRINFO(201),
		PDEVINFO(202), PDEVINFOENTRY(203), PGNUMBER(204), PRMCLASS(205), LDEVCAPA(206),
		RESOURCEGRP(207), FCSP(208);
		private int mVal;
		
		CallBackType( int val )
		{
			mVal = val;
		}
		
		public int getValue()
		{
			return mVal;
		}
	}
	
	
	/**
	 * A registration waiting for its device's updater; doDelayedRegisterUpdateCallback replays
	 * these pairs.
	 */
	private static class UpdateCallbackHolder
	{
		final CacheUpdateNotifier p2BeCalled;
		final CallBackType pCBT;
		
		protected UpdateCallbackHolder( CallBackType pCBT, CacheUpdateNotifier p2BeCalled )
		{
			this.pCBT = pCBT;
			this.p2BeCalled = p2BeCalled;
		}
		
		protected CacheUpdateNotifier getP2BeCalled()
		{
			return p2BeCalled;
		}
		
		protected CallBackType getpCBT()
		{
			return pCBT;
		}
	}
	
	/**
	 * A Task, not a Thread: ProcessTask runs doTask, which delivers one changed element to the
	 * listeners of one callback type.
	 */
	private static class NotifyThread<T extends Serializable> implements Task
	{
		private final CacheUpdateType mUpdateType;
		private final CallBackType mCallBackType;
		private final T mChanged;
		private final CacheUpdater mUpdater;
		
		private NotifyThread( CacheUpdater updater, CacheUpdateType pUpdateType, CallBackType pCallBackType, T pChanged )
		{
			mUpdateType = pUpdateType;
			mCallBackType = pCallBackType;
			mChanged = pChanged;
			mUpdater = updater;
		}
		
		public void doTask()
		{
			doCallback( mUpdater, mUpdateType, mCallBackType, mChanged );
		}
	}
	
	/**
	 * Serial number to live updater; the constructor adds an entry and run() removes it when the
	 * thread ends.
	 */
	private static final Map<String, CacheUpdater> updaters = new HashMap<String, CacheUpdater>();
	
	/**
	 * Pending registrations by serial number; a null key holds registrations meant for all devices
	 * and is replayed, not removed, for each new updater.
	 */
	private static final HashMap<String, List<UpdateCallbackHolder> > updateCallbackHolder = 
		new HashMap<String, List<UpdateCallbackHolder> >();
	/**
	 * DESCRIPTION for doCallback(): Calls all of the registered
	 * <code>cacheUpdate</code> callback methods for the specified
	 * <CODE>pCallBackType</CODE> (call back type)
	 * 
	 * @param updater
	 *		- Updater whose registered callbacks are called
	 * @param pUpdateType
	 *		- Type of cache update that is occurring
	 * @param pCallBackType
	 *		- Type of resource that needs callbacks called
	 * @param changed
	 *		- Serializable object that is being changed in the update
	 */
	public static < T extends Serializable > void doCallback( CacheUpdater updater, CacheUpdateType pUpdateType, 
			CallBackType pCallBackType, T changed )
	{
		// The list is read by index without a lock, and the isRunning() test in the loop stops
		// delivery once polling is switched off.
		ArrayList<CacheUpdateNotifier> updateList = updater.mUpdateCallbackList.get( pCallBackType );
		for ( int i = 0; updateList != null && i < updateList.size() && isRunning(); i++ )
		{
			try
			{
				CacheUpdateNotifier cun = updateList.get( i );
				// Null listeners and null elements are skipped silently; a listener that throws is
				// logged and the loop moves on to the next one.
				if ( cun != null && changed != null )
				{
					switch ( pUpdateType )
					{
						case ADD:
							cun.cacheItemAdded( changed );
							break;
						
						case DELETE:
							cun.cacheItemDeleted( changed );
							break;
						
						case MODIFY:
							cun.cacheItemModified( changed );
							break;
						
						default:
							mLogger.log( Level.WARNING, "Unrecognized CacheUpdateType, {0}, on {1}", 
									new Object[] { pUpdateType.toString(), updater.deviceSerialNum } );
							break;
					}
				}
			} catch ( Throwable t )
			{
				mLogger.log( Level.SEVERE, "Exception while performing cache update callback on " + updater.deviceSerialNum, t );
			}
		}
	}
	
	
	/**
	 * Throws NullPointerException when the serial has no live updater, including after its thread
	 * has exited; a null or empty array queues nothing. With three elements, three NotifyThread
	 * tasks are queued, each running the updater-based doCallback for one element.
	 */
	public static <T extends Serializable> void doCallback( String serialNum, CacheUpdateType pUpdateType, 
			CallBackType pCallBackType, T[] elements )
	{
		CacheUpdater updater = updaters.get( serialNum );
		if (null == updater)
		{
			throw new NullPointerException( "No cache updater with serial number " + serialNum );
		}
		if ( elements != null && elements.length > 0 )
		{
			for ( T element: elements )
			{
				NotifyThread<T> worker = new NotifyThread<T>( updater, pUpdateType, pCallBackType, element );
				ProcessTask.addTask( worker );
			}
		}
	}
	
	
	/**
	 * Null serial returns the registry's live values view; an unknown serial logs and returns an
	 * empty list, so callers loop zero times instead of failing.
	 */
	private static Collection<CacheUpdater> getDeviceUpdaters(String pDevSerial)
	{
		Collection<CacheUpdater> notifiers;
		if (null == pDevSerial)
		{
			notifiers = updaters.values();
		}
		else
		{
			CacheUpdater updater = updaters.get( pDevSerial );
			if ( null != updater ) 
			{
				notifiers = new ArrayList<CacheUpdater>();
				notifiers.add( updater );
			}
			else
			{
				mLogger.log( Level.SEVERE, "No cache updaters registered for {0}", pDevSerial );
				notifiers = new ArrayList<CacheUpdater>(0);
			}
		}
		return notifiers;
	}
	
	/**
	 * Never returns null: the list for a callback type is created on first request and then
	 * reused.
	 */
	private static ArrayList<CacheUpdateNotifier> getUpdateCallbackList( CacheUpdater updater,
			CallBackType pCBT )
	{
		ArrayList<CacheUpdateNotifier> list = null;
		// the list is created under the map's lock, checking again once the lock is held
		if ( !updater.mUpdateCallbackList.containsKey( pCBT ) )
		{
			// Locking the map keeps two registrants from each putting a fresh list and losing one
			// of them.
			synchronized ( updater.mUpdateCallbackList ) {
				if ( !updater.mUpdateCallbackList.containsKey( pCBT ) )
				{
					list = new ArrayList<CacheUpdateNotifier>();
					updater.mUpdateCallbackList.put( pCBT, list );
				}
				else
				{
					list = updater.mUpdateCallbackList.get( pCBT );
				}
			}
		}
		else
		{
			list = updater.mUpdateCallbackList.get( pCBT );
		}
	
		return list;
	}
	
	private static final Logger mLogger = Logger.getLogger( ProviderConstants.cacheLoggerName );
	/**
	 * Shared by every updater and guarded by the class lock through isRunning and setRunning.
	 */
	private static boolean mRunning = false;
	
	public static synchronized boolean isRunning()
	{
		return mRunning;
	}
	
	
	/**
	 * Unlike registerUpdateCallback there is no delayed path: if the serial has no updater yet,
	 * the loop runs zero times and the checker is not recorded. The same checker can be added
	 * twice.
	 */
	public static void registerVersionChecker( ConfVerID type, VersionCheckerIF callee )
	{
		Collection<CacheUpdater> notifiers = getDeviceUpdaters( callee.getSerialNumber() );
		for ( CacheUpdater updater: notifiers )
		{
			if (null == updater)
			{
				mLogger.log( Level.SEVERE, "notifiers contains null updater {0} ", notifiers);
				continue;
			}
			// Double-checked creation under the map's lock; the add to the list itself happens
			// outside the lock.
			if ( !updater.versionCheckCallbacks.containsKey( type ) )
			{
				synchronized ( updater.versionCheckCallbacks ) {
					if ( !updater.versionCheckCallbacks.containsKey( type ) )
					{
						updater.versionCheckCallbacks.put( type, new ArrayList<VersionCheckerIF>() );
					}
				}
			}
			
			List<VersionCheckerIF> list = updater.versionCheckCallbacks.get( type );
			list.add( callee );
		}
	}
	
	
	public static synchronized void setRunning( boolean pRunning )
	{
		mRunning = pRunning;
	}
	
	
	/**
	 * Clears the shared flag, so every updater ends after its current sleep and poll cycle, and
	 * queued doCallback tasks stop delivering.
	 */
	public static void stopUpdaterThread()
	{
		setRunning( false );
	}
	
	
	/**
	 * Removes one equal entry per matching updater; delayed registrations waiting in
	 * updateCallbackHolder are not touched.
	 */
	public static void unregisterUpdateCallback( CallBackType pCBT, CacheUpdateNotifier p2BeCalled, String pDevSerial )
	{
		Collection<CacheUpdater> notifiers = getDeviceUpdaters( pDevSerial );
		for ( CacheUpdater updater: notifiers )
		{
			if ( null == updater)
			{
				mLogger.log( Level.SEVERE, "notifiers contained a null updater: {0}", notifiers );
				continue;
			}
			
			ArrayList<CacheUpdateNotifier> list = updater.mUpdateCallbackList.get( pCBT );
			if ( null != list )
			{
				// ArrayList.remove(Object) compares with equals and returns false when no entry
				// matched, which is only logged.
				if ( !list.remove( p2BeCalled ) )
				{
					mLogger.log( Level.INFO, "unregisterUpdateCallback was called for device {0} to unregister for a {1}, but the callee, {2}, is not registered.", 
							new Object[] { updater.deviceSerialNum, pCBT, p2BeCalled} );
				}
			}
			else
			{
				mLogger.log( Level.INFO, "unregisterUpdateCallback was called to unregister for a {0}, but nothing is registered.", pCBT );
			}
		}
	}
	
	
	/**
	 * With a null serial the listener goes to every live updater; if none exist it is parked under
	 * the null key and given to each updater that initializes later.
	 */
	public static void registerUpdateCallback( CallBackType pCBT, CacheUpdateNotifier p2BeCalled, String pDevSerial )
	{
		Collection<CacheUpdater> notifiers = getDeviceUpdaters( pDevSerial );
		if ( notifiers.isEmpty() ) 
		{
			/*
			 * if no device, delay the registration till there is a device.
			 */
			synchronized (updateCallbackHolder)
			{
				// Rechecked under the same lock doDelayedRegisterUpdateCallback holds while
				// draining, so a registration cannot be parked just after the device's replay
				// already ran.
				notifiers = getDeviceUpdaters( pDevSerial );
				if ( notifiers.isEmpty() ) 
				{ 
					mLogger.log( Level.INFO, "Delayed update registration for device {0}, type {1}, notifier {2}", 
							new Object[] { pDevSerial, pCBT, p2BeCalled } );
					UpdateCallbackHolder temp = new UpdateCallbackHolder( pCBT, p2BeCalled );
					List<UpdateCallbackHolder> list = updateCallbackHolder.get( pDevSerial );
					if ( null == list )
					{
						list = new ArrayList<UpdateCallbackHolder>();
						updateCallbackHolder.put( pDevSerial, list );
					}
					list.add( temp );
				}
			}
		}
		// If an updater appeared between the two lookups, notifiers is no longer empty and the
		// listener is registered directly here.
		for ( CacheUpdater updater: notifiers )
		{
			if ( null == updater)
			{
				mLogger.log( Level.SEVERE, "notifiers contained a null updater: {0}", notifiers );
				continue;
			}
			ArrayList< CacheUpdateNotifier > list = getUpdateCallbackList( updater, pCBT );
			// The contains test keeps one entry per listener, so a replayed registration that was
			// also made directly is not delivered twice.
			if ( !list.contains( p2BeCalled ) )
			{
				list.add( p2BeCalled );
			}
		}
	}
	
	/**
	 * Last summary version seen per key; getVersionInfo compares against it to decide which keys
	 * to examine.
	 */
	private final EnumMap<ConfVerID, Integer> masterVers;
	/**
	 * Last detail branch per key, passed as the previous state to the version checkers.
	 */
	private final EnumMap<ConfVerID, Robj_interface_VerBranch> verDetails;
	
	
	private final EnumMap<ConfVerID, List<VersionCheckerIF>> versionCheckCallbacks;
	private final EnumMap<CallBackType, ArrayList<CacheUpdateNotifier>> mUpdateCallbackList;
	/**
	 * Selects the initialize path in getVersionInfo; it is set false in the constructor and again
	 * after initialize.
	 */
	private boolean firstCall;
	private final String deviceSerialNum;
	
	
	/**
	 * When this class is instantiated, all of the checker classes get created as well as
	 * this class
	 *
	 */
	protected CacheUpdater( String serialNumber ) throws WBEMException
	{
		// Daemon status lets the JVM exit without waiting for this polling loop.
		super( "Hitachi_Cache_Update_thread for " + serialNumber );
		setDaemon( true );
		deviceSerialNum = serialNumber;
		masterVers = new EnumMap<ConfVerID, Integer>( ConfVerID.class );
		verDetails = new EnumMap<ConfVerID, Robj_interface_VerBranch>( ConfVerID.class );
		versionCheckCallbacks = new EnumMap<ConfVerID, List<VersionCheckerIF>>( ConfVerID.class );
		mUpdateCallbackList = new EnumMap<CallBackType, ArrayList<CacheUpdateNotifier>>( CallBackType.class );
		setFirstCall( false );
		// Registered before initialize() so that lookups by this serial during initialization,
		// including the delayed-registration replay, find this instance.
		updaters.put( serialNumber, this );
		initialize();
	}
	
	
	/**
	 * DESCRIPTION for checkVersionDetail(): Get the version branch
	 * (detail) For this key and check if there is any
	 * update in the 'detailed' version info If there is call
	 * the registered callback for this key and type
	 * 
	 * @param verKey ConfVerID version key
	 * @param confVerDetail
	 *		ConfVerDetailList representing configuration
	 *		version details for the set of version keys
	 */
	private void checkVersionDetail( ConfVerID verKey, Robj_interface_ConfVerDetailList confVerDetail )
	{
		// The detail list was fetched in the same poll as the summary, so both describe the same
		// moment.
		Robj_interface_VerBranch currentDetail = confVerDetail.getConfVerDetail( verKey.getValue() );
		Robj_interface_VerBranch previousDetail = verDetails.get( verKey );
		// For CACHE, RESOURCEGRP and FCSP the condition is true at once and the version comparison
		// is short-circuited; the other keys act only if the branch's NVer or NSummaryVer differs
		// from the stored branch.
		if ( verKey == ConfVerID.CACHE || verKey == ConfVerID.RESOURCEGRP || verKey == ConfVerID.FCSP || 
				( currentDetail.getNVer() != previousDetail.getNVer() || 
						currentDetail.getNSummaryVer() != previousDetail.getNSummaryVer() )
				)
		{
			// Stored before the checkers run, so a checker that throws still leaves this detail as
			// the baseline for the next poll.
			verDetails.put( verKey, currentDetail );
			// Children lookups tolerate a null branch and pass null arrays to the checkers.
			Robj_interface_VerLeaf[] currentChildren = currentDetail != null ? currentDetail.getObjChildren() : null;
			Robj_interface_VerLeaf[] prevChildren = previousDetail != null ? previousDetail.getObjChildren() : null;
			mLogger.log( Level.INFO, "{0} version change detected on {1}", new Object[] { verKey.toString(), deviceSerialNum } );
			// Checkers run one after another on this polling thread, so a slow checker delays
			// every later key in the cycle.
			List<VersionCheckerIF> callees = versionCheckCallbacks.get( verKey );
			if ( callees != null && !callees.isEmpty() )
			{
				for ( VersionCheckerIF callee: callees )
				{
					if ( callee != null )
					{
						mLogger.log( Level.INFO, "Begin {0} on {1}", new Object[] { callee.getClass().getSimpleName(), deviceSerialNum } );
						callee.checkVersionDetails( currentChildren, prevChildren );
						mLogger.log( Level.INFO, "End {0} on {1}", new Object[] { callee.getClass().getSimpleName(), deviceSerialNum } );
					}
					else
					{
						mLogger.log( Level.SEVERE, "null version checker for key {0}, device {1}", new Object[] { verKey.toString(),
							deviceSerialNum } );	
					}
				}
			}
			else
			{
				mLogger.log( Level.SEVERE, "No version checkers registered for key {0}, device {1}", new Object[] { verKey.toString(),
					deviceSerialNum } );				
			}
		}
		mLogger.log( Level.INFO, "Done with {0} version changes on {1}", new Object[] { verKey.toString(), deviceSerialNum } );
	}
	
	
	/**
	 * DESCRIPTION for CreateCacheUpdaters(): Creates all of the
	 * checker classes which take care of the updates
	 */
	private void CreateCacheUpdaters()
	{
		// Each checker is built with this device's serial and receives this updater's version
		// change detail through checkVersionDetail.
		new LDEVBranchChecker( deviceSerialNum );
		new LUPathBranchChecker( deviceSerialNum );
		new PGBranchChecker( deviceSerialNum );
		new PortBranchChecker( deviceSerialNum );
		new CHABranchChecker( deviceSerialNum );
	
		new NicknameVersionChecker( deviceSerialNum );
		new LocalCopyBranchChecker( deviceSerialNum );
		new PoolBranchChecker( deviceSerialNum );
		new RCMPBranchChecker( deviceSerialNum );
		new LicenseBranchChecker( deviceSerialNum );
		new RetentionBranchChecker( deviceSerialNum );
		new PDEVInfoChecker( deviceSerialNum );
	}
	
	
	/**
	 * If there are any items that got put into the map of delayed check methods, invoke them
	 */
	private void doDelayedRegisterUpdateCallback()
	{
		synchronized ( updateCallbackHolder )
		{
			if ( !updateCallbackHolder.isEmpty() )
			{
				LinkedList<UpdateCallbackHolder> list = new LinkedList<UpdateCallbackHolder>();
				// The null-key list is copied but left in the map so later devices receive the
				// same registrations; this device's own list is removed so it is replayed only
				// once.
				List<UpdateCallbackHolder> tList = updateCallbackHolder.get( null );
				if ( null != tList )
				{
					list.addAll( tList );
				}
				tList = updateCallbackHolder.remove( deviceSerialNum );
				if ( null != tList )
				{
					list.addAll( tList );
				}
				mLogger.log( Level.INFO, "Delayed update registration for {0} callbacks for device {1}", new Object[] { list.size(), deviceSerialNum } );
				UpdateCallbackHolder t;
				while ( null != ( t = list.poll() ) )
				{
					// This updater is already in updaters, so each call registers directly and
					// does not park the entry again, even though it runs inside the same lock.
					CacheUpdater.registerUpdateCallback( t.getpCBT(), t.getP2BeCalled(), deviceSerialNum );
				}
			}
		}		
	}
	
	
	/**
	 * DESCRIPTION for doUpdating(): Call getVersionInfo() in
	 * periodic intervals
	 */
	private void doUpdating()
	{
		// The do-while polls once before the running flag is first tested.
		do
		{
			getVersionInfo();
			try
			{
				// An interval of 30 seconds sleeps 30000 ms; an interrupt only ends the sleep
				// early, and the loop then tests isRunning().
				Thread.sleep( ProviderProperties.getVersionCheckIntervalSeconds() * 1000 );
			} catch ( InterruptedException e )
			{
			}
		} while ( isRunning() );
	}
	
	
	/**
	 * ver is not read here; the request is built from the key list alone.
	 */
	private Robj_interface_ConfVerDetailList getVersionDetail( RMIObjectCache rmiobj, Robj_interface_ConfVerSummary ver, ConfVerID[] verKeys )
			throws RemoteException, SANRmiException
	{
		// CACHE, RESOURCEGRP and FCSP are left out of the detail request
		int[] vals = new int[ verKeys.length - 3];
		// With the 13 constants and three of them skipped, vals holds 10 codes, filled in enum
		// order.
		int index = 0;
		for ( ConfVerID verKey: verKeys )
		{
			if (verKey == ConfVerID.CACHE || verKey == ConfVerID.RESOURCEGRP || verKey == ConfVerID.FCSP )
			{
				continue;
			}
			vals[ index++] = verKey.getValue();
		}
		Robj_interface_ConfVerDetailList confVerDetail = 
			rmiobj.getConfVerDetail( vals );
		return confVerDetail;
	}	
	
	/**
	 * DESCRIPTION for getVersionInfo(): Gets the configuration
	 * version information in intervals and calls
	 * checkVersionDetail when there is any change in
	 * the value
	 */
	private void getVersionInfo()
	{
		// Every exception is caught and logged, so one failed poll does not end the thread and the
		// next interval tries again.
		if ( isRunning() )
		{
			try
			{
				if ( isFirstCall() )
				{
					initialize();
				}
				else
				{
					RMIObjectMapping mappingObj = RMIObjectMapping.getRMIObjectMapping( deviceSerialNum );
					RMIObjectCache rmiobj = mappingObj.getRMIObject();
					// Refreshed before the summary is read so the comparison sees current device
					// data.
					rmiobj.refreshUx( 0 );
					ConfVerID[] verKeys = ConfVerID.values();
					Robj_interface_ConfVerSummary ver = rmiobj.getConfVerSummary();
					Robj_interface_ConfVerDetailList confVerDetail = getVersionDetail( rmiobj, ver, verKeys );
					mLogger.log( Level.INFO, "Checking for version updates on {0}", deviceSerialNum );
					long begin = System.currentTimeMillis();
					for ( ConfVerID verKey: verKeys )
					{
						Integer previousVer = masterVers.get( verKey );
						int currentVer = ver.getNVer( verKey.getValue() );
						// A key with no stored version would make previousVer null; initialize
						// stores all of them, one per enum constant.
						if ( previousVer.compareTo( currentVer ) != 0 )
						{
							// The new version is recorded before the detail check, so a change is
							// acted on once even when its checkers fail.
							masterVers.put( verKey, new Integer( currentVer ) );
							try
							{
								// Per-key catch keeps one failing key from skipping the keys after
								// it.
								checkVersionDetail( verKey, confVerDetail );
							} catch ( Throwable t )
							{
								mLogger.log( Level.SEVERE, "Unexpected exception checking " + verKey.toString() + ": " + t + " on " + deviceSerialNum, t );
							}
						}
					}
					long end = System.currentTimeMillis();
					// A run of 2345 ms logs as "2 seconds, 345 millis".
					mLogger.info( "Done checking for version updates on " + deviceSerialNum + ", time elapsed: " + ( end - begin ) / 1000 + " seconds, " + ( end - begin ) % 1000 + " millis" );
				}
			} catch ( Throwable t )
			{
				mLogger.log( Level.SEVERE, "Unexpected exception getting version data on " + deviceSerialNum, t );
			}
		}
	}
	
	
	/**
	 * DESCRIPTION for initialize(): Gets all the version
	 * information for the first run of the thread and creates
	 * the checker classes which will take care of the update
	 * 
	 * @exception WBEMException if the version data cannot be read
	 */
	@SuppressWarnings("deprecation")
	private void initialize() throws WBEMException
	{
		// Any failure, including one from the checker constructors or the delayed replay, is
		// rethrown from the catch as a WBEMException with CIM_ERR_FAILED.
		try
		{
			mLogger.log( Level.INFO, "Getting version info for first time for {0}", deviceSerialNum );
			RMIObjectMapping mappingObj = RMIObjectMapping.getRMIObjectMapping( deviceSerialNum );
			RMIObjectCache rmiobj = mappingObj.getRMIObject();
			rmiobj.refreshUx( 0 );
			Robj_interface_ConfVerSummary ver = rmiobj.getConfVerSummary();
			ConfVerID[] verKeys = ConfVerID.values();
			Robj_interface_ConfVerDetailList confVerDetail = getVersionDetail( rmiobj, ver, verKeys );
			// Seeds the stored version and detail branch for every key, so the first poll only
			// reacts to later changes.
			for ( ConfVerID verKey: verKeys )
			{
				int version = ver.getNVer( verKey.getValue() );
				masterVers.put( verKey, new Integer( version ) );
				Robj_interface_VerBranch curVerDetail = confVerDetail.getConfVerDetail( verKey.getValue() );
				verDetails.put( verKey, curVerDetail );
			}
			setFirstCall( false );
			// Checkers are created only after the baselines are stored, and the delayed
			// registrations are replayed last.
			CreateCacheUpdaters();
			/* If running embedded and in maintenance namespace, run maintenance updater */
			if (ProviderProperties.isEmbedded() && HitachiCacheMangerService.isMaintenanceNamespace())
			{
				new Updater( deviceSerialNum );
			}
			doDelayedRegisterUpdateCallback();
		} catch ( Throwable t )
		{
			// SANRmiException supplies its own English message through getErrMsgEn; other
			// throwables use their toString in the message.
			if ( t instanceof SANRmiException )
			{
				SANRmiException sre = (SANRmiException) t;
				throw new WBEMException( WBEMException.CIM_ERR_FAILED, "Unexpected exception getting version data: " + sre.getErrMsgEn(), 
						null, t );
			}
			else
			{
				throw new WBEMException( WBEMException.CIM_ERR_FAILED, "Unexpected exception getting version data: " + t, null, t );
			}
		}
	}
	
	
	/**
	 * Synchronized like setFirstCall so the flag is read under the instance lock.
	 */
	private final synchronized boolean isFirstCall()
	{
		return firstCall;
	}
	
	
	/**
	 * Starting any updater sets the shared running flag to true for every updater.
	 */
	public void run()
	{
		setRunning( true );
		// Setting the DUMPCACHE system property to any value prints the cache data once before
		// polling starts.
		if ( null != System.getProperty( "DUMPCACHE" ) )
		{
			CacheLib.printCacheData();
		}
		try
		{
			doUpdating();
			// Reached only when polling ends normally; the maps are cleared so this updater no
			// longer calls its version checkers.
			versionCheckCallbacks.clear();
			verDetails.clear();
		} catch ( Throwable t )
		{
			mLogger.log( Level.SEVERE, "Unexpected exception in cache updating thread on " + deviceSerialNum, t );
		}
		finally 
		{
			mLogger.log( Level.INFO, "Cache updating thread is exiting for {0}", deviceSerialNum );
			// Runs whether or not polling failed; afterwards doCallback for this serial throws and
			// registrations for it are parked again.
			updaters.remove( deviceSerialNum );
		}
	}
	
	
	/**
	 * boolean value for tracking the call of the run method in the current run
	 * 
	 * @param pFirstCall
	 */
	private final synchronized void setFirstCall( boolean pFirstCall )
	{
		// Synchronized so the polling thread sees the value written by the constructing thread.
		firstCall = pFirstCall;
	}	
}
