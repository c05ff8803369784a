/*
 * Answers the association that ties the object manager to the server profiles it conforms to.
 * Profiles are found by enumerating the registered-profile class, keeping those whose
 * RegisteredName is a prefix of CPV_REGISTEREDNAME and whose organization equals a fixed constant.
 * The object manager is the first instance the handle enumerates. Association instances are never
 * stored: enumerate, getInstance and both traversal methods rebuild them on each call from those
 * two lookups through createInstance. The enumerating methods add results to the caller's iterator
 * and then mark it done, or on error attach the exception, close the iterator and rethrow.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

public class ObjectManagerConformsToProfile extends BaseAssociatorProvider
{
    /**
     * This is the longer side of a prefix test: a profile is kept when its RegisteredName is a
     * leading part of this value. So "Server" and "Server:1.5.0" both pass, while "Server:1.6"
     * does not.
     */
    private static final String CPV_REGISTEREDNAME="Server:1.5.0";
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
        // From a profile, traversal yields the object manager; from the object manager, it yields
        // every matching profile. Any other association or endpoint class adds nothing, but the
        // iterator is still marked done.
        try
		{
			if ( null != objectName && null != assocName
					&& "HITACHI_ObjectManagerConformsToProfile".equalsIgnoreCase( assocName.getObjectName() ) )
			{
				// A null role or result role acts as a wildcard. A non-null one must name the side
				// the caller starts from and the side it wants, compared without regard to case.
				if ( "HITACHI_RegisteredProfile".equalsIgnoreCase( objectName.getObjectName() ) &&
					 ( null == role || role.equalsIgnoreCase( "ConformantStandard" ) ) &&
					( null == resultRole || resultRole.equalsIgnoreCase( "ManagedElement" ) ) )
				{
					// The starting path must equal one of the filtered profiles by model path, so
					// a profile outside the server filter yields no result.
					if ( isValidServer( objectName ) )
					{
						CIMInstance ci = getObjectManagerIntance(objectName);
						if(isObjectPath)
						{
							iter.add( ci.getObjectPath() );
						}
						else
						{
							iter.add( ci.filterProperties(propertyList) );
						}
					}
				}
				else if ( "HITACHI_ObjectManager".equalsIgnoreCase( objectName.getObjectName() ) &&
							( null == role || role.equalsIgnoreCase( "ManagedElement" ) ) &&
							( null == resultRole || resultRole.equalsIgnoreCase( "ConformantStandard" ) ))
				{
					if ( isValidObjectManagerOP(objectName) )
					{
						ArrayList<CIMInstance> l=getServerProfileInstances(objectName);
	                    CIMInstance ciProfile;
						for(  Iterator<CIMInstance> it=l.iterator(); it.hasNext(); )
						{
							ciProfile = it.next();
							if(isObjectPath)
							{
								iter.add(ciProfile.getObjectPath());
							}
							else
							{
								iter.add( ciProfile.filterProperties(propertyList));
							}
						}
					}
				}
			}
		}
		catch( Exception e )
		{
			// Any failure, not only a WBEM error, is reported as CIM_ERR_FAILED with the original
			// exception kept as the cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,e.toString(),null,e);
			if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
		}
		if ( null != iter )
		{
			iter.done();
		}
    }

    /**
     * Builds the association from its two endpoint instances. Both key properties are references,
     * and the same array serves as the path keys and as the instance properties. The path takes
     * its scheme, host, port and namespace from the profile. Any failure, including a null
     * argument, yields null instead of an exception.
     */
    private CIMInstance createInstance(CIMInstance omInstance,CIMInstance pInstance) throws WBEMException
	{
		try
		{
			CIMObjectPath omOP = omInstance.getObjectPath();
			CIMObjectPath pOP= pInstance.getObjectPath();
			CIMProperty[] keys =
			{
				new CIMProperty(
					"ManagedElement", new CIMDataType("HITACHI_ObjectManager"), omOP, true),
				new CIMProperty( "ConformantStandard", new CIMDataType("HITACHI_RegisteredProfile"), pOP, true)};
			CIMObjectPath opInstance = new CIMObjectPath(
				pOP.getScheme(),
				pOP.getHost(),
				pOP.getPort(),
				pOP.getNamespace(),
				"HITACHI_ObjectManagerConformsToProfile",
				keys);
			return new CIMInstance( opInstance, keys );
		}
		catch( Throwable e )
		{
			// If the instance cannot be built, return null instead of throwing a WBEMException
			return null;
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
			// The object manager is looked up once and shared by every association built in the
			// loop, one per matching profile. With two matching profiles, the iterator receives
			// two associations.
			CIMInstance omInstance = getObjectManagerIntance(op);
			ArrayList<CIMInstance> rpList=getServerProfileInstances(op);
            for(CIMInstance i:rpList)
			{
				CIMInstance ci=createInstance(omInstance,i);
				if(isObjectPath)
				{
					iter.add( ci.getObjectPath() );
				}
				else
				{
					iter.add( ci.filterProperties( propertyList ) );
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

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
            throws WBEMException
    {
        this.authorizeGet();
		// Both keys must be present and resolve to live endpoints: the profile must pass the
		// server filter, and the object manager must match the enumerated one. The profile is then
		// fetched through the handle, and the association's reference comes from that fetched
		// instance. Every failed check falls through to CIM_ERR_NOT_FOUND.
		CIMProperty cpProfile = op.getKey( "ConformantStandard" );
		if ( null != cpProfile )
		{
			CIMObjectPath opProfile = ( CIMObjectPath ) cpProfile.getValue();
			if ( null != opProfile && isValidServer( opProfile ) )
			{
				CIMProperty cpOM = op.getKey( "ManagedElement" );
				if ( null != cpOM )
				{
					CIMObjectPath opOM = ( CIMObjectPath ) cpOM.getValue();
					if ( isValidObjectManagerOP(opOM))
					{
						CIMInstance ciProfile = this.mHandle.getInstance( opProfile, null );
						if ( null != ciProfile )
						{
							CIMInstance omInstance=getObjectManagerIntance(opOM);
							CIMInstance ci = createInstance( omInstance, ciProfile );
							return ci.filterProperties(propertyList);
						}
					}
				}
			}
		}
		throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND );
    }
	/**
	 * Queries the object-manager class in the caller's namespace and returns the first instance.
	 * It returns null when there is none or the query throws; isValidObjectManagerOP treats that
	 * null as a failed match.
	 */
	CIMInstance getObjectManagerIntance(CIMObjectPath op)
	{
		try
		{
			CIMObjectPath opObjectManager = new CIMObjectPath(
				op.getScheme(),
				op.getHost(),
				op.getPort(),
				op.getNamespace(),
				"HITACHI_ObjectManager",
				null);
			CloseableIterator<CIMInstance> iter = this.mHandle.enumerateInstances( opObjectManager, null );
			if (! iter.hasNext() )
			{
				return null;
			}
			return (iter.next() );
		}
		catch( Throwable e )
		{
			return null;
		}
	}
	/**
	 * Returns the matching profiles, possibly an empty list. If the enumeration or a property cast
	 * fails, it logs the cause at SEVERE and returns null.
	 */
	ArrayList<CIMInstance> getServerProfileInstances(CIMObjectPath op)
	{
		try
		{
			String namespace = op.getNamespace();
	        // A path with no namespace falls back to the interop namespace for the profile query.
	        if ( null == namespace || "".equals(namespace) )
	        {
	            namespace = ProviderLibs.getInteropNamespace();
	        }
			
			CIMObjectPath rpObjectPath= new CIMObjectPath(
				op.getScheme(),
				op.getHost(),
				op.getPort(),
				namespace,
				"HITACHI_RegisteredProfile",
				null);
			CloseableIterator<CIMInstance> iter = mHandle.enumerateInstances( rpObjectPath, null );
            ArrayList<CIMInstance> list=new ArrayList<CIMInstance>();
            while(iter.hasNext())
			{
				CIMInstance ci = iter.next();

				String name =
					( String )ci.getPropertyValue( "RegisteredName" );
                if(CPV_REGISTEREDNAME.startsWith(name))
				{
                    UnsignedInteger16 rOrg =(UnsignedInteger16 )ci.getPropertyValue( "RegisteredOrganization" );
					if(ProviderConstants.UINT16_ELEVEN.equals(rOrg))
					{
						list.add(ci);
					}
				}
			}
			return(list);
		}
		catch( Throwable e )
		{			  String message = "Unexpected: " + e.toString ();
					  Logger logger = Logger.getLogger ("com.elbelio.smis.logger.provider");
					  logger.log (Level.SEVERE, message, e);
			return null;
		}
	}
	
	/**
	 * Valid only when a non-null path equals the enumerated object manager's path by model path.
	 */
	boolean isValidObjectManagerOP(CIMObjectPath op)
	{
		if(null == op)
		{
			return false;
		}
		CIMInstance i = getObjectManagerIntance( op );
		if ( null != i && op.equalsModelPath( i.getObjectPath() ) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Valid when a non-null path matches one of the filtered profiles by model path. A null list
	 * from a failed query counts as no match, and null entries are skipped.
	 */
	boolean isValidServer(CIMObjectPath op)
	{
		if(null == op)
		{
			return false;
		}
		ArrayList<CIMInstance> l=getServerProfileInstances(op);
		if(null == l)
		{
			return false;
		}
		CIMInstance i;
		for(Iterator<CIMInstance> it=l.iterator();it.hasNext();)
		{
			i=it.next();
			if(null == i )
			{
				continue;
			}
			if(op.equalsModelPath(i.getObjectPath()))
			{
				return true;
			}
		}
		return false;
	}

    /**
     * Unlike assocEnumerate, this returns the association instances themselves and checks only the
     * role of the starting endpoint. From a profile it yields one association; from the object
     * manager it yields one per matching profile.
     */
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
            boolean isObjectPath)
            throws WBEMException
    {
        try
		{
			if ( null != assocName
					&& "HITACHI_ObjectManagerConformsToProfile".equalsIgnoreCase( assocName.getObjectName() ) )
			{
				String oName = objectName.getObjectName();
				
				if ( "HITACHI_RegisteredProfile".equalsIgnoreCase( oName )
						&& (null == role || "ConformantStandard".equalsIgnoreCase(role)))
				{
					if(isValidServer(objectName))
					{
						CIMInstance ciProfile = this.mHandle.getInstance( objectName, null );
						CIMInstance omInstance=getObjectManagerIntance(objectName);
						CIMInstance ci = createInstance( omInstance, ciProfile );
						if ( isObjectPath )
						{
							iter.add( ci.getObjectPath() );
						}
						else
						{
							iter.add( ci.filterProperties( propertyList ) );
						}
					}
				}
				else if ( "HITACHI_ObjectManager".equalsIgnoreCase( oName )
						&& (null == role || "ManagedElement".equalsIgnoreCase(role))
						&& isValidObjectManagerOP( objectName ) )
				{
					ArrayList<CIMInstance> l=getServerProfileInstances(objectName);
                    CIMInstance ciProfile;
					for( Iterator<CIMInstance> it=l.iterator(); it.hasNext(); )
					{
						ciProfile = it.next();
						CIMInstance ci=createInstance( getObjectManagerIntance(objectName), ciProfile );
						if ( isObjectPath )
						{
							
							iter.add( ci.getObjectPath() );
						}
						else
						{
							iter.add( ci.filterProperties( propertyList ) );
						}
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
