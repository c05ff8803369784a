/*
 * This project's replacement of the JSR 48 API (javax.wbem.provider): only the members the project calls.
 */
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * A provider of a CIM association class, enumerated by pulling.
 */
public interface PullAssociatorProvider {

    /**
     * @param pAssocName the association class
     * @param pObjectName the source instance
     * @param pResultClass the class of the results, may be null
     * @param pRole the role of the source, may be null
     * @param pResultRole the role of the results, may be null
     * @param pPropertyList the properties to return; null for all
     * @param pFilterQueryLanguage the filter query language, may be null
     * @param pFilterQuery the filter query, may be null
     * @param pContinueOnError true to go on after an error
     * @return the instances associated with the source
     */
    CloseableIterator<CIMInstance> associators(CIMObjectPath pAssocName, CIMObjectPath pObjectName,
        String pResultClass, String pRole, String pResultRole, String[] pPropertyList,
        String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError) throws WBEMException;

    /**
     * @param pAssocName the association class
     * @param pObjectName the source instance
     * @param pRole the role of the source, may be null
     * @param pPropertyList the properties to return; null for all
     * @param pFilterQueryLanguage the filter query language, may be null
     * @param pFilterQuery the filter query, may be null
     * @param pContinueOnError true to go on after an error
     * @return the association instances that refer to the source
     */
    CloseableIterator<CIMInstance> references(CIMObjectPath pAssocName, CIMObjectPath pObjectName,
        String pRole, String[] pPropertyList, String pFilterQueryLanguage, String pFilterQuery,
        boolean pContinueOnError) throws WBEMException;
}
