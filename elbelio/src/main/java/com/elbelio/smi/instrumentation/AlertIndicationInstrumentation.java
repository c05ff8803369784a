/*
 * Turns storage-device events into CIM alert indications and hands them to the provider handle for
 * delivery. There are two sources. A cache callback fires on thin-pool changes and produces the
 * pool-capacity alerts DRM28, DRM29 and DRM30, each only while its filter is subscribed. A daemon
 * thread polls every device's error log at a fixed interval, compares it with the last snapshot
 * and sends one indication per new entry. Severity comes from a refcode table shared by the class.
 * processIndicationFilter turns the DRM flags on and off and starts or stops the poller; the
 * constructor sets the interval and registers the callback.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ChangeDataAllString;
import lanvivan.common.Robj_interface_DISKgetErrorLogInfo;

public class AlertIndicationInstrumentation extends BaseInstrumentation
{
	/**
	 * Remembers, by pool ID string, which pools have had a warning or a severe alert, so that a
	 * cleared alert is sent only for a pool that was alerted before. The lists belong to one
	 * callback object and are not shared between instances.
	 */
	private class cacheUpdate implements CacheUpdateNotifier
	{
		private final ArrayList<String> warningSent;
		private final ArrayList<String> severeSent;
		
		public cacheUpdate()
		{
			warningSent = new ArrayList<String>();
			severeSent = new ArrayList<String>();
		}
		
		@Override
		public <T extends Serializable> void cacheItemAdded(T pObj)
		{
			// don't need to do anything here
		}

		@Override
		public <T extends Serializable> void cacheItemDeleted(T pObj)
		{
			// don't need to do anything here
		}

		@Override
		public <T extends Serializable> void cacheItemModified(T pObj)
		{
			// Nothing is looked up unless at least one DRM filter is active. The cached object is
			// only used for its serial number and pool ID; the current status is read again from
			// the device.
			if (drm28Listening || drm29Listening || drm30Listening)
			{
				ThinPool oldTP =(ThinPool)pObj;
				try
				{
					RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(oldTP.getSerialNumber());
					ThinPool tp = ThinPool.find(mapping.getRMIObject(), oldTP.getPoolID(), ThinPool.ThinPoolType.AOU);
					if (tp != null)
					{
						ArrayList<ThinPool.UpperPoolStatus> status = tp.getPoolStatusUpper();

						// Order matters: DRM28 and DRM29 record the pool in the lists that DRM30
						// checks. Example: a status of {EXCEEDED_VARIABLE_THRESHOLD} sends DRM28
						// and stores "3" in warningSent; a later change with no exceeded status
						// sends DRM30 and removes "3".
						sendDRM28Indication(tp, status);
						sendDRM29Indication(tp, status);
						sendDRM30Indication(tp, status);
					}
					else
					{
						mLogger.severe("AlertIndication indicates that ThinPool(" + oldTP.getPoolID() + ") was modified but it does not exist.");
					}
				} catch (WBEMException we)
				{
					mLogger.log(Level.SEVERE, "AlertIndication indicates that ThinPool(" + oldTP.getPoolID() + ") was modified but an exception occurred getting it from the cache");
				}
			}
		}


		/**
		 * Builds the fourteen indication properties for a pool alert. Severity is passed in by the
		 * caller and not taken from the table, but the shared table is still loaded here if it is
		 * absent.
		 */
		private CIMProperty<?>[] getProperties(ThinPool tp, String msg, UnsignedInteger16 pSev) throws WBEMException
		{
			RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
			String providerName = mapping.isHitachiSystem() ? "HITACHI SMI-S Provider" : "SVP CLI/SMI-S";

			final CIMObjectPath opSS = getStorageSystemOP(mapping.getRMIObject());

			String systemName;
			try
			{
				systemName = mapping.getStorageSystemName();
			} catch (Exception e)
			{
				// A failed name lookup does not stop the alert; the property carries the literal
				// text "null" instead.
				systemName = "null";
				mLogger.log(Level.SEVERE, "Unable to get system name", e);
			}

			if (sevMap == null)
			{
				getSeverityTable(RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber()));
			}

			CIMProperty<?> retProps[] = new CIMProperty<?>[] {
					new CIMProperty<String>("Description", CIMDataType.STRING_T, msg, false),
					new CIMProperty<String>("AlertingManagedElement", CIMDataType.STRING_T, opSS == null ? "null" : opSS.toString(), false),
					new CIMProperty<String>("OwningEntity", CIMDataType.STRING_T, "SNIA", false),
					new CIMProperty<String>("MessageID", CIMDataType.STRING_T, getMessageID(tp, msg), false),
					new CIMProperty<UnsignedInteger16>("AlertingElementFormat", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
					new CIMProperty<UnsignedInteger16>("AlertType", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
					new CIMProperty<UnsignedInteger16>("PerceivedSeverity", CIMDataType.UINT16_T, pSev, false),
					new CIMProperty<UnsignedInteger16>("ProbableCause", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
					new CIMProperty<String>("EventID", CIMDataType.STRING_T, null, false),
					new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", false),
					new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, false),
					new CIMProperty<String>("ProviderName", CIMDataType.STRING_T, providerName, false),
					new CIMProperty<CIMDateTimeAbsolute>("EventTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(), false),
					new CIMProperty<CIMDateTimeAbsolute>("IndicationTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(), false)
			};

			return retProps;
		}

		/**
		 * Gets the message ID back by filling each template with the pool ID and comparing the
		 * result with msg. Any text that matches neither DRM28 nor DRM29 is reported as DRM30, so
		 * the templates must stay distinct.
		 */
		private String getMessageID(ThinPool tp, String msg)
		{
			String poolID = Short.toString(tp.getPoolID());
			if (msg.equals(String.format(drm28Msg, poolID)))
			{
				return "DRM28";
			}
			if (msg.equals(String.format(drm29Msg, poolID)))
			{
				return "DRM29";
			}
			return "DRM30";
		}

		/**
		 * Failures are logged and not thrown, so the remaining DRM checks for the same change
		 * still run.
		 */
		private void sendAlert(ThinPool tp, String msg, UnsignedInteger16 pSev)
		{
			mLogger.info("Sending alert indication: " + msg);
			CIMObjectPath obj = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_AlertIndication", null, "http://schemas.vendor.example/wbem/wsman/1/vsp" );

			try
			{
				CIMProperty<?>[] props = getProperties(tp, msg, pSev);
				CIMInstance indication = new CIMInstance(obj, props);
				mHandle.deliverEvent(indication, null);
				mLogger.info("Indication submitted to server.");
			} catch (Throwable t)
			{
				mLogger.log(Level.SEVERE, "Execption generating alert for " + tp.getSerialNumber(), t);
			}
		}

		/**
		 * Sends a MINOR alert on every change event while the variable threshold is exceeded. The
		 * list only records the pool and does not stop repeat alerts.
		 */
		private void sendDRM28Indication(ThinPool tp, ArrayList<ThinPool.UpperPoolStatus> status)
		{
			if (drm28Listening)
			{
				if (status.contains(ThinPool.UpperPoolStatus.EXCEEDED_VARIABLE_THRESHOLD))
				{
					String poolID = Short.toString(tp.getPoolID());
					String msg = String.format(drm28Msg, poolID);

					sendAlert(tp, msg, MINOR);
					if (!warningSent.contains(poolID))
					{
						warningSent.add(poolID);
					}
				}
			}
		}

		private void sendDRM29Indication(ThinPool tp, ArrayList<ThinPool.UpperPoolStatus> status)
		{
			if (drm29Listening)
			{
				if (status.contains(ThinPool.UpperPoolStatus.EXCEEDED_FIXED_THRESHOLD) ||
					status.contains(ThinPool.UpperPoolStatus.EXCEEDED_VARIABLE_THRESHOLD_DEPLETION))
				{
					String poolID = Short.toString(tp.getPoolID());
					String msg = String.format(drm29Msg, poolID);

					sendAlert(tp, msg, MAJOR);
					// The first severe alert for a pool moves it from the warning list to the
					// severe list. Later severe alerts are still sent but leave the lists as they
					// are.
					if (!severeSent.contains(poolID))
					{
						warningSent.remove(poolID);
						severeSent.add(poolID);
					}
				}
			}
		}

		private void sendDRM30Indication(ThinPool tp, ArrayList<ThinPool.UpperPoolStatus> status)
		{
			if (drm30Listening)
			{
				String poolID = Short.toString(tp.getPoolID());
				// A cleared alert is only possible for a pool in either list, and only when none
				// of the three exceeded statuses is present. Both entries are then removed, so a
				// clear is reported once.
				if (warningSent.contains(poolID) || severeSent.contains(poolID))
				{
					if (!status.contains(ThinPool.UpperPoolStatus.EXCEEDED_FIXED_THRESHOLD) &&
						!status.contains(ThinPool.UpperPoolStatus.EXCEEDED_VARIABLE_THRESHOLD) && 
						!status.contains(ThinPool.UpperPoolStatus.EXCEEDED_VARIABLE_THRESHOLD_DEPLETION))
					{
						String msg = String.format(drm30Msg, poolID);

						sendAlert(tp, msg, UNKNOWN);
						warningSent.remove(poolID);
						severeSent.remove(poolID);
					}
				}
			}
		}
	}
	
	/**
	 * Polls the error logs of the devices captured when the thread was built. The map holds the
	 * last log array seen for each serial number; the device collection does not change after
	 * construction.
	 */
	private class FaultThread extends Thread
	{
		private Map<String, Robj_interface_DISKgetErrorLogInfo[]> dataLogs = null;
		private Collection<RMIObjectMapping> devices = null;

		FaultThread()
		{
			try
			{
				devices = RMIObjectMapping.getAllRMIObjectMappings();
				dataLogs = new HashMap<String, Robj_interface_DISKgetErrorLogInfo[]>();
				for (RMIObjectMapping device : devices)
				{
					Robj_interface_DISKgetErrorLogInfo[] dataLog = device.getRMIObject().getErrorLogInfo();
					dataLogs.put(device.getSerialNumber(), dataLog);
				}
			} catch (Exception e)
			{
				if (mLogger.isLoggable(Level.SEVERE))
				{
					mLogger.log(Level.SEVERE, "getErrorInfo failed.", e);
				}
				// After a failure the snapshot map is empty, so the first comparison treats every
				// device as having no old log and reports every current entry.
				dataLogs.clear();
			}
		}

		private void compareLogs()
		{
			for (RMIObjectMapping device : devices)
		 	{
				try
				{
					List<Robj_interface_DISKgetErrorLogInfo> logs = null;
					final Robj_interface_DISKgetErrorLogInfo[] currentLogs = device.getRMIObject().getErrorLogInfo();
					final Robj_interface_DISKgetErrorLogInfo[] oldLog = dataLogs.get(device.getSerialNumber());
					// When a device has no snapshot, all of its current entries count as new and
					// the snapshot is stored straight away.
					if (null == oldLog)
					{
						mLogger.log(Level.INFO, "No old logs for {0}, checking for new ones", device.getSerialNumber());
						dataLogs.put(device.getSerialNumber(), currentLogs);
						logs = Arrays.asList(currentLogs);
					} else
					{
						mLogger.log(Level.INFO, "Old logs exist for {0}, comparing with new ones", device.getSerialNumber());
						ArrayList<Robj_interface_DISKgetErrorLogInfo> tList = new ArrayList<Robj_interface_DISKgetErrorLogInfo>();
						// An entry is new when no old entry has the same refcode, time and date.
						// Example: old [A at 10:00] and current [A at 10:00, B at 10:05] give only
						// B.
						for (Robj_interface_DISKgetErrorLogInfo curLog : currentLogs)
						{
							boolean matched = false;
							for (int idx2 = 0; idx2 < oldLog.length && !matched; idx2++)
							{
								final Robj_interface_DISKgetErrorLogInfo log = oldLog[idx2];
								matched = isSameDISKGetErrorLogInfo(curLog, log);
							}
							if (!matched)
							{
								tList.add(curLog);
							}
						}
						logs = tList;
					}

					if (logs.size() > 0)
					{
						sendAlerts(device, logs);
						// The snapshot is replaced only after alerts were sent. When nothing new
						// is found, the earlier snapshot stays.
						dataLogs.put(device.getSerialNumber(), currentLogs);
					} else
					{
						mLogger.log(Level.INFO, "No differences detected between logs for {0}", device.getSerialNumber());
					}
				} catch (Exception e)
				{
					// A failure on one device is logged and the loop goes on to the next device.
					mLogger.log(Level.SEVERE, "Unable to properly determine alerts.", e);
				}
			}
		}

		/**
		 * Two entries match only when refcode, time and date strings are all equal; no other field
		 * is compared.
		 */
		private boolean isSameDISKGetErrorLogInfo(Robj_interface_DISKgetErrorLogInfo curLog, Robj_interface_DISKgetErrorLogInfo oldLog)
		{
			boolean ret = false;
			if ( (curLog.getStrEventListREFCODE().compareTo(oldLog.getStrEventListREFCODE()) == 0) &&
				(curLog.getStrEventListTime().compareTo(oldLog.getStrEventListTime()) == 0) &&
				(curLog.getStrEventListDate().compareTo(oldLog.getStrEventListDate()) == 0) )
			{
				ret = true;
			}
			return ret;
		}

		@Override
		public void run()
		{
			// An interrupt only cuts the sleep short. The loop ends when the started flag is
			// cleared or this thread is no longer the current worker.
			while (isGenericStarted() && worker == this)
			{
				try
				{
					compareLogs();
					mLogger.finest("Comparision done, sleeping for " + sleepMillis + " milliseconds");
					Thread.sleep(sleepMillis);
				} catch (InterruptedException e)
				{ /* do nothing  and go merrily on our way */
				}
			}
		}

		/**
		 * Sends one indication per new entry, all using the same indication path. If one entry
		 * fails, it is logged and the rest are still sent.
		 */
		private void sendAlerts(RMIObjectMapping device, List<Robj_interface_DISKgetErrorLogInfo> logs)
		{
			mLogger.info("Sending " + logs.size() + " alert indications");
			CIMObjectPath obj = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_AlertIndication", null, "http://schemas.vendor.example/wbem/wsman/1/vsp" );
			for (Robj_interface_DISKgetErrorLogInfo log : logs)
			{
				try
				{
					CIMProperty<?>[] props = getProperties(device, log);
					CIMInstance indication = new CIMInstance(obj, props);
					mHandle.deliverEvent(indication, null);
				} catch (Throwable t)
				{
					mLogger.log(Level.SEVERE, "Execption generating alert for " + device, t);
				}
			}
			mLogger.info("Indications submitted to server.");
		}
	}
	
	/**
	 * Each %s is filled with the pool ID as a decimal string. getMessageID depends on these three
	 * texts being different.
	 */
	private static String drm28Msg = "Thin provisioned Pool with identifier %s capacity in use nearing available limit.";
	private static String drm29Msg = "Thin provisioned Pool with identifier %s capacity in use exceeded available limit.";
	private static String drm30Msg = "Thin provisioned Pool with identifier %s capacity condition cleared.";
	
	/**
	 * Prefixes looked for at the start of each table entry's change data to choose a severity.
	 */
	private static final String SERVISE = "Servise";
	private static final String MODERTATE = "Moderate";
	private static final String SERIOUS = "Serious";
	private static final String ACUTE = "Acute";

	/**
	 * PerceivedSeverity values used here: 0, 4, 5, 6 and 7.
	 */
	private static final UnsignedInteger16 UNKNOWN = ProviderConstants.UINT16_ZED;
	private static final UnsignedInteger16 FATAL = ProviderConstants.UINT16_SEVEN;
	private static final UnsignedInteger16 CRITICAL = ProviderConstants.UINT16_SIX;
	private static final UnsignedInteger16 MINOR = ProviderConstants.UINT16_FOUR;
	private static final UnsignedInteger16 MAJOR = ProviderConstants.UINT16_FIVE;

	public static long getSleepMillis() { return sleepMillis; }

	/**
	 * The running poller. Its run loop stops once this no longer refers to that thread, so setting
	 * it to null or replacing it ends the old thread after its sleep.
	 */
	private static volatile FaultThread worker = null;
	/**
	 * Static, so each new instance overwrites the interval for the running poller.
	 */
	private static long sleepMillis = 0;
	/**
	 * These accessors lock on the class, which keeps the flag consistent between the thread that
	 * subscribes and the poller.
	 */
	private static synchronized boolean isGenericStarted() { return mGenericFaultStarted; }
	private static synchronized void setGenericListening(boolean started) { mGenericFaultStarted = started; }
	
	private static boolean mGenericFaultStarted = false;

	/**
	 * Loaded once and then shared. It is published only after it is fully built and is set back to
	 * null on failure, so the next caller tries again.
	 */
	private static volatile HashMap<String, UnsignedInteger16> sevMap = null;

	/**
	 * Filters this class answers for; processIndicationFilter sends any query that contains "DRM"
	 * to the per-message flags.
	 */
	private static final String[] SUPPORTED_INDICATIONS = new String[] {
			"select * from HITACHI_AlertIndication",
			"select * from CIM_AlertIndication",
			"SELECT * FROM CIM_AlertIndication WHERE OwningEntity='SNIA' and MessageID='DRM28'",
			"SELECT * FROM CIM_AlertIndication WHERE OwningEntity='SNIA' and MessageID='DRM29'",
			"SELECT * FROM CIM_AlertIndication WHERE OwningEntity='SNIA' and MessageID='DRM30'" };

	public static String[] getSupportedIndications() { return SUPPORTED_INDICATIONS; }

	Logger mLogger = Logger.getLogger(ProviderConstants.alertLoggerName);

	/**
	 * Set by handleDRMAlert and read by the cache callback of this instance.
	 */
	private boolean drm28Listening;
	private boolean drm29Listening;
	private boolean drm30Listening;

	public AlertIndicationInstrumentation() {
		final int sleepSec = ProviderProperties.getErrorCheckIntervalSeconds();
		// Example: an interval of 30 seconds becomes 30000 milliseconds.
		sleepMillis = TimeUnit.MILLISECONDS.convert(sleepSec, TimeUnit.SECONDS);
		drm30Listening = drm29Listening = drm28Listening = false;

		// The callback is an inner instance, so it reads this object's DRM flags.
		CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.THINPOOL, new cacheUpdate(), null);
	}

	
	/**
	 * Creates a subscription between the test alert being sent and the listener/destination
	 * so that the alert is delivered to it.
	 * @param opListener the listener destination
	 * @return the subscription instance
	 */
	private CIMInstance createTestSubscription(CIMObjectPath opListener)
	{
		// Both properties are keys; the filter is left null, and the subscription is placed in the
		// interop namespace on the listener's scheme, host and port.
		CIMProperty<?>[] keys = new CIMProperty<?>[]
		{
			new CIMProperty<CIMObjectPath>("Handler", new CIMDataType("CIM_ListenerDestination"), opListener, true),
			new CIMProperty<CIMObjectPath>("Filter", new CIMDataType("CIM_ManagedElement"), null, true)
		};
		final CIMObjectPath opSubscription = new CIMObjectPath(opListener.getScheme(), 
											opListener.getHost(), 
											opListener.getPort(), 
											JServerProperties.getInteropNamespace(),
											"WS_IndicationSubscription",
											keys);
		return new CIMInstance(opSubscription, (CIMProperty[])keys);
	}
	
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException
	{
		// Alert indications are only delivered as events; they cannot be enumerated.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o)
			throws Exception
	{
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath p, Object... o) throws Exception
	{
		// No object path is produced for this class.
		return null;
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException
	{
		return null;
	}

	/**
	 * Joins date and time with a space and parses them as "yyyy/MM/dd HH:mm:ss" in the default
	 * time zone. If parsing fails, the current time is used so the alert is still sent.
	 */
	private Calendar getLogTime(String eventDate, String eventTime)
	{
		Date d1 = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try
		{
			d1 = df.parse(eventDate + " " + eventTime);
		} catch (ParseException e)
		{
			mLogger.log(Level.SEVERE, "Unable to parse log date/time: " + eventDate + "/" + eventTime, e);
			d1 = new Date();
		}
		Calendar ret = Calendar.getInstance();
		ret.setTime(d1);
		return ret;
	}

	/**
	 * Builds the properties for an error-log entry. The refcode is used as description, event ID
	 * and key in the severity table.
	 */
	private CIMProperty<?>[] getProperties(RMIObjectMapping device, Robj_interface_DISKgetErrorLogInfo log) throws WBEMException
	{
		Calendar cal = getLogTime(log.getStrEventListDate(), log.getStrEventListTime());
		CIMDateTimeAbsolute eventTime = new CIMDateTimeAbsolute(cal);
		UnsignedInteger16 perceivedSeverity = null;

		getSeverityTable(device);
		// A refcode missing from the table, or a table that could not be read, leaves the severity null.
		final HashMap<String, UnsignedInteger16> table = sevMap;
		perceivedSeverity = table == null ? null : table.get(log.getStrEventListREFCODE());

		return getProperties(device, log.getStrEventListREFCODE(), log.getStrEventListREFCODE(), eventTime, perceivedSeverity);
	}

	/**
	 * Unlike the pool version, a failed system lookup aborts with a WBEMException; a WBEMException
	 * from the lookup is rethrown as it is. Twelve properties are returned, without OwningEntity
	 * or MessageID.
	 */
	private CIMProperty<?>[] getProperties(RMIObjectMapping device, String description, String eventID, 
			CIMDateTime eventTime, UnsignedInteger16 perceivedSeverity) throws WBEMException
	{
		CIMObjectPath opSS;
		String systemName;
		
		String providerName = device.isHitachiSystem() ? "HITACHI SMI-S Provider" : "SVP CLI/SMI-S";
		
		try
		{
			opSS = getStorageSystemOP(device.getRMIObject());
			systemName = device.getStorageSystemName();
		}
		catch (WBEMException we)
		{
			throw we;
		}
		catch (Throwable e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get system name", null, e);
		}
		
		if (sevMap == null)
		{
			getSeverityTable(device);
		}

		return new CIMProperty<?>[] {
				new CIMProperty<String>("Description", CIMDataType.STRING_T, description, false),
				new CIMProperty<String>("AlertingManagedElement", CIMDataType.STRING_T, opSS == null ? "null" : opSS.toString(), false),
				new CIMProperty<UnsignedInteger16>("AlertingElementFormat", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty<UnsignedInteger16>("AlertType", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<UnsignedInteger16>("PerceivedSeverity", CIMDataType.UINT16_T, perceivedSeverity, false),
				new CIMProperty<UnsignedInteger16>("ProbableCause", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
				new CIMProperty<String>("EventID", CIMDataType.STRING_T, eventID, false),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", false),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, false),
				new CIMProperty<String>("ProviderName", CIMDataType.STRING_T, providerName, false),
				new CIMProperty<CIMDateTime>("EventTime", CIMDataType.DATETIME_T, eventTime, false),
				new CIMProperty<CIMDateTimeAbsolute>("IndicationTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(), false)
		};
	}

	/**
	 * Requests the "Rsim" change-data table from the given device and maps each element's MIB data
	 * key to a severity taken from the start of its change data. Example: change data starting
	 * with "Serious" maps to CRITICAL (6); null, empty or other text maps to UNKNOWN (0). If a key
	 * appears twice, the later element wins.
	 */
	private synchronized void getSeverityTable(RMIObjectMapping device)
	{
		try
		{
			if (sevMap == null)
			{
				HashMap<String, UnsignedInteger16> table = new HashMap<String, UnsignedInteger16>();

				final RMIObjectCache rmiobj = device.getRMIObject();
				ArrayList<?> retArray = null;
				ArrayList<String> array = new ArrayList<String>();
				
				array.add("Rsim");
				
				retArray = rmiobj.getDataChangeTable(array);
				for (Object x: retArray)
				{
					Robj_interface_ChangeDataAllString[] elems = (Robj_interface_ChangeDataAllString[])x;
					for (Robj_interface_ChangeDataAllString elem: elems)
					{
						UnsignedInteger16 value = null;
						String refCode = elem.getStrChangeData5();

						if (refCode != null && refCode.length() > 0)
						{
							if (refCode.startsWith(SERVISE))
							{
								value = MINOR;
							}
							else if (refCode.startsWith(MODERTATE))
							{
								value = MAJOR;
							}
							else if (refCode.startsWith(SERIOUS))
							{
								value = CRITICAL;
							}
							else if (refCode.startsWith(ACUTE))
							{
								value = FATAL;
							}
							else
							{
								value = UNKNOWN;
							}
						}
						else
						{
							value = UNKNOWN;
						}
						table.put(elem.getStrMibData(), value);
					}
				}
				// The map is assigned only after every element is added, so readers of sevMap
				// never see a half-built table.
				sevMap = table;
			}
		}
		catch (Exception e)
		{
			mLogger.log(Level.SEVERE, "Unable to get severity table.", e);
			sevMap = null;
		}
	}

	/**
	 * Asks the storage-system instrumentation, found by class name, for the object path of the
	 * device. Returns null on any failure, which callers turn into the text "null".
	 */
	private CIMObjectPath getStorageSystemOP(RMIObjectCache rmiObjectCache)
	{
		CIMObjectPath ret = null;

		try
		{
			final BaseInstrumentation ss = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation");
			final CIMObjectPath tObj = new CIMObjectPath(null,null,null,ProviderLibs.getImplementationNamespace(),"HITACHI_AlertIndication",null);
			ret = ss.generateObjectPath(tObj, rmiObjectCache);
		} catch (Exception e)
		{
			ret = null;
			mLogger.log(Level.SEVERE, "Unable to get StorageSystem", e);
		}

		return ret;
	}

	/**
	 * The IDs are checked in the order 28, 29, 30, and only the first one found in the query is
	 * changed.
	 */
	private void handleDRMAlert(String query, boolean startListening)
	{
		if (query.contains("DRM28"))
		{
			drm28Listening = startListening;
		}
		else if (query.contains("DRM29"))
		{
			drm29Listening = startListening;
		}
		else if (query.contains("DRM30"))
		{
			drm30Listening = startListening;
		}
	}
	
	/**
	 * Accepts only queries that start with "select *", in any letter case. DRM queries only toggle
	 * flags. Any other subscribe starts the poller once, and any other unsubscribe stops it.
	 */
	@Override
	public void processIndicationFilter(String query, boolean startListening)
	{
		mLogger.finest("Request for \"" + query + "\", startListening: " + startListening);
		final String selectStmt = "select *";
		final String querySelect = query.substring(0, selectStmt.length());
		if (querySelect.compareToIgnoreCase(selectStmt) == 0)
		{
			if (query.contains("DRM"))
			{
				handleDRMAlert(query, startListening);
			}
			else if (startListening)
			{
				if (!isGenericStarted())
				{
					mLogger.finer("Starting to look for alerts");
					// The flag is checked without the lock, but the null check on worker runs
					// under the class lock, so at most one poller is created this way.
					synchronized (AlertIndicationInstrumentation.class)
					{
						if (worker == null)
						{
							worker = new FaultThread();
							// The flag must be true before start(); otherwise the run loop would
							// exit on its first check.
							setGenericListening(true);
							worker.setName("Fault Notification Thread");
							worker.setDaemon(true);
							mLogger.finer("Fault notification thread started.");
							worker.start();
						}
					}
				}
			} else
			{
				// The worker is not interrupted. It leaves its loop only after its current sleep
				// ends and it sees the cleared flag or that it was replaced, so it may send one
				// more round of alerts.
				setGenericListening(false);
				// Once this is null, the old thread no longer sees itself as the worker. A new
				// subscribe can start a fresh thread while the old one is still sleeping.
				synchronized (AlertIndicationInstrumentation.class)
				{
					worker = null;
				}
				mLogger.finer("No one is listening to alerts anymore, terminating thread");
			}
		} else {
			mLogger.finest("The query is not supported: " + query);
		}
	}

	/**
	 * Sends one indication built from the caller's values, with exceptions passed to the caller. A
	 * null listener leaves routing to the server; otherwise the event goes through a one-off
	 * subscription to that listener.
	 */
	public void sendTestAlert(RMIObjectMapping device, String description, String eventID, CIMDateTime eventTime, 
			UnsignedInteger16 perceivedSeverity, CIMObjectPath listener) throws WBEMException
	{
		mLogger.info("Sending test alert indication");
		CIMObjectPath obj = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_AlertIndication", null, "http://schemas.vendor.example/wbem/wsman/1/vsp" );
	
		CIMProperty<?>[] props = getProperties(device, description, eventID, eventTime, perceivedSeverity);
		CIMInstance indication = new CIMInstance(obj, props);
		
		if (null == listener)
		{
			mHandle.deliverEvent(indication, null);
		}
		else
		{
			CIMInstance instSubscription = createTestSubscription(listener);
			mHandle.deliverEvent(indication, new CIMInstance[] { instSubscription });
		}
		
		mLogger.info("Indications submitted to server.");
	}
}
