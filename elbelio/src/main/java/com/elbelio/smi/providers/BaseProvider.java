package com.elbelio.smi.providers;

import com.elbelio.jserver.soma.HitachiAuthService;
import com.elbelio.jserver.soma.SMISSecurityLib;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHandler;
import com.elbelio.smi.common.IndicationManager;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.MethodProvider;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullInstanceProvider;

public abstract class BaseProvider implements PullInstanceProvider, IndicationProvider, MethodProvider, IndicationHandler
{
    private BaseInstrumentation mInstrumentation;
    private static int DEFAULT_NUM_THREADS = 10;
    private static int NUM_THREADS;
    private static String QUERY = "Query";
    protected static ProviderHandle mHandle;
    protected static Logger mLogger = Logger
            .getLogger("com.elbelio.smis.logger.provider");
    protected static Executor exec = null;
    protected IndicationManager mIndicationManager;

    /*
     * Creates the shared enumeration thread pool once and sets up
     * indication handling for this provider
     */
    public BaseProvider()
    {
    	if (exec == null)
    	{
    		synchronized(BaseProvider.class)
    		{ 
    			if (exec == null) {
    			  try
    			  {
    				NUM_THREADS = Integer.parseInt(ProviderProperties.getProviderProperties()
                        .getProperty("Threads", Integer.toString(DEFAULT_NUM_THREADS)));
    			  }
    			  catch (Exception e)
    			  { 
    				NUM_THREADS = DEFAULT_NUM_THREADS;
    			  }
    			  exec = Executors.newFixedThreadPool(NUM_THREADS);
    			}
    		}
    	}
    	mIndicationManager = new IndicationManager(this); 
    }

    public void activateFilter(CIMInstance filter,
            CIMInstance listenerDestination, CIMInstance subscription)
    		throws WBEMException
    {
        mLogger.info("activatefilter: " + filter.getObjectPath());
        String query = (String) filter.getPropertyValue(QUERY);
        int numActivations = mIndicationManager.activate(query);
        if (1 == numActivations)
        {
        	getInstrumentation().processIndicationFilter(query,true);
        }
    }

    private void authorize(boolean isSet) throws WBEMException
    {
    	// perform the security check
    	String userName = HitachiAuthService.getUserName();
    	if(null != userName)
    	{
    		if (isSet)
    		{
    			SMISSecurityLib.authorizeWrite(userName);
    		}
    		else
    		{
    			SMISSecurityLib.authorizeRead(userName);
    		}
    	}
    }

    public void authorizeFilter(CIMInstance filter,
    		CIMInstance listenerDestination, CIMInstance subscription)
    				throws WBEMException
    {
    	authorizeFilter(filter,  listenerDestination,  subscription, null, null, null);
    }

    protected void authorizeFilter(CIMInstance filter,
                                   CIMInstance listener,
                                   CIMInstance subscription, String[] subFilters,
                                   CIMObjectPath[] classPath, String[] eventType)
    		throws WBEMException
    {
        mLogger.info("authorizeFilter: " + filter.getObjectPath());
        mIndicationManager.authorize((String) filter.getPropertyValue(QUERY));
    }

    protected void authorizeGet() throws WBEMException
    {
    	authorize(false);
    }

    protected void authorizeSet() throws WBEMException
    {
       	authorize(true);
    }

    public void close() throws WBEMException
    {
    	if (null != mInstrumentation)
    	{
    		mLogger.info("close() " + mInstrumentation.getClass().getName());
    	}
    }

    public CIMObjectPath createInstance(CIMInstance ci) throws WBEMException
    {
    	authorizeSet();
        mLogger.info("createInstance: " + ci.getObjectPath());
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    public void deActivateFilter(CIMInstance filter,
                                 CIMInstance listenerDestination,
                                 CIMInstance subscription)
    		throws WBEMException
    {
        mLogger.info("deactivateFilter: " + filter.getObjectPath());
        String query = (String) filter.getPropertyValue(QUERY);
		int numActivations = mIndicationManager.deactivate(query);
		if (0 == numActivations)
		{
			getInstrumentation().processIndicationFilter(query,false);
		}
    }

    public void deleteInstance(CIMObjectPath op) throws WBEMException
    {
    	authorizeSet();
        mLogger.info("deleteInstance: " + op);
        getInstrumentation().deleteInstance(op);
    }

    /*
     * This is a generic enumeration method. It will use the instrumentation
     * layer to obtain data and then put that data into the CustomCloseableIterator
     * passed in
     *
     * @param pIter The iterator to place results into
     * @param pOp The objectpath to enumerate
     * @param pL Local Only parameter
     * @param pIC Include classorigin parameter
     * @param pPropList The properties to include
     * @param pFilterQueryLanguage The query language
     * @param pFilterQuery The query
     * @param pContinueOnError Do not stop returning instances if there's an error
     * @param pIsObjectPathList Is a list of object paths
     * @exception WBEMException
     */
    protected abstract void enumerate(CustomCloseableIterator<?> pIter,
                                      CIMObjectPath pOp,
                                      boolean pL, boolean pIC,
                                      String[] pPropList,
                                      String pFilterQueryLanguage,
                                      String pFilterQuery,
                                      boolean pContinueOnError,
                                      boolean pIsObjectPathList)
    		throws WBEMException;

    /*
     * Enumerate all instances of the op
     * @param pOP The objectpath to enumerate
     * @param propertyList The properties to include
     * @param filterQuery The query
     * @param filterQueryLanguage The query language
     *
     * (non-Javadoc)
     * @see javax.wbem.provider.PullInstanceProvider#enumerateInstances(javax.cim.CIMObjectPath, java.lang.String[], java.lang.String, java.lang.String, boolean)
     */
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pOp,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError) throws WBEMException
    {
    	authorizeGet();
    	mLogger.info("enumerateInstances (pull): " + pOp + "Parameters:" +
    			" filterQueryLanguage " + filterQueryLanguage +
    			", filterQuery " + filterQuery +
                ", propertyList" + propertyList);
        CloseableIterator<CIMInstance> retVal =
            ((CloseableIterator<CIMInstance>) threadedEnumerate(pOp, false, true,
        			propertyList, filterQueryLanguage, filterQuery, continueOnError, false));
        mLogger.info("enumerateInstances (pull) completed: " + pOp);
        return retVal;
    }

    /*
     * Not implemented
     * @see javax.wbem.provider.PullInstanceProvider#execQuery(javax.cim.CIMObjectPath, java.lang.String, java.lang.String)
     */
    public CloseableIterator<CIMInstance> execQuery(CIMObjectPath op,
            String query, String ql) throws WBEMException
    {
        authorizeGet();
        mLogger.info("execQuery() not supported");
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    /*
     * Returns the instance for the given path
     *
     * @param pL LocalOnly
     * @param pIC IncludeClassOrigin
     *
     * (non-Javadoc)
     * @see javax.wbem.provider.PullInstanceProvider#getInstance(javax.cim.CIMObjectPath, java.lang.String[])
     */
    protected abstract CIMInstance getInstance(CIMObjectPath pOp, boolean pL, boolean pIC, String[] pPropList)
    		throws WBEMException;

    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
    		throws WBEMException
    {
    	return (getInstance(op, false, false, propertyList));
    }

    protected BaseInstrumentation getInstrumentation() throws WBEMException
    {
    	return (mInstrumentation);
    }

    /*
     * Default behavior for supported indications is handled here unless overriden
     * by a subclass
     *
     */
    public String[] getSupportedIndications()
    {
        return (null);
    }

    public void initialize(ProviderHandle handle) throws WBEMException
    {
        mHandle = handle;
        if (null != mInstrumentation)
        {
        	getInstrumentation().initialize(handle);
        }
    }

    /*
     * Method is not implemented
     *
     * (non-Javadoc)
     * @see javax.wbem.provider.MethodProvider#invokeMethod(javax.cim.CIMObjectPath, java.lang.String, javax.cim.CIMArgument[], javax.cim.CIMArgument[])
     */
    public Object invokeMethod(CIMObjectPath target, String methodName,
            CIMArgument<?>[] inputArguments, CIMArgument<?>[] outputArguments)
    		throws WBEMException
    {
        throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, methodName
                + " is not unknown.");
    }

    public void modifyInstance(CIMInstance ci, String[] p) throws WBEMException
    {
    	authorizeSet();
        mLogger.info("modifyInstance: " + ci.getObjectPath());
        getInstrumentation().modifyInstance(ci, p);
    }

    /**
     * @param pInstrumentation
     */
    protected void setInstrumentation(BaseInstrumentation pInstrumentation)
    {
    	mInstrumentation = pInstrumentation;
    }

     /** Use an Executor Thread to Perform Enumeration
     *
     * @return CustomCloseableIterator<?> a CloseableIterator that is being filled in
     *                                    by the executable.
     *
     * @param op The ObjectPath to enumerate
     * @param localOnly Local only property parameter
     * @param includeClassOrigin Include Classorigin property parameter
     * @param propertyList Properties to include in instance
     * @param filterQueryLanguage Query Languange
     * @param filterQuery Query to use
     * @param continueOnError Do not stop the return of elements in the enumeration
     * @param isObjectPath Create Objectpaths only
     * @exception WBEMException
     *
     * Note: This means that these values can be found in the returning Iterator.
     *
     */
    protected CloseableIterator<?> threadedEnumerate (final CIMObjectPath op,
            final boolean localOnly, final boolean includeClassOrigin,
            final String[] propertyList, final String filterQueryLanguage,
            final String filterQuery, final boolean continueOnError, final boolean isObjectPaths)
    		throws WBEMException
    {
        final CustomCloseableIterator<?> iter = new CustomCloseableIterator();
        Runnable enumerateThread = new Runnable ()
        {
        	public void run ()
            {
        		try
        		{
        			enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
        					filterQueryLanguage, filterQuery, continueOnError, isObjectPaths);
        		} catch (WBEMException we)
        		{
        			if (iter.getWBEMException() == null)
        			{
        				iter.setException(we);
        				iter.close();
        			}
        		}
            	catch (Throwable e)
            	{
            		// report the root cause
            		Throwable t = e;
            		while (null != t.getCause())
            		{
            			t = t.getCause();
            		}
            		WBEMException we;
            		if (WBEMException.class.isInstance(t))
            		{
            			we = (WBEMException) t;
            		}
            		else
            		{
            			we = new WBEMException(WBEMException.CIM_ERR_FAILED,"Exception " + t, null, t);
            		}
            		if (null != iter)
            		{
            			iter.setException(we);
            			iter.close();
            		}
            		mLogger.log(Level.SEVERE, "Exception in threaded enumerate", t);
            	}
            }
        };
        if (null != enumerateThread)
        {
        	exec.execute(enumerateThread);
        }
        return (iter);
    }
}
