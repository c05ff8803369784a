package com.elbelio.smi.instrumentation;

import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * This is the base class that provides support for Instrumentation objects.
 */
public abstract class BaseInstrumentation
implements InstrumentationInterface
{
	/**
	 * Establish if we are listening for addition of instances of this
	 * object.
	 */
	private boolean mListen4InstAdd;
	/**
	 * Establish if we are listening for Modification of instances of this
	 * object. By default, this is false.
	 */
	private boolean mListen4InstMod = false;
	/**
	 * Establish if we are listening for Deletion of instances of this
	 * object. By default, this is false.
	 */
	private boolean mListen4InstDel = false;

	/**
	 * The ProviderHandle shared by all Instrumentation objects.
	 */
	protected static ProviderHandle mHandle;

	/**
	 * The logger.
	 */
	protected static final Logger mLogger =
		Logger.getLogger("com.elbelio.smis.logger.provider");

	/**
	 * Look up the instrumentation registered in the InstrumentationRegistry
	 * for a class name.
	 * 
	 * @param classname
	 *            the class name.
	 * 
	 * @return the instrumentation matching that class name, if found.
	 */
	public static BaseInstrumentation getInstrumentationInstance(String classname)
	{
		return InstrumentationRegistry.getInstance(classname);
	}

	/**
	 * Protected constructor to build the base class.
	 */
	protected BaseInstrumentation() {
		// Starts false, like the other two listen flags.
		this.mListen4InstAdd = false;
	}

	/**
	 * Method for instances that allow deletion. The base class does not
	 * support Delete Instances.<br>
	 * 
	 * @param op
	 *            the reference to the object to delete.
	 * 
	 * @throws WBEMException
	 *             indicates failure.
	 */
	@Override
	public void deleteInstance(CIMObjectPath op)
	throws WBEMException
	{
		// Subclasses that allow deletion must override; the base always reports
		// CIM_ERR_NOT_SUPPORTED.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	/**
	 * Initialize the instrumentation object with the ProviderHandle.
	 * 
	 * @param handle
	 *            the ProviderHandle.
	 * 
	 * @throws WBEMException
	 *             indicates failure if unable to initialize the
	 *             Instrumentation object.
	 */
	public void initialize(ProviderHandle handle)
	throws WBEMException
	{
		// The handle is static, so every instrumentation shares one handle and the last call to
		// initialize wins.
		BaseInstrumentation.mHandle = handle;
	}

	/**
	 * Check the existence of an object. Note: this method depends on
	 * getInstance to tell you if the instance is valid. If not valid, this
	 * could be a heavy weight method.
	 * 
	 * @param op
	 *            the reference to the object to check.
	 * 
	 * @see #getInstance(CIMObjectPath, boolean, boolean, String[])
	 * 
	 * @throws WBEMException
	 *             indicates failure other than the object not being found.
	 */
	@Override
	public boolean instanceExists(CIMObjectPath op)
	throws WBEMException
	{
		boolean ret = false;

		try {
			// No class origin and an empty property list keep the lookup light; the returned
			// instance is discarded.
			getInstance(op, false, false, new String[0]);
			ret = true;
		} catch (WBEMException we) {
			// Only CIM_ERR_NOT_FOUND maps to false; any other failure reaches the caller.
			if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) throw we;
		}

		return ret;
	}

	/**
	 * Establish if we are listening for addition of instances of this object.
	 */
	protected boolean isListen4InstAdd()
	{
		return mListen4InstAdd;
	}

	/**
	 * Establish if we are listening for Deletion of instances of this object.
	 */
	protected boolean isListen4InstDel()
	{
		return mListen4InstDel;
	}

	/**
	 * Establish if we are listening for Modification of instances of this
	 * object.
	 */
	protected boolean isListen4InstMod()
	{
		return mListen4InstMod;
	}

	/**
	 * Establish if we are listening for Addition, Modification or Deletion of
	 * instances of this object.
	 */
	protected boolean isListening()
	{
		boolean ret = false;

		// True if any one of the three flags is set.
		if ((mListen4InstAdd) || (mListen4InstDel) || (mListen4InstMod))
			ret = true;

		return ret;
	}

	/**
	 * Method for instances that allow modification of instances. The base
	 * class does not support Modify Instances.<br>
	 * 
	 * @param ci
	 *            the instance to modify.
	 * @param propertyList
	 *            the array of properties to modify.
	 * 
	 * @throws WBEMException
	 *             should contain information indicating failure reason.
	 */
	@Override
	public void modifyInstance(CIMInstance ci, String[] propertyList)
	throws WBEMException
	{
		// Subclasses that allow modification must override; the base always reports
		// CIM_ERR_NOT_SUPPORTED.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	/**
	 * Start or stop listening for indications matching a query. The base
	 * class does nothing.<br>
	 * 
	 * @param query
	 *            the query to establish that this query is in use.
	 * @param startListening
	 *            true - start listening, false - stop listening
	 */
	public void processIndicationFilter(String query, boolean startListening)
	{
	}

	/**
	 * Establish if we are listening for addition of instances of this object.
	 * 
	 * @param mListen4InstAdd
	 *            the mListen4InstAdd to set
	 */
	protected void setListen4InstAdd(boolean mListen4InstAdd)
	{
		this.mListen4InstAdd = mListen4InstAdd;
	}

	/**
	 * Establish if we are listening for Deletion of instances of this object.
	 * 
	 * @param mListen4InstDel
	 *            the mListen4InstDel to set
	 */
	protected void setListen4InstDel(boolean mListen4InstDel)
	{
		this.mListen4InstDel = mListen4InstDel;
	}

	/**
	 * Establish if we are listening for Modification of instances of this
	 * object. By default, this is false.
	 * 
	 * @param mListen4InstMod
	 *            the mListen4InstMod to set
	 */
	protected void setListen4InstMod(boolean mListen4InstMod)
	{
		this.mListen4InstMod = mListen4InstMod;
	}

	/**
	 * For filters that share the modification flag: records whether the query is active and
	 * keeps listening for modifications while any of them is.
	 * 
	 * @param activeFilters
	 *            the sharing filters' queries now active, in upper case, kept by the caller
	 * @param query
	 *            the query that starts or stops
	 * @param startListening
	 *            true - start listening, false - stop listening
	 */
	protected void setListen4InstModWhileAnyActive(Set<String> activeFilters, String query, boolean startListening)
	{
		String key = query.toUpperCase(Locale.ENGLISH);
		if (startListening) {
			activeFilters.add(key);
		} else {
			activeFilters.remove(key);
		}
		setListen4InstMod(!activeFilters.isEmpty());
	}
}
