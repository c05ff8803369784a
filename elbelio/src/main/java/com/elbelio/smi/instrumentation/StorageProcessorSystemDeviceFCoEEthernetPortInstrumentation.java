/*
 * Answers the HITACHI_StorageProcessorSystemDeviceFCoEEthernetPort association, which links a
 * storage processor system as GroupComponent to FCoE Ethernet ports as PartComponent. Records from
 * FCoE.getFCoEs and FCoE.find feed both end-point instrumentations. enumerate pairs every FCoE
 * record of every managed device. assocEnumerate and refEnumerate start from one end point, find
 * the managed device and a controller ID from its keys, and keep only the matching records.
 * Results go into the caller's iterator, which is finished with done() on success, or given a
 * WBEMException and closed on failure when it is non-null.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCoE;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/*
 * Title         : StorageProcessorSystemDeviceFCoEEthernetPortInstrumentation.java
 *                 - Instrumentation class for HITACHI_StorageProcessorSystemDeviceFCoEEthernetPort.
 *                 - This class implements enumerate, assocEnumerate and refEnumerate.
 */
public class StorageProcessorSystemDeviceFCoEEthernetPortInstrumentation extends BaseAssocInstrumentation
{
    /**
     * The arguments for the system end (role GroupComponent) come before those for the FCoE port
     * end (role PartComponent). The role checks below pair getReference1ClassName with
     * GroupComponent and getReference2ClassName with PartComponent to match.
     */
    protected StorageProcessorSystemDeviceFCoEEthernetPortInstrumentation()
    {
        super("HITACHI_StorageProcessorSystemDeviceFCoEEthernetPort", "HITACHI_StorageProcessorSystem",
                "GroupComponent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"),
                "HITACHI_FCoEEthernetPort", "PartComponent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCoEEthernetPortInstrumentation") );
    }

    /**
     * Returns the objects at the far end from objectName: the FCoE ports of a given system, or the
     * system of a given FCoE port. A missing or non-numeric controller ID on the system side gives
     * an empty result, while the same problem on the port side fails the call. A null role or
     * resultRole matches either side.
     */
    @Override
    public void assocEnumerate( CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath )
            throws WBEMException
    {
        try
        {
            if ( null != assocName
                    && "HITACHI_StorageProcessorSystemDeviceFCoEEthernetPort".equalsIgnoreCase( assocName.getObjectName() ) )
            {
                if ( objectName.getObjectName().equalsIgnoreCase( getReference1ClassName() )
                        && ( null == role || role.equalsIgnoreCase( "GroupComponent" ) )
                        && ( null == resultRole || resultRole.equalsIgnoreCase( "PartComponent" ) ) )
                {
                    if ( getReference1Instrumentation().instanceExists( objectName ) )
                    {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( objectName, "Name" );
                        CIMProperty<?> cpName = objectName.getKey( "Name" );
                        if ( null != cpName && null != cpName.getValue() )
                        {
                            // This is the single-argument getEndString, without the ID separator
                            // the FC port variant passes.
                            String ctrID = ProviderLibs.getEndString( (String) cpName.getValue() );
                            try
                            {
                                    // Short.valueOf throws NumberFormatException for a null or
                                    // non-numeric ctrID. The catch below swallows that exception,
                                    // so such a system yields no ports and no error.
                                    Short sCtrID = Short.valueOf( ctrID );
                                @SuppressWarnings("unchecked")
                                CommonClassAsList<FCoE> callback = new CommonClassAsList();
                                // The controller ID and -1 are passed as filters. The loop still
                                // compares each record's getCtrlIDAsShort with sCtrID, so only
                                // that controller's records are added whatever the call returns.
                                FCoE.getFCoEs( device.getRMIObject(), callback, sCtrID, (short)-1 );
                                LinkedList<FCoE> fcoeList = callback.getReturnValue();
                                callback = null;
                                FCoE fcoe;
                                while ( null != ( fcoe = fcoeList.poll() ) )
                                {
                                    // sCtrID is a boxed Short, so shortValue() makes this a
                                    // numeric comparison rather than a comparison of object
                                    // references.
                                    if ( sCtrID.shortValue() == fcoe.getCtrlIDAsShort() )
                                    {
                                        if ( isObjectPath )
                                        {
                                            iter.add( getReference2Instrumentation().generateObjectPath( objectName,
                                                    fcoe ) );
                                        }
                                        else
                                        {
                                            iter.add( getReference2Instrumentation().generateInstance( objectName,
                                                    false, includeClassOrigin, propertyList, fcoe ) );
                                        }
                                    }
                                }
                            }
                            catch ( Throwable th )
                            {
                                // Only NumberFormatException is swallowed, and any other failure
                                // reaches the outer handler. Example: a Name whose end part is
                                // "abc" adds nothing, and the iterator is still finished by
                                // done().
                                if ( !( th instanceof NumberFormatException ) )
                                {
                                    throw th;
                                }
                            }
                        }
                    }
                }
                else if ( objectName.getObjectName().equalsIgnoreCase( getReference2ClassName() )
                        && ( null == role || role.equalsIgnoreCase( "PartComponent" ) )
                        && ( null == resultRole || resultRole.equalsIgnoreCase( "GroupComponent" ) ) )
                {
                    // Port side. The DeviceID value and the end part of SystemName are both parsed
                    // as short for FCoE.find. Here no catch surrounds the parsing, so bad text
                    // fails the call with CIM_ERR_FAILED.
                    if ( getReference2Instrumentation().instanceExists( objectName ) )
                    {
                        RMIObjectMapping device =
                                ProviderLibs.getManagedDeviceFromObjectPath( objectName, "SystemName" );
                        CIMProperty<?> cpDevID = objectName.getKey( "DeviceID" );
                        String portVal = (String) cpDevID.getValue();
                        CIMProperty<?> cpSysName = objectName.getKey( "SystemName" );
                        String ctrID = ProviderLibs.getEndString( (String) cpSysName.getValue() );

                        FCoE fcoe = FCoE.find( Short.parseShort( ctrID ), Short.parseShort( portVal ),
                                device.getRMIObject() );
                        // The path branch builds from the FCoE record, while the instance branch
                        // looks up CHAInfo. Errors in either branch are reported.
                        if ( isObjectPath )
                        {
                            iter.add( getReference1Instrumentation().generateObjectPath( objectName, fcoe ) );
                        }
                        else
                        {
                            try
                            {
                                // The controller ID is parsed again, this time as an int, for
                                // CHAInfo.find.
                                CHAInfo chaInfo = CHAInfo.find( Integer.parseInt( ctrID ), device.getRMIObject() );
                                iter.add( getReference1Instrumentation().generateInstance( objectName, false,
                                        includeClassOrigin, propertyList, chaInfo ) );
                            }
                            catch ( Throwable th )
                            {
                                throw th;
                            }
                        }
                    }
                }
            }

            // Also reached when nothing matched, leaving a finished empty result.
            if ( null != iter )
            {
                iter.done();
            }
        }
        catch ( WBEMException we )
        {
            if ( null != iter )
            {
                iter.setException( we );
                iter.close();
            }
            throw we;
        }
        catch ( Throwable th )
        {
            // Failures that are not WBEMExceptions become CIM_ERR_FAILED, with th.toString() as
            // the message and th as the cause.
            WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
            if ( null != iter )
            {
                iter.setException( we );
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Lists the association across all managed devices, one pair of end paths for each FCoE
     * record. getFCoEs gets null for both filter arguments, and no controller check follows, so
     * every returned record is paired.
     */
    @Override
    public void enumerate( CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo )
            throws WBEMException
    {
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try
        {
            for (RMIObjectMapping device : devices)
            {
                @SuppressWarnings("unchecked")
                CommonClassAsList<FCoE> callback = new CommonClassAsList();
                FCoE.getFCoEs( device.getRMIObject(), callback, null, null );

                LinkedList<FCoE> fcoeList = callback.getReturnValue();
                callback = null;
                FCoE fcoe;
                while ( null != ( fcoe = fcoeList.poll() ) )
                {
                    // Both end paths are generated from the same FCoE record and op.
                    CIMObjectPath opStorageProcessorSystem =
                            getReference1Instrumentation().generateObjectPath( op, fcoe );
                    CIMObjectPath opFCoEPort = getReference2Instrumentation().generateObjectPath( op, fcoe );
                    // The association path or instance is built from op and the two end paths,
                    // with localOnly passed through as given.
                    if ( isObjectPath )
                    {
                        iter.add( generateObjectPath( op, opStorageProcessorSystem, opFCoEPort ) );
                    }
                    else
                    {
                        iter.add( generateInstance( op, localOnly, includeClassOrigin, propertyList,
                                opStorageProcessorSystem, opFCoEPort ) );
                    }
                }
            }

            // Here done() runs inside the try, so an exception it throws is also recorded on the
            // iterator before the iterator is closed.
            if ( null != iter )
            {
                iter.done();
            }
        }
        catch ( WBEMException we )
        {
            if ( null != iter )
            {
                iter.setException( we );
                iter.close();
            }
            throw we;
        }
        catch ( Throwable th )
        {
            WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
            if ( null != iter )
            {
                iter.setException( we );
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Returns association objects that refer to objectName, not the far-end objects. On the system
     * side a bad controller ID is swallowed and yields no references, while on the port side it
     * fails the call.
     */
    @Override
    public void refEnumerate( CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
            String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath ) throws WBEMException
    {
        try
        {
            if ( null != assocName
                    && "HITACHI_StorageProcessorSystemDeviceFCoEEthernetPort".equalsIgnoreCase( assocName.getObjectName() ) )
            {

                if ( objectName.getObjectName().equalsIgnoreCase( getReference1ClassName() )
                        && ( null == role || role.equalsIgnoreCase( "GroupComponent" ) ) )
                {
                    if ( getReference1Instrumentation().instanceExists( objectName ) )
                    {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( objectName, "Name" );
                        CIMProperty<?> cpName = objectName.getKey( "Name" );

                        if ( null != cpName && null != cpName.getValue() )
                        {
                            String ctrID = ProviderLibs.getEndString( (String) cpName.getValue(),
                                    ProviderConstants.ID_SEPERATOR_AS_CHAR );
                            if ( null != ctrID )
                            {
                                try
                                {
                                    // The copy keeps every part of objectName but fixes the class
                                    // name spelling to HITACHI_StorageProcessorSystem, since the
                                    // class check above ignores case.
                                    CIMObjectPath opStorageProcessorSystem =
                                            new CIMObjectPath( objectName.getScheme(), objectName.getHost(),
                                                    objectName.getPort(), objectName.getNamespace(),
                                                    "HITACHI_StorageProcessorSystem", objectName.getKeys(),
                                                    objectName.getXmlSchemaName() );

                                    // Parsed after the system path is built but before any record
                                    // is fetched. A NumberFormatException lands in the catch below
                                    // and is swallowed.
                                    short sCtrID = Short.parseShort( ctrID );

                                    @SuppressWarnings("unchecked")
                                    CommonClassAsList<FCoE> callback = new CommonClassAsList();
                                    // Only the controller filter is given, with null as the last
                                    // filter. Each record is still checked against sCtrID below.
                                    FCoE.getFCoEs( device.getRMIObject(), callback, sCtrID, null);

                                    LinkedList<FCoE> portList = callback.getReturnValue();
                                    callback = null;
                                    FCoE fcoe;

                                    while ( null != ( fcoe = portList.poll() ) )
                                    {
                                        // Example: sCtrID 2 with records whose getCtrlIDAsShort
                                        // values are 2, 0 and 2 adds two associations, each
                                        // pairing the copied system path with that record's port
                                        // path.
                                        if ( sCtrID == fcoe.getCtrlIDAsShort() )
                                        {
                                            CIMObjectPath opFCoE =
                                                    getReference2Instrumentation().generateObjectPath( objectName,
                                                            fcoe );
                                            if ( isObjectPath )
                                            {
                                                iter.add( generateObjectPath( objectName,
                                                        opStorageProcessorSystem, opFCoE ) );
                                            }
                                            else
                                            {
                                                iter.add( generateInstance( objectName, false, includeClassOrigin,
                                                        propertyList, opStorageProcessorSystem, opFCoE ) );
                                            }
                                        }
                                    }
                                }
                                catch ( Throwable th )
                                {
                                    // Only NumberFormatException is dropped. Other failures go on
                                    // to the outer handler and become CIM_ERR_FAILED.
                                    if ( !( th instanceof NumberFormatException ) )
                                    {
                                        throw th;
                                    }
                                }
                            }
                        }
                    }
                }
                else if ( objectName.getObjectName().equalsIgnoreCase( getReference2ClassName() )
                        && ( null == role || role.equalsIgnoreCase( "PartComponent" ) ) )
                {
                    // The port side checks existence first, then parses the controller ID and
                    // DeviceID as short for FCoE.find. A parse failure here fails the call with
                    // CIM_ERR_FAILED.
                    if ( getReference2Instrumentation().instanceExists( objectName ) )
                    {
                        RMIObjectMapping device =
                                ProviderLibs.getManagedDeviceFromObjectPath( objectName, "SystemName" );
                        CIMProperty<?> cpDevID = objectName.getKey( "DeviceID" );
                        String portVal = (String) cpDevID.getValue();
                        CIMProperty<?> cpSysName = objectName.getKey( "SystemName" );
                        String ctrID = ProviderLibs.getEndString( (String) cpSysName.getValue() );

                        FCoE fcoe = FCoE.find( Short.parseShort( ctrID ), Short.parseShort( portVal ),
                                device.getRMIObject() );
                        // A null record adds nothing, and done() still finishes an empty result.
                        if ( null != fcoe )
                        {
                            // As in enumerate, both end paths come from the same found record.
                            CIMObjectPath opFCoE = getReference2Instrumentation().generateObjectPath( objectName,
                                    fcoe );
                            CIMObjectPath opStorageProcessorSystem =
                                        getReference1Instrumentation().generateObjectPath( objectName, fcoe );
                            if ( isObjectPath )
                            {
                                iter.add( generateObjectPath( objectName, opStorageProcessorSystem, opFCoE ) );
                            }
                            else
                            {
                                iter.add( generateInstance( objectName, false, includeClassOrigin, propertyList,
                                        opStorageProcessorSystem, opFCoE ) );
                            }
                        }
                    }
                }
            }

            // Also reached when assocName names another association or objectName matches neither
            // class.
            if ( null != iter )
            {
                iter.done();
            }
        }
        catch ( WBEMException we )
        {
            if ( null != iter )
            {
                iter.setException( we );
                iter.close();
            }
            throw we;
        }
        catch ( Throwable th )
        {
            WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
            if ( null != iter )
            {
                iter.setException( we );
                iter.close();
            }
            throw we;
        }
    }
}
