/*
 * Publishes HITACHI_StorageProtectionService, one instance per managed device with four keys, and
 * serves its extrinsic method Protect. enumerate and getInstance find devices by SystemName and
 * build paths and instances through generateObjectPath and generateInstance, which copies the keys
 * by position. invokeMethod routes Protect to extrinsic_Protect. That method parses the arguments
 * into a guard byte and a retention term in days, finds the volume's DeviceNumber on the device,
 * and submits a Protect job. On success the job's path goes to outArgs[0] and the return value is
 * 4096.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.jserver.soma.HitachiAuthService;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.jobs.Protect;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * HITACHI_StorageProtectionService instrumentation: one service per managed device. Its method
 * Protect sets the guard (access) values and the retention term of one volume through the Protect
 * job. The arguments mirror the properties of HITACHI_StorageProtectionSetting, which reports them
 * back.
 */
public class StorageProtectionServiceInstrumentation extends BaseInstrumentation
{
    /**
     * mClassName drops the "HITACHI_" prefix, giving "StorageProtectionService". It is used as the
     * Name key and as the descriptive properties.
     */
    private static final String mClassName = "HITACHI_StorageProtectionService".substring("HITACHI_".length());

    /**
     * Guard status bits, the inverse of DeviceNumber's guard status decoding: 0x80 marks a set
     * guard, 0x02 read only, 0x01 protect (no read, no write), 0x40 deny as copy target, 0x08 LUN
     * mapping configurable. No bit at all is read/write.
     */
    private static final int GUARD_SET = 0x80;
    private static final int GUARD_READ_ONLY = 0x02;
    private static final int GUARD_PROTECT = 0x01;
    private static final int GUARD_DENY_COPY_TARGET = 0x40;
    private static final int GUARD_LUN_MAPPING = 0x08;

    /**
     * Emits one result per managed device matching SystemName. A non-null refInfo takes
     * precedence, then isObjectPath, otherwise a full instance is added. iter may be null.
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
        // The try covers the device lookup as well as the loop, so a failed lookup also closes
        // iter with the exception.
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
            // done is inside the try, so it runs only after every device has been added. If done
            // itself fails, that failure goes through the catch blocks below.
            if (null != iter)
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
            // A WBEMException keeps its own status code; only other throwables are wrapped as
            // CIM_ERR_FAILED below.
            throw we;
        }
        catch (Throwable th)
        {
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
     * Validates the Protect arguments and submits a Protect job. Returns 4096 with the job path in
     * pOutArgs[0] on submission, 4 when no job is created and 5 for invalid arguments.
     * <ul>
     * <li>TheElement (required): the HITACHI_StorageVolume to protect</li>
     * <li>Access (required): 1 read/write, 2 read only, 4 protected (no read, no write)</li>
     * <li>DenyAsCopyTarget, LUNMappingConfigurable (optional, default false; not both)</li>
     * <li>ProtectionExpirationSpecified (optional, default 1): 1 no retention term, 2 the days of
     * RemainingProtectionTime, 3 unlimited</li>
     * </ul>
     */
    private UnsignedInteger32 extrinsic_Protect(CIMObjectPath pOp, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
            throws WBEMException
    {
        // The service path's SystemName selects the device whose volumes may be protected. A
        // failed lookup propagates to invokeMethod, which rethrows WBEMExceptions unchanged.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");

        CIMObjectPath theElement = null;
        UnsignedInteger16 access = null;
        boolean denyAsCopyTarget = false;
        boolean lunMappingConfigurable = false;
        int expirationSpecified = 1;
        CIMDateTimeInterval protectionTime = null;

        // A null pInArgs is treated as an empty list. TheElement and Access then stay null, and
        // the call returns 5 at the checks below.
        for (CIMArgument<?> cArg : (null == pInArgs ? new CIMArgument<?>[0] : pInArgs))
        {
            // Null entries are skipped rather than counted as unknown arguments.
            if (null == cArg)
            {
                continue;
            }
            String argName = cArg.getName();
            Object val = cArg.getValue();
            // Names are matched case-insensitively. If a name appears twice, the later value
            // overwrites the earlier one.
            if ("TheElement".equalsIgnoreCase(argName))
            {
                // The casts in this loop assume the CIM types. A value of the wrong type throws
                // ClassCastException, which invokeMethod wraps as CIM_ERR_FAILED instead of
                // returning 5.
                theElement = (CIMObjectPath) val;
            }
            else if ("Access".equalsIgnoreCase(argName))
            {
                access = (UnsignedInteger16) val;
            }
            else if ("DenyAsCopyTarget".equalsIgnoreCase(argName))
            {
                // A null value counts as false, the same as leaving the argument out.
                denyAsCopyTarget = null != val && ((Boolean) val).booleanValue();
            }
            else if ("LUNMappingConfigurable".equalsIgnoreCase(argName))
            {
                lunMappingConfigurable = null != val && ((Boolean) val).booleanValue();
            }
            else if ("ProtectionExpirationSpecified".equalsIgnoreCase(argName))
            {
                if (null != val)
                {
                    // A null value keeps the default of 1, meaning no retention term.
                    expirationSpecified = ((UnsignedInteger16) val).intValue();
                }
            }
            else if ("RemainingProtectionTime".equalsIgnoreCase(argName))
            {
                protectionTime = (CIMDateTimeInterval) val;
            }
            else
            {
                // Any unknown argument name rejects the whole call with 5 at once, before the
                // other arguments are checked.
                mLogger.warning("Protect returned error \"Invalid_Parameter\" (5) because the method argument \""
                        + argName + "\" is not a valid argument name");
                return ProviderConstants.UINT32_FIVE;
            }
        }

        // The class name is compared case-insensitively. Keys are not checked here; the volume is
        // looked up by DeviceID further down.
        if (null == theElement || !"HITACHI_StorageVolume".equalsIgnoreCase(theElement.getObjectName()))
        {
            mLogger.warning("Protect returned error \"Invalid_Parameter\" (5) because TheElement must be a HITACHI_StorageVolume: " + theElement);
            return ProviderConstants.UINT32_FIVE;
        }

        int guard;
        if (null == access)
        {
            mLogger.warning("Protect returned error \"Invalid_Parameter\" (5) because Access is required");
            return ProviderConstants.UINT32_FIVE;
        }
        // Access selects the base guard bits: 1 gives 0, 2 gives 0x02 and 4 gives 0x01.
        switch (access.intValue())
        {
            case 1:
                guard = 0;
                break;
            case 2:
                guard = GUARD_READ_ONLY;
                break;
            case 4:
                guard = GUARD_PROTECT;
                break;
            default:
                mLogger.warning("Protect returned error \"Invalid_Parameter\" (5) because Access is " + access + " but must be 1, 2 or 4");
                return ProviderConstants.UINT32_FIVE;
        }
        // The conflict is checked before either flag is OR'd into guard.
        if (denyAsCopyTarget && lunMappingConfigurable)
        {
            mLogger.warning("Protect returned error \"Invalid_Parameter\" (5) because DenyAsCopyTarget and LUNMappingConfigurable can not both be set");
            return ProviderConstants.UINT32_FIVE;
        }
        if (denyAsCopyTarget)
        {
            guard |= GUARD_DENY_COPY_TARGET;
        }
        if (lunMappingConfigurable)
        {
            guard |= GUARD_LUN_MAPPING;
        }
        // GUARD_SET is added only when another bit is set. Example: Access 2 with DenyAsCopyTarget
        // gives 0x02|0x40|0x80 = 0xC2. Access 1 alone stays 0, which is read/write.
        if (0 != guard)
        {
            guard |= GUARD_SET;
        }

        // retentionTerm is 0 for no term, a positive number of days, or -1 for unlimited.
        int retentionTerm;
        switch (expirationSpecified)
        {
            case 1:
                retentionTerm = 0;
                break;
            case 2:
                // Only the days field of the interval is used, so an interval of 1 day and 12
                // hours gives 1, while 23 hours gives 0 and is rejected. A missing interval also
                // gives 0.
                retentionTerm = (null == protectionTime ? 0 : protectionTime.getDays());
                if (retentionTerm <= 0)
                {
                    mLogger.warning("Protect returned error \"Invalid_Parameter\" (5) because RemainingProtectionTime must be at least one day: " + protectionTime);
                    return ProviderConstants.UINT32_FIVE;
                }
                break;
            case 3:
                retentionTerm = -1;
                break;
            default:
                mLogger.warning("Protect returned error \"Invalid_Parameter\" (5) because ProtectionExpirationSpecified is "
                        + expirationSpecified + " but must be 1, 2 or 3");
                return ProviderConstants.UINT32_FIVE;
        }

        // The volume is found by the DeviceID key of TheElement among this device's volumes. A
        // missing key, a null value or an unknown ID all return 5.
        CIMProperty<?> key = theElement.getKey("DeviceID");
        String deviceID = (null != key ? (String) key.getValue() : null);
        DeviceNumber dn = (null != deviceID ? DeviceNumber.find(deviceID, device.getRMIObject()) : null);
        if (null == dn)
        {
            mLogger.warning("Protect returned error \"Invalid_Parameter\" (5) because the volume could not be found: " + theElement);
            return ProviderConstants.UINT32_FIVE;
        }

        // The largest guard that can be built is 0xC2, which fits in 8 bits; the byte cast keeps
        // those bits, with 0x80 landing in the sign bit. The job also records the user name and
        // host reported by HitachiAuthService.
        Protect protect = new Protect(HitachiAuthService.getUserName(), HitachiAuthService.getHost(), pOp, dn, (byte) guard, retentionTerm, theElement);
        CIM_ConcreteJob job = protect.submitJob();
        // A null job from submitJob returns 4 and leaves pOutArgs untouched.
        if (null != job)
        {
            mLogger.log(Level.INFO, "Job created: {0}, params: {1}", new Object[] { job.getInstanceID(), protect.toString() });
            // pOutArgs is written at index 0, so the caller must pass an array with at least one
            // element. The job path is built relative to the service path pOp.
            pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job", new CIMDataType("CIM_ConcreteJob"), job.getCIMObjectPath(pOp));
            return ProviderConstants.UINT32_4096;
        }
        return ProviderConstants.UINT32_FOUR;
    }

    /**
     * Builds the single service instance for a device. props reuses the four keys by position, so
     * it depends on the key order in generateObjectPath.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
                                        String[] propList, Object... args)
            throws Exception
    {
        CIMObjectPath retOP = generateObjectPath(op, args);

        CIMProperty<?>[] keys = retOP.getKeys();
        // All status and state properties are constants, independent of the device; only
        // SystemName varies between instances.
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
     * args must hold exactly one RMIObjectCache, which supplies the storage system name for the
     * SystemName key.
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
            throws Exception
    {
        // args must be exactly one RMIObjectCache; anything else is rejected before the cast
        // below.
        ProviderLibs.validateVARArgs(new Class<?>[]
                {
                    RMIObjectCache.class
                }, args, "HITACHI_StorageProtectionService");

        RMIObjectCache rmiObj = (RMIObjectCache) args[0];

        // Key order matters: generateInstance copies keys[0..3] by index.
        CIMProperty<?>[] keys = new CIMProperty<?>[]
                {
                    new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T,
                    "HITACHI_StorageProtectionService", true),
                    new CIMProperty<String>("Name", CIMDataType.STRING_T, mClassName, true),
                    new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
                    new CIMProperty<String>("SystemName", CIMDataType.STRING_T, rmiObj.getSMISMappingContainer().getStorageSystemName(), true),
                };
        // Scheme, host, port, namespace and XML schema name are copied from the request path; only
        // the class name and keys are set here.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                "HITACHI_StorageProtectionService", (CIMProperty[]) keys, op.getXmlSchemaName());
    }

    /**
     * All four keys must match exactly, including SystemName equal to the device's storage system
     * name. Otherwise CIM_ERR_NOT_FOUND is thrown.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
                                   String[] propertyList)
            throws WBEMException
    {
        // The lookup is outside the try, so its exceptions reach the caller unwrapped.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

        try
        {
            // Keys are checked one by one with case-sensitive equals, and the first missing or
            // different key ends the call with CIM_ERR_NOT_FOUND.
            String ccName = (null != op.getKey("CreationClassName") ? (String) op.getKey("CreationClassName").getValue() : null);
            if ((null == ccName) || (!ccName.equals("HITACHI_StorageProtectionService")))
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

            String ssName = device.getStorageSystemName();
            String sysNameVal = ((null != op.getKey("SystemName") && null != op.getKey("SystemName").getValue()) ? (String) op.getKey("SystemName").getValue() : null);
            // Example: a request naming SystemName "SYS1" for a device whose storage system name
            // is "SYS1" passes; "sys1" does not, because the comparison is case-sensitive.
            if ((null == sysNameVal) || (!sysNameVal.equals(ssName)))
            {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }

            return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
        }
        catch (WBEMException we)
        {
            // The NOT_FOUND exceptions thrown above pass through here unchanged instead of being
            // wrapped as CIM_ERR_FAILED.
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    /**
     * Dispatches Protect by case-insensitive name. Any other name gives CIM_ERR_METHOD_NOT_FOUND.
     */
    public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
            throws WBEMException
    {
        try
        {
            // Protect is the only method. Any other name falls through the try to the
            // METHOD_NOT_FOUND throw below.
            if ("Protect".equalsIgnoreCase(methodName))
            {
                return extrinsic_Protect(op, inArgs, outArgs);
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
        // This throw is outside the try, so it is not wrapped as CIM_ERR_FAILED.
        throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, op.getObjectName() + " does not support the method: " + methodName);
    }
}
