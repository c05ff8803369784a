/*
 * Runs as a JServer service that prepares the provider's cache layer. The constructor wires up
 * trace loggers, and initialize stores the server and provider handle in static fields, fixes the
 * install date, loads provider properties, decides whether a maintenance namespace exists, builds
 * the RMI device mappings and, when configured, asks the CIMOM to enable its HTTP endpoint. close
 * logs off every mapped device while a static shutting-down flag is raised. reset runs close and
 * then initialize again with the stored server and handle. The maintenance answer is kept in a
 * static Boolean and is computed lazily if initialize has not set it.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.UserDefinedProperties;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.ProviderHandle;

import net.sf.ehcache.Cache;

/**
 * HitachiCacheMangerService class <br>
 * This class is the main entry point to the provider, where initialize() is called
 * 
 */
public class HitachiCacheMangerService implements JServerService
{
	private static final Logger			mLogger					= Logger.getLogger(ProviderConstants.cacheLoggerName);
	/** Indicates if the <b>maintenance</b> namespace exists */
	private static Boolean                      maintenanceNamespace	= null;
	/**
	 * The server and handle saved by initialize let reset call initialize again with the same
	 * arguments; the handle is also what isMaintenanceNamespace passes to the lazy lookup.
	 */
	private static WBEMServer  mServer = null;
	private static ProviderHandle              mWBEMClient             = null;
	/**
	 * Set to true only for the duration of close; the synchronized accessors give other threads a
	 * current value through isShuttingDown.
	 */
	private static boolean 						shuttingDown 			= false;
	

	/**
	 * Checks for existence of maintenance namespace
	 * 
	 * @param cimomHandle
	 * @return TRUE if found, FALSE otherwise
	 * @throws WBEMException
	 */
	private static Boolean checkMaintNSExist(ProviderHandle cimomHandle) throws WBEMException
	{
		// Stays FALSE unless some instance's Name key contains the text maintenance anywhere, so
		// any namespace whose name merely includes that word counts.
		Boolean ret = Boolean.FALSE;
		UnsignedInteger32 maxObjects = new UnsignedInteger32(10L);
		String ns = com.elbelio.smi.common.ProviderLibs.getInteropNamespace();
		
		// The class name goes through JServerSettings.replaceSchemaClassName before the path in
		// the interop namespace is built.
		String className = JServerSettings.replaceSchemaClassName("WS_WBEMServerNamespace");
		CIMObjectPath opNS = new CIMObjectPath(null, null, null, ns, className, null);
		EnumerateResponse<CIMInstance> response = cimomHandle.enumerateInstances(opNS, null,
				null, null, maxObjects, false, maxObjects);
		boolean     gotFirst = false;
		if (gotFirst && response.isEnd())
		{
			return ret;
		}

		if (true == gotFirst)
		{
			response = cimomHandle.getInstances(opNS, response.getContext(), maxObjects);
		}
		else
		{
			gotFirst = true;
		}
		
		CloseableIterator<CIMInstance>      iter = response.getResponses();
		
		// Scans the returned instances and stops at the first match; an instance with no Name key
		// yields null and is skipped rather than throwing.
		while (iter.hasNext())
		{
			CIMInstance obj = iter.next();
			opNS = obj.getObjectPath();
	        String cpvName = opNS.getKey("Name") != null
            ? (String)opNS.getKey("Name").getValue()
                    : null;
            if (null != cpvName && cpvName.contains("maintenance"))
            {
                mLogger.fine("Found 'maintenance' namespace");
                // The static field is written here as well, in addition to the caller assigning
                // the returned value.
                maintenanceNamespace = new Boolean(true);
                ret = Boolean.TRUE;
                break;
            }
		}
		
		try
		{
			// The close step runs whether or not a match was found; a failure here is swallowed so
			// it cannot change the answer, and it is only logged at FINE level.
			cimomHandle.closeEnumeration(opNS, response.getContext());
		}
		catch (Throwable e)
		{
			Throwable t = e;
			if (mLogger.isLoggable(Level.FINE))
			{
				// Walks to the innermost cause so the log shows the underlying error rather than a
				// wrapper.
				while (null != t.getCause())
				{
					t = t.getCause(); 
				}
				mLogger.log(Level.FINE, "Error closing Maintenance NS enumeration context.", t);
			}
		}
		return ret;
	}

	public static boolean isMaintenanceNamespace()
	{
		// A null field means nothing is decided yet, so the lookup runs with the handle stored by
		// initialize; before initialize that handle is null and the lookup settles on FALSE.
		if (null == maintenanceNamespace)
		{
			setMaintenanceNamespace(mWBEMClient);
		}

		boolean ret	;
		// The field can still be null when the lookup failed with an exception; false is then
		// reported and the lookup is tried again on a later call.
		if (null == maintenanceNamespace)
		{
			ret = false;
		}
		else
		{
			ret = maintenanceNamespace.booleanValue();
		}

		return ret;
	}

	public static synchronized boolean isShuttingDown(){
		return HitachiCacheMangerService.shuttingDown;
	}
	
	private static synchronized void setMaintenanceNamespace(ProviderHandle cimom)
	{
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		try
		{
    		// In proxy (non-embedded) mode the answer is fixed to FALSE first, so the null check
    		// below fails and no enumeration is attempted.
    		if (!ProviderProperties.isEmbedded())
    		{
    			maintenanceNamespace = Boolean.FALSE;
    			logger.fine("'maintenance' namespace not supported in proxy mode");
    		}
            // The enumeration runs only when there is a handle and no earlier answer; in every
            // other case the else branch stores FALSE.
            if (null != cimom && null == maintenanceNamespace)
            {
                try
                {
                    maintenanceNamespace = checkMaintNSExist(cimom);
                }
                catch (WBEMException e)
                {
                    logger.log(Level.SEVERE, "Exception determining if 'maintenance' namespace exists, defaulting to false", e);
                }
            }
            else
            {
                logger.log(Level.SEVERE, "No handle to CIMOM, defaulting to no maintenance NS");
                maintenanceNamespace = Boolean.FALSE;
            }
		}
		catch (Throwable t)
		{
			// Any other throwable, such as one from ProviderProperties.isEmbedded, is logged at
			// INFO and leaves the field as it was.
			mLogger.log(Level.INFO,  "Error checking maintenance namespace.", t);
		}
	}


	private static synchronized void setShuttingDown(boolean shuttingDown){
		HitachiCacheMangerService.shuttingDown = shuttingDown;
	}
	/**
	 * Request the HTTP protocol endpoint to be enabled.
	 * 
	 * @param cimom
	 */
	private static void startHTTPService(ProviderHandle cimom)
	{
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		if (null != cimom)
		{
			String ns = com.elbelio.smi.common.ProviderLibs.getInteropNamespace();
			CIMObjectPath obj = new CIMObjectPath(null, null, null, ns, "CIM_TCPProtocolEndpoint", null);
			try
			{
				CloseableAddableIterator<CIMInstance>  tcpEndPts = new CloseableAddableIterator<CIMInstance>();
				ProviderLibs.enumerateCIMOMInstances(obj, tcpEndPts, cimom);
				while (tcpEndPts.hasNext())
				{
					CIMInstance tcpEndPt = tcpEndPts.next();
					UnsignedInteger16 ifType = (UnsignedInteger16)(tcpEndPt.getPropertyValue("ProtocolIFType"));
					// Only the first endpoint whose ProtocolIFType is 4204 is changed, since the
					// loop breaks after the call; endpoints with no ProtocolIFType are skipped.
					if (null != ifType && 4204 == ifType.intValue())
					{
	                    logger.fine("Found TCPProtocolEndpoint for HTTP");
	                    // RequestedState is passed as the constant UINT16_TWO with no output
	                    // arguments, and the method's return value is not examined.
	                    CIMArgument<UnsignedInteger16> enabledState = new CIMArgument<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO);
	                    cimom.invokeMethod(tcpEndPt.getObjectPath(), "RequestStateChange",
	                            new CIMArgument[] { enabledState }, new CIMArgument[] {});
						break;
					}

				}
			}
			catch (WBEMException e)
			{
				// A failure in the enumeration or in the method call is logged, and initialization
				// carries on without the endpoint change.
				logger.log(Level.SEVERE, "Exception trying to start CIM-XML adapter", e);
			}
		}
		else
		{
            logger.log(Level.SEVERE, "No handle to CIMOM!");
		}
	}
	
	/**
	 * Creates three TraceManager objects, then shares the cache logger's first handler with the
	 * ehcache Cache logger; mLogger must own at least one handler by then, or handlers[0] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public HitachiCacheMangerService()
	{
        new TraceManager(ProviderConstants.cacheLoggerName, "CacheTrace");
        new TraceManager("com.elbelio.smis.logger.provider", "ProviderTrace");
        new TraceManager(ProviderConstants.alertLoggerName, "AlertManager");
        Logger t = Logger.getLogger(Cache.class.getName());
        Handler[] handlers = mLogger.getHandlers();
        Handler handler = handlers[0];
        t.addHandler(handler);
	}

	/**
	 * Set the install date on startup
	 */
	private void checkInstallDate()
	{
		// Work is done only when the JServer properties have no install date (null or empty);
		// otherwise the stored value is kept.
		String installDate = JServerProperties.getInstallDate();
		if (null == installDate || 0 == installDate.length())
		{
			try
			{
				UserDefinedProperties udp = UserDefinedProperties.getUserDefinedProperties();
				installDate = udp.getInstallDate();
				if (null != installDate && 0 == installDate.length())
				{
					installDate = null;	// an empty stored date counts as none
				}
				// A null date here makes setInstallDate search jserverd.ini or fall back to the
				// current time, and then write the result back into udp.
				setInstallDate(udp, installDate);
			}
			catch (WBEMException we)
			{
				// If the user-defined properties cannot be loaded, the install date stays unset
				// for this run.
				mLogger.log(Level.WARNING, "Exception getting User defined properties.", we);
			}
		}
	}
	
	public void close()
	{
		mLogger.fine("HitachiCacheMangerService close() called.");
		// The flag is raised before any logoff, so isShuttingDown reports true while devices are
		// being disconnected, and it is lowered again at the end even when errors occurred.
		setShuttingDown(true);
		try
		{
			Collection<RMIObjectMapping>    devs = RMIObjectMapping.getAllRMIObjectMappings();
			Iterator<RMIObjectMapping> iter = devs.iterator();
			while (iter.hasNext())
			{
				RMIObjectMapping dev = iter.next();
				// Each device is logged off in its own try, so one failing device does not stop
				// the others.
				try
				{
					dev.getRMIObject().logOff();
	                mLogger.log(Level.INFO, "Disconnected from {0}", dev);
				}
				catch (Throwable e)
				{
	                mLogger.log(Level.WARNING,    "Unable to disconnect from " + dev, e);
				}
			}
		}
		catch (Throwable e)
		{
			// Catches failures outside the per-device step, such as fetching the mappings.
			mLogger.log(Level.WARNING, "Unexpected error while disconnecting from managed devices", e);
		}
        setShuttingDown(false);
	}
	
	/**
	 * Read in the provider.properties file and initialize the device mappings.
	 */
	public void initialize(WBEMServer server, ProviderHandle pch, Logger logger)
	{
        mLogger.fine("HitachiCacheMangerService initializing");
        mServer = server;
        mWBEMClient = pch;

		// The steps run in a fixed order: install date, provider properties, maintenance
		// namespace, RMI mappings, then the HTTP endpoint.
		checkInstallDate();

        // A false return from start only skips the log line; initialization carries on.
        if (com.elbelio.smi.common.ProviderProperties.start(mWBEMClient))
            mLogger.fine("provider.properties file read.");

        // Runs on every initialize, including the one from reset, with the handle just passed in.
        setMaintenanceNamespace(pch);

		try
		{		
			com.elbelio.smi.common.RMIObjectMapping.initializeRMIMapping(pch);
		}
		catch (WBEMException e)
		{
	    	// A mapping failure is rethrown unchecked, so initialize stops here: the HTTP endpoint
	    	// is not requested and the shutting-down flag is not reset.
	    	throw new RuntimeException(e);
		}

		try
        {
			// Only a failure reading the HttpEnabled property is caught here; startHTTPService
			// handles its own WBEMException.
			if (com.elbelio.smi.common.ProviderProperties.isHttpEnabled())
			{
				startHTTPService(mWBEMClient);
			}
        }
        catch (WBEMException we)
        {
        	mLogger.log(Level.WARNING, "Caught exception determining if HttpEnabled property is set", we);
        }
        setShuttingDown(false);

        mLogger.fine("HitachiCacheMangerService initialized");
    }

	/**
	 * Reset provider to the state as if it were just started.
	 */
    public void reset() throws WBEMException
    {
        mLogger.log(Level.INFO,"{0} resetting.", this.getClass().getSimpleName());
        // reset reuses the server and handle stored by the last initialize; before any initialize
        // both are null and are passed on as null.
        this.close();
        mLogger.log(Level.INFO,"{0} has been stopped, restarting.", this.getClass().getSimpleName());
        this.initialize(mServer, mWBEMClient, mLogger);
        mLogger.log(Level.INFO,"{0} has been restarted", this.getClass().getSimpleName());
    }

    /**
     * Set the install date property.
     * If no date is given, it is read from the jserverd.ini file, or defaults to now.
     */
	private void setInstallDate(UserDefinedProperties udp, String installDate)
	{
		// Records whether the date was missing from the user-defined properties, which decides at
		// the end whether it is written back to udp.
		boolean setInstallDate = false;
		
		if (null == installDate)
		{
			setInstallDate = true;
			// The file is looked up in the JServer properties directory; if it does not exist the
			// date stays null and the current time is used.
			String path = JServerProperties.getPropertiesDirectory() + File.separator + "jserverd.ini";
			mLogger.log(Level.FINE, "Geting install date: {0} ", path);
			File f = new File(path);
			if (f.exists())
			{
				try
				{
					String searchFor = "installdate=";
					FileInputStream fstream = new FileInputStream(f);
					DataInputStream in = new DataInputStream(fstream);
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					String strLine;

					while (null != (strLine = br.readLine()))
					{
						// Matching is case-sensitive and anchored at the line start, and only the
						// first matching line is used; for example, the line installdate=X yields
						// X.
						if (strLine.startsWith(searchFor))
						{
							// The value is everything after "installdate=".
							installDate = strLine.substring(searchFor.length());
							break;
						}
					}
					br.close();
					in.close();
				}
				catch (Throwable t)
				{
					// A read error is logged, and the value found so far, possibly null, is used
					// below.
					mLogger.log(Level.WARNING, "Caught exception getting installdate, date: " + installDate, t);
				}
			}
		}

		CIMDateTimeAbsolute dt;

		if (null == installDate)
		{
			// With no date from any source, the current time becomes the install date.
			Calendar cal = Calendar.getInstance();
			dt = new CIMDateTimeAbsolute(cal);
			mLogger.log(Level.INFO, "installdate not found, defaulting: " + cal.toString());
		}
		else
		{
			// The text is handed to CIMDateTimeAbsolute exactly as read, so it is expected to be
			// in CIM datetime form.
			dt = new CIMDateTimeAbsolute(installDate);
		}
		
		JServerProperties.setInstallDate(dt.toString());	// store in the JServer properties
		if (setInstallDate)	// date was missing from user defined properties, so store it there too
		{
			udp.setInstallDate(dt);
		}
	}
    
}
