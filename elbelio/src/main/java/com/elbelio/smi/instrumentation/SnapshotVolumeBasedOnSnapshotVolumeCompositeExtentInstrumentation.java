/*
 * Serves the CIM association HITACHI_SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent, which
 * pairs a HITACHI_SnapshotVolumeCompositeExtent (Antecedent) with a HITACHI_StorageVolume
 * (Dependent) built from the same DeviceNumber. enumerate walks the QSV volumes of every managed
 * device through the inner Callback. assocEnumerate and refEnumerate take one endpoint, resolve
 * its DeviceID on the device named by SystemName, and emit either the other endpoint or the
 * association. getInstance accepts a path only when both referenced instances carry equal DeviceID
 * values. Every path is built by generateObjectPath from one DeviceNumber; on failure the supplied
 * iterator receives the exception and is closed before the error is rethrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Holds no state of its own; the class names, role names and the two endpoint instrumentations
 * come from the base class as set up by the constructor.
 */
public final class SnapshotVolumeBasedOnSnapshotVolumeCompositeExtentInstrumentation
    extends BaseAssocInstrumentation
{
    /**
     * Returns the opposite endpoint of the given object, as a path or an instance. Null role or
     * resultRole matches any role, and class names are compared ignoring case.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
        CIMObjectPath objectName, String resultClass, String role,
        String resultRole, boolean includeClassOrigin,
        String[] propertyList, String filterQueryLanguage,
        String filterQuery, boolean continueOnError,
        boolean isObjectPath, boolean shouldTestInst) throws WBEMException

    {
        try
        {
            // A null association name or one naming another association adds nothing; the finally
            // block still marks the iterator done.
            if (null == assocName
                || !"HITACHI_SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent"
                    .equalsIgnoreCase(assocName.getObjectName()))
            {

                return;
            }
            // Antecedent branch: the input is a composite extent, so the role must be Antecedent
            // and the result role Dependent.
            if (objectName
                .getObjectName()
                .equalsIgnoreCase(getReference1ClassName())
                && (null == role || role
                    .equalsIgnoreCase(getReference1PropertyName()))
                && (null == resultRole || resultRole
                    .equalsIgnoreCase(getReference2PropertyName())))
            {
                // When shouldTestInst is false, the existence query on the composite extent is
                // skipped.
                if (!shouldTestInst
                    || getReference1Instrumentation().instanceExists(objectName))
                {
                    // The SystemName key selects the managed device whose RMI object is searched
                    // for the volume.
                    RMIObjectMapping mapping = ProviderLibs
                        .getManagedDeviceFromObjectPath(objectName,
                            "SystemName");

                    CIMProperty<?> deviceIDProp =
                        objectName.getKey("DeviceID");

                    if (null != deviceIDProp)
                    {
                        String deviceID = (String) deviceIDProp.getValue();
                        DeviceNumber dn =
                            DeviceNumber
                                .find(deviceID, true, mapping.getRMIObject());
                        if (null == dn)
                        {
                            // No volume with this DeviceID on the device yields no result.
                        }
                        else if (isObjectPath)
                        {
                            // The Dependent storage volume is generated from the same DeviceNumber
                            // as the input extent, so both ends describe one volume. Unlike the
                            // Dependent branch, this branch does not apply the QSV or
                            // element-count filter.
                            iter
                                .add(getReference2Instrumentation()
                                    .generateObjectPath(objectName, dn));
                        }
                        else
                        {
                            iter.add(getReference2Instrumentation()
                                .generateInstance(objectName, false,
                                    includeClassOrigin, propertyList, dn));
                        }
                    }
                }
            }
            else if (objectName.getObjectName().equalsIgnoreCase(
                getReference2ClassName())
                && (null == role || role
                    .equalsIgnoreCase(getReference2PropertyName()))
                && (null == resultRole || resultRole
                    .equalsIgnoreCase(getReference1PropertyName()))
                && (!shouldTestInst || getReference2Instrumentation()
                    .instanceExists(objectName)))
            {

                CIMProperty<?> deviceIDProp =
                    objectName.getKey("DeviceID");

                if (null != deviceIDProp)
                {
                    String deviceID = (String) deviceIDProp.getValue();

                    RMIObjectMapping mapping = ProviderLibs
                        .getManagedDeviceFromObjectPath(objectName,
                            "SystemName");
                    DeviceNumber deviceNum =
                        DeviceNumber
                            .find(deviceID, true, mapping.getRMIObject());
                    // only snapshot volumes that have composite elements qualify
                    if (null != deviceNum && deviceNum.isQSVvol()
                        && deviceNum.getSLUSEElmCount() != 0)
                    {
                        if (isObjectPath)
                        {
                            iter.add(getReference1Instrumentation()
                                .generateObjectPath(objectName, deviceNum));
                        }
                        else
                        {
                            if (null != deviceNum)
                            {
                                iter.add(getReference1Instrumentation()
                                    .generateInstance(objectName, false,
                                        includeClassOrigin, propertyList,
                                        deviceNum));
                            }
                        }
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            // The iterator carries the exception and is closed so its consumer sees the error. The
            // exception is then rethrown to the caller as well.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        catch (Throwable th)
        {
            // Any non-WBEM throwable becomes CIM_ERR_FAILED, with the original kept as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        finally
        {
            // Runs on every exit, including the early return and after a close in a catch block.
            if (null != iter)
            {
                iter.done();
            }
        }
    }

    /**
     * Lists every association instance across all managed devices. Each QSV volume that getDNs
     * yields produces one path or one instance.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
        boolean localOnly, boolean includeClassOrigin, String[] propertyList,
        String filterQueryLanguage, String filterQuery,
        boolean continueOnError, boolean isObjectPath,
        Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
        throws WBEMException
    {
        Collection<RMIObjectMapping> devices = RMIObjectMapping
            .getAllRMIObjectMappings();
        try
        {
            for (RMIObjectMapping device : devices)
            {
                // A new callback is made for each device and carries the request options. getDNs
                // hands each matching DeviceNumber to its returnItem.
                Callback<DeviceNumber> callback =
                    new Callback<DeviceNumber>(iter, isObjectPath, refInfo, op,
                        localOnly, includeClassOrigin, propertyList);

                // VolumeTypeEnum.QSVVOL restricts the volumes listed to QSV volumes.
                DeviceNumber.getDNs(device.getRMIObject(), callback, (short) -1, true, VolumeTypeEnum.QSVVOL);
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
            if (null != iter)
            {
                WBEMException we =
                    new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

                iter.setException(we);
                iter.close();

                throw we;
            }
        }

        // Reached only when no exception propagated, so done is not called after a rethrown error.
        if (null != iter)
        {
            iter.done();
        }
    }

    /**
     * Turns each DeviceNumber from getDNs into an association path or instance in the iterator. It
     * is an inner class so it can call the enclosing instance's generate methods.
     */
    private class Callback<E extends DeviceNumber> extends IteratorCallbackIMPL<E>
    {

        protected Callback(CustomCloseableIterator<?> iter, boolean isObjectPath,
            ReferenceInfo refInfo, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
        {
            super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin,
                propertyList);
        }

        @Override
        public boolean returnItem(E item)
        {
            boolean ret = true;
            // Once the iterator is closed, nothing is added and false is returned; otherwise true
            // is returned, even when adding failed.
            if (mIter.isClosed())
            {
                ret = false;
            }
            else
            {
                try
                {

                    DeviceNumber dn = (DeviceNumber) item;
                    if (mIsObjectPath)
                    {
                        mIter.add(SnapshotVolumeBasedOnSnapshotVolumeCompositeExtentInstrumentation.this
                            .generateObjectPath(mOP, dn));
                    }
                    else
                    {
                        mIter.add(
                            SnapshotVolumeBasedOnSnapshotVolumeCompositeExtentInstrumentation.this
                                .generateInstance(mOP, mLocalOnly, mIncludeClassOrigin,
                                    mPropertyList, dn));
                    }
                }
                catch (Exception e)
                {
                    // A failure on one volume is recorded on the iterator and the iterator is
                    // closed rather than the exception being thrown; this call still returns true.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e
                        .toString(), null, e);

                    mIter.setException(we);
                    mIter.close();
                }
            }
            return ret;
        }
    }

    /**
     * The two reference keys plus three fixed extent properties make up the instance, which
     * filterProperties then trims to propertyList.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
        boolean includeClassOrigin, String[] propertyList, Object... o)
        throws Exception
    {
        CIMObjectPath assocOP = generateObjectPath(op, o);
        CIMProperty<?>[] props = getProperties(assocOP.getKeys());
        CIMInstance ci = new CIMInstance(assocOP, props);
        return ci.filterProperties(propertyList);
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
        throws Exception
    {
        // Checks that the varargs hold the single DeviceNumber expected, so the cast on the next
        // line does not fail.
        ProviderLibs.validateVARArgs(new Class[] { DeviceNumber.class }, o,
            "HITACHI_SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent");

        DeviceNumber dn = (DeviceNumber) o[0];

        CIMObjectPath opSnapVolCompExt;

        // Both references are derived from the same op and DeviceNumber. op also supplies the
        // scheme, host, port, namespace and schema of the result.
        opSnapVolCompExt =
            getReference1Instrumentation().generateObjectPath(op, dn);

        CIMObjectPath opSV =
            getReference2Instrumentation().generateObjectPath(op, dn);

        // Each key is a reference property named by its role, typed with the referenced class
        // name, and flagged as a key by the final true.
        CIMProperty<?>[] keys =
            {
                new CIMProperty<CIMObjectPath>(getReference1PropertyName(),
                    new CIMDataType(getReference1ClassName()), opSnapVolCompExt,
                    true),
                new CIMProperty<CIMObjectPath>(getReference2PropertyName(),
                    new CIMDataType(getReference2ClassName()), opSV, true) };

        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op
            .getNamespace(), "HITACHI_SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent",
            keys, op.getXmlSchemaName());
    }

    /**
     * Resolves both references and requires equal DeviceID values. For example, an Antecedent with
     * DeviceID A and a Dependent with DeviceID A return an instance, while a Dependent with
     * DeviceID B gives CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
        boolean includeClassOrigin, String[] propertyList) throws WBEMException
    {
        try
        {
            CIMObjectPath opSnapVolCompExt =
                op.getKey(getReference1PropertyName()) != null
                    ? (CIMObjectPath) op.getKey(getReference1PropertyName())
                        .getValue()
                    : null;
            CIMObjectPath opStorVol =
                op.getKey(getReference2PropertyName()) != null
                    ? (CIMObjectPath) op.getKey(getReference2PropertyName())
                        .getValue()
                    : null;

            if (null != opSnapVolCompExt && null != opStorVol)
            {

                // The instances are fetched rather than read from path keys, so each endpoint is
                // looked up through its own instrumentation; any WBEMException from that lookup
                // propagates unchanged.
                CIMInstance instSnapVolCompExt =
                    getReference1Instrumentation()
                        .getInstance(opSnapVolCompExt, false, false, null);
                CIMProperty<?> cpSnapDevID =
                    instSnapVolCompExt
                        .getProperty("DeviceID");

                if (null != cpSnapDevID)
                {

                    CIMInstance instStorVol =
                        getReference2Instrumentation()
                            .getInstance(opStorVol, false, false, null);
                    CIMProperty<?> cpVolDevID =
                        instStorVol.getProperty("DeviceID");

                    if (null != cpVolDevID
                        && cpVolDevID.getValue().equals(cpSnapDevID.getValue()))
                    {

                        RMIObjectMapping device =
                            ProviderLibs.getManagedDeviceFromObjectPath(
                                opStorVol, "SystemName");

                        // Unlike the other lookups in this class, this find call takes no boolean
                        // argument.
                        DeviceNumber dn =
                            DeviceNumber.find((String) cpVolDevID.getValue(),
                                device.getRMIObject());
                        if (null != dn)
                        {
                            return generateInstance(op, localOnly,
                                includeClassOrigin, propertyList, dn);
                        }
                    }
                }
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
        // Reached when a reference key is missing, a DeviceID property is absent, the DeviceIDs
        // differ, or no DeviceNumber is found.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Copies the key properties and then appends StartingAddress, EndingAddress and OrderIndex.
     * These take constants from ProviderConstants, so all instances carry the same values.
     */
    protected CIMProperty<?>[] getProperties(CIMProperty<?>[] keys)
        throws WBEMException
    {
        ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        ProviderLibs.addKeysToProperties(keys, props);

        // StartingAddress
        props.add(new CIMProperty<UnsignedInteger64>(
            "StartingAddress",
            CIMDataType.UINT64_T,
            ProviderConstants.UINT64_ZED, false));

        // EndingAddress
        props.add(new CIMProperty<UnsignedInteger64>("EndingAddress",
            CIMDataType.UINT64_T,
            ProviderConstants.UINT64_ZED, false));

        // OrderIndex
        props.add(new CIMProperty<UnsignedInteger16>("OrderIndex",
            CIMDataType.UINT16_T,
            ProviderConstants.UINT16_ZED, false));

        return props.toArray(new CIMProperty<?>[props.size()]);
    }

    /**
     * Returns an empty table when objectName is null or has no DeviceID key; otherwise the table
     * holds only DeviceID.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(
        CIMObjectPath objectName)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String name =
            null != objectName && null != objectName.getKey("DeviceID")
                ? (String) objectName.getKey("DeviceID").getValue()
                : null;
        if (null != name)
        {
            hTable.put("DeviceID", name);
        }

        return hTable;
    }

    /**
     * Emits the association objects that reference the given endpoint. Only role is checked here,
     * since there is no result role.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,
        CIMObjectPath assocName, CIMObjectPath objectName, String role,
        boolean includeClassOrigin, String[] propertyList,
        String filterQueryLanguage, String filterQuery,
        boolean continueOnError, boolean isObjectPath)
        throws WBEMException
    {
        try
        {
            if (null == assocName
                || !"HITACHI_SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent"
                    .equalsIgnoreCase(assocName.getObjectName()))
            {
                if (null != iter)
                {
                    iter.done();
                }

                return;
            }

            String deviceID = null;

            // The Antecedent side always checks existence, with no flag to skip it. The Dependent
            // side below reads the key without any existence check.
            if (objectName
                .getObjectName()
                .equalsIgnoreCase(getReference1ClassName())
                && (null == role || role.equalsIgnoreCase(getReference1PropertyName())))
            {

                if (getReference1Instrumentation().instanceExists(objectName))
                {
                    CIMProperty<?> deviceIDProp =
                        objectName.getKey("DeviceID");

                    if (null != deviceIDProp)
                    {
                        deviceID = (String) deviceIDProp.getValue();
                    }
                }
            }
            else if (objectName
                .getObjectName()
                .equalsIgnoreCase(getReference2ClassName())
                && (null == role || role.equalsIgnoreCase(getReference2PropertyName())))
            {

                CIMProperty<?> deviceIDProp =
                    objectName.getKey("DeviceID");

                if (null != deviceIDProp)
                {
                    deviceID = (String) deviceIDProp.getValue();
                }
            }

            // deviceID stays null when the object matches neither class and role or has no
            // DeviceID key. Nothing is added, but done is still called below.
            if (null != deviceID)
            {
                RMIObjectMapping device =
                    ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                        "SystemName");

                DeviceNumber deviceNum =
                    DeviceNumber.find(deviceID, true, device.getRMIObject());

                // Both sides apply the QSV and nonzero element-count filter here, unlike the
                // Antecedent branch of assocEnumerate.
                if (null != deviceNum && deviceNum.isQSVvol()
                    && deviceNum.getSLUSEElmCount() != 0)
                {

                    if (isObjectPath)
                    {
                        // The endpoint's own path is passed as op, so its host and namespace carry
                        // over to both references.
                        iter.add(generateObjectPath(objectName, deviceNum));
                    }
                    else
                    {
                        iter.add(generateInstance(objectName, false,
                            includeClassOrigin, propertyList, deviceNum));
                    }
                }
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
            WBEMException we =
                new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

            // Of the methods here, only this one logs an unexpected throwable before rethrowing
            // it.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);

            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

        if (null != iter)
        {
            iter.done();
        }

    }

    /**
     * Passes the association name, then class, role and instrumentation for the Antecedent and for
     * the Dependent. The getReference accessors used above return these values, and each
     * instrumentation is looked up by fully qualified class name.
     */
    protected SnapshotVolumeBasedOnSnapshotVolumeCompositeExtentInstrumentation()
    {
        super(
            "HITACHI_SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent", // Assoc
            // name
            "HITACHI_SnapshotVolumeCompositeExtent",
            "Antecedent", BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotVolumeCompositeExtentInstrumentation"),
            "HITACHI_StorageVolume", "Dependent", BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }
}
