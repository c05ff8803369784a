/*
 * Builds instances or object paths of the association that links a storage capabilities object,
 * the Antecedent, to a storage setting with disk layout, the Dependent. enumerate first lists the
 * settings through the Reference2 instrumentation into a scratch iterator. For each setting it
 * then calls the inherited assocEnumerate to find the capabilities associated with it. Each
 * capabilities-setting pair becomes one association result, built by generateInstance or
 * generateObjectPath. The caller's iterator is finished with done on success, or is given the
 * exception and closed before it is rethrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class  StorageSettingWithDiskLayoutAssociatedToCapabilitiesInstrumentation extends BaseAssocInstrumentation
{
    /**
     * Name of the one extra property that getAdditionalProperties contributes to each association;
     * its value is always false.
     */
    private static final String PN_DEFAULTSETTING = "DefaultSetting";


    /**
     * Constructor which passes the required data to super class.
     */
    protected StorageSettingWithDiskLayoutAssociatedToCapabilitiesInstrumentation()
    {
        // Reference1 is the capabilities class in the Antecedent role and Reference2 is the
        // setting class in the Dependent role; each side's instrumentation is fetched through
        // getInstrumentationInstance by its fully qualified class name.
        super("HITACHI_StorageSettingWithDiskLayoutAssociatedToCapabilities",
                "HITACHI_StorageCapabilities",
                "Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesInstrumentation"),
                "HITACHI_StorageSettingWithDiskLayout",
                "Dependent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingWithDiskLayoutInstrumentation"));
    }

    /**
     * This method performs the actual enumerate operation stores the result in provided CustomCloseableIterator object.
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

            CustomCloseableIterator<?> dep;
            // The scratch iterator's element type must match isObjectPath: the Reference2
            // enumerate is asked for paths or instances by the same flag, and getObjPath and
            // getInstance cast its elements to CIMObjectPath or CIMInstance accordingly.
            if(isObjectPath)
            {
                dep = new CustomCloseableIterator<CIMObjectPath>();
            }
            else
            {
                dep = new CustomCloseableIterator<CIMInstance>();
            }
            // The target is a keyless path naming the Reference2 class, keeping op's scheme, host,
            // port and namespace; no property list, expected values or reference info are passed.
            getReference2Instrumentation().enumerate(dep,
                                                     new CIMObjectPath(op.getScheme(),
                                                                       op.getHost(),
                                                                       op.getPort(),
                                                                       op.getNamespace(),
                                                                       getReference2ClassName(),
                                                                       null),
                                                     localOnly,
                                                     includeClassOrigin,
                                                     null,
                                                     filterQueryLanguage,
                                                     filterQuery,
                                                     continueOnError,
                                                     isObjectPath,
                                                     null,
                                                     null);
            if(isObjectPath)
            {
                getObjPath(dep, localOnly, includeClassOrigin, continueOnError, op, iter);
            }
            else
            {
                getInstance(dep, localOnly, includeClassOrigin, continueOnError, op,
                            propertyList, iter);
            }
            // done is called only after every pair has been added, and a null iter is tolerated
            // here as well as in both error paths.
            if(null != iter)
            {
                iter.done();
            }
        }
        catch(WBEMException we)
        {
            // The exception is stored on iter and iter is closed before rethrowing, so a consumer
            // reading iter sees the error rather than a partial result.
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th)
        {
            // Any other throwable is wrapped as CIM_ERR_FAILED, with the original kept as the
            // cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * This method provides properties specifc to a Reference class for a Custom reference having all of its properties as service.
     */
    @Override
    public CIMProperty<?>[] getAdditionalProperties()
    {
        return new CIMProperty[]{new CIMProperty(PN_DEFAULTSETTING, CIMDataType.BOOLEAN_T, Boolean.valueOf(false), false)};
    }

    /**
     * For each setting instance, asks assocEnumerate for the capabilities associated with it
     * through op, and adds one association instance per pair. A setting with two associated
     * capabilities yields two results; a setting with none yields nothing.
     */
    private void getInstance(CustomCloseableIterator<?> deps,
                             boolean localOnly,
                             boolean includeClassOrigin,
                             boolean continueOnError,
                             CIMObjectPath op,
                             String[] propertyList,
                             CustomCloseableIterator<?> result)
            throws Exception
    {
        while(deps.hasNext())
        {
            CIMInstance dep = (CIMInstance)deps.next();
            CustomCloseableIterator<CIMInstance> ants = new CustomCloseableIterator<CIMInstance>();
            // Class and role filters are null, so no role restriction applies; the argument that
            // getObjPath sets to true is false here, matching the CIMInstance elements read back
            // from ants.
            assocEnumerate(ants, op, dep.getObjectPath(), null, null, null, true, null, null, null, true, false,false);
            while(ants.hasNext())
            {
                CIMInstance ant = ants.next();
                CIMInstance ret = generateInstance(op,
                                                   localOnly,
                                                   includeClassOrigin,
                                                   propertyList,
                                                   ant.getObjectPath(),
                                                   dep.getObjectPath());
                // A null from generateInstance skips that pair instead of adding it.
                if(ret != null)
                {
                    result.add(ret);
                }
            }
        }
    }

    /**
     * This is the object path counterpart of getInstance. Here depObj is a Reference2 path and
     * antObj is what assocEnumerate returns for it, so generateObjectPath gets the looked-up path
     * first, in the same order as getInstance.
     */
    private void getObjPath(CustomCloseableIterator<?> deps,
                            boolean localOnly,
                            boolean includeClassOrigin,
                            boolean continueOnError,
                            CIMObjectPath op,
                            CustomCloseableIterator<?> result)
            throws Exception
    {
        while(deps.hasNext())
        {
            CIMObjectPath depObj = (CIMObjectPath)deps.next();
            CustomCloseableIterator<CIMObjectPath> ants = new CustomCloseableIterator<CIMObjectPath>();
            // Same lookup as in getInstance, but with that argument true, so ants holds
            // CIMObjectPath elements.
            assocEnumerate(ants, op, depObj, null, null, null, true, null, null, null, true, true,false);
            while(ants.hasNext())
            {
                CIMObjectPath antObj = ants.next();
                CIMObjectPath retOP = generateObjectPath(op, antObj, depObj);
                if(retOP != null)
                {
                    result.add(retOP);
                }
            }
        }
    }

    /**
     * This method provide the way to get the search properties on Object Name / Path for Reference1 class.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String name =
                null != objectName && null != objectName.getKey("InstanceID") ? (String)objectName.getKey(
                        "InstanceID").getValue() : null;

        // Everything up to and including the first separator is removed, so X<sep>Y<sep>Z becomes
        // Y<sep>Z; if no separator occurs, the InstanceID is used whole.
        int index = name.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);

        if(-1 != index)
        {
            name = name.substring(index + 1);
        }
        hTable.put("InstanceID", name);
        return hTable;
    }

    /**
     * This method provide the way to search properties on Object Name / Path for Reference2 class.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String sysName =
                null != objectName && null != objectName.getKey("InstanceID") ? (String)objectName.getKey(
                        "InstanceID").getValue() : null;
        // Unlike getReference1SearchProperties, the InstanceID is copied without stripping any
        // prefix.
        hTable.put("InstanceID", sysName);
        return hTable;
    }
}
