/*
 * Wraps the DsvphdsJNI native library in static methods that load the library when first needed,
 * then forward to a native call and return its result. Loading is lazy: each native-backed method
 * checks nativeLibLoaded and calls loadNativeLibrary, which loads under a lock on the class and
 * turns any load failure into a WBEMException. Two methods read data through a file: the native
 * call returns a file name, and the Java side reads lines from that file under a lock for that
 * kind of file. The class also builds and splits instance-ID strings joined by
 * ProviderConstants.ID_SEPERATOR_AS_CHAR, taking the system name from the embedded RMI object
 * mapping.
 */
package com.elbelio.smi.maintenance.common;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.maintenance.instrumentation.CachePackageMaintenanceInstrumentation;
import com.elbelio.smi.maintenance.instrumentation.FlashMemoryMicrocodeVersionMaintenanceInstrumentation;
import com.elbelio.smi.maintenance.instrumentation.SpareDriveMaintenanceInstrumentation;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

public class MaintenanceUtils {
		
	/**
	 * Set to true only after System.loadLibrary succeeds. Callers read it without a lock, and
	 * loadNativeLibrary checks it again under the class lock; after a failed load it stays false,
	 * so the next call tries again.
	 */
	private static boolean nativeLibLoaded = false;
	/**
	 * Serializes parseStorageDataIndexListFile, so one call's native request and file read finish
	 * before the next call starts.
	 */
	private static Object storageDataIndexListLock = new Object();
	/**
	 * Serializes parseStorageData across its native request, its file read and its file delete.
	 */
	private static Object storageDataLock = new Object();
	
	// Native prototype declarations
	private static native String[] call_dsvp_GetBatteryInfo();
	/**
	 * Writes its results into the object passed in rather than returning a new one.
	 */
	private static native void call_dsvp_GetPowerSupplyInfo(DKxPowerSupplyAndBattery psb) throws IndexOutOfBoundsException;
	private static native long call_dsvp_GetSMCapacity();
	private static native void call_dsvp_GetSystemInfo(int[] dsvpDLLVals);
	private static native ArrayList<CachePackageMaintenanceInstrumentation.CMModuleSize> call_dsvp_GetCMModuleSize(CachePackageMaintenanceInstrumentation cpm, short index);
	private static native String[] call_GetComputerSystemInfo();
	private static native ArrayList<FlashMemoryMicrocodeVersionMaintenanceInstrumentation.FMMicroVersion> call_dsvp_GetFMMicroVersion(FlashMemoryMicrocodeVersionMaintenanceInstrumentation fmv, short mpNum);
	private static native ArrayList<SpareDriveMaintenanceInstrumentation.SpareDriveInfo> call_dsvp_GetSpareDriveInfo(SpareDriveMaintenanceInstrumentation sdmInst, int cdev, int rdev);
	private static native String call_dsvp_List_Microcode();
	private static native ArrayList<String> call_dsvp_List_MicrocodeEx();
	private static native long call_dsvp_GetDKUEquipInfo();
	private static native long call_dsvp_GetDKCEquipInfo();
	private static native long [] call_dsvp_GetLocalModeTable();

	
	/**
	 * Fills retData in place and returns whether the read succeeded; readLogRecord turns a false
	 * result into null.
	 */
	private static native boolean call_dsvp_ReadLogPointer(String controlBlockName, int recordSize, int index, byte[] retData);
	private static native String call_dsvp_GetStorageDataIndexList();
	private static native String call_dsvp_GetStorageData(String indexName);
	
	/**
	 * Returns a string array with the battery information from the DSVP library.
	 * 
	 * @return String[] or null.
	 * @throws WBEMException
	 */
	public static String [] dsvp_GetBatteryInfo() throws WBEMException {
		// Calling a native method before its library is loaded throws UnsatisfiedLinkError, so
		// every native-backed method runs this check first.
		if (!nativeLibLoaded) {
			loadNativeLibrary();
		}
		
		return call_dsvp_GetBatteryInfo();
	}
	
	/**
	 * Returns a new DKxPowerSupplyAndBattery structure filled with data.
	 * Please refer to DKxPowerSupplyAndBattery for fields.
	 * 
	 * @return object containing data.
	 * @throws WBEMException and IndexOutOfBoundsException 
	 */
	public static DKxPowerSupplyAndBattery dsvp_GetPowerSupplyInfo() throws WBEMException, IndexOutOfBoundsException {
		if (!nativeLibLoaded) {
			loadNativeLibrary();
		}
		
		// A new object is made on each call and the native side fills it, so callers never share
		// one result.
		DKxPowerSupplyAndBattery ret = new DKxPowerSupplyAndBattery();
		call_dsvp_GetPowerSupplyInfo(ret);
		
		return ret;
	}
	
	public static long dsvp_GetSMCapacity() throws WBEMException {
		if (!nativeLibLoaded) {
			loadNativeLibrary();
		}
		return call_dsvp_GetSMCapacity();
	}

	public static ArrayList<SpareDriveMaintenanceInstrumentation.SpareDriveInfo> getSpareDriveInfo(SpareDriveMaintenanceInstrumentation sdmInst, int cdev, int rdev) throws WBEMException {
		if (!nativeLibLoaded) {
			loadNativeLibrary();
		}
		return call_dsvp_GetSpareDriveInfo(sdmInst, cdev, rdev);
	}
	
	public static ArrayList<FlashMemoryMicrocodeVersionMaintenanceInstrumentation.FMMicroVersion> getFMMicroVersion(FlashMemoryMicrocodeVersionMaintenanceInstrumentation fmv, short mpNum) throws WBEMException  {
		if (!nativeLibLoaded) {
			loadNativeLibrary();
		}
		return call_dsvp_GetFMMicroVersion(fmv, mpNum);
	}
	
	public static void dsvp_GetSystemInfo(int [] dsvpDLLVals) throws WBEMException {
		if (!nativeLibLoaded) {
			loadNativeLibrary();
		}
		// The native side writes into the caller's array, so it needs at least four slots. For
		// example, null or an array of length 3 is rejected here before any native call is made.
		if (dsvpDLLVals != null && dsvpDLLVals.length > 3) {
			call_dsvp_GetSystemInfo(dsvpDLLVals);
		}
		else {
			throw new WBEMException("Parameter must have been allocated with at least 4 elements in it.");
		}
	}
	
	public static ArrayList<CachePackageMaintenanceInstrumentation.CMModuleSize> getCMModuleSize(CachePackageMaintenanceInstrumentation cpm, short index) throws WBEMException {		
		if (!nativeLibLoaded) {
			loadNativeLibrary();
		}
		return call_dsvp_GetCMModuleSize(cpm, index);
	}
	
	public static String[] getComputerSystemInfo() throws WBEMException {
		if (!nativeLibLoaded) {
			loadNativeLibrary();
		}
		return call_GetComputerSystemInfo();		
	}
	
	public static long getDKUEquipInfo() throws WBEMException {
		if (!nativeLibLoaded) {
			loadNativeLibrary();
		}
		return call_dsvp_GetDKUEquipInfo();
	}
	
	public static long getGetDKCEquipInfo() throws WBEMException {
		if (!nativeLibLoaded) {
			loadNativeLibrary();
		}
		return call_dsvp_GetDKCEquipInfo();
	}
	
	public static ArrayList<String> getListMicrocodeEx() throws WBEMException {
		if (!nativeLibLoaded) {
			loadNativeLibrary();
		}
		return call_dsvp_List_MicrocodeEx();
	}
	
	public static long [] getLocalModeTable() throws WBEMException {
		if (!nativeLibLoaded) {
			loadNativeLibrary();
		}
		return call_dsvp_GetLocalModeTable();
	}
	
	private static void loadNativeLibrary() throws WBEMException {
		Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

		// Load DsvphdsJNI library
		if (!nativeLibLoaded) {
			// Double-checked locking: the outer test skips the lock once the library is loaded,
			// and the inner test makes sure only one thread actually loads it.
			synchronized (MaintenanceUtils.class) {
				if (!nativeLibLoaded) {
					try {
						System.loadLibrary("DsvphdsJNI");
						nativeLibLoaded = true;
						mLogger.info("Successfully loaded: " + "DsvphdsJNI");
					}
					catch (UnsatisfiedLinkError ule) {
						mLogger.log(Level.SEVERE, "Unable to load 'DsvphdsJNI':" + ule, ule);
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to load 'DsvphdsJNI':" + ule, null, ule);
					}
					catch (SecurityException se) {
						mLogger.log(Level.SEVERE, "Security exception trying to load 'DsvphdsJNI':" + se, se);
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Security exception trying to load 'DsvphdsJNI':" + se, null, se);
					}
					catch (Throwable t) {
						mLogger.log(Level.SEVERE, "Unexpected exception trying to load 'DsvphdsJNI':" + t, t);
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unexpected exception trying to load 'DsvphdsJNI':" + t, null, t);
					}
				}
			}
		}
	} 	
	
    //****************************************
    // Cache Class Instance ids:
    // TYPE: 'HITACHI_CacheMemory'
    // NAME: DKC Cache Memory
    // SYSTEM_CREATION_CLASS_NAME: 'HITACHI_StorageSystem'
    // Assoc between name and prop value = ProviderConstants.ID_SEPERATOR_AS_CHAR
    //****************************************
	public static String createCacheClassInstanceID() throws WBEMException {
		String str = null;
		try {
			// The ID has four segments in this order: class type, fixed name, system creation
			// class, and the storage system name.
			StringBuilder ret = new StringBuilder("HITACHI_CacheMemory");
			ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
			ret.append("DKC Cache Memory");
			ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
			ret.append("HITACHI_StorageSystem");
			ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
			ret.append(RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName());
			
			str = ret.toString();
		}
		catch (Exception e) {
			// Any failure while looking up the system name is wrapped as CIM_ERR_FAILED, and no
			// partial ID is returned.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while getting system name", null, e);
		}
		return str;
	}

	public static String createStorageSystemInstanceID() throws WBEMException {
		String str = null;
		try {
			StringBuilder ret = new StringBuilder("HITACHI_StorageSystem");
			ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
			ret.append(RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName());
			str = ret.toString();
		}
		catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while getting system name", null, e);
		}
		return str;
	}
	
	/**
	 * Splits on ProviderConstants.ID_SEPERATOR_AS_CHAR, the separator createCacheClassInstanceID
	 * joins with. Any input that does not yield exactly five tokens is rejected.
	 */
	public static String [] parseCacheClassInstanceID(String instID) throws WBEMException {
		
		String [] ret = null;
		
		// StringTokenizer skips empty segments, so two separators in a row count as one. Any
		// segment that contains the separator character also adds to the token count.
		StringTokenizer tok = new StringTokenizer(instID, String.valueOf(ProviderConstants.ID_SEPERATOR_AS_CHAR));
		int items = tok.countTokens();
		if (items == 5) {			
			ret = new String [items];
			int index = 0;
			while (tok.hasMoreElements()) {
				ret[index++] = tok.nextToken();
			}			
		}
		else {
			throw new WBEMException("InstanceID is not the correct format: " + instID);
		}
		
		return ret;
	}

	public static String parseStorageData(String indexName) throws WBEMException {
		String ret = null;
		// A null or empty index is rejected before the library is loaded or a lock is taken.
		if (indexName != null && indexName.length() >= 1) {
			if (!nativeLibLoaded) {
	          loadNativeLibrary();
	        }
				
			synchronized (storageDataLock) {
			
				// The native side returns the path of a file that holds the data; a null or empty
				// path ends in the exception in the else branch.
				String fileName = call_dsvp_GetStorageData(indexName);
				if (fileName != null && fileName.length() > 0) {
					File file = null;
					FileInputStream fstream = null;
					DataInputStream in = null;
					BufferedReader br = null;
		
					try {
						file = new File(fileName);
		
						// Open the file
						fstream = new FileInputStream(file);
						in = new DataInputStream(fstream);
						br = new BufferedReader(new InputStreamReader(in));				
		
						// Read file, copy off first line
						String strLine;
						// Only the first line is returned. An empty file is logged as severe, and
						// the method then returns null rather than throwing.
						if ((strLine = br.readLine()) != null) {
							ret = strLine;
						}
						else {
							Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
							logger.severe("File, " + fileName + ", has no data");
						}
					} catch (Throwable t) {
						// Read failures are wrapped as CIM_ERR_FAILED, and the finally block still
						// closes and deletes the file.
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception reading file: " + fileName + ": " + t, null, t);
					}
					finally {
						Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		
						// Close the file
						if (br != null) {
							try {
								// Closing the BufferedReader also closes the reader and streams it
								// wraps.
								br.close();
							}
							catch (Throwable e) {
								logger.log(Level.WARNING, "Exception closing " + fileName + e, e);
							}
						}					
						// Delete the file
						try {
							// The file is deleted whether the read succeeded or failed. A failed
							// delete or close is only logged, so cleanup never replaces the
							// method's result or its exception.
							if (file != null && !file.delete()) {
								logger.warning("Failed to delete " + fileName);
							}
						}
						catch (Throwable t) {
							logger.log(Level.WARNING, "Exception deleting " + fileName + t, t);
						}
					}
				}
				else {
					throw new WBEMException("Unable to get StorageData file for index: " + indexName);
				}
			}
		}
		else {
			throw new WBEMException("Invalid index: " + indexName);
		}
		return ret;
	}
	
	public static String[] parseStorageDataIndexListFile() throws WBEMException {
		
		String [] ret = null;
		
		if (!nativeLibLoaded) {
          loadNativeLibrary();
        }
			
		synchronized (storageDataIndexListLock) {
			
			String fileName = call_dsvp_GetStorageDataIndexList();
			if (fileName != null && fileName.length() > 0) {

				DataInputStream in = null;
				
				try {
					// Open the file
					FileInputStream fstream = new FileInputStream(fileName);
					in = new DataInputStream(fstream);
					BufferedReader br = new BufferedReader(new InputStreamReader(in));				
	
					// Read File Line By Line
					List<String> retVals = new ArrayList<String>();
					String strLine;
					// Collects every line of the file in order, one array element per line.
					while ((strLine = br.readLine()) != null)   {
						retVals.add(strLine);
					}
					
					// An empty file gives null rather than a zero-length array, so callers must
					// check for null.
					if (!retVals.isEmpty()) {
						ret = retVals.toArray(new String [retVals.size()]);
					}					
				} catch (Throwable t) {
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception reading file: " + fileName + ": " + t, null, t);
				}
				finally {
					if (in != null) {
						// Closing the DataInputStream also closes the FileInputStream under it. An
						// IOException on close is ignored, so it cannot hide the result or an
						// earlier exception.
						try { in.close(); }
						catch (IOException e) {}
					}
				}
			}
			else {
				throw new WBEMException("Unable to get StorageDataIndexList.");
			}
		}
		return ret;
	}
		
	public static byte [] readLogRecord(int index, MaintenanceConstants.HDSLogTypes log) throws WBEMException {
				
		if (!nativeLibLoaded) {
			loadNativeLibrary();
		}

		// The buffer size comes from the log type's record size, which is also passed to the
		// native side as the number of bytes to fill.
		byte [] ret = new byte [log.getRecordSize()];
		
		boolean result = call_dsvp_ReadLogPointer(log.getFileName(), log.getRecordSize(), index, ret);		
		if(!result) {
			// A failed native read returns null instead of a buffer that may be partly filled.
			ret = null;
		}
		return ret;
	}	
}
