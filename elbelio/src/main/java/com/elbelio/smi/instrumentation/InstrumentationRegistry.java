package com.elbelio.smi.instrumentation;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the one instrumentation object of each instrumentation class, created on first lookup by
 * its full class name. It lives in this package because most instrumentation constructors are
 * protected.
 */
final class InstrumentationRegistry
{
	/**
	 * The logger.
	 */
	private static final Logger mLogger =
		Logger.getLogger("com.elbelio.smis.logger.provider");

	/**
	 * The instrumentation objects created so far, by full class name.
	 */
	private static final HashMap<String, BaseInstrumentation> mInstances =
		new HashMap<String, BaseInstrumentation>();

	/**
	 * The class names whose constructor is running. An association constructor looks up its two
	 * ends while being created, so a lookup can come back here before the first one returns.
	 */
	private static final HashSet<String> mInCreation = new HashSet<String>();

	private InstrumentationRegistry()
	{
	}

	/**
	 * Look up the instrumentation for a class name, creating it on first use.
	 * 
	 * @param fullClassName
	 *            the full class name of the instrumentation.
	 * 
	 * @return the instrumentation, or null if the class cannot be found or created, or if it is
	 *         looked up again by its own constructor.
	 */
	static synchronized BaseInstrumentation getInstance(String fullClassName)
	{
		BaseInstrumentation ret = mInstances.get(fullClassName);
		if (null != ret) {
			return ret;
		}
		if (!mInCreation.add(fullClassName)) {
			mLogger.severe("Instrumentation " + fullClassName + " is looked up while it is being created");
			return null;
		}
		try {
			Class<? extends BaseInstrumentation> clz =
				Class.forName(fullClassName).asSubclass(BaseInstrumentation.class);
			Constructor<? extends BaseInstrumentation> ctor = clz.getDeclaredConstructor();
			ctor.setAccessible(true);
			ret = ctor.newInstance();
			mInstances.put(fullClassName, ret);
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Unable to create the instrumentation " + fullClassName, t);
			ret = null;
		} finally {
			mInCreation.remove(fullClassName);
		}
		return ret;
	}
}
