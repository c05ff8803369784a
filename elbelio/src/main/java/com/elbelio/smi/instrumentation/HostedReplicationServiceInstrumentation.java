/*
 * Serves the association between a storage system and its replication service, with one storage
 * system and one replication service for each device mapping. The constructor hands the base class
 * the association class and, for each end, its class name, reference property and instrumentation.
 * assocEnumerate goes from one end to the other; refEnumerate builds the association around a
 * given end; enumerate builds one association per device mapping. Each method finds the device
 * from a key property of the given path and builds paths or instances through the two end
 * instrumentations. It adds them to the caller's iterator, then either finishes it with done() or
 * stores the error, closes the iterator and rethrows.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This instrumentation represents an association between
 * a Storage System and a Replication Service that have a
 * HasA relationship.
 * Association Class: HITACHI_HostedReplicationService
 * Left side: HITACHI_StorageSystem
 * Right side: HITACHI_ReplicationService
 */
public final class HostedReplicationServiceInstrumentation extends
		BaseAssocInstrumentation
{

	/**
	 * Constructor
	 */
	protected HostedReplicationServiceInstrumentation()
	{
		// Reference 1 is the storage system under "Antecedent" and reference 2 is the replication
		// service under "Dependent"; the getReference1/2 getters used below return these values.
		super("HITACHI_HostedReplicationService", // A/C Class
				"HITACHI_StorageSystem", // Antecedent Class
				"Antecedent", // Antecedent Property
				BaseInstrumentation // Antecedent Instrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_ReplicationService", // Dependent Class
				"Dependent", // Dependent Property
				BaseInstrumentation // Dependent Instrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.ReplicationServiceInstrumentation"));
	}

	/*
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation
	 * #assocEnumerate
	 * (com.elbelio.smi.common.CustomCloseableIterator<?>, javax.cim.CIMObjectPath,
	 * javax.cim.CIMObjectPath, java.lang.String, java.lang.String, java.lang.String,
	 * boolean, java.lang.String[], java.lang.String, java.lang.String, boolean,
	 * boolean)
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		// If assocName is null or names another class, nothing is added, but the iterator is still
		// finished by done(), so the caller gets an empty result rather than an error.
		try
		{
			if (null != assocName
					&& "HITACHI_HostedReplicationService"
							.equalsIgnoreCase(assocName.getObjectName()))
			{
				// From a storage system, role must be null or Antecedent and resultRole must be
				// null or Dependent. Comparisons ignore case, so role "antecedent" passes, while
				// role "Dependent" gives an empty result.
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName()))
				{
					// Validate the role
					if ((null == role || role
							.equalsIgnoreCase(getReference1PropertyName()))
							&& (null == resultRole || resultRole
									.equalsIgnoreCase(getReference2PropertyName()))
							&& getReference1Instrumentation().instanceExists(
									objectName))
					{
						// Get the device that corresponds to the storage system
						final RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"Name");

						// Create the replication service component
						if (isObjectPath)
						{
							// Only the path or the instance of the other end is added, depending
							// on isObjectPath; the association itself is not.
							iter.add(getReference2Instrumentation()
									.generateObjectPath(objectName,
											device.getRMIObject()));
						}
						else
						{
							iter.add(getReference2Instrumentation()
									.generateInstance(objectName, false,
											includeClassOrigin, propertyList,
											device.getRMIObject()));
						}
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName()))
				{
					// Validate the role
					if ((null == role || role
							.equalsIgnoreCase(getReference2PropertyName()))
							&& (null == resultRole || resultRole
									.equalsIgnoreCase(getReference1PropertyName()))
							&& getReference2Instrumentation().instanceExists(
									objectName))
					{
						// Get the device that corresponds to the replication service
						final RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"SystemName");

						// Create the storage system component
						if (isObjectPath)
						{
							// The reverse direction finds the device through the replication
							// service's "SystemName" key rather than "Name".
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
			// Storing the exception before close lets whoever reads the iterator see the failure;
			// the done() call below is then skipped because the exception is rethrown.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			// Any other failure, including runtime errors, is wrapped as CIM_ERR_FAILED, with its
			// toString as the message and the original as the cause.
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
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

	@SuppressWarnings("unchecked")
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			@SuppressWarnings("unused") Hashtable<String, Object> expectedValues,
			@SuppressWarnings("unused") ReferenceInfo refInfo)
			throws WBEMException
	{
		// The keys of op are not used for filtering; every device mapping yields one association,
		// so three mappings give three results. expectedValues and refInfo are not read.
		try
		{
			@SuppressWarnings("rawtypes")
			Collection<RMIObjectMapping> devices = RMIObjectMapping
					.getAllRMIObjectMappings();
			for (RMIObjectMapping device : devices)
			{
				// Both end paths come from the same device object, so each association links that
				// device's own storage system and replication service.
				final CIMObjectPath ssOP = getReference1Instrumentation()
						.generateObjectPath(op, device.getRMIObject());
				final CIMObjectPath rsOP = getReference2Instrumentation()
						.generateObjectPath(op, device.getRMIObject());

				if (isObjectPath)
				{
					iter.add(generateObjectPath(op, ssOP, rsOP));
				}
				else
				{
					iter.add(generateInstance(op, localOnly,
							includeClassOrigin, propertyList, ssOP, rsOP));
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
		if (null != iter)
		{
			iter.done();
		}
	}

	/**
	 * Produces at most one association, and only when objectName matches one end, the role fits
	 * that end, and the instance exists.
	 */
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
					&& "HITACHI_HostedReplicationService"
							.equalsIgnoreCase(assocName.getObjectName()))
			{
				final boolean isObjectnameRef1 = objectName.getObjectName()
						.equalsIgnoreCase(getReference1ClassName());
				// Because && binds tighter than ||, this reads as (storage system with role and
				// existence checks) or (replication service with role and existence checks).
				if (isObjectnameRef1
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& getReference1Instrumentation().instanceExists(
								objectName)
						|| objectName.getObjectName().equalsIgnoreCase(
								getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& getReference2Instrumentation().instanceExists(
								objectName))
				{
					// The key is chosen by the flag computed above: a storage system path is
					// looked up by "Name", a replication service path by "SystemName".
					final String prop2Examine = isObjectnameRef1 ? "Name"
							: "SystemName";
					// Get the device from the object path
					final RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									prop2Examine);
					// Both ends are regenerated from the device instead of reusing objectName, so
					// the given end appears in its generated form.
					final CIMObjectPath ssOP = getReference1Instrumentation()
							.generateObjectPath(objectName,
									device.getRMIObject());
					final CIMObjectPath rsOP = getReference2Instrumentation()
							.generateObjectPath(objectName,
									device.getRMIObject());

					if (isObjectPath)
					{
						iter.add(generateObjectPath(objectName, ssOP, rsOP));
					}
					else
					{
						// localOnly is fixed to false here, unlike enumerate, which passes the
						// caller's value.
						iter.add(generateInstance(objectName, false,
								includeClassOrigin, propertyList, ssOP, rsOP));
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
		if (null != iter)
		{
			iter.done();
		}
	}
}
