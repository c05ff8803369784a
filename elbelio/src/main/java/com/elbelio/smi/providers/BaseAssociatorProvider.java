package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;

import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.PullAssociatorProvider;

/**
 * Base provider for java pull CIM Associator 
 */
public abstract class BaseAssociatorProvider extends BaseProvider implements PullAssociatorProvider {

    /**
     * Subclasses must install a BaseAssocInstrumentation, because getInstrumentation casts to that
     * type.
     */
    protected BaseAssociatorProvider() {}
    
    /**
     * 
     * @param iter returned instances
     * @param assocName classname of the desired association. If null, then any association class would meet the requirements
     * @param objectName object to enumerate the associations for
     * @param resultClass if specified as classname, then only instances of this class are returned as component
     * @param role if specified related to propery role
     * @param resultRole if specified related to propery name
     * @param includeClassOrigin if true, then class origin is returned as part of properties for result
     * @param propertyList property list to be filled in the result
     * @param filterQueryLanguage 
     * @param filterQuery
     * @param continueOnError 
     * @param isObjectPath flag indicating if results are to be values or object paths
     * <p>Description: This function provides the base for doing all <link>java.cim.CIMInstance</link> associator access 
     * From the instance given by the objectPath object the function invoke the instrumetation enumerate function for the instance.
     * The returned results are returned as a pull to client in the given <link>com.elbelio.smi.common.CustomCloseableIterator</link> 
     *  
     * @throws WBEMException any exception returned  
     */
    protected abstract void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, 
            CIMObjectPath objectName, String resultClass, String role,
            String resultRole, boolean includeClassOrigin, String[] propertyList, 
            String filterQueryLanguage, String filterQuery, boolean continueOnError, 
            boolean isObjectPath) throws WBEMException;

    /**
     * 
     * @param assocName 
     * @param objectName
     * @param resultClass
     * @param role
     * @param resultRole
     * @param propertyList
     * @param filterQueryLanguage
     * @param filterQuery
     * @param continueOnError
     * @return <link>CIMInstances</link> iterator back to client
     *  
     * @throws WBEMException any exception returned  
     */    
    public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName,
            CIMObjectPath objectName, String resultClass, String role, 
            String resultRole, String[] propertyList, String filterQueryLanguage, 
            String filterQuery, boolean continueOnError) throws WBEMException {
        // Authorization is checked on the calling thread before any worker is started, so a
        // failure here is thrown directly instead of being stored on an iterator.
        authorizeGet();
        mLogger.info("associators (pull): " + objectName);
        // The pull form always asks for full instances (isObjectPath false) without class origin.
        // The cast is unchecked and relies on assocEnumerate filling iter with CIMInstance values
        // only.
        return (CloseableIterator<CIMInstance>)threadedAssocEnumerate(assocName, objectName, resultClass, role, 
                resultRole, false, propertyList, filterQueryLanguage, filterQuery, 
                continueOnError, false);
    }

    /**
     * 
     * @return base instrumentation on this provider  
     * 
     * @throws WBEMException any exception returned  
     */    
    @Override
    protected BaseAssocInstrumentation getInstrumentation() throws WBEMException {
        // The cast throws ClassCastException if the installed instrumentation is not a
        // BaseAssocInstrumentation.
        return (BaseAssocInstrumentation) super.getInstrumentation();
    }

    /**
     * 
     * @param iter returned instances
     * @param assocName 
     * @param objectName
     * @param role
     * @param includeClassOrigin
     * @param propertyList
     * @param filterQueryLanguage
     * @param filterQuery
     * @param continueOnError
     * @param isObjectPath flag indicating if results are to be values or object paths
     *  
     * @throws WBEMException any exception returned  
     */    
    protected abstract void refEnumerate(
            CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String role, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException;
    
    /**
     * 
     * @param assocName 
     * @param objectName
     * @param role
     * @param propertyList
     * @param filterQueryLanguage
     * @param filterQuery
     * @param continueOnError
     * @return <link>CIMInstances</link> iterator back to client
     *  
     * @throws WBEMException any exception returned  
     */    
    public CloseableIterator<CIMInstance> references(CIMObjectPath assocName,
            CIMObjectPath objectName, String role, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) 
            throws WBEMException {
        authorizeGet();
        mLogger.info("references (pull): " + objectName);
        // Returns at once. The references are produced on a worker thread while the client pulls
        // them from the returned iterator.
        return (CloseableIterator<CIMInstance>) threadedRefEnumerate(assocName, objectName, 
                role, false, propertyList, filterQueryLanguage, filterQuery, 
                continueOnError, false);
    }

    /**
     * sets the instrumentation for this class
     * @param mInstrumentation the instrumenation implementation to set
     */
    protected void setInstrumentation(BaseAssocInstrumentation mInstrumentation) {
        // Accepting only BaseAssocInstrumentation here keeps the cast in getInstrumentation from
        // failing for instrumentation set through this method.
        super.setInstrumentation(mInstrumentation);
    }

    /**
     * 
     * @param assocName
     * @param objectName
     * @param resultClass
     * @param role
     * @param resultRole
     * @param includeClassOrigin
     * @param propertyList
     * @param filterQueryLanguage
     * @param filterQuery
     * @param continueOnError
     * @param isObjectPath flag indicating if results are to be values or object paths
     * @return a cosable iterator 
     * @throws WBEMException any exception returned  
     */
    protected CloseableIterator<?> threadedAssocEnumerate(final CIMObjectPath assocName, 
            final CIMObjectPath objectName, final String resultClass, final String role, 
            final String resultRole, final boolean includeClassOrigin, 
            final String[] propertyList, final String filterQueryLanguage, 
            final String filterQuery, final boolean continueOnError, 
            final boolean isObjectPaths) throws WBEMException {
        // Shared by the worker thread, which fills it, and the client, which reads it. It is
        // returned before the enumeration has finished.
        final CustomCloseableIterator<?> iter = new CustomCloseableIterator();
        
        Runnable enumerateThread = new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from here on reaches the client only through iter. Nothing
                    // thrown inside run escapes to the caller of this method.
                    assocEnumerate(iter, assocName, objectName, resultClass, 
                            role, resultRole, includeClassOrigin, propertyList, 
                            filterQueryLanguage, filterQuery, continueOnError, 
                            isObjectPaths);
                } catch (WBEMException we) {
                    // Only the first recorded exception is kept. If one is already set, this one
                    // is dropped and iter is not closed again here.
                    if (iter.getWBEMException() == null ) {
                        // The exception is set before close, so it is already recorded when the
                        // iterator is closed.
                        iter.setException(we);
                        iter.close();
                    }
                } catch (Throwable e) {
                    WBEMException we;
                    // Non-WBEM failures are reduced to their innermost cause. For example, a
                    // RuntimeException caused by an IOException caused by a WBEMException passes
                    // that WBEMException on unchanged.
                    Throwable t = e;
                    /*
                     * Unwrap any exception caused by other exceptions. To keep the
                     * last one ...
                     * Filter as well at the same time to only pass WBEM exceptions ...
                     */
                    while (null != (t.getCause()) ) {
                        t = t.getCause();
                    }
                    if (WBEMException.class.isInstance(t)) {
                        we =  (WBEMException) t;
                    } else {
                        // Any other root cause becomes CIM_ERR_FAILED, with the original kept as
                        // the cause.
                        we = new WBEMException(WBEMException.CIM_ERR_FAILED, 
                            "Exception " + t, null, t);
                    }
                    if (null != iter) {
                        iter.setException(we);
                        iter.close();
                    }
                    // Only this branch logs. A WBEMException thrown directly by assocEnumerate is
                    // passed to the client without a log entry.
                    mLogger.log(Level.SEVERE, "Exception in threaded enumerate", t);
                }
            }};

        if ( null != enumerateThread ) {
            // The enumeration runs asynchronously on exec, so this method returns before any
            // result exists.
            exec.execute(enumerateThread);
        }
        
        // The caller receives the iterator immediately and is responsible for closing it.
        return iter;
    }

    /**
     * 
     * @param assocName
     * @param objectName
     * @param role
     * @param includeClassOrigin
     * @param propertyList
     * @param filterQueryLanguage
     * @param filterQuery
     * @param continueOnError
     * @param isObjectPath flag indicating if results are to be values or object paths
     * @return a cosable iterator 
     * @throws WBEMException any exception returned  
     */
    protected CloseableIterator<?> threadedRefEnumerate(
            final CIMObjectPath assocName, final CIMObjectPath objectName, 
            final String role, final boolean includeClassOrigin, 
            final String[] propertyList, final String filterQueryLanguage, final String filterQuery, 
            final boolean continueOnError, final boolean isObjectPaths) throws WBEMException {
        // Filled by the worker thread and read by the client at the same time. It is returned
        // before refEnumerate completes.
        final CustomCloseableIterator<?> iter = new CustomCloseableIterator();

        Runnable enumerateThread = new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures from here on are delivered through iter, not thrown to the caller
                    // of threadedRefEnumerate.
                    refEnumerate(iter, assocName, objectName, role, includeClassOrigin, 
                            propertyList, filterQueryLanguage, filterQuery, 
                            continueOnError, isObjectPaths);
                } catch (WBEMException we) {
                    // The first exception recorded wins. A later WBEMException is ignored if one
                    // is already set.
                    if (iter.getWBEMException() == null ) {
                        iter.setException(we);
                        iter.close();
                    }
                } catch (Throwable e) {
                    WBEMException we;
                    // The cause chain is followed to its end, so a wrapped WBEMException is passed
                    // on with its own error code.
                    Throwable t = e;
                    /*
                     * Unwrap any exception caused by other exceptions. To keep the
                     * last one ...
                     * Filter as well at the same time to only pass WBEM exceptions ...
                     */
                    while (null != (t.getCause()) ) {
                        t = t.getCause();
                    }
                    if (WBEMException.class.isInstance(t)) {
                        we =  (WBEMException) t;
                    } else {
                        // A non-WBEM root cause is reported as CIM_ERR_FAILED, with the root kept
                        // as the cause.
                        we = new WBEMException(WBEMException.CIM_ERR_FAILED, 
                            "Exception " + t, null, t);
                    }
                    if (null != iter) {
                        iter.setException(we);
                        iter.close();
                    }
                    mLogger.log(Level.SEVERE, "Exception in threaded enumerate", t);
                }
            }};

        if ( null != enumerateThread ) {
            // Runs on exec, so results start arriving only after this method has returned the
            // iterator.
            exec.execute(enumerateThread);
        }

        return iter;
    }
}
