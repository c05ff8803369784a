/*
 * This project's replacement of the JSR 48 API (javax.wbem.provider): only the members the project calls.
 */
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * A provider of instances of a CIM class, enumerated by pulling.
 */
public interface PullInstanceProvider {

    /**
     * Called once by the host before any operation.
     *
     * @param pHandle the host's services
     */
    void initialize(ProviderHandle pHandle) throws WBEMException;

    /**
     * Called once by the host when it unloads the provider.
     */
    void close() throws WBEMException;

    /**
     * @param pInstance the instance to create
     * @return the path of the new instance
     */
    CIMObjectPath createInstance(CIMInstance pInstance) throws WBEMException;

    /**
     * @param pPath the instance to delete
     */
    void deleteInstance(CIMObjectPath pPath) throws WBEMException;

    /**
     * @param pPath the class to enumerate
     * @param pPropertyList the properties to return; null for all
     * @param pFilterQueryLanguage the filter query language, may be null
     * @param pFilterQuery the filter query, may be null
     * @param pContinueOnError true to go on after an error
     * @return the instances
     */
    CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList,
        String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError) throws WBEMException;

    /**
     * @param pPath the class to query
     * @param pQuery the query
     * @param pQueryLanguage the query language
     * @return the instances that match
     */
    CloseableIterator<CIMInstance> execQuery(CIMObjectPath pPath, String pQuery, String pQueryLanguage)
        throws WBEMException;

    /**
     * @param pPath the instance path
     * @param pPropertyList the properties to return; null for all
     * @return the instance
     */
    CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList) throws WBEMException;

    /**
     * @param pInstance the instance with its new values
     * @param pPropertyList the properties to change; null for all
     */
    void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException;
}
