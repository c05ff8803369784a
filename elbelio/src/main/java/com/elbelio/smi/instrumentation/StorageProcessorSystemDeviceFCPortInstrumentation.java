/*
 * Answers the HITACHI_StorageProcessorSystemDeviceFCPort association, which links a storage
 * processor system as GroupComponent to FC ports as PartComponent. The constructor gives the base
 * class both class names and roles, plus the two instrumentations that later build the end-point
 * paths and instances. enumerate pairs every FC port of every managed device. assocEnumerate and
 * refEnumerate start from one end point, find its managed device and a controller ID from its
 * keys, and keep only the matching port or system. Results go into the caller's iterator, which is
 * finished with done() on success, or given a WBEMException and closed on failure when it is
 * non-null.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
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
 * Title         : StorageProcessorSystemDeviceFCPortInstrumentation.java
 *                 - Instrumentation class for HITACHI_StorageProcessorSystemDeviceFCPort.
 *                 - This class implements enumerate, assocEnumerate and refEnumerate.
 */
public class StorageProcessorSystemDeviceFCPortInstrumentation extends BaseAssocInstrumentation
{
    /**
     * The second to fourth arguments describe the system end with role GroupComponent, and the
     * last three the FC port end with role PartComponent. The role checks below pair
     * getReference1ClassName with GroupComponent and getReference2ClassName with PartComponent to
     * match.
     */
    protected StorageProcessorSystemDeviceFCPortInstrumentation()
    {
        super(
                "HITACHI_StorageProcessorSystemDeviceFCPort",
                "HITACHI_StorageProcessorSystem",
                "GroupComponent",
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"), "HITACHI_FCPort",
                "PartComponent",
                BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.FCPortInstrumentation") );
    }

    /**
     * Returns the objects at the far end of the association from objectName: the FC ports of a
     * given system, or the system of a given FC port. A null role or resultRole matches either
     * side. When assocName is null or names another association, or objectName matches neither
     * class, nothing is added but done() still finishes an empty result.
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
                    && "HITACHI_StorageProcessorSystemDeviceFCPort".equalsIgnoreCase( assocName.getObjectName() ) )
            {

                // Class names are compared without regard to letter case, so a path whose class
                // differs from reference 1 only in case still takes this branch.
                if ( objectName.getObjectName().equalsIgnoreCase( getReference1ClassName() )
                        && ( null == role || role.equalsIgnoreCase( "GroupComponent" ) )
                        && ( null == resultRole || resultRole.equalsIgnoreCase( "PartComponent" ) ) )
                {
                    // A system that does not exist yields no results rather than an error.
                    if ( getReference1Instrumentation().instanceExists( objectName ) )
                    {
                        // The Name key picks the managed device. Passed through getEndString with
                        // the ID separator, the same key also gives the controller ID used to
                        // filter the ports.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( objectName, "Name" );
                        CIMProperty<?> cpName = objectName.getKey( "Name" );

                        if ( null != cpName && null != cpName.getValue() )
                        {
                            String ctrID =
                                    ProviderLibs.getEndString( (String) cpName.getValue(),
                                            ProviderConstants.ID_SEPERATOR_AS_CHAR );

                            if ( null != ctrID )
                            {
                                // Every failure in this block, including a non-numeric or
                                // out-of-range ID, which Short.parseShort rejects, is rethrown
                                // and reported by the outer handler.
                                try
                                {
                                    short sCtrID = Short.parseShort( ctrID );

                                    @SuppressWarnings("unchecked")
                                    CommonClassAsList<FCPort> callback = new CommonClassAsList();
                                    // All ports of the device are fetched and then filtered below.
                                    // The fourth argument is true only for a non-null, non-empty
                                    // propertyList, so null and an empty array both pass false.
                                    FCPort.getFCPorts( device.getRMIObject(), callback, isObjectPath,
                                            ( null != propertyList && 0 != propertyList.length ), null, null );

                                    LinkedList<FCPort> portList = callback.getReturnValue();
                                    callback = null;

                                    // poll() empties the list as it reads it. Example: with sCtrID
                                    // 3 and ports whose control IDs are 3, 5 and 3, two results
                                    // are added.
                                    for ( FCPort port = portList.poll(); port != null; port = portList.poll() )
                                    {
                                        if ( sCtrID == port.getControlID() )
                                        {

                                            // The FC port instrumentation builds each result from
                                            // objectName and the port: a path when isObjectPath is
                                            // set, otherwise an instance with localOnly passed as
                                            // false.
                                            if ( isObjectPath )
                                            {
                                                iter.add( getReference2Instrumentation().generateObjectPath( objectName,
                                                        port ) );
                                            }
                                            else
                                            {
                                                iter.add( getReference2Instrumentation().generateInstance( objectName,
                                                        false, includeClassOrigin, propertyList, port ) );
                                            }
                                        }
                                    }
                                }
                                catch ( Throwable th )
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
                    // Reverse direction, from an FC port to its system. The device and the
                    // controller ID both come from the port's SystemName key.
                    if ( getReference2Instrumentation().instanceExists( objectName ) )
                    {
                        RMIObjectMapping device =
                                ProviderLibs.getManagedDeviceFromObjectPath( objectName, "SystemName" );
                        CIMProperty<?> cpSysName = objectName.getKey( "SystemName" );

                        if ( null != cpSysName && null != cpSysName.getValue() )
                        {
                            // If getEndString returns null or non-numeric text, Integer.parseInt
                            // on the next step throws NumberFormatException, and the outer handler
                            // reports it as CIM_ERR_FAILED.
                            String ctrID = ProviderLibs.getEndString( (String) cpSysName.getValue(),
                                        ProviderConstants.ID_SEPERATOR_AS_CHAR );

                            // The system end is built from the CHAInfo record for that controller,
                            // not from the port.
                            CHAInfo chaInfo = CHAInfo.find( Integer.parseInt( ctrID ), device.getRMIObject() );

                            if ( isObjectPath )
                            {
                                iter.add( getReference1Instrumentation().generateObjectPath( objectName, chaInfo ) );
                            }
                            else
                            {
                                // Any failure while building the system instance is dropped, so
                                // the call completes and the result simply leaves that instance
                                // out. The path branch has no such guard.
                                try
                                {
                                    iter.add( getReference1Instrumentation().generateInstance( objectName, false,
                                            includeClassOrigin, propertyList, chaInfo ) );
                                }
                                catch ( Throwable th )
                                {
                                    // ignore
                                }
                            }
                        }
                    }
                }
            }

            // Reached on every path that does not throw, including when no branch matched.
            if ( null != iter )
            {
                iter.done();
            }
        }
        catch ( WBEMException we )
        {
            // A WBEMException is recorded on the iterator, the iterator is closed, and the
            // exception is passed on unchanged.
            if ( null != iter )
            {
                iter.setException( we );
                iter.close();
            }
            throw we;
        }
        catch ( Throwable th )
        {
            // Any other failure, such as NumberFormatException, is wrapped as CIM_ERR_FAILED with
            // th.toString() as the message and th as the cause.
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
     * Lists the association across all managed devices, one pair of system path and port path for
     * each FC port of each device. Both ends come from the same FCPort record and op, so no
     * instanceExists or controller-ID check is made here.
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
                CommonClassAsList<FCPort> callback = new CommonClassAsList();
                FCPort.getFCPorts( device.getRMIObject(), callback, isObjectPath,
                        ( null != propertyList && 0 != propertyList.length ), null, null );

                LinkedList<FCPort> portList = callback.getReturnValue();
                callback = null;

                for ( FCPort port = portList.poll(); port != null; port = portList.poll() )
                {
                    // Both end paths come from the same port record: reference 1 builds the system
                    // path from it, and reference 2 builds the port path.
                    CIMObjectPath opStorageProcessorSystem =
                            getReference1Instrumentation().generateObjectPath( op, port );
                    CIMObjectPath opFCPort = getReference2Instrumentation().generateObjectPath( op, port );

                    // The association path or instance is built from op and the two end paths.
                    // Unlike the other methods, this one passes localOnly through as given.
                    if ( isObjectPath )
                    {
                        iter.add( generateObjectPath( op, opStorageProcessorSystem, opFCPort ) );
                    }
                    else
                    {
                        iter.add( generateInstance( op, localOnly, includeClassOrigin, propertyList,
                                opStorageProcessorSystem, opFCPort ) );
                    }
                }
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

        // done() runs only when the loop finished, since both handlers rethrow. It sits outside
        // the try, so an exception thrown by done() itself is not recorded on the iterator.
        if ( null != iter )
        {
            iter.done();
        }
    }

    /**
     * Returns association objects that refer to objectName, rather than the far-end objects that
     * assocEnumerate returns. Only role is checked, because the result here is the association
     * itself.
     */
    @Override
    public void refEnumerate( CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
            String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath )
            throws WBEMException
    {
        try
        {
            if ( null != assocName
                    && "HITACHI_StorageProcessorSystemDeviceFCPort".equalsIgnoreCase( assocName.getObjectName() ) )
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
                            String ctrID =
                                    ProviderLibs.getEndString( (String) cpName.getValue(),
                                            ProviderConstants.ID_SEPERATOR_AS_CHAR );

                            if ( null != ctrID )
                            {
                                try
                                {
                                    // The system reference copies every part of objectName but
                                    // fixes the class name. A request whose class name differs
                                    // only in letter case still yields a reference spelled
                                    // HITACHI_StorageProcessorSystem.
                                    CIMObjectPath opStorageProcessorSystem =
                                            new CIMObjectPath( objectName.getScheme(), objectName.getHost(),
                                                    objectName.getPort(), objectName.getNamespace(),
                                                    "HITACHI_StorageProcessorSystem", objectName.getKeys(),
                                                    objectName.getXmlSchemaName() );

                                    // Parsed before any port is fetched. A bad ID throws into the
                                    // catch below, which rethrows it.
                                    short sCtrID = Short.parseShort( ctrID );

                                    @SuppressWarnings("unchecked")
                                    CommonClassAsList<FCPort> callback = new CommonClassAsList();
                                    FCPort.getFCPorts( device.getRMIObject(), callback, isObjectPath,
                                            ( null != propertyList && 0 != propertyList.length ), null, null );

                                    LinkedList<FCPort> portList = callback.getReturnValue();
                                    callback = null;

                                    // Each port with the matching control ID gives one
                                    // association, built from the copied system path and the port
                                    // path from reference 2. Example: sCtrID 1 with ports of
                                    // control IDs 0, 1 and 1 gives two associations.
                                    for ( FCPort port = portList.poll(); port != null; port = portList.poll() )
                                    {
                                        if ( sCtrID == port.getControlID() )
                                        {
                                            CIMObjectPath opFCPort =
                                                    getReference2Instrumentation().generateObjectPath( objectName,
                                                            port );

                                            if ( isObjectPath )
                                            {
                                                iter.add( generateObjectPath( objectName, opStorageProcessorSystem,
                                                        opFCPort ) );
                                            }
                                            else
                                            {
                                                iter.add( generateInstance( objectName, false, includeClassOrigin,
                                                        propertyList, opStorageProcessorSystem, opFCPort ) );
                                            }
                                        }
                                    }
                                }
                                catch ( Throwable th )
                                {
                                    throw th;
                                }
                            }
                        }
                    }
                }
                else if ( objectName.getObjectName().equalsIgnoreCase( getReference2ClassName() )
                        && ( null == role || role.equalsIgnoreCase( "PartComponent" ) ) )
                {

                    // Starting from an FC port, the device comes from SystemName, and the port is
                    // looked up by its DeviceID value across all port types. The result of
                    // FCPort.find decides whether any reference is added.
                    RMIObjectMapping device =
                            ProviderLibs.getManagedDeviceFromObjectPath( objectName, "SystemName" );
                    String deviceIDKeyVal = (String) objectName.getKey( "DeviceID" ).getValue();

                    FCPort port =
                            FCPort.find( deviceIDKeyVal, FCPort.PortTypeRequested.ALL, device.getRMIObject() );

                    // A DeviceID that matches no port adds nothing, and done() still finishes an
                    // empty result.
                    if ( null != port )
                    {
                        CIMObjectPath opFCPort = getReference2Instrumentation().generateObjectPath( objectName, port );
                        // As in enumerate, both end paths are generated from the same found port.
                        CIMObjectPath opStorageProcessorSystem =
                                getReference1Instrumentation().generateObjectPath( objectName, port );

                        if ( isObjectPath )
                        {
                            iter.add( generateObjectPath( objectName, opStorageProcessorSystem, opFCPort ) );
                        }
                        else
                        {
                            iter.add( generateInstance( objectName, false, includeClassOrigin, propertyList,
                                    opStorageProcessorSystem, opFCPort ) );
                        }
                    }
                }
            }

            // Also reached when assocName names another association or objectName matches neither
            // branch.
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
