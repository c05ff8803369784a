/*
 * Answers CIM association requests that link a storage product to its DKU chassis, covering
 * associator, reference and full enumeration requests. The constructor hands the association name,
 * both endpoint classes, their roles and their instrumentations to the base class. A lookup that
 * starts from a product checks the role filters and that the product exists. It then delegates to
 * the chassis instrumentation, with search properties built from the product's IdentifyingNumber.
 * A lookup that starts from a chassis finds the managed device through the chassis's Tag key and
 * builds the single product side from that device's model, serial number and vendor. Each path
 * ends the shared iterator: done() when nothing was delegated, or setException and close() on
 * failure.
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
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * This class represents an concrete Single Association HITACHI_ProductPhysicalComponentDKU
 * between 'a single instance of HITACHI_StorageProduct managed through this SMI Agent' and
 * 'all instance(s) of HITACHI_DKUChassis for which this association holds'
 * 
 */
public class ProductPhysicalComponentDKUInstrumentation extends BaseAssocInstrumentation
{
    /**
     * Registers the endpoints in order: first the product side with role GroupComponent, then the
     * chassis side with role PartComponent, each with the instrumentation instance looked up by
     * its class name.
     */
    protected ProductPhysicalComponentDKUInstrumentation()
    {
        super(
                "HITACHI_ProductPhysicalComponentDKU",
                "HITACHI_StorageProduct",
                "GroupComponent",
                BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProductInstrumentation"),
                "HITACHI_DKUChassis",
                "PartComponent",
                BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation.DKUChassisInstrumentation"));
    }

    /**
     * Returns the objects at the far end of the association from objectName. A product yields all
     * of its matching chassis, and a chassis yields its one product as a path or an instance.
     * Another association name, a mismatched role or resultRole, or an object not managed here
     * yields an empty, finished result.
     */
    @Override
    public void assocEnumerate(final CustomCloseableIterator<?> iter,
                               final CIMObjectPath assocName,
                               final CIMObjectPath objectName,
                               final String resultClass,
                               final String role,
                               final String resultRole,
                               final boolean includeClassOrigin,
                               final String[] propertyList,
                               final String filterQueryLanguage,
                               final String filterQuery,
                               final boolean continueOnError,
                               final boolean isObjectPath) throws WBEMException
    {
        try
        {
            // Stays true unless iter has been handed to the chassis enumerate; in that case this
            // method leaves iter for that call to complete and does not call done() on it.
            boolean needToCloseIter = true;
            if ((null != assocName)
                    && ("HITACHI_ProductPhysicalComponentDKU"
                            .equalsIgnoreCase(assocName.getObjectName())))
            {
                // A null role or resultRole matches anything. For a product with role null and
                // resultRole "PartComponent", this branch is taken. For a product with role
                // "PartComponent", the else branch is tried and fails its class check, so the
                // result is empty. Class names are compared case-insensitively.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                    (((null == role) || role.equalsIgnoreCase("GroupComponent")) &&
                    ((null == resultRole) || resultRole.equalsIgnoreCase("PartComponent"))))
                {
                    // if the searched HITACHI_StorageProduct defined in the objectName
                    // is managed through this agent
                    if (getReference1Instrumentation().instanceExists(objectName))
                    {
                        // get all the HITACHI_DKUChassis instances associated
                        // with this HITACHI_StorageProduct instance
                        getReference2Instrumentation().enumerate(iter,
                                objectName,
                                false,
                                includeClassOrigin,
                                propertyList,
                                filterQueryLanguage,
                                filterQuery,
                                continueOnError,
                                isObjectPath,
                                getReference2SearchProperties(objectName),
                                null);
                        // Skips the done() below, because iter was passed to the chassis
                        // enumerate.
                        needToCloseIter = false;
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                         (((null == role) || role.equalsIgnoreCase("PartComponent")) &&
                         ((null == resultRole) || resultRole.equalsIgnoreCase("GroupComponent"))) &&
                         getReference2Instrumentation().instanceExists(objectName))
                {
                    // the searched HITACHI_DKUChassis defined in the objectName
                    // is managed through this agent:
                    // get the HITACHI_StorageProduct instance
                    // associated
                    // with this HITACHI_DKUChassis
                    RMIObjectMapping device = ProviderLibs
                            .getManagedDeviceFromObjectPath(objectName, "Tag");
                    // The device comes from the chassis path's Tag key. Its model, serial number
                    // and vendor are the values the product instrumentation uses to build the
                    // single product path or instance.
                    if (isObjectPath)
                    {
                        iter.add(getReference1Instrumentation().generateObjectPath(objectName,
                                device.getModel(),
                                device.getSerialNumber(),
                                device.getVendor()));
                    }
                    else
                    {
                        iter
                                .add(getReference1Instrumentation()
                                        .generateInstance(objectName,
                                                false,
                                                includeClassOrigin,
                                                propertyList,
                                                device.getModel(),
                                                device.getSerialNumber(),
                                                device.getVendor()));
                    }
                }
            }

            // Reached on every non-delegating outcome, including the empty ones, so the caller
            // always gets a finished result.
            if (null != iter && needToCloseIter)
            {
                iter.done();
            }
        }
        catch (WBEMException we)
        {
            // The error is recorded on iter and iter is closed before rethrowing, so the failure
            // is reported both through iter and to the caller.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Any other throwable, such as a NullPointerException from a null objectName, is
            // wrapped as CIM_ERR_FAILED, keeping its text and cause.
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
     * Enumerates every association instance. For each managed device mapping it builds that
     * device's product path, then enumerates the chassis that match the product's search
     * properties. It passes a ReferenceInfo naming this association, the product path and the two
     * roles. The results for all devices are merged into iter.
     */
    @Override
    public void enumerate(final CustomCloseableIterator<?> iter,
                          final CIMObjectPath op,
                          final boolean localOnly,
                          final boolean includeClassOrigin,
                          final String[] propertyList,
                          final String filterQueryLanguage,
                          final String filterQuery,
                          final boolean continueOnError,
                          final boolean isObjectPath,
                          final Hashtable<String, Object> expectedValues,
                          final ReferenceInfo refInfo) throws WBEMException
    {
        // Fetched before the try, so a failure here propagates without setting an exception on
        // iter or closing it.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try
        {
            // Each device's results go into its own iterator; they are merged into iter, which is
            // then finished, also with no mappings.
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
            for (RMIObjectMapping device : devices)
            {
                CustomCloseableIterator<?> deviceIter;
                // The per-device iterator's element type follows isObjectPath: object paths when
                // true, instances otherwise.
                if (isObjectPath)
                {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                }
                else
                {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                // Builds the product-side path in the request's scheme, host, port and namespace
                // from this device's identity.
                CIMObjectPath opStorageProduct = getReference1Instrumentation().generateObjectPath(op,
                        device.getModel(),
                        device.getSerialNumber(),
                        device.getVendor());
                // A class-only chassis path with null keys; the device's chassis are selected by
                // the search properties, not by keys here.
                CIMObjectPath opDKU = new CIMObjectPath(
                        op.getScheme(),
                        op.getHost(),
                        op.getPort(),
                        op.getNamespace(),
                        "HITACHI_DKUChassis",
                        null);
                // The caller's localOnly, includeClassOrigin, propertyList and isObjectPath go
                // into the ReferenceInfo, not into the chassis enumerate call below.
                ReferenceInfo newRefInfo = new ReferenceInfo(opStorageProduct,
                        null,
                        "GroupComponent",
                        "PartComponent",
                        localOnly,
                        includeClassOrigin,
                        propertyList,
                        isObjectPath,
                        this);
                // The chassis call always uses fixed arguments: localOnly false,
                // includeClassOrigin true, an empty property list, no filter and isObjectPath
                // true. The caller's output choices travel only in newRefInfo.
                getReference2Instrumentation().enumerate(deviceIter,
                        opDKU,
                        false,
                        true,
                        new String[0],
                        null,
                        null,
                        continueOnError,
                        true,
                        getReference2SearchProperties(opStorageProduct),
                        newRefInfo);
            }
            // Merges the per-device iterators into iter. With no mappings the list is empty, and
            // iter is still finished below.
            ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
            // done() is skipped when iter is already closed at this point.
            if (null != iter && !iter.isClosed())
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
     * Returns null, not an empty table, for any opRef2, including null.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2)
    {
        // no need to make a search here since the association covers every
        // HITACHI_StorageProduct managed through this SMI Agent
        return null;
    }

    /**
     * Builds at most one entry. For example, an IdentifyingNumber key of "12345" gives {SystemName
     * = "SystemName.12345"}. A missing key or a null value gives an empty table rather than null.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1)
    {
        // the serial number of the array is enough to find the DKU chassis
        Hashtable<String, Object> ret = new Hashtable<String, Object>(2);
        CIMProperty<?> cpID = opRef1.getKey("IdentifyingNumber");
        if (null != cpID)
        {
            // The key's value is cast to String, so a value of another type throws
            // ClassCastException.
            String id = (String) cpID.getValue();
            if (null != id)
            {
                ret.put("SystemName", "SystemName" + "."
                        + id);
            }
        }
        return ret;
    }

    /**
     * Returns the association objects that link objectName to its partners. Only role is checked,
     * because this request has no resultRole. A product leads to its chassis through the chassis
     * enumerate, and a chassis leads to the single association built from its product and its own
     * path.
     */
    @Override
    public void refEnumerate(final CustomCloseableIterator<?> iter,
                             final CIMObjectPath assocName,
                             final CIMObjectPath objectName,
                             final String role,
                             final boolean includeClassOrigin,
                             final String[] propertyList,
                             final String filterQueryLanguage,
                             final String filterQuery,
                             final boolean continueOnError,
                             final boolean isObjectPath) throws WBEMException
    {
        try
        {
            boolean needToCloseIter = true;
            if ((null != assocName)
                    && "HITACHI_ProductPhysicalComponentDKU".equalsIgnoreCase(assocName.getObjectName()))
            {
                if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageProduct") &&
                    ((null == role) || role.equalsIgnoreCase("GroupComponent")))
                {
                    // if the object.role is managed through this agent
                    if (getReference1Instrumentation().instanceExists(objectName))
                    {
                        CIMObjectPath opDKU = new CIMObjectPath(
                                objectName.getScheme(),
                                objectName.getHost(),
                                objectName.getPort(),
                                objectName.getNamespace(),
                                "HITACHI_DKUChassis",
                                null);
                        // Copies the request's keys and schema name but fixes the class name to
                        // "HITACHI_StorageProduct". The reference stored in the ReferenceInfo
                        // therefore uses that exact spelling, even though the check above ignores
                        // case.
                        CIMObjectPath opObjectName = new CIMObjectPath(objectName.getScheme(),
                                objectName.getHost(),
                                objectName.getPort(),
                                objectName.getNamespace(),
                                "HITACHI_StorageProduct",
                                objectName.getKeys(),
                                objectName.getXmlSchemaName());
                        ReferenceInfo newRefInfo = new ReferenceInfo(opObjectName,
                                null,
                                "GroupComponent",
                                "PartComponent",
                                false,
                                includeClassOrigin,
                                propertyList,
                                isObjectPath,
                                this);
                        // Built from objectName, which has the same keys as opObjectName, so the
                        // IdentifyingNumber lookup gives the same result.
                        Hashtable<String, Object> ref2SearchProps = getReference2SearchProperties(objectName);
                        // Unlike enumerate, iter is passed straight through; there is a single
                        // product, so no per-device iterators are merged.
                        getReference2Instrumentation().enumerate(iter,
                                opDKU,
                                false,
                                true,
                                new String[0],
                                null,
                                null,
                                continueOnError,
                                true,
                                ref2SearchProps,
                                newRefInfo);
                        // iter is now left to the chassis enumerate, so done() below is skipped.
                        needToCloseIter = false;
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_DKUChassis") &&
                         ((null == role) || role.equalsIgnoreCase("PartComponent")) &&
                         getReference2Instrumentation().instanceExists(objectName))
                {
                    // else if the subject is managed through this agent
                    RMIObjectMapping device = ProviderLibs
                            .getManagedDeviceFromObjectPath(objectName, "Tag");
                    // The product side is rebuilt from the device found through the chassis's Tag
                    // key, not from any key in the request.
                    CIMObjectPath opStorageProduct = getReference1Instrumentation().generateObjectPath(objectName,
                            device.getModel(),
                            device.getSerialNumber(),
                            device.getVendor());

                    // Copies the chassis path with its keys and schema name, fixing the class name
                    // to "HITACHI_DKUChassis".
                    CIMObjectPath opDKUChassis = new CIMObjectPath(objectName.getScheme(),
                            objectName.getHost(),
                            objectName.getPort(),
                            objectName.getNamespace(),
                            "HITACHI_DKUChassis",
                            objectName.getKeys(),
                            objectName.getXmlSchemaName());
                    // Both forms come from this association's own generators, fed the product and
                    // chassis endpoint paths built above.
                    if (isObjectPath)
                    {
                        iter.add(generateObjectPath(objectName, opStorageProduct, opDKUChassis));
                    }
                    else
                    {
                        iter.add(generateInstance(objectName,
                                false,
                                includeClassOrigin,
                                propertyList,
                                opStorageProduct,
                                opDKUChassis));
                    }
                }
            }
            // Finishes iter for every case that did not delegate, including a foreign association,
            // a role mismatch or an object not managed here.
            if (null != iter && needToCloseIter)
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
            throw we;
        }
        catch (Throwable th)
        {
            // Any other throwable is wrapped as CIM_ERR_FAILED, then recorded on iter and iter is
            // closed, as in the other methods.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
}
