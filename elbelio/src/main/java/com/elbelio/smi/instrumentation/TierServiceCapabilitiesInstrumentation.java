/*
 * Publishes one static TierServiceCapabilities instance per managed storage system, keyed by an
 * InstanceID equal to that system's storage system name. enumerate gets the devices and, per
 * device, builds a path with generateObjectPath or a full instance with generateInstance, which
 * calls generateObjectPath itself; getInstance works backwards by finding the device from the
 * InstanceID key and rebuilding the path to compare. Other failures are wrapped as CIM_ERR_FAILED,
 * and enumerate, generateObjectPath and getInstance first unwrap to the thrown object's cause when
 * it has one.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * <p>
 * <em>Project:</em> SMI-S 
 * </p>
 * <p>
 * <em>Description:</em> This class is the instrumentation object for the
 * HITACHI_TierServiceCapabilities class in the repository. This class represents the 
 * capabilities of the TierService, one instance per managed storage system.
 * Instances of this class contain static capability data.
 * </p>
 */
public class TierServiceCapabilitiesInstrumentation extends BaseInstrumentation
{
    /** [See superclass methods for documentation] */
    public void enumerate (CustomCloseableIterator<?>  iter,              CIMObjectPath        op,
                           boolean             localOnly,         boolean              includeClassOrigin,
                           String[]            propertyList,      String               filterQueryLanguage,
                           String              filterQuery,       boolean              continueOnError,
                           boolean             isObjectPath,      Hashtable<String,Object>   expectedValues,
                           ReferenceInfo       refInfo)
        throws WBEMException
    {
        // Devices are chosen by getManagedDevices from op, the ElementName property and
        // expectedValues; this call sits outside the try, so an exception from it skips the catch
        // and finally blocks below.
        Collection<RMIObjectMapping> devices =
            ProviderLibs.getManagedDevices(op, "ElementName", expectedValues);

        try {
            Iterator<RMIObjectMapping> iterDevs = devices.iterator();
            while (iterDevs.hasNext()) {
                String ssName = iterDevs.next().getStorageSystemName();

                // A non-null refInfo takes precedence: the path is handed to refInfo.addReference
                // instead of iter; otherwise isObjectPath picks between a bare path and a full
                // instance.
                if (null != refInfo) {
                    CIMObjectPath objPath = generateObjectPath(op, ssName);
                    refInfo.addReference(iter, objPath);
                }
                else if (isObjectPath) {
                    CIMObjectPath objPath = generateObjectPath(op, ssName);
                    iter.add(objPath);
                }
                else {
                    CIMInstance ci = generateInstance(op, localOnly, includeClassOrigin,
                                                      propertyList, ssName);
                    iter.add(ci);
                }
            }
        }
        catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        catch (Throwable th) {
            // unwrap to the underlying cause where there is one
            Throwable t = (null != th.getCause()) ? th.getCause() : th;

            // When th wraps another exception, the message and cause come from the inner one, e.g.
            // a wrapper around an IOException reports the IOException's text.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        finally {
            // Completes iter on success; after a failure the catch blocks have already closed it,
            // so done() is skipped.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }


    /** [See superclass methods for documentation] */
    public CIMInstance generateInstance (CIMObjectPath op,           boolean localOnly,      boolean includeClassOrigin,
                                         String[]      propList,     Object... o)
        throws Exception
    {
        // Only the InstanceID key depends on the input, taken from the path generateObjectPath
        // builds from o; every other property value is fixed.
        try {
            // build the object path of the returned instance
            CIMObjectPath retOP = generateObjectPath(op, o);

            // class name without the "HITACHI_" prefix
            final String clzStr = "HITACHI_TierServiceCapabilities".substring("HITACHI_".length());

            // generateObjectPath builds exactly one key, InstanceID, so keys[0] is that key.
            CIMProperty<?>[] keys = retOP.getKeys();

            // SupportedFeatures gets three fixed values from ProviderConstants; several arrays are
            // empty while SupportedStorageElements and SupportedTierFeatures are null, which
            // clients see as an empty array versus no value. The three string properties use
            // clzStr, which is "TierServiceCapabilities" because "HITACHI_" has length 8.
            CIMProperty<?>[] props= {
                    keys[0], // populate from generatePath object
                    new CIMProperty("SupportedFeatures", CIMDataType.UINT16_ARRAY_T,
                            new UnsignedInteger16[] {
                                    ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_FOUR, ProviderConstants.UINT16_SIX}, false),
                    new CIMProperty("SupportedStorageObjects", CIMDataType.UINT16_ARRAY_T,
                            new UnsignedInteger16[0], false),
                    new CIMProperty("SupportedStorageElements", CIMDataType.UINT16_ARRAY_T, null, false),
                    new CIMProperty("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T,
                            new UnsignedInteger16[0], false),
                    new CIMProperty("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T,
                            new UnsignedInteger16[0], false),
                    new CIMProperty("SupportedTierFeatures", CIMDataType.UINT16_ARRAY_T, null, false),
                    new CIMProperty("ElementName", CIMDataType.STRING_T, clzStr, false),
                    new CIMProperty("Caption", CIMDataType.STRING_T, clzStr, false),
                    new CIMProperty("Description", CIMDataType.STRING_T, clzStr, false)
                    };
            CIMInstance ret = new CIMInstance(retOP, (CIMProperty[])props);

            // The result is trimmed to the property names in propList.
            return ret.filterProperties(propList);
        }
        catch (WBEMException we) {
            throw we;
        }
        catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }


    /** [See superclass methods for documentation] */
    public CIMObjectPath generateObjectPath (CIMObjectPath op,  Object... o)
    throws Exception
    {
        // o is checked against a single String argument type before o[0] is cast below.
        ProviderLibs.validateVARArgs(new Class[] { String.class }, o, "HITACHI_TierServiceCapabilities");

        String sysName = (String)o[0];

        try {
            // the StorageSystemName is the InstanceID key value
            CIMProperty<?>[] keys = {
                    new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, sysName, true),
                    };

            // The path keeps op's scheme, host, port, namespace and schema name but always names
            // HITACHI_TierServiceCapabilities, whatever class op names.
            return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                    op.getNamespace(), "HITACHI_TierServiceCapabilities",      (CIMProperty[])keys,
                    op.getXmlSchemaName());
        }
        catch (Throwable th) {
            // unwrap to the underlying cause where there is one
            Throwable t = (null != th.getCause()) ? th.getCause() : th;

            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
        }
    }


    /** [See superclass methods for documentation] */
    public CIMInstance getInstance (CIMObjectPath op,             boolean  localOnly,
                                    boolean   includeClassOrigin, String[] propertyList)
    throws WBEMException
    {
        // The device comes from op's InstanceID key; this lookup is outside the try, so its
        // exceptions reach the caller unwrapped.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");

        try {
            CIMObjectPath real = generateObjectPath(op, device.getStorageSystemName());

            // For example, an op whose InstanceID is S, where S is that device's storage system
            // name, matches the rebuilt path and yields an instance; any other key set falls
            // through to CIM_ERR_NOT_FOUND.
            if (null != real && real.equalsModelPath(op)) { // SMI says you go by key(s) only
                return this.generateInstance(op, localOnly, includeClassOrigin,
                                                        propertyList, device.getStorageSystemName());
            }
        }
        catch (WBEMException we) {
            throw we;
        }
        catch (Throwable th) {
            // unwrap to the underlying cause where there is one
            Throwable t = (null != th.getCause()) ? th.getCause() : th;

            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
        }

        // Reached when the rebuilt path does not match op.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, (op != null) ? op.toString() : null);
    }
}
