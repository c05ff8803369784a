/*
 * Answers the association between the object manager and its query-capabilities element. Every
 * operation starts from createInstance, which builds one association from the request path. Its
 * object manager reference comes from the first object manager enumerated in the interop
 * namespace, and its capabilities reference comes from the query instrumentation. Enumeration adds
 * that one association, and getInstance returns it if it matches the requested path. The traversal
 * methods compare the given endpoint against its two references to pick a result. Results go into
 * the caller's iterator, which is marked done on success, or given the exception and closed before
 * a WBEMException is rethrown.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.QueryCapabilitiesInstrumentation;

import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

public class ObjectManagerQueryCapabilities extends BaseAssociatorProvider
{
    /**
     * Cast to the query type because assocEnumerate and createInstance call its getInstance and
     * generateObjectPath. It is resolved once in the constructor and never replaced.
     */
    private final QueryCapabilitiesInstrumentation mQueryInstrumentation;
    /**
     * Compared case-insensitively with the association name in both traversal methods, and used as
     * the class of every association path built here.
     */
    private final String CLASSNAME = "HITACHI_ObjectManagerQueryCapabilities";


    public ObjectManagerQueryCapabilities()
    {
        super();
        this.mQueryInstrumentation = (QueryCapabilitiesInstrumentation)
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.QueryCapabilitiesInstrumentation");
    }

    @Override
    protected void assocEnumerate(
            CustomCloseableIterator<?> iter,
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
            boolean isObjectPath)
            throws WBEMException
    {
        try
        {
            if (null != objectName && null != assocName && CLASSNAME.equalsIgnoreCase(assocName.getObjectName()))
            {
                // Builds the association from the starting endpoint, then checks which of its two
                // references that endpoint equals. Matching neither adds nothing.
                CIMInstance ci = this.createInstance(objectName);
                if (null != ci)
                {
                    CIMObjectPath opObjectManager = (CIMObjectPath)ci.getProperty("ManagedElement").getValue();
                    CIMObjectPath opQueryCapabilities = (CIMObjectPath)ci.getProperty("Capabilities").getValue();
                    // From the capabilities side, the result is the object manager, fetched
                    // through the handle with the property list. From the object manager side, it
                    // is the capabilities instance from the query instrumentation, always with
                    // localOnly false. A null role or result role acts as a wildcard.
                    if ((opQueryCapabilities.equalsModelPath(objectName)
                        && (null  == role || role.equalsIgnoreCase("Capabilities"))
                        && (null == resultRole || resultRole.equalsIgnoreCase("ManagedElement"))))
                    {
                        if (isObjectPath)
                        {
                            iter.add(opObjectManager);
                        }
                        else
                        {
                            iter.add(this.mHandle.getInstance(opObjectManager, propertyList));
                        }
                    }
                    else if (null != opObjectManager && opObjectManager.equalsModelPath(objectName)
                        && (null == role || role.equalsIgnoreCase("ManagedElement"))
                        && (null == resultRole || resultRole.equalsIgnoreCase("Capabilities")))
                    {
                        if (isObjectPath)
                        {
                            iter.add(opQueryCapabilities);
                        }
                        else
                        {
                            iter.add(this.mQueryInstrumentation.getInstance(opQueryCapabilities, false, includeClassOrigin, propertyList));
                        }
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

        if (null != iter)
        {
            iter.done();
        }
    }

    /**
     * Takes scheme, host and port from the request path, but always queries the object manager in
     * the interop namespace. Only the first enumerated instance is used; if none exists, the
     * ManagedElement key stays null.
     */
    private CIMInstance createInstance(CIMObjectPath op) throws WBEMException
    {
        try
        {
            CIMObjectPath opObjectManager = null;
            CIMObjectPath opQueryCapabilities = null;

            CIMObjectPath opOM = new CIMObjectPath(
                    op.getScheme(),
                    op.getHost(),
                    op.getPort(),
                    ProviderLibs.getInteropNamespace(),
                    "HITACHI_ObjectManager",
                    null);
            // The enumeration returns a response carrying a context, which is closed below once
            // the first instance has been read.
            EnumerateResponse<CIMInstance> response = this.mHandle.enumerateInstances(
                    opOM,
                    null,
                    null,
                    null,
                    new UnsignedInteger32(10),
                    false,
                    new UnsignedInteger32(100));
            CloseableIterator<CIMInstance> i = response.getResponses();
            if (i.hasNext())
            {
                CIMInstance instObjMgr = i.next();
                opObjectManager = instObjMgr.getObjectPath();
                // The object manager's path is rebuilt with the request's host and port, keeping
                // its own scheme, namespace, class and keys.
                opObjectManager = new CIMObjectPath(
                        opObjectManager.getScheme(),
                        op.getHost(),
                        op.getPort(),
                        opObjectManager.getNamespace(),
                        opObjectManager.getObjectName(),
                        opObjectManager.getKeys());
            }
            try
            {
                this.mHandle.closeEnumeration(opOM, response.getContext());
            }
            catch (Throwable e)
            {
                // A failure to close is not fatal. When FINE logging is enabled, the code walks
                // getCause to the innermost cause and logs it; otherwise the failure is dropped.
                Throwable t = e;
                if (this.mLogger.isLoggable(Level.FINE))
                {
                    while (null != t.getCause())
                    {
                        t = t.getCause();
                    }
                    this.mLogger.log(Level.FINE, "Error closing enumeration context.", t);
                }
            }

            opQueryCapabilities = this.mQueryInstrumentation.generateObjectPath(op);
            CIMProperty[] keys = new CIMProperty[]
            {
                new CIMProperty("ManagedElement", new CIMDataType("HITACHI_ObjectManager"), opObjectManager, true),
                new CIMProperty("Capabilities", new CIMDataType("HITACHI_QueryCapabilities"), opQueryCapabilities, true)
            };
            // Unlike the object manager lookup, the association path uses the request's namespace.
            // Both references serve as its keys and as its properties.
            CIMObjectPath opInstance = new CIMObjectPath(
                    op.getScheme(),
                    op.getHost(),
                    op.getPort(),
                    op.getNamespace(),
                    this.CLASSNAME,
                    keys);
            return new CIMInstance(opInstance, keys);
        }
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Throwable e)
        {
            throw new WBEMException(
                    WBEMException.CIM_ERR_FAILED,
                    "Exception getting capabilities: " + e,
                    null,
                    e);
        }
    }

    @Override
    protected void enumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath op,
            boolean localOnly,
            boolean includeClassOrigin,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError,
            boolean isObjectPath)
            throws WBEMException
    {
        try
        {
            // There is one association per request path, so enumeration adds exactly one entry or
            // fails.
            CIMInstance ci = this.createInstance(op);
            if (isObjectPath)
            {
                iter.add(ci.getObjectPath());
            }
            else
            {
                iter.add(ci.filterProperties(propertyList));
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

        if (null != iter)
        {
            iter.done();
        }
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
            throws WBEMException
    {
        this.authorizeGet();

        // The association is rebuilt from the requested path itself and returned only if its path
        // equals the request by model path. A path whose keys name a different object manager or
        // capabilities element gives CIM_ERR_NOT_FOUND.
        CIMInstance ci = this.createInstance(op);
        if (null != ci && op.equalsModelPath(ci.getObjectPath()))
        {
            return ci.filterProperties(propertyList);
        }
        else
        {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
        }
    }

    @Override
    protected void refEnumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath assocName,
            CIMObjectPath objectName,
            String role,
            boolean includeClassOrigin,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError,
            boolean isObjectPath) throws WBEMException
    {
        try
        {
            if (null != assocName && CLASSNAME.equalsIgnoreCase(assocName.getObjectName()))
            {
                // Returns the association itself in two cases: the starting endpoint is the object
                // manager with a compatible role, or it is the capabilities element with a
                // compatible role. In either case, the endpoint must also equal the matching
                // reference by model path.
                CIMInstance ci = this.createInstance(objectName);
                if (null != ci
                    && ((objectName.getObjectName().equalsIgnoreCase("HITACHI_ObjectManager")
                        && (null == role || role.equalsIgnoreCase("ManagedElement"))
                        && objectName.equalsModelPath((CIMObjectPath)ci.getProperty("ManagedElement").getValue()))
                        || (objectName.getObjectName().equalsIgnoreCase("HITACHI_QueryCapabilities")
                        && (null == role || role.equalsIgnoreCase("Capabilities"))
                        && objectName.equalsModelPath((CIMObjectPath)ci.getProperty("Capabilities").getValue()))))
                {
                    if (isObjectPath)
                    {
                        iter.add(ci.getObjectPath());
                    }
                    else
                    {
                        iter.add(ci.filterProperties(propertyList));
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
		
		if ( null != iter )
		{
			iter.done();
		}
    }
}
