/*
 * This project's replacement of the JSR 48 API (javax.wbem.provider): only the members the project calls.
 */
package javax.wbem.provider;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * A provider of the extrinsic methods of a CIM class.
 */
public interface MethodProvider {

    /**
     * @param pPath the instance or class
     * @param pMethodName the method
     * @param pInArgs the input arguments
     * @param pOutArgs receives the output arguments
     * @return the return value of the method
     */
    Object invokeMethod(CIMObjectPath pPath, String pMethodName, CIMArgument<?>[] pInArgs,
        CIMArgument<?>[] pOutArgs) throws WBEMException;
}
