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
import javax.wbem.WBEMException;

/**
 * This instrumentation represents an association between
 * a Storage System and a Snapshot Pool that have a
 * HasA relationship.
 * Association Class: HITACHI_HostedSnapshotPool
 * Left side: HITACHI_StorageSystem
 * Right side: HITACHI_SnapshotPool
 */
public class HostedSnapshotPoolInstrumentation extends BaseAssocInstrumentation
{

	/**
	 * Constructor
	 */
	protected HostedSnapshotPoolInstrumentation()
	{
		// The roles here are GroupComponent and PartComponent. The methods below compare role
		// strings against these literals, so the literals must stay in step with this constructor.
		super("HITACHI_HostedSnapshotPool", // A/C Class
				"HITACHI_StorageSystem", // Group Component Class
				"GroupComponent", // Group Component Property
				BaseInstrumentation // Group Component Instrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_SnapshotPool", // Part Component Class
				"PartComponent", // Part Component Property
				BaseInstrumentation // Part Component Instrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation"));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		// Cleared only when the work is handed to the pool enumeration. The finally block then
		// leaves finishing the iterator to that enumeration.
		boolean closeIter = true;
		try
		{
			if (null != assocName
					&& "HITACHI_HostedSnapshotPool"
							.equalsIgnoreCase(assocName.getObjectName()))
			{
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName()))
				{
					// Validate the role
					if ((null == role
							|| role.equalsIgnoreCase("GroupComponent")) && (null == resultRole || resultRole
									.equalsIgnoreCase("PartComponent")))
					{
						if (getReference1Instrumentation().instanceExists(
								objectName))
						{
							// Get the device that corresponds to the Storage System
							final RMIObjectMapping device = ProviderLibs
									.getManagedDeviceFromObjectPath(objectName,
											"Name");
							// The delegated enumeration finishes the iterator
							closeIter = false;
							// Returns the pools themselves, not associations, because refInfo is
							// null. The SystemName expected value ties the pool enumeration to
							// this storage system.
							getReference2Instrumentation().enumerate(iter,
									objectName, false, includeClassOrigin,
									propertyList, filterQueryLanguage,
									filterQuery, continueOnError, isObjectPath,
									createExpectedValues(device), null);
						}
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName()))
				{
					// Validate the role
					if ((null == role
							|| role.equalsIgnoreCase("PartComponent")) && (null == resultRole || resultRole
									.equalsIgnoreCase("GroupComponent"))
							&& getReference2Instrumentation().instanceExists(
									objectName))
					{
						// Get the device that corresponds to the Hosted Pool
						final RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"InstanceID");

						// A pool maps back to its device through its InstanceID, which yields the
						// single hosting storage system.
						if (isObjectPath)
						{
							iter.add(getReference1Instrumentation()
									.generateObjectPath(objectName,
											device.getRMIObject()));
						}
						else
						{
							iter.add(getReference1Instrumentation()
									.generateInstance(objectName, false,
											includeClassOrigin, propertyList,
											device.getRMIObject()));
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
		catch (Throwable th)
		{
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally
		{
			// After a catch the iterator is already closed, and the isClosed check keeps done from
			// being called on it.
			if (closeIter && null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}
	}

	/**
	 * Builds the expected property values that restrict the pools to
	 * the given device's storage system.
	 */
	private Hashtable<String, Object> createExpectedValues(RMIObjectMapping device)
			throws WBEMException
	{
		// Hashtable rejects null values, so a null storage system name throws
		// NullPointerException. The callers wrap that as a WBEMException with code 1.
		final Hashtable<String, Object> ret = new Hashtable<String, Object>();
		ret.put("SystemName", device.getStorageSystemName());
		return ret;
	}

	/*
	 * @see
	 * com.elbelio.smi.instrumentation.BaseAssocInstrumentation#enumerate(com.
	 * hitachi.smi.common.CustomCloseableIterator<?>, javax.cim.CIMObjectPath,
	 * boolean, boolean, java.lang.String[], java.lang.String, java.lang.String,
	 * boolean, boolean, java.util.Hashtable<java.lang.String,java.lang.Object>,
	 * com.elbelio.smi.common.ReferenceInfo)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			@SuppressWarnings("unused") boolean localOnly,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, @SuppressWarnings("unused") boolean isObjectPath,
			@SuppressWarnings("unused") Hashtable<String, Object> expectedValues,
			@SuppressWarnings("unused") ReferenceInfo refInfo)
			throws WBEMException
	{
		// Each device's pool enumeration fills, and finishes, its own iterator. They are merged
		// into iter, which is finished after the loop.
		try
		{
			@SuppressWarnings("rawtypes")
			final Collection<RMIObjectMapping> devices = RMIObjectMapping
					.getAllRMIObjectMappings();
			final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(
					devices.size());
			// For each device, the pool enumeration gets a keyless HostedSnapshotPool path and a
			// ReferenceInfo that names the storage system as GroupComponent, so it produces
			// associations. The caller's localOnly, includeClassOrigin, propertyList and
			// isObjectPath are passed inside that ReferenceInfo, while the direct arguments are
			// fixed.
			for (RMIObjectMapping device : devices)
			{
				final CustomCloseableIterator<?> deviceIter;
				if (isObjectPath)
				{
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				}
				else
				{
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				// Create the Storage System reference of the hosted pools
				final CIMObjectPath ssOP = getReference1Instrumentation()
						.generateObjectPath(op, device.getRMIObject());

				// Create the association path passed to the SnapshotPool enumeration
				final CIMObjectPath spOP = new CIMObjectPath(
						op.getScheme(),
						op.getHost(),
						op.getPort(),
						op.getNamespace(),
						"HITACHI_HostedSnapshotPool",
						null);

				// Create the reference info for the hosted pools
				final ReferenceInfo newRefInfo = new ReferenceInfo(ssOP, null,
						"GroupComponent", "PartComponent", localOnly,
						includeClassOrigin, propertyList, isObjectPath, this);

				// Add the SPs associated with the StorageSystem
				getReference2Instrumentation().enumerate(deviceIter, spOP, false,
						true, new String[0], null, null, continueOnError,
						true, createExpectedValues(device), newRefInfo);
			}
			ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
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
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			@SuppressWarnings("unused") String filterQueryLanguage,
			@SuppressWarnings("unused") String filterQuery,
			@SuppressWarnings("unused") boolean continueOnError,
			boolean isObjectPath) throws WBEMException
	{
		try
		{
			if (null != assocName
					&& "HITACHI_HostedSnapshotPool".equalsIgnoreCase(assocName
							.getObjectName()))
			{
				// Get a path that represents the original object name
				final CIMObjectPath opRef = new CIMObjectPath(
						objectName.getScheme(),
						objectName.getHost(),
						objectName.getPort(),
						objectName.getNamespace(),
						objectName.getObjectName(),
						objectName.getKeys(),
						objectName.getXmlSchemaName());

				// opRef is a field-by-field copy of objectName. On this branch it is the storage
				// system reference handed to the pool enumeration, and on the pool branch it
				// becomes the pool end of the association.
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase("GroupComponent"))
						&& getReference1Instrumentation().instanceExists(
								objectName))
				{
					// Get the device from the storage system name
					final RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName, "Name");

					// Create the association path passed to the SnapshotPool enumeration
					final CIMObjectPath spOP = new CIMObjectPath(
							objectName.getScheme(),
							objectName.getHost(),
							objectName.getPort(),
							objectName.getNamespace(),
							"HITACHI_HostedSnapshotPool",
							null);

					// Create the reference info for the hosted pools
					final ReferenceInfo newRefInfo = new ReferenceInfo(opRef,
							null, "GroupComponent", "PartComponent", false,
							includeClassOrigin, propertyList, isObjectPath,
							this);

					// Add the SPs associated with the StorageSystem
					getReference2Instrumentation().enumerate(iter, spOP, false,
							true, new String[0], null, null, continueOnError,
							true, createExpectedValues(device), newRefInfo);
				}
				else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName())
						&& (null == role
								|| role.equalsIgnoreCase("PartComponent")) && getReference2Instrumentation()
										.instanceExists(objectName))
				{
					// Get the device from the snapshot pool InstanceID
					final RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									"InstanceID");

					// Generate the Storage System reference
					final CIMObjectPath ssOP = getReference1Instrumentation()
							.generateObjectPath(objectName,
									device.getRMIObject());

					if (isObjectPath)
					{
						// The pool end is the caller's own path, while the storage system end is
						// regenerated from the device.
						iter.add(generateObjectPath(objectName, ssOP, opRef));
					}
					else
					{
						// Get the instance for the object
						iter.add(generateInstance(objectName, false,
								includeClassOrigin, propertyList, ssOP, opRef));
					}
					if (null != iter)
						iter.done();
				}
				else if (null != iter)
				{
					// Every path except the delegated one calls done itself. The delegated pool
					// enumeration receives the iterator unfinished.
					iter.done();
				}
			}
			else if (null != iter)
			{
				// A null association, or any other association class, gives an empty finished
				// result.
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
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
