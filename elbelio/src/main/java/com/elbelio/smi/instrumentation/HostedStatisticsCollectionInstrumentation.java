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
 * a Storage System and a Statistics Collection that 
 * have a HasA relationship.
 * Association Class: HITACHI_HostedStatisticsCollection
 * Left side: HITACHI_StorageSystem
 * Right side: HITACHI_StatisticsCollection
 */
public class HostedStatisticsCollectionInstrumentation extends
		BaseAssocInstrumentation
{

	/**
	 * Constructor
	 */
	protected HostedStatisticsCollectionInstrumentation()
	{
		
		// Reference 1 is the storage system in the Antecedent role and reference 2 is the
		// statistics collection in the Dependent role. The role checks below compare against these
		// names, ignoring case.
		super("HITACHI_HostedStatisticsCollection", // A/C Class
				"HITACHI_StorageSystem", // Antecedent Class
				"Antecedent", // Antecedent Property
				BaseInstrumentation // Antecedent Instrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_StatisticsCollection", // Dependent Class
				"Dependent", // Dependent Property
				BaseInstrumentation // Dependent Instrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StatisticsCollectionInstrumentation"));
	}

	/*
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation #assocEnumerate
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
		try
		{
			// A null association, or any other association class, adds nothing. It still reaches
			// done below, so the caller gets an empty finished result.
			if (null != assocName
					&& "HITACHI_HostedStatisticsCollection"
							.equalsIgnoreCase(assocName.getObjectName()))
			{
				// Only the two end classes are handled. A null objectName throws here and is
				// reported as a WBEMException with code 1.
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
						// Get the device that corresponds to the StorageSystem
						final RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"Name");

						// Create the StatisticsCollection component
						if (isObjectPath)
						{
							// The storage system is located by its Name key and the statistics
							// collection by InstanceID. Both ends come from the same device, so
							// each call adds exactly one result.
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
						// Get the device that corresponds to the SC
						final RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"InstanceID");

						// Create the storage system component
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
			// The error is recorded and the iterator closed before rethrowing. The done call below
			// is then skipped.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			// Any other throwable is wrapped with code 1, its toString as the message and the
			// original as the cause.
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
	 * Adds one association per mapped device, pairing the storage system with the statistics
	 * collection built from that device. expectedValues and refInfo are ignored, and an empty
	 * device list still ends with done.
	 */
	@SuppressWarnings("unchecked")
    @Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
	    final Collection<RMIObjectMapping> devices = RMIObjectMapping
        .getAllRMIObjectMappings();
        try
        {
            for (RMIObjectMapping device : devices)
            {
                // Get the storage system object path
                final CIMObjectPath ssOP = getReference1Instrumentation()
                        .generateObjectPath(op, device.getRMIObject());

                // ... then get the statistics collection
                // ... for the storage system object path
                final CIMObjectPath scOP = getReference2Instrumentation()
                        .generateObjectPath(op, device.getRMIObject());

                if (isObjectPath)
                {
                    iter.add(generateObjectPath(op, ssOP, scOP));
                }
                else
                {
                    iter.add(generateInstance(op, localOnly, includeClassOrigin,
                            propertyList, ssOP, scOP));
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
        // Reached only when nothing was thrown. On failure the catch blocks close the iterator
        // instead.
        if (null != iter)
        {
            iter.done();
        }
	}

	/**
	 * Retrieves the association instances or object paths that reference
	 * the given object.
	 * 
	 * @param iter The CustomCloseableIterator to add the results
	 * @param assocName The name of the association class
	 * @param objectName The operation's object name
	 * @param role The role the object has to play in the association
	 * @param includeClassOrigin Whether to include class origin
	 * @param propertyList The properties to use
	 * @param filterQueryLanguage The filter query language
	 * @param filterQuery The query
	 * @param continueOnError Whether to continue on an error
	 * @param isObjectPath Whether the returned object is an op 
	 * @throws WBEMException If there is an error
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		try
		{
			if (null != assocName
					&& "HITACHI_HostedStatisticsCollection"
							.equalsIgnoreCase(assocName.getObjectName()))
			{
				final boolean isObjectnameRef1 = objectName.getObjectName()
						.equalsIgnoreCase(getReference1ClassName());
				// && binds tighter than ||. The object must either be the storage system with a
				// matching role or the statistics collection with a matching role, and in both
				// cases it must exist.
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
					// The class names differ, so the key follows the object's class: Name for the
					// storage system, InstanceID for the collection.
					final String prop2Examine = isObjectnameRef1 ? "Name"
							: "InstanceID";
					// Get the device for the object path
					final RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									prop2Examine);

					// Get the storage system object path
					final CIMObjectPath ssOP = getReference1Instrumentation()
							.generateObjectPath(objectName,
									device.getRMIObject());

					// ... then get the statistics collection
					// ... for the storage system object path
					final CIMObjectPath scOP = getReference2Instrumentation()
							.generateObjectPath(objectName,
									device.getRMIObject());

					// Both ends are rebuilt from the device rather than copied from objectName, so
					// the association carries generated keys.
					if (isObjectPath)
					{
						iter.add(generateObjectPath(objectName, ssOP, scOP));
					}
					else
					{
						iter.add(generateInstance(objectName, false,
								includeClassOrigin, propertyList, ssOP, scOP));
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
