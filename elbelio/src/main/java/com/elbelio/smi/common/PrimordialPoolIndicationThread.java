package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.StoragePoolInstrumentation;
import com.ws.wbem.jserver.JServerProperties;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger64;
import javax.wbem.provider.ProviderHandle;

/**
 * Polls the TotalManagedSpace of a primordial pool class on every managed array and delivers a
 * CIM_InstModification when it changes. The first poll of an array only records the baseline.
 * The pause between polls is ProviderProperties.getMonitorIntervalSeconds().
 */
public class PrimordialPoolIndicationThread extends Thread {

	/** this provider's logger */
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private final StoragePoolInstrumentation mInstrumentation;
	private final ProviderHandle mHandle;
	private final String mClassName;
	/**
	 * Last seen space and instance, keyed by array serial number. Used by the polling thread only.
	 */
	private final HashMap<String, UnsignedInteger64> mSpaces = new HashMap<String, UnsignedInteger64>();
	private final HashMap<String, CIMInstance> mInstances = new HashMap<String, CIMInstance>();
	private volatile boolean mKeepRunning = true;

	/**
	 * @param instr the instrumentation that computes the space and builds the instances
	 * @param handle the provider handle the indications are delivered to
	 * @param cimClassName the CIM class of the instances, e.g. HITACHI_StoragePoolPrimordial
	 */
	public PrimordialPoolIndicationThread(StoragePoolInstrumentation instr, ProviderHandle handle, String cimClassName) {
		super(cimClassName + " indication poller");
		setDaemon(true);
		mInstrumentation = instr;
		mHandle = handle;
		mClassName = cimClassName;
	}

	@Override
	public void run() {
		while (mKeepRunning) {
			for (RMIObjectMapping device : RMIObjectMapping.getAllRMIObjectMappings()) {
				if (!mKeepRunning) {
					break;
				}
				if (null != device) {
					try {
						checkDevice(device);
					} catch (Throwable t) {
						mLogger.log(Level.SEVERE, "Caught exception checking the TotalManagedSpace of " + mClassName + " on " + device, t);
					}
				}
			}
			try {
				Thread.sleep(ProviderProperties.getMonitorIntervalSeconds() * 1000L);
			} catch (InterruptedException ie) {
				// stopThread interrupts the sleep; the loop checks mKeepRunning
			}
		}
	}

	private void checkDevice(RMIObjectMapping device) throws Exception {
		UnsignedInteger64 space = mInstrumentation.getTotalManagedSpace(device);
		String serialNum = device.getSerialNumber();
		UnsignedInteger64 prevSpace = mSpaces.get(serialNum);
		if (null == prevSpace || !prevSpace.equals(space)) {
			CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
					ProviderLibs.getImplementationNamespace(), mClassName, null, null);
			CIMInstance current = mInstrumentation.generateInstance(op, false, true, null, device.getRMIObject());
			CIMInstance previous = mInstances.put(serialNum, current);
			mSpaces.put(serialNum, space);
			if (null != prevSpace && null != previous && mKeepRunning) {
				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstModificationInstance(current, previous);
				mHandle.deliverEvent(indication, null);
			}
		}
	}

	/**
	 * Asks the thread to end; it ends after the current poll.
	 */
	public void stopThread() {
		mKeepRunning = false;
		interrupt();
	}
}
