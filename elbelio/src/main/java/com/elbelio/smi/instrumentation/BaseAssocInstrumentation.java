package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Base Association Instrumentation Class. This class can be used to build any
 * association between two linked classes.<br>
 * 
 * Note: The two reference properties are added to the Instance first,
 * followed by the properties returned by {@link #getAdditionalProperties()}.
 */
@SuppressWarnings("unchecked")
public abstract class BaseAssocInstrumentation extends BaseInstrumentation
implements AssocInstrumentationInterface, ReferenceInterface
{
	/**
	 * Reference to the instrumentation object for the 1st Linked Class
	 */
	private final BaseInstrumentation mReference1;
	/**
	 * Reference to the instrumentation object for the 2nd Linked Class
	 */
	private final BaseInstrumentation mReference2;

	/**
	 * The class name of the instrumented association object.
	 */
	private final String mClassName;
	/**
	 * The name of the 1st property in the association.
	 */
	private final String mReference1PropertyName;
	/**
	 * The name of the 2nd property in the association.
	 */
	private final String mReference2PropertyName;
	/**
	 * The class name of the 1st Linked Class.
	 */
	private final String mReference1ClassName;
	/**
	 * The class name of the 2nd Linked Class.
	 */
	private final String mReference2ClassName;

	/**
	 * Protected constructor to build Association Instrumentation.
	 * 
	 * @param className
	 *            the class name of the association.
	 * @param ref1ClassName
	 *            the class name of the 1st linked class.
	 * @param ref1PropertyName
	 *            the association property that references the 1st linked
	 *            class.
	 * @param reference1
	 *            the Instrumentation object for the 1st linked class.
	 * @param ref2ClassName
	 *            the class name of the 2nd linked class.
	 * @param ref2PropertyName
	 *            the association property that references the 2nd linked
	 *            class.
	 * @param reference2
	 *            the Instrumentation object for the 2nd linked class.
	 */
	protected BaseAssocInstrumentation(
		String className,
		String ref1ClassName,
		String ref1PropertyName,
		BaseInstrumentation reference1,
		String ref2ClassName,
		String ref2PropertyName,
		BaseInstrumentation reference2)
	{
		// Both linked instrumentations are dereferenced by every enumeration and lookup path
		// below, so reference1 and reference2 must be non-null.
		this.mClassName = className;
		this.mReference1 = reference1;
		this.mReference2 = reference2;
		this.mReference1ClassName = ref1ClassName;
		this.mReference2ClassName = ref2ClassName;
		this.mReference1PropertyName = ref1PropertyName;
		this.mReference2PropertyName = ref2PropertyName;
	}

	/**
	 * Builds one association object from refInfo and adds it to iter. A null refInfo adds nothing.
	 * The key names come from the roles in refInfo, not from this class's property names.
	 */
	@Override
	public void AddReference(
		CustomCloseableIterator<?> iter,
		CIMObjectPath op,
		ReferenceInfo refInfo)
	{
		if (null != refInfo) {
			CIMObjectPath ref1 = refInfo.getReference1();
			CIMObjectPath ref2 = refInfo.getReference2();
			// The reference class name is null for whichever side of refInfo has no path.
			String classname1 = (null != ref1) ? ref1.getObjectName() : null;
			String classname2 = (null != ref2) ? ref2.getObjectName() : null;

			CIMProperty<?>[] keys = {
				new CIMProperty(
					refInfo.getReference1Role(),
					new CIMDataType(classname1),
					ref1,
					true),
				new CIMProperty(
					refInfo.getReference2Role(),
					new CIMDataType(classname2),
					ref2,
					true) };

			// Scheme, host, port, namespace and schema name are copied from op; only the class
			// name is this association's.
			CIMObjectPath retOP = new CIMObjectPath(
				op.getScheme(),
				op.getHost(),
				op.getPort(),
				op.getNamespace(),
				mClassName,
				keys,
				op.getXmlSchemaName());

			// When only paths are wanted, the additional properties are never built.
			if (refInfo.isObjectPath())
				iter.add(retOP);
			else {
				CIMProperty<?>[] addProps = getAdditionalProperties();
				int newPropsLen = (null != addProps) ? addProps.length : 0;
				// Keys go first, then additional properties; for example 3 additional properties
				// give an array of 5, with keys at 0 and 1 and extras at 2 to 4.
				CIMProperty<?>[] props = new CIMProperty[newPropsLen + 2];
				props[0] = keys[0];
				props[1] = keys[1];

				for (int i = 0; i < newPropsLen; i++)
					props[i + 2] = addProps[i];

				/* Build CIMInstance. */
				CIMInstance ci = new CIMInstance(retOP, props);
				// Filtered by the property list carried in refInfo, not by a caller argument.
				iter.add(ci.filterProperties(refInfo.getPropertyList()));
			}
		}
	}

	@Override
	public void assocEnumerate(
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
		// Always tests that the source instance exists before following the association.
		assocEnumerate(
			iter,
			assocName,
			objectName,
			resultClass,
			role,
			resultRole,
			includeClassOrigin,
			propertyList,
			filterQueryLanguage,
			filterQuery,
			continueOnError,
			isObjectPath,
			true);
	}

	/**
	 * With shouldTestInst false the existence check on objectName is skipped, saving a getInstance
	 * call when the caller already knows the instance is there.
	 */
	public void assocEnumerate(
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
		boolean isObjectPath,
		boolean shouldTestInst)
			throws WBEMException
	{
		try {
			// Stays true when no direction matches, so the caller still gets a finished, empty
			// iterator. It becomes false once a linked enumerate has taken over finishing iter.
			boolean needToCloseIter = true;

			// A null assocName, or one naming another class, yields no results. If objectName's
			// class matches the 1st linked class but that instance does not exist, the 2 to 1
			// branch is not tried. When both linked classes share a name, the 1 to 2 branch wins.
			if ((null != assocName)
				&& (mClassName.equalsIgnoreCase(assocName.getObjectName())))
			{
				/* Check the direction */
				if ((objectName.getObjectName().equalsIgnoreCase(
					mReference1ClassName))
					&& ((null == role)
						|| (role
							.equalsIgnoreCase(mReference1PropertyName)))
					&& (null == resultRole
						|| (resultRole
							.equalsIgnoreCase(mReference2PropertyName))))
				{
					/* 1 to 2 */
					if (!shouldTestInst
						|| (mReference1.instanceExists(objectName)))
					{
						/* Find instruments that match */
						Hashtable<String, Object> ref2SearchProps =
							getReference2SearchProperties(objectName);

						/*
						 * Only object names need to be passed on, we
						 * contain the namespace.
						 */
						CIMObjectPath opReference2 = new CIMObjectPath(
							objectName.getScheme(),
							objectName.getHost(),
							objectName.getPort(),
							objectName.getNamespace(),
							mReference2ClassName,
							null);

						// The caller's propertyList, filter and isObjectPath are passed through
						// unchanged, and no ReferenceInfo is given, in contrast to refEnumerate.
						mReference2.enumerate(
							iter,
							opReference2,
							false,
							includeClassOrigin,
							propertyList,
							filterQueryLanguage,
							filterQuery,
							continueOnError,
							isObjectPath,
							ref2SearchProps,
							null);

						/*
						 * The iterator is finished by reference2's
						 * enumerate(), do not close here.
						 */
						needToCloseIter = false;
					}
				} else if ((objectName.getObjectName().equalsIgnoreCase(
					mReference2ClassName))
					&& ((null == role)
						|| (role
							.equalsIgnoreCase(mReference2PropertyName)))
					&& (null == resultRole
						|| (resultRole
							.equalsIgnoreCase(mReference1PropertyName)))
					&& ((!shouldTestInst) || (mReference2
						.instanceExists(objectName))))
				{
					/* 2 to 1 */
					/* Find instruments that match */
					Hashtable<String, Object> ref1SearchProps =
						getReference1SearchProperties(objectName);

					/*
					 * Only object names need to be passed on, we
					 * contain the namespace.
					 */
					CIMObjectPath opReference1 = new CIMObjectPath(
						objectName.getScheme(),
						objectName.getHost(),
						objectName.getPort(),
						objectName.getNamespace(),
						mReference1ClassName,
						null);

					mReference1.enumerate(
						iter,
						opReference1,
						false,
						includeClassOrigin,
						propertyList,
						filterQueryLanguage,
						filterQuery,
						continueOnError,
						isObjectPath,
						ref1SearchProps,
						null);

					/*
					 * The iterator is finished by reference1's
					 * enumerate(), do not close here.
					 */
					needToCloseIter = false;
				}
			}

			// iter may be null; it is finished here only if no branch handed it on.
			if ((null != iter) && needToCloseIter)
				iter.done();
		} catch (WBEMException we) {
			// The consumer of iter sees the failure through the iterator as well as through the
			// rethrown exception.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			// Rethrown unchanged so its error ID reaches the caller.
			throw we;
		} catch (Throwable th) {
			/* Wrap any exceptions thrown in a WBEMException Object. */
			WBEMException we =
				new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(),
					null,
					th);
			// Any other Throwable, Errors included, becomes CIM_ERR_FAILED with the original kept
			// as cause.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

	/**
	 * Enumerate all the Association objects by linking every instance of the
	 * 1st linked class to the matching instances of the 2nd linked class.
	 * Object paths are generated if isObjectPath is true, otherwise
	 * Instances.
	 */
	@Override
	public void enumerate(
		CustomCloseableIterator<?> iter,
		CIMObjectPath objectName,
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
		// Nested enumeration: N instances of the 1st class lead to N separate enumerations of the
		// 2nd class.
		try {
			/* Loop through all reference1 linked classes. */
			CustomCloseableIterator<CIMObjectPath> iterReference1 =
				new CustomCloseableIterator<CIMObjectPath>();
			CIMObjectPath opReference1 = new CIMObjectPath(
				objectName.getScheme(),
				objectName.getHost(),
				objectName.getPort(),
				objectName.getNamespace(),
				mReference1ClassName,
				null);

			// Only paths of the 1st class are needed to build keys, so isObjectPath is forced
			// true. The caller's propertyList and filter still apply to this side.
			mReference1.enumerate(
				iterReference1,
				opReference1,
				false,
				includeClassOrigin,
				propertyList,
				filterQueryLanguage,
				filterQuery,
				continueOnError,
				true,
				null,
				null);

			// Built once and reused for every 1st-class path in the loop.
			CIMObjectPath opReference2 = new CIMObjectPath(
				objectName.getScheme(),
				objectName.getHost(),
				objectName.getPort(),
				objectName.getNamespace(),
				mReference2ClassName,
				null);

			while (iterReference1.hasNext()) {
				opReference1 = iterReference1.next();
				// Subclasses supply values that narrow the 2nd-class search for this opReference1;
				// the base returns null.
				Hashtable<String, Object> expValues =
					getReference2SearchProperties(opReference1);

				// A fresh iterator is needed for each 1st-class path because each enumerate
				// finishes the one it is given.
				CustomCloseableIterator<CIMObjectPath> iterReference2 =
					new CustomCloseableIterator<CIMObjectPath>();
				// Empty property list and no filter, because only the paths of the 2nd class are
				// used.
				mReference2.enumerate(
					iterReference2,
					opReference2,
					false,
					true,
					new String[0],
					null,
					null,
					continueOnError,
					true,
					expValues,
					null);

				while (iterReference2.hasNext()) {
					// Each branch calls iterReference2.next() exactly once per pass; a change that
					// calls it twice would skip pairs.
					if (isObjectPath)
						iter.add(
							generateObjectPath(
								objectName,
								opReference1,
								iterReference2.next()));
					else {
						/* Build CIMInstance. */
						CIMInstance instAssoc =
							generateInstance(
								objectName,
								localOnly,
								includeClassOrigin,
								propertyList,
								opReference1,
								iterReference2.next());

						// Pairs for which generateInstance returns null are skipped.
						if (null != instAssoc)
							iter.add(
								instAssoc.filterProperties(propertyList));
					}
				}
			}

			// Finished only after every pair has been added.
			if (null != iter) iter.done();
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			/* Wrap any exceptions thrown in a WBEMException Object. */
			WBEMException we =
				new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(),
					null,
					th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

	@Override
	public CIMInstance generateInstance(
		CIMObjectPath objectName,
		boolean localOnly,
		boolean includeClassOrigin,
		String[] propertyList,
		Object... refPaths)
			throws Exception
	{
		// refPaths must be the 1st then the 2nd linked path. Key properties are read back from the
		// generated path so the instance keys equal the path keys.
		CIMObjectPath opAssoc =
			generateObjectPath(objectName, refPaths);

		/* Build properties. */
		CIMProperty<?> key1 = opAssoc.getKey(mReference1PropertyName);
		CIMProperty<?> key2 = opAssoc.getKey(mReference2PropertyName);

		CIMProperty<?>[] addProps = getAdditionalProperties();
		// A null from getAdditionalProperties counts as no extra properties.
		int newPropsLen = (null != addProps) ? addProps.length : 0;
		CIMProperty<?>[] props = new CIMProperty[newPropsLen + 2];
		props[0] = key1;
		props[1] = key2;

		for (int i = 0; i < newPropsLen; i++)
			props[i + 2] = addProps[i];

		/* Build CIMInstance. */
		CIMInstance ci = new CIMInstance(opAssoc, props);

		/* This may require a diff implementation for some classes. */
		return ci.filterProperties(propertyList);
	}

	/**
	 * refPaths must hold two CIMObjectPath values, 1st linked class first; the expected types are
	 * checked before any cast. The schema name is a fixed value here, whereas AddReference copies
	 * it from the caller's path.
	 */
	@Override
	public CIMObjectPath generateObjectPath(
		CIMObjectPath objectPath,
		Object... refPaths)
			throws Exception
	{
		/* Check for the correct args. */
		ProviderLibs.validateVARArgs(
			new Class<?>[] {CIMObjectPath.class, CIMObjectPath.class },
			refPaths,
			mClassName);

		/* Build properties. */
		CIMProperty<?>[] keys = {
			new CIMProperty(
				mReference1PropertyName,
				new CIMDataType(mReference1ClassName),
				(CIMObjectPath) refPaths[0],
				true),
			new CIMProperty(
				mReference2PropertyName,
				new CIMDataType(mReference2ClassName),
				(CIMObjectPath) refPaths[1],
				true) };

		/* Build objectpath. */
		return new CIMObjectPath(
			objectPath.getScheme(),
			objectPath.getHost(),
			objectPath.getPort(),
			objectPath.getNamespace(),
			mClassName,
			keys,
			"http://schemas.example/wbem/wsman/1/vsp");
	}

	/**
	 * Subclasses override to add non-key properties after the two references. Returning null is
	 * also accepted by both callers.
	 */
	public CIMProperty<?>[] getAdditionalProperties() {
		// By default, we do not have any additional properties that need to be put into the instance.
		return new CIMProperty<?>[0];
	}

	@Override
	public CIMInstance getInstance(
		CIMObjectPath opObjectName,
		boolean localOnly,
		boolean includeClassOrigin,
		String[] propertyList)
			throws WBEMException
	{
		try {
			/*
			 * Establish if the instances identified by the input paths are
			 * present.
			 */
			String pnReference1 = mReference1PropertyName;
			// If the path lacks this key, null is passed on to the linked getInstance.
			CIMObjectPath opReference1 =
				(opObjectName.getKey(pnReference1) != null)
					? (CIMObjectPath) opObjectName
						.getKey(pnReference1)
						.getValue()
					: null;
			CIMInstance instReference1 = null;

			// Any WBEMException here, not only not-found, leaves instReference1 null and ends in
			// CIM_ERR_NOT_FOUND.
			try {
				instReference1 =
					mReference1.getInstance(
						opReference1,
						false,
						true,
						new String[0]);
			} catch (WBEMException we) {
				/*
				 * This WBEMException is expected in the case NOT found.
				 * If not found, this is totally valid. If found, we're
				 * done. Fall through and return
				 */
			}

			if (null != instReference1) {
				String pnReference2 = mReference2PropertyName;
				CIMObjectPath opReference2 =
					(opObjectName.getKey(pnReference2) != null)
						? (CIMObjectPath) opObjectName
							.getKey(pnReference2)
							.getValue()
						: null;
				CIMInstance instReference2 = null;

				try {
					instReference2 =
						mReference2.getInstance(
							opReference2,
							false,
							true,
							new String[0]);
				} catch (WBEMException we) {
					/*
					 * This WBEMException is expected in the case NOT
					 * found. If not found, this is totally valid. If
					 * found, we're done. Fall through and return.
					 */
				}

				// The paths returned by the found instances are used rather than the key values
				// from opObjectName, so the result carries the keys of the instances actually
				// found.
				if (null != instReference2) {
					/*
					 * Now that the instances have been found, get the
					 * paths to the instances. This is a slightly
					 * mis-named method, they are paths to the instances
					 * not instances, and the instances are what is
					 * actually contained. Reset the paths since we
					 * don't need the instances, and that's the
					 * terminology used here.
					 */
					opReference1 = instReference1.getObjectPath();
					opReference2 = instReference2.getObjectPath();

					/* Build the additional properties as required. */
					CIMInstance instReturn =
						generateInstance(
							opObjectName,
							localOnly,
							includeClassOrigin,
							propertyList,
							instReference1.getObjectPath(),
							instReference2.getObjectPath());

					/* This may require a diff implementation for some classes. */
					return instReturn.filterProperties(propertyList);
				}

				/* Fall down and throw an exception. */
				mLogger.finest(
					"Unable to find instance: " + opReference2);
			} /* Fall down and throw an exception. */
			else
				mLogger.finest(
					"Unable to find instance: " + opReference1);

		} catch (WBEMException we) {
			// WBEMExceptions keep their error ID; everything else is wrapped as CIM_ERR_FAILED.
			throw we;
		} catch (Throwable th) {
			/* Wrap any exceptions thrown in a WBEMException Object. */
			throw new WBEMException(
				WBEMException.CIM_ERR_FAILED,
				th.toString(),
				null,
				th);
		}

		// Reached only when either referenced instance could not be found.
		throw new WBEMException(
			WBEMException.CIM_ERR_NOT_FOUND,
			opObjectName.toString());
	}

	public String getReference1ClassName()
	{
		return mReference1ClassName;
	}

	public BaseInstrumentation getReference1Instrumentation()
	{
		return mReference1;
	}

	public String getReference1PropertyName()
	{
		return mReference1PropertyName;
	}

	/**
	 * Get the additional properties that should be added to 1st instance
	 * before doing a search for all instances that reference 2nd class and
	 * the 1st instnace.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
		CIMObjectPath opRef2)
	{
		// The base adds no search values; subclasses override to narrow the search of the 1st
		// class.
		return null;
	}

	public String getReference2ClassName()
	{
		return mReference2ClassName;
	}

	public BaseInstrumentation getReference2Instrumentation()
	{
		return mReference2;
	}

	public String getReference2PropertyName()
	{
		return mReference2PropertyName;
	}

	/**
	 * Get the additional properties that should be added to 2nd instance
	 * before doing a search for all instances that reference 1st class and
	 * the 2nd instance
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
		CIMObjectPath opRef1)
	{
		return null;
	}

	/**
	 * Enumerate Instances that reference the passed in instance.
	 * 
	 * @throws WBEMException
	 */
	@Override
	public void refEnumerate(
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
		// Unlike assocEnumerate, the source instance is always checked for existence and there is
		// no resultRole.
		try {
			boolean needToCloseIter = true;

			if ((null != assocName)
				&& (mClassName.equalsIgnoreCase(assocName.getObjectName())))
			{
				/* Check the direction */
				if ((objectName.getObjectName().equalsIgnoreCase(
					mReference1ClassName))
					&& ((null == role)
						|| (role
							.equalsIgnoreCase(mReference1PropertyName))))
				{
					/* 1 to 2 */
					/* Find instruments that match */
					if (mReference1.instanceExists(objectName)) {
						Hashtable<String, Object> ref2SearchProps =
							getReference2SearchProperties(objectName);

						/*
						 * Only object names need to be passed on, we
						 * contain the namespace.
						 */
						CIMObjectPath opReference2 = new CIMObjectPath(
							objectName.getScheme(),
							objectName.getHost(),
							objectName.getPort(),
							objectName.getNamespace(),
							mReference2ClassName,
							null);

						// A copy of objectName with its keys and schema name. The passed-in object
						// fills side 1 of the ReferenceInfo and side 2 is left null.
						CIMObjectPath opObjectName = new CIMObjectPath(
							objectName.getScheme(),
							objectName.getHost(),
							objectName.getPort(),
							objectName.getNamespace(),
							objectName.getObjectName(),
							objectName.getKeys(),
							objectName.getXmlSchemaName());

						ReferenceInfo refInfo = new ReferenceInfo(
							opObjectName,
							null,
							mReference1PropertyName,
							mReference2PropertyName,
							false,
							includeClassOrigin,
							propertyList,
							isObjectPath,
							this);

						// Only paths are requested from the linked class. The caller's
						// propertyList and isObjectPath travel inside refInfo instead.
						mReference2.enumerate(
							iter,
							opReference2,
							false,
							true,
							new String[] {},
							null,
							null,
							continueOnError,
							true,
							ref2SearchProps,
							refInfo);

						/*
						 * The iterator is finished by reference2's
						 * enumerate(), do not close here.
						 */
						needToCloseIter = false;
					}
				} else if ((objectName.getObjectName().equalsIgnoreCase(
					mReference2ClassName))
					&& ((null == role)
						|| (role
							.equalsIgnoreCase(mReference2PropertyName)))
					&& (mReference2.instanceExists(objectName)))
				{
					/* 2 to 1 */
					/* Find instruments that match */
					Hashtable<String, Object> ref2SearchProps =
						getReference1SearchProperties(objectName);

					/*
					 * Only object names need to be passed on, we
					 * contain the namespace.
					 */
					CIMObjectPath opReference2 = new CIMObjectPath(
						objectName.getScheme(),
						objectName.getHost(),
						objectName.getPort(),
						objectName.getNamespace(),
						mReference1ClassName,
						null);

					CIMObjectPath opPassedIn = new CIMObjectPath(
						objectName.getScheme(),
						objectName.getHost(),
						objectName.getPort(),
						objectName.getNamespace(),
						objectName.getObjectName(),
						objectName.getKeys(),
						objectName.getXmlSchemaName());

					// In this direction the passed-in object fills side 2 and side 1 is left null.
					ReferenceInfo refInfo = new ReferenceInfo(
						null,
						opPassedIn,
						mReference1PropertyName,
						mReference2PropertyName,
						false,
						includeClassOrigin,
						propertyList,
						isObjectPath,
						this);

					mReference1.enumerate(
						iter,
						opReference2,
						false,
						true,
						new String[] {},
						null,
						null,
						continueOnError,
						true,
						ref2SearchProps,
						refInfo);

					/*
					 * The iterator is finished by reference1's
					 * enumerate(), do not close here.
					 */
					needToCloseIter = false;
				}
			}

			if ((null != iter) && needToCloseIter)
				iter.done();
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			/* Wrap any exceptions thrown in a WBEMException Object. */
			WBEMException we =
				new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(),
					null,
					th);
			// Only this branch logs; WBEMExceptions are rethrown without logging.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}
}
