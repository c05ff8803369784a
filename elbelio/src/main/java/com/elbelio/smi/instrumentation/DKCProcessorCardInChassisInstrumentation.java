/*
 * Serves the processor-card-in-chassis association, which links a chassis (GroupComponent) to the
 * storage processor cards (PartComponent) housed in it. The link is not read from the device.
 * Instead, each CHA record becomes a "display name - CHA number" key that is looked up in a fixed
 * per-device table giving DKC-0 or DKC-1. getDKCHash builds that table once per serial and caches
 * it in the shared deviceMap. enumerate walks every device and emits each linked pair, while
 * assocEnumerate and refEnumerate start from one endpoint, identified by the value getEndString
 * takes from its Tag key. Endpoint paths and instances come from the two registered endpoint
 * instrumentations.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class DKCProcessorCardInChassisInstrumentation extends BaseAssocInstrumentation {
    /**
     * Cache from device serial to its CHA-key-to-chassis-ID table, shared by all instances.
     * Entries are only added, in getDKCHash, and nothing here removes them, so a table built once
     * stays in use for that serial.
     */
    private static final Map<String, Map<String, String>> deviceMap = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    /**
     * Chassis IDs that the tables produce. A chassis Tag must end in one of them for
     * assocEnumerate and refEnumerate to search.
     */
    private final String ID_DKC0 = "DKC-0";
    private final String ID_DKC1 = "DKC-1";

    /**
     * Registers the association class, then the chassis class with role GroupComponent and its
     * instrumentation as reference 1, then the processor card class with role PartComponent and
     * its instrumentation as reference 2.
     */
    protected DKCProcessorCardInChassisInstrumentation() {
        super("HITACHI_DKCProcessorCardInChassis", "HITACHI_DKCChassis",
                "GroupComponent",
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.DKCChassisInstrumentation"), // Ref1
                "HITACHI_StorageProcessorCard", "PartComponent",
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StorageProcessorCardInstrumentation")); // Ref2
    }

    /**
     * Returns the objects at the far end of the association from objectName, as paths or
     * instances. Requests naming another association class, or whose objectName class and roles
     * fit neither direction, fall through to iter.done() with no results. Errors are recorded on
     * iter and rethrown as WBEMException.
     */
    @Override
    public void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName,
            final CIMObjectPath objectName, final String resultClass, final String role, final String resultRole,
            final boolean includeClassOrigin, final String[] propertyList, final String filterQueryLanguage,
            final String filterQuery, final boolean continueOnError, final boolean isObjectPath) throws WBEMException {
        try {
            if (null != assocName && "HITACHI_DKCProcessorCardInChassis"
                    .equalsIgnoreCase(assocName.getObjectName())) {
                Boolean retDKC = null;
                String searchVal = "";
                RMIObjectMapping device = null;

                // Chassis side: searchVal becomes the chassis ID from the Tag, and retDKC FALSE
                // means processor cards are returned. A Tag not ending in DKC-0 or DKC-1 leaves
                // retDKC null, which gives an empty result.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                        (null == role || role.equalsIgnoreCase("GroupComponent")) &&
                        (null == resultRole || resultRole.equalsIgnoreCase("PartComponent"))) {
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
                        final String tag = null != objectName.getKey("Tag") ? (String) objectName
                                .getKey("Tag").getValue() : null;
                        searchVal = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        if (searchVal.equals(ID_DKC0) || searchVal.equals(ID_DKC1)) {
                            retDKC = Boolean.FALSE;
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                        (null == role || role.equalsIgnoreCase("PartComponent")) &&
                        (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent"))) {
                    // Card side: searchVal is the Tag's end value, which is matched against each
                    // CHA's getCtrID. retDKC TRUE means the chassis holding that card is returned.
                    if (getReference2Instrumentation().instanceExists(objectName)) {
                        device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
                        final String tag = null != objectName.getKey("Tag") ? (String) objectName
                                .getKey("Tag").getValue() : null;
                        searchVal = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        retDKC = Boolean.TRUE;
                    }
                }

                // Both a direction and a non-empty search value are required. device was assigned
                // on every path that sets retDKC.
                if (null != retDKC && searchVal.length() > 0) {
                    final Map<String, String> dkcHash = getDKCHash(device);

                    // get the CHA info
                    CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
                    // Unlike enumerate and refEnumerate, this method gets its CHA records from
                    // getCHAInfoByChaNum with a short -1 argument.
                    CHAInfo.getCHAInfoByChaNum(device.getRMIObject(), callback, (short) -1);
                    final LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
                    callback = null;

                    // poll removes each record as it is read, so the loop consumes the list.
                    for (CHAInfo chaInfo = chaInfoList.poll(); chaInfo != null; chaInfo = chaInfoList.poll()) {

                        final String ctrID = String.valueOf(chaInfo.getCtrID());
                        final String pcInfo = chaInfo.getDisplayName() + " - " + chaInfo.getChaNum();
                        // For display name CHA-1PC and CHA number 0 the key is "CHA-1PC - 0",
                        // which the table for other vendor types maps to DKC-0. Records with no
                        // table entry are skipped.
                        final String chassisID = dkcHash.get(pcInfo);
                        if (null != chassisID) {

                            // An identity comparison works here because retDKC only ever holds the
                            // Boolean.TRUE or Boolean.FALSE constants.
                            if (Boolean.TRUE == retDKC) {
                                if (searchVal.equalsIgnoreCase(ctrID)) {
                                    if (isObjectPath) {
                                        iter.add(getReference1Instrumentation().generateObjectPath(objectName,
                                                chassisID, device.getRMIObject()));
                                    } else {
                                        iter.add(getReference1Instrumentation().generateInstance(objectName,
                                                false, includeClassOrigin, propertyList, chassisID, device.getRMIObject()));
                                    }
                                    // Only the first CHA whose getCtrID matches yields a chassis;
                                    // the loop stops there.
                                    break;
                                }
                            } else {
                                // Every CHA mapped to the requested chassis ID yields a processor
                                // card, so several results are normal here.
                                if (searchVal.equalsIgnoreCase(chassisID)) {
                                    if (isObjectPath) {
                                        iter.add(getReference2Instrumentation().generateObjectPath(objectName, chaInfo));
                                    } else {
                                        iter.add(getReference2Instrumentation().generateInstance(objectName,
                                                false, includeClassOrigin, propertyList, chaInfo));
                                    }
                                }
                            }
                        }
                    }

                }
            }

            // Also reached when nothing matched, so the caller gets a completed, empty result.
            if (null != iter) {
                iter.done();
            }
        } catch (final WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

    }

    /**
     * Lists every chassis-to-card pair across all known devices, ignoring expectedValues and
     * refInfo. The device collection is fetched before the try, so a failure there reaches the
     * caller without being recorded on iter.
     */
    @Override
    public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final boolean localOnly,
            final boolean includeClassOrigin, final String[] propertyList, final String filterQueryLanguage,
            final String filterQuery, final boolean continueOnError, final boolean isObjectPath,
            final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo) throws WBEMException {

        final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        try {
            for (RMIObjectMapping device : devices) {
                CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
                // CHA records for each device come from getCHAInfoByCtrID with -1.
                CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, -1);
                final LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
                callback = null;
                final Map<String, String> dkcHash = getDKCHash(device);

                CHAInfo chaInfo;
                while (null != (chaInfo = chaInfoList.poll())) {
                    final String pcInfo = chaInfo.getDisplayName() + " - " + chaInfo.getChaNum();

                    final String chassisID = dkcHash.get(pcInfo);
                    if (null != chassisID) {
                        // Both endpoint paths are built from the same op and passed, chassis
                        // first, to this class's generateObjectPath or generateInstance as the
                        // association's two references.
                        final CIMObjectPath opDKCChassis = getReference1Instrumentation().generateObjectPath(op,
                                chassisID, device.getRMIObject());
                        final CIMObjectPath opProcessorCard = getReference2Instrumentation().generateObjectPath(op,
                                chaInfo);
                        if (isObjectPath) {
                            iter.add(generateObjectPath(op, opDKCChassis, opProcessorCard));
                        } else
                            iter.add(generateInstance(op, false, includeClassOrigin, propertyList, opDKCChassis,
                                    opProcessorCard));
                    }
                }

            }

            if (null != iter) {
                iter.done();
            }
        } catch (final WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Returns the device's CHA-key-to-chassis table and builds it at most once per serial. The
     * unsynchronized read serves the common case. The second read inside the lock stops two
     * threads that both missed from each building and storing a separate table.
     */
    private final Map<String, String> getDKCHash(RMIObjectMapping device) throws WBEMException {

        // cached CHA-to-chassis map per device serial
        Map<String, String> dkcHash = deviceMap.get(device.getSerialNumber());

        if (null == dkcHash) {
            synchronized (deviceMap) {
                dkcHash = deviceMap.get(device.getSerialNumber());

                if (null == dkcHash) {
                    boolean isHM700 = false;

                    // determine vendor to determine HM700/R700
                    try {
                        // If the vendor type cannot be read, the error is logged and the
                        // other-vendor table is used. That choice is then cached for the serial
                        // like any other table.
                        isHM700 = (RMIObjectMapping.VendorAndType.HITACHI_HM700 == device.getVendorAndType());
                    } catch (WBEMException e) {
                        mLogger.log(Level.SEVERE,
                                "Unable to determine vendor for " + device.getSerialNumber() + ", defaulting to R700",
                                e);
                    }
                    dkcHash = new HashMap<String, String>();
                    // Table for other vendor types: 24 CHA keys, the first twelve mapped to DKC-0
                    // and the last twelve to DKC-1.
                    if (!isHM700) {

                        dkcHash.put("CHA-1PC - 0", ID_DKC0);
                        dkcHash.put("CHA-1PD - 1", ID_DKC0);
                        dkcHash.put("CHA-1PE - 2", ID_DKC0);
                        dkcHash.put("CHA-1PF - 3", ID_DKC0);
                        dkcHash.put("CHA-1PA - 4", ID_DKC0);
                        dkcHash.put("CHA-1PB - 5", ID_DKC0);
                        dkcHash.put("CHA-2PC - 8", ID_DKC0);
                        dkcHash.put("CHA-2PD - 9", ID_DKC0);
                        dkcHash.put("CHA-2PE - 10", ID_DKC0);
                        dkcHash.put("CHA-2PF - 11", ID_DKC0);
                        dkcHash.put("CHA-2PA - 12", ID_DKC0);
                        dkcHash.put("CHA-2PB - 13", ID_DKC0);

                        dkcHash.put("CHA-1PJ - 16", ID_DKC1);
                        dkcHash.put("CHA-1PK - 17", ID_DKC1);
                        dkcHash.put("CHA-1PL - 18", ID_DKC1);
                        dkcHash.put("CHA-1PM - 19", ID_DKC1);
                        dkcHash.put("CHA-1PG - 20", ID_DKC1);
                        dkcHash.put("CHA-1PH - 21", ID_DKC1);
                        dkcHash.put("CHA-2PJ - 24", ID_DKC1);
                        dkcHash.put("CHA-2PK - 25", ID_DKC1);
                        dkcHash.put("CHA-2PL - 26", ID_DKC1);
                        dkcHash.put("CHA-2PM - 27", ID_DKC1);
                        dkcHash.put("CHA-2PG - 28", ID_DKC1);
                        dkcHash.put("CHA-2PH - 29", ID_DKC1);

                    } else {
                        // Table for the matching vendor type: every key maps to DKC-0, so on these
                        // devices no card is ever linked to DKC-1.
                        dkcHash.put("CHB-1A - 1", ID_DKC0);
                        dkcHash.put("CHB-1B - 2", ID_DKC0);
                        dkcHash.put("CHB-1C - 3", ID_DKC0);
                        dkcHash.put("CHB-1D - 4", ID_DKC0);
                        dkcHash.put("CHB-1E - 1", ID_DKC0);
                        dkcHash.put("CHB-1F - 2", ID_DKC0);
                        dkcHash.put("CHB-2A - 1", ID_DKC0);
                        dkcHash.put("CHB-2B - 2", ID_DKC0);
                        dkcHash.put("CHB-2C - 3", ID_DKC0);
                        dkcHash.put("CHB-2D - 4", ID_DKC0);
                        dkcHash.put("CHB-2E - 1", ID_DKC0);
                        dkcHash.put("CHB-2F - 2", ID_DKC0);
                    }
                    // Stored while the lock is still held, so later callers find the table on
                    // their first read.
                    deviceMap.put(device.getSerialNumber(), dkcHash);
                }
            }
        }
        return dkcHash;
    }

    /**
     * Returns the association objects that reference objectName, not the far endpoints. Only role
     * selects the direction, since there is no resultRole. Setup matches assocEnumerate, except
     * that CHA records come from getCHAInfoByCtrID.
     */
    @Override
    public void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName,
            final CIMObjectPath objectName, final String role, final boolean includeClassOrigin,
            final String[] propertyList, final String filterQueryLanguage, final String filterQuery,
            final boolean continueOnError, final boolean isObjectPath) throws WBEMException {
        try {
            if (null != assocName && "HITACHI_DKCProcessorCardInChassis"
                    .equalsIgnoreCase(assocName.getObjectName())) {

                Boolean retDKC = null;
                String searchVal = "";
                RMIObjectMapping device = null;

                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                        (null == role || role.equalsIgnoreCase("GroupComponent"))) {
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
                        final String tag = null != objectName.getKey("Tag") ? (String) objectName
                                .getKey("Tag").getValue() : null;
                        searchVal = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        if (searchVal.equals(ID_DKC0) || searchVal.equals(ID_DKC1)) {
                            retDKC = Boolean.FALSE;
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                        (null == role || role.equalsIgnoreCase("PartComponent"))) {
                    if (getReference2Instrumentation().instanceExists(objectName)) {
                        device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
                        final String tag = null != objectName.getKey("Tag") ? (String) objectName
                                .getKey("Tag").getValue() : null;
                        searchVal = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        retDKC = Boolean.TRUE;
                    }
                }

                if (null != retDKC && searchVal.length() > 0) {
                    final Map<String, String> dkcHash = getDKCHash(device);

                    // get the CHA info
                    CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
                    CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, -1);
                    final LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
                    callback = null;

                    CHAInfo chaInfo;
                    while (null != (chaInfo = chaInfoList.poll())) {
                        // Once the consumer closes iter, the remaining records are discarded and
                        // the method returns without calling iter.done().
                        if (iter.isClosed()) {
                            chaInfoList.clear();
                            return;
                        }
                        final String pcInfo = chaInfo.getDisplayName() + " - " + chaInfo.getChaNum();
                        final String chassisID = dkcHash.get(pcInfo);
                        final String ctrID = String.valueOf(chaInfo.getCtrID());

                        if (null != chassisID) {
                            if (Boolean.TRUE == retDKC) {
                                if (searchVal.equalsIgnoreCase(ctrID)) {
                                    // The card endpoint reuses objectName's keys under the card
                                    // class name, so the reference matches the path the caller
                                    // supplied. Only the chassis endpoint is generated.
                                    final CIMObjectPath opProcessorCard = new CIMObjectPath(objectName.getScheme(),
                                            objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
                                            "HITACHI_StorageProcessorCard", objectName.getKeys(),
                                            objectName.getXmlSchemaName());
                                    final CIMObjectPath opDKCChassis = getReference1Instrumentation()
                                            .generateObjectPath(objectName, chassisID, device.getRMIObject());
                                    if (isObjectPath) {
                                        iter.add(generateObjectPath(objectName, opDKCChassis, opProcessorCard));
                                    } else {
                                        iter.add(generateInstance(objectName, false, includeClassOrigin,
                                                propertyList, opDKCChassis, opProcessorCard));
                                    }
                                    // Stops after the first CHA whose getCtrID matches, giving at
                                    // most one association for the card.
                                    break;
                                }
                            } else if (searchVal.equalsIgnoreCase(chassisID)) {
                                // Mirror case: the chassis endpoint copies objectName's keys, and
                                // a card path is generated for each CHA mapped to that chassis ID.
                                final CIMObjectPath opDKCChassis = new CIMObjectPath(objectName.getScheme(),
                                        objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
                                        "HITACHI_DKCChassis", objectName.getKeys(),
                                        objectName.getXmlSchemaName());
                                final CIMObjectPath opProcessorCard = getReference2Instrumentation()
                                        .generateObjectPath(objectName, chaInfo);
                                if (isObjectPath) {
                                    iter.add(generateObjectPath(objectName, opDKCChassis, opProcessorCard));
                                } else {
                                    iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList,
                                            opDKCChassis, opProcessorCard));
                                }
                            }
                        }
                    }
                }
            }
            if (null != iter) {
                iter.done();
            }
        } catch (final WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

    }
}
