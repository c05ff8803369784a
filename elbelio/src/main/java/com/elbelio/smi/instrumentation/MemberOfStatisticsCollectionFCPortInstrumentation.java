/*
 * Serves a CIM association between a statistics collection (reference 1, role Collection) and FC
 * port block statistics entries (reference 2, role Member). Collection-side queries and full
 * enumeration delegate to the block-statistics instrumentation's enumerate with a table holding
 * the storage system name; enumerate and refEnumerate also pass a ReferenceInfo naming this
 * instrumentation and both roles. Member-side queries build the single collection, or association,
 * in this class. needToCloseIter is cleared once a delegated enumerate has received iter, and then
 * this class skips its own done() call. enumerate fills one iterator per device and merges them
 * into the caller's iterator through ProviderLibs.processMultipleIterators.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This class is responsible for enumeration of the FC port block statistical data
 * with the Statistics Collection.
 * 
 */
public class MemberOfStatisticsCollectionFCPortInstrumentation extends BaseAssocInstrumentation {
	
    /**
     * Constructor
     */
	protected MemberOfStatisticsCollectionFCPortInstrumentation() {

		// The arguments give the association class name, then the class, role and instrumentation
		// for each end, Collection first and Member second.
		super("HITACHI_MemberOfStatisticsCollectionFCPort",
			  "HITACHI_StatisticsCollection",
			  "Collection",
			  BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StatisticsCollectionInstrumentation"),
			  "HITACHI_BlockStatisticalDataFCPort",
			  "Member",
			  BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticalDataFCPortInstrumentation"));
	}

	/**
	 * Enumerates the association.
	 * 
	 * @see BaseInstrumentation#assocEnumerate(CustomCloseableIterator, CIMObjectPath, CIMObjectPath, String, String, String, boolean, String[], String, String, boolean, boolean)
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, 
	                           CIMObjectPath assocName,
			                   CIMObjectPath objectName,
			                   String resultClass,
			                   String role,
			                   String resultRole,
			                   boolean includeClassOrigin,
			                   String[] propertyList,
			                   String filterQueryLanguage,
			                   String filterQuery,
			                   boolean continueOnError,
			                   boolean isObjectPath) throws WBEMException {
		
		RMIObjectMapping device = null;
        Hashtable<String, Object> expectedValues = null;
        // Starts true and is cleared only after iter has been passed to the reference-2 enumerate;
        // all other paths, including empty ones, finish iter here.
        boolean needToCloseIter = true;
		
		try {
		    if (null != assocName && "HITACHI_MemberOfStatisticsCollectionFCPort".equalsIgnoreCase(assocName.getObjectName())) {
		        // The device is resolved from the InstanceID key before any branch is chosen, so a
		        // member-side path is read by that key as well.
		        device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
		                                                             "InstanceID");
		        
	            // Collection to Member: role and resultRole each match when null or when equal,
	            // ignoring case, to the expected role.
	            if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
	              && (null == role || role.equalsIgnoreCase("Collection"))
	              && (null == resultRole || resultRole.equalsIgnoreCase("Member"))) {
	                
	                if (getReference1Instrumentation().instanceExists(objectName)) {
	                    // The table holds one entry, SystemName, taken from the device of the
	                    // collection path.
	                    expectedValues = getSystemNameForHash(objectName);
	                    // The caller's own path is passed as the enumeration path, together with a
	                    // null ReferenceInfo, unlike the calls in enumerate and refEnumerate,
	                    // which supply one.
	                    getReference2Instrumentation().enumerate(iter,
	                                                             objectName, 
	                                                             false, 
	                                                             includeClassOrigin, 
	                                                             propertyList, 
	                                                             filterQueryLanguage, 
	                                                             filterQuery, 
	                                                             continueOnError, 
	                                                             isObjectPath,
	                                                             expectedValues,
	                                                             null);
	                    needToCloseIter = false;
	                }
	            } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
	                     && (null == role || role.equalsIgnoreCase("Member"))
	                     && (null == resultRole || resultRole.equalsIgnoreCase("Collection"))) {
		                
	                // Member to Collection: an existing statistics entry yields the single
	                // collection path or instance of the device resolved above.
	                if (getReference2Instrumentation().instanceExists(objectName)) {
                       if (isObjectPath) {
                           iter.add(getReference1Instrumentation().generateObjectPath(objectName,
                                                                                      device.getRMIObject()));
                       } else {
                           iter.add(getReference1Instrumentation().generateInstance(objectName,
                                                                                            false,
                                                                                            includeClassOrigin,
                                                                                            propertyList,
                                                                                            device.getRMIObject()));
                       }
	                }
		        }
		    }
                                
			// Skipped after delegation, so done() is not called a second time by this method.
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// On a WBEM failure the iterator carries the exception and is closed before the
			// rethrow; other throwables are wrapped as CIM_ERR_FAILED first.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
			                                     th.toString(),
	                                             null,
	                                             th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			
			throw we;
		}
	}

	/**
	 * Enumerates all the associations of this type.
	 * 
	 * @see BaseAssocInstrumentation#enumerate(CustomCloseableIterator, CIMObjectPath, boolean, boolean, String[], String, String, boolean, boolean, Hashtable, ReferenceInfo)
 	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter,
						  CIMObjectPath op,
						  boolean localOnly,
						  boolean includeClassOrigin,
						  String[] propertyList,
						  String filterQueryLanguage,
						  String filterQuery,
						  boolean continueOnError,
						  boolean isObjectPath,
						  Hashtable<String, Object> expectedValues,
						  ReferenceInfo refInfo) throws WBEMException {

        RMIObjectMapping device = null;

		CIMObjectPath opStatsCol = null;
        CIMObjectPath opBlockStats = null;
        ReferenceInfo newRefInfo = null;
        Hashtable<String, Object> systemName = null;

		try {
            // Every managed device is visited, and an empty collection leaves iterList empty
            // before the merge.
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            // Holds one iterator per device, in visiting order, for the merge after the loop.
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
            for (RMIObjectMapping rv : devices) {
                device = rv;
                CustomCloseableIterator<?> deviceIter;
                if (isObjectPath) {
                    // The per-device iterator's element type follows isObjectPath, paths or
                    // instances, matching what the merge step expects.
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                
                // opStatsCol holds the reference-1 path for this device and becomes the
                // Collection side of each association.
                opStatsCol = getReference1Instrumentation().generateObjectPath(op,
                                                                                    device.getRMIObject());
                
                // A path with no keys, naming only the statistics class, with scheme, host, port
                // and namespace copied from op.
                opBlockStats = new CIMObjectPath(op.getScheme(),
                                                             op.getHost(),
                                                             op.getPort(),
                                                             op.getNamespace(),
                                                             "HITACHI_BlockStatisticalDataFCPort",
                                                             null);
                
                // The reference info carries the device's collection path, the roles Collection
                // and Member, the caller's localOnly, includeClassOrigin, propertyList and
                // isObjectPath, and this instrumentation.
                newRefInfo = new ReferenceInfo(opStatsCol,
                                               null,
                                               "Collection",
                                               "Member",
                                               localOnly,
                                               includeClassOrigin,
                                               propertyList,
                                               isObjectPath,
                                               this);
                
                // A fresh table per device, so each delegated enumerate sees only its own storage
                // system name.
                systemName = new Hashtable<String, Object>();
                systemName.put("SystemName", device.getStorageSystemName());
                
                // The direct arguments are fixed: includeClassOrigin true, no properties, no
                // filter and isObjectPath true. The caller's choices reach the delegated call only
                // through newRefInfo. Each device fills its own iterator, merged into iter below.
                getReference2Instrumentation().enumerate(deviceIter,
                                                         opBlockStats,
                                                         false,
                                                         true,
                                                         new String[] {},
                                                         null,
                                                         null,
                                                         continueOnError,
                                                         true,
                                                         systemName,
                                                         newRefInfo);
                
            }
            // Runs only after every device has been enumerated; isObjectPath tells it which kind
            // of elements it is merging.
            ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
			                                     th.toString(), 
			                                     null, 
			                                     th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} finally { 
			// The finally block runs after success and after each catch; the isClosed check keeps
			// done() off an iterator a catch branch has just closed.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}
	
	/**
     * Builds the expected values table holding the storage system name of the device
     * addressed by the given path.
     * 
     * @param objectName path whose InstanceID identifies the device
     * @return table with the "SystemName" entry
     * @throws WBEMException
     */
    private Hashtable<String, Object> getSystemNameForHash(CIMObjectPath objectName) throws WBEMException {
        // The device is identified by the InstanceID key of the given path, the same key
        // assocEnumerate and refEnumerate resolve.
        RMIObjectMapping rv = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                          "InstanceID");
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        // Uses the same SystemName key as the table built inline in enumerate.
        ret.put("SystemName", rv.getStorageSystemName());
        return ret;
    }

	/**
	 * Enumerates the source objects associated with a target object according to a reference component or property.
	 * 
	 * @see BaseInstrumentation#refEnumerate(CustomCloseableIterator, CIMObjectPath, CIMObjectPath, String, boolean, String[], String, String, boolean, boolean)
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, 
							 CIMObjectPath assocName,
							 CIMObjectPath objectName,
							 String role,
							 boolean includeClassOrigin,
							 String[] propertyList,
							 String filterQueryLanguage,
							 String filterQuery,
							 boolean continueOnError,
							 boolean isObjectPath) throws WBEMException {

        CIMObjectPath opStatsCol = null;
        CIMObjectPath opBlockStats = null;
        ReferenceInfo newRefInfo = null;
        Hashtable<String, Object> systemName = null;
        
        boolean needToCloseIter = true;

        RMIObjectMapping device = null;
        
		try {
		    if (null != assocName && "HITACHI_MemberOfStatisticsCollectionFCPort".equalsIgnoreCase(assocName.getObjectName())) { 
		        // Resolved from InstanceID before the branch is chosen, and used only by the
		        // member-side branch below.
		        device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                     "InstanceID");
		        
                if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StatisticsCollection")
                 && (null == role || role.equalsIgnoreCase("Collection"))) {
                    // A collection path that does not resolve to an existing instance adds
                    // nothing, and iter is finished below.
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        
                        // A path with no keys naming only the statistics class, as in enumerate.
                        opBlockStats = new CIMObjectPath(objectName.getScheme(),
                                                                     objectName.getHost(),
                                                                     objectName.getPort(),
                                                                     objectName.getNamespace(),
                                                                     "HITACHI_BlockStatisticalDataFCPort",
                                                                     null);

                        // A copy of objectName, keys and XML schema name included, used as the
                        // Collection reference in the reference info.
                        opStatsCol = new CIMObjectPath(objectName.getScheme(),
                                                            objectName.getHost(),
                                                            objectName.getPort(),
                                                            objectName.getNamespace(),
                                                            objectName.getObjectName(),
                                                            objectName.getKeys(),
                                                            objectName.getXmlSchemaName());

                        // localOnly is fixed false here, whereas enumerate passes the caller's
                        // value through.
                        newRefInfo = new ReferenceInfo(opStatsCol,
                                                       null,
                                                       "Collection",
                                                       "Member",
                                                       false,
                                                       includeClassOrigin,
                                                       propertyList,
                                                       isObjectPath,
                                                       this);

                        systemName = getSystemNameForHash(objectName);

                        // The delegated call writes straight into the caller's iter with fixed
                        // direct arguments: includeClassOrigin true, no properties, no filter,
                        // isObjectPath true. The caller's own choices travel in newRefInfo.
                        getReference2Instrumentation().enumerate(iter,
                                                                 opBlockStats,
                                                                 false,
                                                                 true,
                                                                 new String[] {},
                                                                 null,
                                                                 null,
                                                                 continueOnError,
                                                                 true,
                                                                 systemName,
                                                                 newRefInfo);
                        needToCloseIter = false;
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_BlockStatisticalDataFCPort")
                    && (null == role || role.equalsIgnoreCase("Member"))) { 
                    // Member side: one association is added, pairing the device's collection path
                    // with a copy of the given statistics path.
                    if (getReference2Instrumentation().instanceExists(objectName)) {
                        opStatsCol = getReference1Instrumentation().generateObjectPath(objectName,
                                                                                            device.getRMIObject());
                        
                        opBlockStats = new CIMObjectPath(objectName.getScheme(),
                                                                     objectName.getHost(),
                                                                     objectName.getPort(),
                                                                     objectName.getNamespace(),
                                                                     objectName.getObjectName(),
                                                                     objectName.getKeys(), 
                                                                     objectName.getXmlSchemaName());
                        if (isObjectPath) {
                            // This overload also receives the device's RMI object, unlike the
                            // two-reference calls in the other association class.
                            iter.add(generateObjectPath(objectName,
                                                        opStatsCol,
                                                        opBlockStats,
                                                        device.getRMIObject()));
                        } else {
                            iter.add(generateInstance(objectName,
                                                      false,
                                                      includeClassOrigin,
                                                      propertyList,
                                                      opStatsCol,
                                                      opBlockStats,
                                                      device.getRMIObject()));
                        }
                    }
                }
            }
            
			// Skipped after the delegated enumerate; otherwise done() also closes out an empty
			// result when no branch matched.
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
			                                     th.toString(),
			                                     null,
			                                     th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}
}
