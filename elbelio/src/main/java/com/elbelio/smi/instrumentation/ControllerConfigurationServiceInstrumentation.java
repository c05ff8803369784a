/*
 * Serves one storage-system service object per managed device over CIM. Enumeration and
 * getInstance build its fixed path and properties, and invokeMethod routes the ExposePaths and
 * HidePaths calls. Both calls read their arguments through the inner pathParameters class, then
 * check LUNames, ports, host groups and initiator WWNs against the device's cached data. Each
 * failure is reported as a numeric return code rather than an exception. When every check passes
 * they hand the collected port, host group, initiator and LUN values to an ExposeHidePaths job and
 * return 4096 with the job's path in the first output argument.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.jserver.soma.HitachiAuthService;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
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
import com.elbelio.smi.jobs.ExposeHidePaths;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

public class ControllerConfigurationServiceInstrumentation extends BaseInstrumentation
{

    /**
     * Looked up by fully qualified class name. Its instanceExists answers whether a passed
     * protocol controller path exists, in both ExposePaths and HidePaths.
     */
    final SCSIProtocolControllerInstrumentation mSCSIProtocolControllerInstrumentation = (SCSIProtocolControllerInstrumentation) getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation");

    final StorageHardwareIDInstrumentation mStorageHardwareIDInstrumentation = (StorageHardwareIDInstrumentation) getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation");

    /**
     * Used by isValidInitTargetCombo to test whether an authorized privilege path built from a
     * controller and an initiator exists.
     */
    final AuthorizedPrivilegeInstrumentation mAuthorizedPrivilegeInstrumentation = (AuthorizedPrivilegeInstrumentation) getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedPrivilegeInstrumentation");

    /**
     * The only DeviceAccess value ExposePaths accepts. Null entries are skipped by its check, and
     * any other value makes the call return 4100.
     */
    private static final int VALID_ACCESS = 2;
    /**
     * Strips the eight-character prefix from the service's CIM class name, leaving
     * ControllerConfigurationService. That text is the Name key and also the Caption, Description
     * and ElementName values, and getInstance requires the Name key to equal it.
     */
    private static final String mClassName = "HITACHI_ControllerConfigurationService".substring("HITACHI_".length());
    /**
     * Turns a LUName into {ldkc, cu, ldev} for the given device, or returns null when the name
     * matches none of the three accepted layouts, its serial differs from the device's, or parsing
     * throws. Each layout is chosen by prefix and exact length (20, 20 or 32 characters). The
     * serial embedded in the name must equal the device's serial number parsed as a decimal
     * integer. Both ExposePaths and HidePaths treat a null result as return code 4097.
     */
    private static short[] validateLUName(RMIObjectMapping rmiObj, String luName)
    {
        short[] ret = null;
        // Starts as not recognised. Each layout sets it to a real value only when its DKC marker
        // matches, and the first two layouts refuse the name while it is still -1.
        short sLdkc = -1;

        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

        if ((rmiObj != null) && (luName != null))
        {
            try
            {
                // Parsed before any layout check, so a device whose serial is not a decimal
                // integer makes every name fail through the catch below and yields null.
                Integer storedSerial = Integer.parseInt(rmiObj.getSerialNumber());


                // style of LUName:  HITACHI<DKC flag char>503<5 Hex digit serial><2 Hex digit CU><2 Hex digit LDEV>
                if (luName.startsWith("HITACHI") && (luName.length() == 20))
                {

                    // The first seven characters are compared, ignoring case, with the device's
                    // vendor further down. Since startsWith already matched them, this in effect
                    // compares the device vendor with that fixed prefix.
                    String vendor = luName.substring(0, 7);
                    char ldkc = luName.charAt(7);
                    // A blank at index 7 is the only DKC marker this layout accepts, and it means
                    // ldkc 0.
                    if (ldkc == ' ')
                    {
                        sLdkc = 0;
                    }
                    else
                    {
                        sLdkc = -1;
                    }

                    String r50 = luName.substring(8, 11);
                    if ("503".equals(r50) && sLdkc != -1)
                    {
                        String serial = luName.substring(11, 16);
                        // The five serial characters are read as hexadecimal here, unlike the
                        // decimal serial of the second layout.
                        Integer parsedSerial = Integer.parseInt(serial, 16);
                        String storedVendor = rmiObj.getVendor();
                        if (vendor.equalsIgnoreCase(storedVendor))
                        {
                            if (parsedSerial.intValue() == storedSerial.intValue())
                            {
                                // CU and LDEV are two hex digits each, so each lands in 0 to 255.
                                Integer cu = Integer.parseInt(luName.substring(16, 18), 16);
                                Integer ldev = Integer.parseInt(luName.substring(18, 20), 16);
                                ret = new short[3];
                                ret[0] = sLdkc;
                                ret[1] = cu.shortValue();
                                ret[2] = ldev.shortValue();
                            }
                        }
                    }
                }
                // style of LUName:  R500 ... <3 digit DKC code at 5-7><5 digit serial at 8-12> ... <5 digit decimal CU/LDEV at 14-18><blank>
                else if (luName.startsWith("R500") && (luName.length() == 20))
                {
                    // Only the code "003" at indices 5 to 7 is accepted and gives ldkc 0. Any
                    // other code leaves sLdkc at -1, and the name is refused.
                    String ldkc = luName.substring(5, 8);
                    if (ldkc.equals("003"))
                    {
                        sLdkc = 0;
                    }
                    else
                    {
                        sLdkc = -1;
                    }
                    // Index 19 must be a blank, which also keeps the trailing character out of the
                    // five-digit window at 14 to 18.
                    if (luName.charAt(19) == ' ' && sLdkc != -1)
                    {
                        String serial = luName.substring(8, 13);
                        // Here the serial is plain decimal and is compared with the device serial
                        // unchanged.
                        Integer parsedSerial = Integer.parseInt(serial);
                        if (parsedSerial.intValue() == storedSerial.intValue())
                        {
                            // The decimal number packs CU and LDEV as cu*256+ldev. For 01234 that
                            // gives cu 1234/256 = 4 and ldev 1234 - 4*256 = 210.
                            Integer cu_ldev = Integer.parseInt(luName.substring(14, 19));
                            ret = new short[3];
                            ret[0] = sLdkc;
                            ret[1] = (short) (cu_ldev.intValue() / 256);
                            ret[2] = (short) (cu_ldev.intValue() - ret[1] * 256);

                        }
                    }
                }
                // style of LUName:  60060E80 ... <2 digit DKC code at 16-17, or at 8-9 with "00003" at 14-18> ... <Hex serial> <2 Hex digit CU> <2 Hex digit LDEV>
                else if (luName.startsWith("60060E80") && (luName.length() == 32))
                {
                    // Picks which of two arrangements the 32-character name uses by looking for
                    // "00003" at indices 14 to 18. That choice fixes where the DKC code and the
                    // serial are read.
                    boolean vpd83Layout = luName.substring(14, 19).equals("00003");
                    String ldkc = vpd83Layout ? luName.substring(8, 10) : luName.substring(16, 18);
                    // Code "07" gives 0 and "17" gives 1. Any other code leaves sLdkc at -1, so
                    // the branch below reads the serial at 22 to 28 even when the "00003" window
                    // matched.
                    if (ldkc.equals("07"))
                    {
                        sLdkc = 0;
                    }
                    else if (ldkc.equals("17"))
                    {
                        sLdkc = 1;
                    }

                    String serial;

                    // When the 14-19 window reads "00003" and the code at 8-9 was recognised, the
                    // serial is the 5 hex digits at 19-24, made from the last five decimal digits
                    // of the device serial. There "07" and "17" only tell the serial's range, as
                    // ProviderLibs.generateVPD83Type3 writes them, and the name holds no ldkc, so
                    // it is 0. Otherwise the serial is the 6 hex digits at 22-28.
                    if (vpd83Layout && sLdkc != -1)
                    {
                        serial = luName.substring(19, 24);
                        // Reassigns only this call's local copy. For example, a device serial
                        // 1234567 becomes 34567, which matches a name whose five hex digits read
                        // 08707 (0x8707 = 34567).
                        storedSerial = storedSerial % 100000;
                        sLdkc = 0;
                    }
                    else
                    {
                        // Six hex digits allow serials up to 0xFFFFFF, compared against the full
                        // device serial.
                        serial = luName.substring(22, 28);
                    }
                    Integer parsedSerial = Integer.parseInt(serial, 16);
                    if (parsedSerial.intValue() == storedSerial.intValue())
                    {
                        Integer cu = Integer.parseInt(luName.substring(28, 30), 16);
                        Integer ldev = Integer.parseInt(luName.substring(30, 32), 16);
                        ret = new short[3];
                        ret[0] = sLdkc;
                        ret[1] = cu.shortValue();
                        ret[2] = ldev.shortValue();
                    }
                }

            }
            catch (Throwable th)
            {
                logger.info("LUName cannot be parsed correctly: " + luName);
            }

        }
        return ret;
    }
    /**
     * Emits one entry per device that ProviderLibs.getManagedDevices selects from op's SystemName
     * key and expectedValues. The entry is a reference through refInfo when one is given, else a
     * bare object path when isObjectPath is set, else a full instance with the requested
     * properties. The iterator is marked done only after every device is added.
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
                          ReferenceInfo refInfo)
            throws WBEMException
    {
        try
        {
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);

            for (RMIObjectMapping device : devices)
            {
                if (null != refInfo)
                {
                    refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
                }
                else if (isObjectPath)
                {
                    iter.add(generateObjectPath(op, device.getRMIObject()));
                }
                else
                {
                    iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject()));
                }
            }
            // Signals the iterator's consumer that no more entries follow.
            if (null != iter)
            {
                iter.done();
            }

        }
        catch (WBEMException we)
        {
            // The exception is stored on the iterator and the iterator is closed before
            // rethrowing, so its consumer also receives the error.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Any other throwable is wrapped as CIM_ERR_FAILED with the original kept as cause,
            // then reported the same way.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
    /**
     * Validates an ExposePaths request in stages, each running only while retVal is still 0, and
     * on success submits an expose job. The stages run in order: argument counts and
     * DeviceAccesses, then target port or protocol controller, then initiator WWNs, then LUNames.
     * The port and host group they settle on are carried into the job. Failure codes follow the
     * log texts: 5 invalid parameter, 4097 LUName, 4098 initiator, 4099 target port, 4100 access,
     * 4101 already exposed, 4102 LUN in use, 4 failed.
     */
    private UnsignedInteger32 extrinsic_ExposePaths(CIMObjectPath pOp, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
            throws WBEMException
    {
        int retVal = 0;

        // Called outside the try, so an exception from resolving the device reaches invokeMethod
        // rather than becoming code 4.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");
        try
        {
            // Built inside the try, so the WBEMException the constructor throws for an unknown
            // argument name is caught below and returned as code 4.
            ControllerConfigurationServiceInstrumentation.pathParameters params = new ControllerConfigurationServiceInstrumentation.pathParameters(true, pInArgs);


            CIMObjectPath[] protocolControllers = params.getProtocolControllers();
            String[] targetPortIDs = params.getTargetPortIDs();
            String[] initiatorPortIDs = params.getInitiatorPortIDs();
            String[] luNames = params.getLUNames();
            String[] deviceNumbers = params.getDeviceNumbers();
            UnsignedInteger16[] deviceAccesses = params.getDeviceAccesses();

            // A missing argument counts as zero elements, which the checks below treat the same as
            // an empty array.
            int numLUNames = (null == luNames ? 0 : luNames.length);
            int numDeviceNumbers = (null == deviceNumbers ? 0 : deviceNumbers.length);
            int numDeviceAccesses = (null == deviceAccesses ? 0 : deviceAccesses.length);
            int numTargetPortIDs = (null == targetPortIDs ? 0 : targetPortIDs.length);
            int numInitiatorPortIDs = (null == initiatorPortIDs ? 0 : initiatorPortIDs.length);
            int numProtocolControllers = (null == protocolControllers ? 0 : protocolControllers.length);

            // DeviceNumbers and DeviceAccesses are optional, but when given they must pair one to
            // one with LUNames. For example, 3 LUNames with 2 DeviceNumbers returns 5, while 3
            // LUNames with none passes.
            if (numLUNames != numDeviceNumbers && numDeviceNumbers != 0)
            {
                retVal = 5;
                mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because the number of LUNames passed in was not equal to the number of DeviceNumbers that were passed in");
            }
            else if (numLUNames != numDeviceAccesses && numDeviceAccesses != 0)
            {
                retVal = 5;
                mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because the number of LUNames passed in was not equal to the number of DeviceAccessess that were passed in");
            }
            else if (numDeviceAccesses > 0)
            {
                for (UnsignedInteger16 access : deviceAccesses)
                {
                    if (access != null && access.intValue() != VALID_ACCESS)
                    {
                        mLogger.info("ControllerConfigurationService:ExposePaths - The only valid DeviceAccess value is " + VALID_ACCESS + " but a value of " + access + " was specified.");
                        retVal = 4100;
                        break;
                    }
                }
            }
            FCPort fcPort = null;
            // Sized by the LUName count before validation. Each row and slot is filled per name in
            // the LUName stage and then handed to the job.
            short[][] luValsArray = new short[numLUNames][];
            short[] sLUNums = new short[numLUNames];
            // Stay -1 until a stage succeeds. hostGrp can be set earlier by the free host group
            // lookup on the target port.
            short port = -1;
            short hostGrp = -1;
            RMIObjectCache rmiObj = device.getRMIObject();
            // Without a protocol controller, the caller must name exactly one target port, and a
            // free host group on it becomes the destination.
            if ((0 == retVal) && 0 == numProtocolControllers)
            {
                if (1 == numTargetPortIDs)
                {
                    // Looks the ID up among all port types of the device. A null result means the
                    // ID matches no port.
                    fcPort = FCPort.find(targetPortIDs[0], FCPort.PortTypeRequested.ALL, rmiObj);

                    if (null == fcPort)
                    {
                        mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Target Port ID\" because specified Target Port is invalid: " + targetPortIDs[0]);
                        retVal = 4099;
                    }
                    // port kinds 7 and 8 are mainframe ports
                    else if (fcPort.getPortkind().byteValue() == 7 || fcPort.getPortkind().byteValue() == 8)
                    {
                        mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Target Port ID\" because specified Target Port is a MainFrame port: " + targetPortIDs[0]);
                        retVal = 4099;
                    }
                    else if (fcPort.getPort() < 256)
                    {
                        hostGrp = PortandHostGroupInfo.getFreeHostGroup(rmiObj, fcPort.getPort(), mLogger);
                        if (hostGrp == -1)
                        {
                            mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Target Port ID\" because it could not find"
                                    + "a HostGroup on specified Target Port: " + targetPortIDs[0]);
                            retVal = 4099;
                        }
                    }
                    else
                    {
                        mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Target Port ID\" because specified Target Port is larger then allowed: " + fcPort.getPort() + ", max: " + 256);
                        retVal = 4099;
                    }

                }
                else
                {
                    mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because no protocol controller was specified and there was either 0 or more than 1 TargetPortID specified");
                    retVal = 5;
                }
            }
            else if (0 == retVal)
            {
                if (0 == numTargetPortIDs)
                {
                    if (0 == numInitiatorPortIDs && 0 == numLUNames)
                    {
                        mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\"  because a ProtocolController was specified but no LUNames or InitiatorPortIDs were specified.  1 (or both) are required");
                        retVal = 5;
                    }


                    // The existence check runs only when the previous check left retVal at 0. A
                    // WBEMException from it becomes code 4 rather than ending the call.
                    try
                    {
                        if ((0 == retVal) &&
                                (!mSCSIProtocolControllerInstrumentation.instanceExists(protocolControllers[0])))
                        {
                            retVal = 5;
                            mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\"  because the specified ProtocolController doesn't exists");
                        }
                    }
                    catch (WBEMException we)
                    {
                        retVal = 4;
                        mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Failed\" because and exception was thrown when verifying the specified Protocol Controller exists:\n" + we);
                    }
                }
                else
                {
                    mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Target Port ID\" because a protocolController was specified and Target Port IDs.  Cannot specify Target Port IDs if a protocolController was specified.");
                    retVal = 4099;
                }
            }

            // Initiator stage. It works out the port and host group either from the first protocol
            // controller or from the target port and its free host group.
            if ((0 == retVal) && numInitiatorPortIDs > 0)
            {
                short[] portAndHostValues = null;
                if (protocolControllers != null)
                {
                    portAndHostValues = ProviderLibs.getPortAndHostFromProtocolController(protocolControllers[0]);
                }
                else if (fcPort != null)
                {
                    portAndHostValues = new short[]{fcPort.getPort(), hostGrp};
                }
                if (null != portAndHostValues)
                {
                    // Holds the requested WWNs for lookup. A WWN listed twice is stored once, but
                    // the capacity checks below count the array length, duplicates included.
                    HashSet<String> initPortMap = new HashSet<String>();
                    for (String initiatorPortID : initiatorPortIDs)
                    {

                        // The first malformed WWN stops the loop with 4098. See isValidHostWWN for
                        // the accepted form.
                        if (!isValidHostWWN(initiatorPortID))
                        {
                            retVal = 4098;
                            mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Initiator Port ID\" because one of the specified Initiator ports, " + initiatorPortID + ", is not a valid HostWWN name");
                            break;
                        }

                        initPortMap.add(initiatorPortID);
                    }
                    if (0 == retVal)
                    {
                        CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
                        // Collects host group info for the chosen port only, into a list that the
                        // loop below drains with poll.
                        PortandHostGroupInfo.getPortandHostGroupInfo(rmiObj, callback, null, null, String.valueOf(portAndHostValues[0]), null, null, true, null, false);
                        LinkedList<PortandHostGroupInfo> phgiList = callback.getReturnValue();
                        callback = null;

                        PortandHostGroupInfo phgi = phgiList.poll();
                        while (phgi != null)
                        {
                            String[] hostWWNs = phgi.getHostWWNs();
                            // Capacity applies to the destination host group. For example, 250
                            // existing WWNs plus 6 new ones is 256, above 255, so 5 is returned.
                            if ((phgi.getHostgroupID() == portAndHostValues[1])
                                    && (hostWWNs.length + initiatorPortIDs.length > 255))
                            {
                                mLogger.info("ControllerConfigurationService:ExposedPaths - Returning \"Invalid Parameter\" because there already are "
                                        + hostWWNs.length + " hostWWNs " + "on port/hostgroup " + portAndHostValues[0] + "." + portAndHostValues[1] + " and another " + initiatorPortIDs.length
                                        + " are " + "trying to be added to that hostgroup.  "
                                        + "This would cause there to be more " + "then the maximum number of hostWWNs " + "per hostgroup ("
                                        + 255 + ").");

                                retVal = 5;
                                break;

                            }
                            else
                            {
                                // Any host group on this port that already lists one of the
                                // requested WWNs ends the scan with 4101. This includes the
                                // destination group when it is under capacity.
                                for (String hostWWN : hostWWNs)
                                {
                                    if (initPortMap.contains(hostWWN))
                                    {
                                        mLogger.severe("ControllerConfigurationService:ExposedPaths - Returning \"Target Initiator Combination Already Exposed\" because one of the specified Initiator ports, "
                                                + Arrays.toString(hostWWNs) + ", is already assigned to port  "
                                                + portAndHostValues[0]);
                                        retVal = 4101;
                                        break;
                                    }
                                }
                                // Leaves the outer while loop too, since the inner break only
                                // exits the for loop.
                                if (0 != retVal)
                                {
                                    break;
                                }
                            }

                            phgi = phgiList.poll();
                        }

                    }
                    if (0 == retVal)
                    {
                        // Caps a single request at 255 WWNs even when the destination host group
                        // is empty or missing from the list above.
                        if (initiatorPortIDs.length > 255)
                        {

                            mLogger.info("ControllerConfigurationService:ExposedPaths - Returning \"Invalid Parameter\" because method attempting to add "
                                    + initiatorPortIDs.length + " hostwwns to a hostgroup but the "
                                    + "maximum of hostWWNs per hostgroup " + "is: " + 255);

                            retVal = 5;
                        }

                        // if the input was invalid
                        else if (null == initiatorPortIDs || 256 < portAndHostValues[0] || 255 < portAndHostValues[1])
                        {
                            mLogger.severe("ControllerConfigurationService: ExposedPaths returning invalid parameter initiatorPorts null:" + (null == initiatorPortIDs) + ", port value to large: " + (256 < portAndHostValues[0]) + ", Too many HostGroups: " + (255 < portAndHostValues[1]));
                            retVal = 5;
                        }
                    }
                }
                else
                {
                    // A null pair here means the first protocol controller could not be resolved
                    // into a port and host group.
                    if (protocolControllers == null)
                    {
                        mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because provider cannot determine port and hostgroup values from protocolController: null");
                    }
                    else
                    {
                        mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because provider cannot determine port and hostgroup values from protocolController: " + protocolControllers[0]);
                    }
                    retVal = 5;
                }
                // Only a fully valid initiator stage records the pair that the job receives.
                if (0 == retVal)
                {
                    port = portAndHostValues[0];
                    hostGrp = portAndHostValues[1];
                }
            }

            // LUName stage, which recomputes the same pair. When protocolControllers is null,
            // reaching here needs retVal 0, which the target port stage only leaves after setting
            // fcPort.
            if ((0 == retVal) && numLUNames > 0)
            {
                short[] portAndHostValues = null;
                if (protocolControllers != null)
                {
                    portAndHostValues = ProviderLibs.getPortAndHostFromProtocolController(protocolControllers[0]);
                }
                else
                {
                    portAndHostValues = new short[]{fcPort.getPort(), hostGrp};
                }

                if (null != portAndHostValues)
                {
                    for (int i = 0; i < luNames.length; i++)
                    {
                        short[] luVals = null;
                        try
                        {
                            // A null result ends the loop with 4097. Otherwise the triple
                            // identifies the volume.
                            luVals = validateLUName(device, luNames[i]);
                            if (null != luVals)
                            {
                                // makeUniqueDN combines ldkc, CU and LDEV into the key
                                // DeviceNumber.find uses. A WBEMException from the lookup is
                                // swallowed, leaving dn null and giving the no-volume result 5.
                                long deviceID = BaseDeviceNumber.makeUniqueDN(luVals[0], luVals[1], luVals[2]);
                                DeviceNumber dn = null;
                                try
                                {
                                    dn = DeviceNumber.find(String.valueOf(deviceID), rmiObj);
                                }
                                catch (WBEMException we)
                                {
                                }
                                if (null != dn)
                                {
                                    if (dn.isOpenVolume())
                                    {
                                        // Tells whether the volume is already mapped on this port
                                        // and host group. A LUN is chosen only when it is not; a
                                        // mapped volume keeps the default slot value 0.
                                        short currentLUNum = getLUNum(rmiObj, portAndHostValues[0], portAndHostValues[1], luVals[0], luVals[1], luVals[2]);
                                        if (-1 == currentLUNum)
                                        {

                                            // Without DeviceNumbers, a free LUN on the port and
                                            // host group is picked. With them, the caller's value
                                            // at the same index is used.
                                            if (numDeviceNumbers == 0)
                                            {
                                                sLUNums[i] = LUPathObject.getFreeLunNumber(device.getSerialNumber(), portAndHostValues[0], portAndHostValues[1]);
                                            }
                                            else
                                            {
                                                // DeviceNumbers are hexadecimal: "1F" gives LUN 31,
                                                // and "800" gives 2048, which the bound check below
                                                // refuses. A value that is not hex or too big for a
                                                // short throws the NumberFormatException handled at
                                                // the end of the loop.
                                                sLUNums[i] = Short.parseShort(deviceNumbers[i], 16);
                                                // A caller-chosen LUN already used on this port and
                                                // host group returns 4102, and the bound check is
                                                // then skipped.
                                                if (LUPathObject.isLunUsed(device.getSerialNumber(), portAndHostValues[0], portAndHostValues[1], sLUNums[i]))
                                                {
                                                    mLogger.info("ControllerConfigurationService:ExposePaths - LUNum \"" + Arrays.toString(sLUNums) + "\" is already "
                                                            + "being used on port \"" + portAndHostValues[0] + "\"");
                                                    retVal = 4102;
                                                }
                                            }

                                            // A LUN of 2048 or above is rejected, as are the same port
                                            // and host group bounds used for initiators.
                                            if ((0 == retVal) && (256 < portAndHostValues[0]
                                                    || 255 < portAndHostValues[1]
                                                    || 2048 <= sLUNums[i]))
                                            {
                                                mLogger.severe("ControllerConfigurationService: ExposedPaths returning invalid parameter port value to large: " + (256 < portAndHostValues[0]) + ", too many HostGroups: " + (255 < portAndHostValues[1]) + ", too many luns: " + (2048 <= sLUNums[i]));
                                                retVal = 5;
                                            }

                                        }
                                    }
                                    else
                                    {
                                        mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because specified LUName ("
                                                + luNames[i] + ") refers to a volume with ldkc "
                                                + " value of " + luVals[0] + ", an cu value of " + luVals[1]
                                                + " and an ldev value of " + luVals[2] + ", which refers to a non-OPEN "
                                                + " volume.");
                                        retVal = 5;
                                    }
                                }
                                else
                                {
                                    mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because specified LUName ("
                                            + luNames[i] + ") refers to a volume with ldkc "
                                            + " value of " + luVals[0] + ", an cu value of " + luVals[1]
                                            + " and an ldev value of " + luVals[2] + " but there is "
                                            + "no volume with those values");
                                    retVal = 5;
                                }
                            }
                            else
                            {
                                mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Logical Unit ID\" because ldkc, cu and ldev values could not be determined from luNames value : " + luNames[i]);
                                retVal = 4097;
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because of an invaid device number value: " + deviceNumbers[i]);
                            retVal = 5;
                        }

                        // The first failing name stops the loop, so later names go unchecked and
                        // their rows stay null.
                        if (0 != retVal)
                        {
                            break;
                        }
                        // Stores the triple only for names that passed every check.
                        luValsArray[i] = luVals;
                    }
                    // The pair is recorded again only if every name passed.
                    if (0 == retVal)
                    {
                        port = portAndHostValues[0];
                        hostGrp = portAndHostValues[1];
                    }
                }
            }

            // Every stage passed. The job receives the device serial, the auth service's user name
            // and host, the target port (null when a controller was used), the port and host
            // group, the initiators, the LUN triples and LUNs, and true for expose.
            if ((0 == retVal))
            {

                ExposeHidePaths data = new ExposeHidePaths(device.getSerialNumber(), HitachiAuthService.getUserName(),
                        HitachiAuthService.getHost(),
                        pOp, fcPort, port, hostGrp, initiatorPortIDs, luValsArray, sLUNums,
                        protocolControllers, true);

                // A null job means submission failed, which returns 4.
                CIM_ConcreteJob job = data.submitJob();

                if (job != null)
                {
                    mLogger.log(Level.INFO, "Job created: {0}, Params {1}", new Object[]
                            {
                                job.getInstanceID(), data.toString()
                            });

                    CIMObjectPath coPath = job.getCIMObjectPath(pOp);
                    // pOutArgs must have at least one slot, because the Job reference is written
                    // into the first one.
                    pOutArgs[0] = new CIMArgument("Job", new CIMDataType("CIM_ConcreteJob"), coPath);


                    // Tells the client the work goes on in the job whose path was just returned.
                    retVal = 4096;
                }
                else
                {
                    retVal = 4;
                }

            }

        }
        catch (Throwable th)
        {
            retVal = 4;
            mLogger.log(Level.SEVERE, "ControllerConfigurationService:ExposePaths - Returning \"Failed\" because exception was caught", th);
        }

        return new UnsignedInteger32(retVal);
    }
    /**
     * Validates a HidePaths request and submits a hide job when every check passes. Unlike
     * ExposePaths, it needs exactly one existing protocol controller, which fixes the port and
     * host group, and at least one of LUNames, InitiatorPortIDs or TargetPortIDs. Initiators must
     * be well-formed, assigned and already tied to the controller. LUNames are resolved to their
     * current LUNs, and a target port must match the controller's port. Return codes follow the
     * ExposePaths pattern, with 4100 here meaning the initiator is not exposed through the
     * controller.
     */
    private UnsignedInteger32 extrinsic_HidePaths(CIMObjectPath pOp, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
            throws WBEMException
    {
        int retVal = 0;
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");
        try
        {
            short[] luNum;
            // Passing false refuses DeviceNumbers and DeviceAccesses, so either one throws inside
            // the try and returns 4.
            ControllerConfigurationServiceInstrumentation.pathParameters params = new ControllerConfigurationServiceInstrumentation.pathParameters(false, pInArgs);
            String[] targetPortIDs = params.getTargetPortIDs();
            CIMObjectPath[] protocolControllers = params.getProtocolControllers();
            String[] initiatorPortIDs = params.getInitiatorPortIDs();
            String[] luNames = params.getLUNames();
            int numLUNames = (null == luNames ? 0 : luNames.length);
            int numTargetPortIDs = (null == targetPortIDs ? 0 : targetPortIDs.length);
            int numInitiatorPortIDs = (null == initiatorPortIDs ? 0 : initiatorPortIDs.length);
            int numProtocolControllers = (null == protocolControllers ? 0 : protocolControllers.length);

            // The checks form one chain, so the existence lookup only runs once exactly one
            // controller was passed. A WBEMException from it reaches the outer catch and returns
            // 4.
            if (0 == numProtocolControllers)
            {
                mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\" because no protocolController was specified");
                retVal = 5;
            }
            else if (1 != numProtocolControllers)
            {

                retVal = 5;
                mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\"  because the " + numProtocolControllers + " ProtocolControllers were passed in but this function only supports 1");
            }
            else if (!mSCSIProtocolControllerInstrumentation.instanceExists(protocolControllers[0]))
            {
                retVal = 5;
                mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\"  because the specified ProtocolController doesn't exists");
            }
            else if ((numInitiatorPortIDs == 0) && (numLUNames == 0) && (numTargetPortIDs == 0))
            {
                retVal = 5;
                mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\"  because there were no LUNames, TargetPorts or Initiator Ports specified");
            }

            short[] portAndHostValues = null;
            // One LUN slot per LUName, filled with the LUN found for that name on the controller's
            // port and host group.
            luNum = new short[numLUNames];
            FCPort fcPort = null;

            if ((0 == retVal))
            {
                try
                {

                    // Uses the same bounds as ExposePaths: a port above 256 or a host group above
                    // 255 returns 5.
                    portAndHostValues = ProviderLibs.getPortAndHostFromProtocolController(protocolControllers[0]);
                    if (null == portAndHostValues)
                    {
                        retVal = 5;
                        mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\" because provider cannot determine port and hostgroup values from protocolController: " + protocolControllers[0]);
                    }
                    else if (256 < portAndHostValues[0] || 255 < portAndHostValues[1])
                    {
                        mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\" because one of the following is false to many ports: " + (portAndHostValues[0] > 256) + ", to many host groups: " + (portAndHostValues[1] > 255));
                        retVal = 5;
                    }
                    if ((0 == retVal) && numInitiatorPortIDs > 0)
                    {
                        // The loop condition stops at the first failing initiator. Each one must
                        // be a well-formed WWN (4098), assigned on the device (4098), and tied to
                        // the controller by an authorized privilege (4100).
                        for (int x = 0; x < numInitiatorPortIDs && retVal == 0; x++)
                        {
                            String initiatorPortID = initiatorPortIDs[x];
                            if (!isValidHostWWN(initiatorPortID))
                            {
                                retVal = 4098;
                                mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Initiator Port ID\" because one of the specified Initiator ports, " + initiatorPortID + ", is not a valid HostWWN name");
                            }
                            else if (!StorageHardwareIDInstrumentation.isWWNAssigned(device, initiatorPortID))
                            {

                                retVal = 4098;
                                mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Initiator Port ID\" because one of the specified Initiator ports, " + initiatorPortID + ", is not an assigned initiator port");
                            }
                            else if (!isValidInitTargetCombo(protocolControllers[0], initiatorPortID))
                            {
                                retVal = 4100;
                                mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Target/Initiator combination not exposed\" because one of the specified Initiator ports, " + initiatorPortID + ", is not associated "
                                        + "to the specified " + "SCSIProtocolController");
                            }
                        }
                    }

                    if ((0 == retVal) && numLUNames > 0)
                    {
                        for (int i = 0; i < luNames.length && retVal == 0; i++)
                        {
                            short[] luVals = null;

                            try
                            {
                                luVals = validateLUName(device, luNames[i]);
                                if (null != luVals)
                                {
                                    // -1 means the volume is not mapped on this port and host
                                    // group. That name is not checked further, and -1 stays in its
                                    // slot for the job.
                                    luNum[i] = getLUNum(device.getRMIObject(), portAndHostValues[0], portAndHostValues[1], luVals[0], luVals[1], luVals[2]);
                                    if (-1 != luNum[i])
                                    {
                                        // Here an existing LUN must be below 2048. This is
                                        // the same bound ExposePaths applies.
                                        if (luNum[i] < 2048)
                                        {
                                            long deviceID = BaseDeviceNumber.makeUniqueDN(luVals[0], luVals[1], luVals[2]);
                                            DeviceNumber dn = null;
                                            try
                                            {
                                                // A lookup error is swallowed, leaving dn null and
                                                // giving 5 for a name that references no LDEV.
                                                dn = DeviceNumber.find(String.valueOf(deviceID), device.getRMIObject());
                                            }
                                            catch (WBEMException we)
                                            {
                                            }
                                            if (null != dn)
                                            {
                                                if (!dn.isOpenVolume())
                                                {
                                                    mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\" because secified LUName ("
                                                            + luNames[i] + ") is not OPEN ");
                                                    retVal = 5;
                                                }
                                            }
                                            else
                                            {
                                                mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\" because secified LUName ("
                                                        + luNames[i] + ") does not " + "reference a valid LDev");
                                                retVal = 5;
                                            }

                                        }
                                        else
                                        {
                                            mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\" because to many luns for hostgroup("
                                                    + portAndHostValues[1] + "). Max allowed: " + 2048 + ", number of luns" + luNum[i]);
                                            retVal = 5;
                                        }
                                    }
                                }
                                else
                                {
                                    mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Logical Unit ID\" because ldkc, cu and ldev values could not be determined from luNames value : " + luNames[i]);
                                    retVal = 4097;
                                }
                            }
                            catch (NumberFormatException e)
                            {
                                mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Logical Unit ID\" because cu and ldev values could not be determined from luNames value : " + luNames[i]);
                                retVal = 4097;
                            }
                        }
                    }
                }
                catch (WBEMException we)
                {
                    retVal = 4;
                    mLogger.info("ControllerConfigurationService:ExposePaths - Returning \"Failed\" because and exception was thrown when verifying the specified Protocol Controller exists:\n" + we);
                }
            }
            // Only the first target port is checked. It must exist and be the port the controller
            // resolves to; for example, a port ID found as port 3 fails when the controller maps
            // to port 5.
            if ((0 == retVal) && numTargetPortIDs > 0)
            {
                fcPort = FCPort.find(targetPortIDs[0], FCPort.PortTypeRequested.ALL, device.getRMIObject());
                if (null == fcPort || fcPort.getPort() != portAndHostValues[0])
                {
                    mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Target Port ID\" because specified Target Port is invalid: " + targetPortIDs[0]);
                    retVal = 4099;
                }
                // port kinds 7 and 8 are mainframe ports
                else if (fcPort.getPortkind().byteValue() == 7 || fcPort.getPortkind().byteValue() == 8)
                {
                    mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Target Port ID\" because specified Target Port is a MainFrame port: " + targetPortIDs[0]);
                    retVal = 4099;
                }
            }
            // No LUN triples are passed for hiding. The job gets the LUNs found above, the
            // controller's port and host group, fcPort (null when no target port was given) and
            // false for hide.
            if ((0 == retVal))
            {

                ExposeHidePaths data = new ExposeHidePaths(device.getSerialNumber(), HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                        pOp, fcPort, portAndHostValues[0], portAndHostValues[1], initiatorPortIDs, (short[][]) null, luNum,
                        protocolControllers, false);

                CIM_ConcreteJob job = data.submitJob();
                if (job != null)
                {
                    mLogger.log(Level.INFO, "Job created: {0}, Params {1}", new Object[]
                            {
                                job.getInstanceID(), data.toString()
                            });
                    CIMObjectPath coPath = job.getCIMObjectPath(pOp);
                    pOutArgs[0] = new CIMArgument("Job", new CIMDataType("CIM_ConcreteJob"), coPath);

                    retVal = 4096;
                }
                else
                {
                    retVal = 4;
                }
            }
        }
        catch (Throwable th)
        {
            retVal = 4;
            mLogger.log(Level.SEVERE, "ControllerConfigurationService:HidePaths - Returning \"Failed\" because exception was caught", th);
        }
        return new UnsignedInteger32(retVal);
    }
    public void afterJobComplete()
    {
    }

    /**
     * Builds the full instance from the path generated for the device in args. The four key
     * properties are copied, then fixed status values are added: Started true, the five, twelve
     * and two constants for the enabled and requested states, OK operational status with its
     * description, and the derived name as caption, description and element name. filterProperties
     * then narrows the result to propList.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
                                        String[] propList, Object... args)
            throws Exception
    {
        CIMObjectPath retOP = generateObjectPath(op, args);

        // keys[0] to keys[3] rely on generateObjectPath building exactly four keys.
        CIMProperty<?>[] keys = retOP.getKeys();
        CIMProperty<?>[] props = new CIMProperty<?>[]
                {
                    keys[0], keys[1], keys[2], keys[3],
                    new CIMProperty<String>("StartMode", CIMDataType.STRING_T, "Automatic", false),
                    new CIMProperty<Boolean>("Started", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),
                    new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
                    new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
                    new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                    new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]
                            {
                                ProviderConstants.UINT16_TWO
                            }, false),
                    new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]
                            {
                                ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)
                            }, false),
                    new CIMProperty<String>("Caption", CIMDataType.STRING_T, mClassName, false),
                    new CIMProperty<String>("Description", CIMDataType.STRING_T, mClassName, false),
                    new CIMProperty<String>("ElementName", CIMDataType.STRING_T, mClassName, false)
                };
        return new CIMInstance(retOP, props).filterProperties(propList);
    }

    /**
     * Requires args to hold a single RMIObjectCache, checked by validateVARArgs, and builds a path
     * with four keys. They are the service class name, the derived Name, the storage system class
     * name, and the device's storage system name as SystemName. Scheme, host, port, namespace and
     * schema come from op.
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
            throws Exception
    {
        ProviderLibs.validateVARArgs(new Class<?>[]
                {
                    RMIObjectCache.class
                }, args, "HITACHI_ControllerConfigurationService");

        RMIObjectCache rmiObj = (RMIObjectCache) args[0];

        CIMProperty<?>[] keys = new CIMProperty<?>[]
                {
                    new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T,
                    "HITACHI_ControllerConfigurationService", true),
                    new CIMProperty<String>("Name", CIMDataType.STRING_T, mClassName, true),
                    new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
                    new CIMProperty<String>("SystemName", CIMDataType.STRING_T, rmiObj.getSMISMappingContainer().getStorageSystemName(), true),
                };
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                "HITACHI_ControllerConfigurationService", (CIMProperty[]) keys, op.getXmlSchemaName());
    }
    /**
     * Returns the instance only when every key of op matches what generateObjectPath would produce
     * for the device named by SystemName. Any missing or different key gives CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
                                   String[] propertyList)
            throws WBEMException
    {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");


        try
        {

            // A missing key reads as null, so it is refused the same way as a wrong value.
            String ccName = (null != op.getKey("CreationClassName") ? (String) op.getKey("CreationClassName").getValue() : null);
            if ((null == ccName) || (!ccName.equals("HITACHI_ControllerConfigurationService")))
            {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }

            String sccName = (null != op.getKey("SystemCreationClassName") ? (String) op.getKey("SystemCreationClassName").getValue() : null);
            if ((null == sccName) || (!sccName.equals("HITACHI_StorageSystem")))
            {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }

            String name = (null != op.getKey("Name") ? (String) op.getKey("Name").getValue() : null);
            if ((null == name) || (!name.equals(mClassName)))
            {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }

            // Compared with the named device's storage system name, so the SystemName key must
            // match that device's name exactly.
            String ssName = device.getStorageSystemName();
            String sysNameVal = ((null != op.getKey("SystemName") && null != op.getKey("SystemName").getValue()) ? (String) op.getKey("SystemName").getValue() : null);
            if ((null == sysNameVal) || (!sysNameVal.equals(ssName)))
            {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, (null != op ? op.toString() : null));
            }


            return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());

        }
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    /**
     * Returns the LUN under which the given ldkc, CU and LDEV are mapped on the port and host
     * group. It returns -1 when rmiObj is null or when nothing matches. Any error is rethrown unchecked.
     * The scan stops at the first match.
     */
    private short getLUNum(RMIObjectCache rmiObj, short pPort, short pHostGroup, short pLdkc, short pCUNum, short pLdevNum)
    {

        short ret = -1;
        try
        {


            if (null != rmiObj)
            {
                CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                // Fetches the LU paths for the port. The host group and all three volume numbers
                // are then matched in the loop, and poll removes each entry as it is read.
                LUPathObject.getLUPaths(rmiObj, callback, pPort);
                LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                callback = null;
                LUPathObject luPath = luPaths.poll();
                while (luPath != null && ret == -1)
                {
                    if (pLdkc == luPath.getDKC()
                            && pCUNum == luPath.getCU()
                            && pLdevNum == luPath.getLDEV()
                            && pHostGroup == luPath.getSHostGrp()
                            && pPort == luPath.getSPort())
                    {
                        ret = luPath.getSLun();
                    }
                    luPath = luPaths.poll();
                }
            }

        }
        catch (Throwable th)
        {
            // Wrapped unchecked, so in ExposePaths and HidePaths the outer catch turns it into
            // code 4.
            throw new RuntimeException(th);
        }
        return ret;
    }

    /**
     * Routes by method name, ignoring case, to ExposePaths or HidePaths and returns their
     * UnsignedInteger32 code. Anything thrown is passed on, wrapped as CIM_ERR_FAILED when it is
     * not a WBEMException.
     */
    public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
            throws WBEMException
    {
        try
        {
            if (methodName.equalsIgnoreCase("exposepaths"))
            {
                return extrinsic_ExposePaths(op, inArgs, outArgs);
            }
            else if (methodName.equalsIgnoreCase("hidepaths"))
            {
                return extrinsic_HidePaths(op, inArgs, outArgs);
            }
        }
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached only for other method names. It is thrown outside the try, so it is not
        // rewrapped.
        throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, op.getObjectName() + " does not support the method: " + methodName);
    }

    /**
     * Accepts a 16-character string that toUpperCase leaves unchanged and whose two 8-character
     * halves parse as hex, so lowercase hex letters are refused. Parsing in halves keeps each
     * value within a long. A full 16-digit value starting with 8 to F, such as FFFFFFFFFFFFFFFF,
     * would overflow Long.parseLong. Null or any parse failure gives false.
     */
    private boolean isValidHostWWN(String hostWWN)
    {
        boolean ret = false;
        try
        {
            if (null != hostWWN && hostWWN.length() == 16 && hostWWN.toUpperCase().equals(hostWWN))
            {
                Long.parseLong(hostWWN.substring(0, 8), 16);
                Long.parseLong(hostWWN.substring(8, 16), 16);
                ret = true;
            }
        }
        catch (NumberFormatException nfe)
        {
        }
        return ret;
    }
    /**
     * Tests whether the initiator is tied to the controller by looking for an authorized privilege
     * at the controller path's scheme, host, port and namespace. Missing keys, null arguments or a
     * lookup error give false, and the error is logged as a warning.
     */
    private boolean isValidInitTargetCombo(CIMObjectPath protocolController, String initiatorPortID)
    {
        boolean ret = false;
        if (null != protocolController && null != initiatorPortID)
        {
            CIMProperty<?> cpDeviceID = protocolController.getKey("DeviceID");
            CIMProperty<?> cpSystemName = protocolController.getKey("SystemName");
            if (null != cpDeviceID && null != cpDeviceID.getValue() && null != cpSystemName && null != cpSystemName.getValue())
            {
                // Joins the controller's SystemName and DeviceID with the initiator using dots.
                // For example, S1, D2 and initiator W give the InstanceID S1.D2.W.
                String authPrivInstanceID = (String) cpSystemName.getValue() + "." + (String) cpDeviceID.getValue() + "." + initiatorPortID;
                CIMProperty<?>[] authPrivKeys = new CIMProperty<?>[]
                        {
                            new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, authPrivInstanceID, true)
                        };

                CIMObjectPath opAuthPriv = new CIMObjectPath(protocolController.getScheme(), protocolController.getHost(), protocolController.getPort(), protocolController.getNamespace(), "HITACHI_AuthorizedPrivilege", (CIMProperty[]) authPrivKeys, protocolController.getXmlSchemaName());

                try
                {
                    if (mAuthorizedPrivilegeInstrumentation.instanceExists(opAuthPriv))
                    {
                        ret = true;
                    }
                }
                catch (WBEMException we)
                {
                    mLogger.log(Level.WARNING, "Caught exception trying to get instance of CIM_AuthorizedPrivilege: " + opAuthPriv, we);
                }
            }
        }
        return ret;
    }

    /**
     * Holds the ExposePaths or HidePaths arguments by name. Each getter returns the array as cast
     * from its argument, or null when that argument was not passed.
     */
    private class pathParameters
    {

        private String[] mDeviceNumbers;
        private String[] mInitiatorPortIDs;
        private UnsignedInteger16[] mDeviceAccesses;
        private String[] mLUNames;
        private CIMObjectPath[] mProtocolControllers;
        private String[] mTargetPortIDs;

        /**
         * Names match ignoring case, null entries are skipped, and a later argument with the same
         * name replaces an earlier one. DeviceNumbers and DeviceAccesses are accepted only when
         * exposePaths is true; any other name throws CIM_ERR_INVALID_PARAMETER. A value of the
         * wrong array type fails its cast with ClassCastException.
         */
        pathParameters(boolean exposePaths, CIMArgument<?>[] inArgs)
                throws WBEMException
        {
            for (CIMArgument<?> arg : inArgs)
            {
                if (null != arg)
                {
                    String argName = arg.getName();
                    if ("LUNames".equalsIgnoreCase(argName))
                    {
                        mLUNames = (String[]) arg.getValue();
                    }
                    else if ("InitiatorPortIDs".equalsIgnoreCase(argName))
                    {
                        mInitiatorPortIDs = (String[]) arg.getValue();
                    }
                    else if ("TargetPortIDs".equalsIgnoreCase(argName))
                    {
                        mTargetPortIDs = (String[]) arg.getValue();
                    }
                    else if ("ProtocolControllers".equalsIgnoreCase(argName))
                    {
                        mProtocolControllers = (CIMObjectPath[]) arg.getValue();
                    }
                    else if (exposePaths && "DeviceNumbers".equalsIgnoreCase(argName))
                    {
                        mDeviceNumbers = (String[]) arg.getValue();
                    }
                    else if (exposePaths && "DeviceAccesses".equalsIgnoreCase(argName))
                    {
                        mDeviceAccesses = (UnsignedInteger16[]) arg.getValue();
                    }
                    else
                    {
                        throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, (argName + " is not a valid parameter"));
                    }
                }
            }
        }
        public UnsignedInteger16[] getDeviceAccesses()
        {
            return mDeviceAccesses;
        }
        public String[] getDeviceNumbers()
        {
            return mDeviceNumbers;
        }
        public String[] getInitiatorPortIDs()
        {
            return mInitiatorPortIDs;
        }
        public String[] getLUNames()
        {
            return mLUNames;
        }
        public CIMObjectPath[] getProtocolControllers()
        {
            return mProtocolControllers;
        }
        public String[] getTargetPortIDs()
        {
            return mTargetPortIDs;
        }
    }
}
