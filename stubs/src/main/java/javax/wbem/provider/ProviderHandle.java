/*
 * This project's replacement of the JSR 48 API (javax.wbem.provider): only the members the project calls.
 */
package javax.wbem.provider;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

/**
 * The host's services to a provider: CIM operations on the host's namespaces and delivery of
 * indications.
 */
public interface ProviderHandle {

    /**
     * Delivers an indication to its subscribers.
     *
     * @param pIndication the indication
     * @param pSubscriptions the subscriptions to deliver to; null for all that match
     */
    void deliverEvent(CIMInstance pIndication, CIMInstance[] pSubscriptions) throws WBEMException;

    /**
     * @param pPath the class to enumerate
     * @param pPropertyList the properties to return; null for all
     * @return all instances
     */
    CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList)
        throws WBEMException;

    /**
     * Opens a pulled enumeration and returns its first batch.
     *
     * @param pPath the class to enumerate
     * @param pPropertyList the properties to return; null for all
     * @param pFilterQueryLanguage the filter query language, may be null
     * @param pFilterQuery the filter query, may be null
     * @param pOperationTimeout how long the context lives between pulls
     * @param pContinueOnError true to go on after an error
     * @param pMaxObjectCount the largest batch
     * @return the first batch
     */
    EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList,
        String pFilterQueryLanguage, String pFilterQuery, UnsignedInteger32 pOperationTimeout,
        boolean pContinueOnError, UnsignedInteger32 pMaxObjectCount) throws WBEMException;

    /**
     * Pulls the next batch of instances, with their paths.
     *
     * @param pPath the class being enumerated
     * @param pContext the context of the previous batch
     * @param pMaxObjectCount the largest batch
     * @return the next batch
     */
    EnumerateResponse<CIMInstance> getInstancesWithPath(CIMObjectPath pPath, String pContext,
        UnsignedInteger32 pMaxObjectCount) throws WBEMException;

    /**
     * Pulls the next batch of instances.
     *
     * @param pPath the class being enumerated
     * @param pContext the context of the previous batch
     * @param pMaxObjectCount the largest batch
     * @return the next batch
     */
    EnumerateResponse<CIMInstance> getInstances(CIMObjectPath pPath, String pContext,
        UnsignedInteger32 pMaxObjectCount) throws WBEMException;

    /**
     * Ends a pulled enumeration before its end.
     *
     * @param pPath the class being enumerated
     * @param pContext the context of the last batch
     */
    void closeEnumeration(CIMObjectPath pPath, String pContext) throws WBEMException;

    /**
     * @param pPath the instance path
     * @param pPropertyList the properties to return; null for all
     * @return the instance
     */
    CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList) throws WBEMException;

    /**
     * Invokes an extrinsic method.
     *
     * @param pPath the instance or class
     * @param pMethodName the method
     * @param pInArgs the input arguments
     * @param pOutArgs receives the output arguments, may be null
     * @return the return value of the method
     */
    Object invokeMethod(CIMObjectPath pPath, String pMethodName, CIMArgument<?>[] pInArgs,
        CIMArgument<?>[] pOutArgs) throws WBEMException;
}
