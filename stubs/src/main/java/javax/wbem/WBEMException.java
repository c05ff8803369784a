/*
 * This project's replacement of the JSR 48 API (javax.wbem): only the members the project calls.
 */
package javax.wbem;

import javax.cim.CIMInstance;

/**
 * A failed CIM operation, with a DMTF status code (DSP0200).
 */
public class WBEMException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int CIM_ERR_FAILED = 1;
    public static final int CIM_ERR_ACCESS_DENIED = 2;
    public static final int CIM_ERR_INVALID_NAMESPACE = 3;
    public static final int CIM_ERR_INVALID_PARAMETER = 4;
    public static final int CIM_ERR_INVALID_CLASS = 5;
    public static final int CIM_ERR_NOT_FOUND = 6;
    public static final int CIM_ERR_NOT_SUPPORTED = 7;
    public static final int CIM_ERR_CLASS_HAS_CHILDREN = 8;
    public static final int CIM_ERR_CLASS_HAS_INSTANCES = 9;
    public static final int CIM_ERR_INVALID_SUPERCLASS = 10;
    public static final int CIM_ERR_ALREADY_EXISTS = 11;
    public static final int CIM_ERR_NO_SUCH_PROPERTY = 12;
    public static final int CIM_ERR_TYPE_MISMATCH = 13;
    public static final int CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED = 14;
    public static final int CIM_ERR_INVALID_QUERY = 15;
    public static final int CIM_ERR_METHOD_NOT_AVAILABLE = 16;
    public static final int CIM_ERR_METHOD_NOT_FOUND = 17;
    public static final int CIM_ERR_NAMESPACE_NOT_EMPTY = 20;
    public static final int CIM_ERR_INVALID_ENUMERATION_CONTEXT = 21;
    public static final int CIM_ERR_INVALID_OPERATION_TIMEOUT = 22;
    public static final int CIM_ERR_PULL_HAS_BEEN_ABANDONED = 23;
    public static final int CIM_ERR_PULL_CANNOT_BE_ABANDONED = 24;
    public static final int CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED = 25;
    public static final int CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED = 26;
    public static final int CIM_ERR_SERVER_LIMITS_EXCEEDED = 27;
    public static final int CIM_ERR_SERVER_IS_SHUTTING_DOWN = 28;

    /** Names by code; 18 and 19 are not assigned by DSP0200. */
    private static final String[] NAMES = {
        null, "CIM_ERR_FAILED", "CIM_ERR_ACCESS_DENIED", "CIM_ERR_INVALID_NAMESPACE",
        "CIM_ERR_INVALID_PARAMETER", "CIM_ERR_INVALID_CLASS", "CIM_ERR_NOT_FOUND", "CIM_ERR_NOT_SUPPORTED",
        "CIM_ERR_CLASS_HAS_CHILDREN", "CIM_ERR_CLASS_HAS_INSTANCES", "CIM_ERR_INVALID_SUPERCLASS",
        "CIM_ERR_ALREADY_EXISTS", "CIM_ERR_NO_SUCH_PROPERTY", "CIM_ERR_TYPE_MISMATCH",
        "CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED", "CIM_ERR_INVALID_QUERY", "CIM_ERR_METHOD_NOT_AVAILABLE",
        "CIM_ERR_METHOD_NOT_FOUND", null, null, "CIM_ERR_NAMESPACE_NOT_EMPTY",
        "CIM_ERR_INVALID_ENUMERATION_CONTEXT", "CIM_ERR_INVALID_OPERATION_TIMEOUT",
        "CIM_ERR_PULL_HAS_BEEN_ABANDONED", "CIM_ERR_PULL_CANNOT_BE_ABANDONED",
        "CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED", "CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED",
        "CIM_ERR_SERVER_LIMITS_EXCEEDED", "CIM_ERR_SERVER_IS_SHUTTING_DOWN"
    };

    private final int mID;

    /**
     * @param pMessage the message; the status is CIM_ERR_FAILED
     */
    public WBEMException(String pMessage) {
        this(CIM_ERR_FAILED, pMessage, null, null);
    }

    /**
     * @param pID the DMTF status code
     * @throws IllegalArgumentException when the code is not a DMTF status code
     */
    public WBEMException(int pID) {
        this(pID, null, null, null);
    }

    /**
     * @param pID the DMTF status code
     * @param pMessage the message, may be null
     * @throws IllegalArgumentException when the code is not a DMTF status code
     */
    public WBEMException(int pID, String pMessage) {
        this(pID, pMessage, null, null);
    }

    /**
     * @param pID the DMTF status code
     * @param pMessage the message, may be null
     * @param pErrors extended error instances, may be null (not kept)
     * @param pCause the cause, may be null
     * @throws IllegalArgumentException when the code is not a DMTF status code
     */
    public WBEMException(int pID, String pMessage, CIMInstance[] pErrors, Throwable pCause) {
        super(messageOf(pID, pMessage), pCause);
        mID = pID;
    }

    /**
     * The form some callers use with a null of another type as third argument.
     *
     * @param pID the DMTF status code
     * @param pMessage the message, may be null
     * @param pErrors extended error data, may be null (not kept)
     * @param pCause the cause, may be null
     * @throws IllegalArgumentException when the code is not a DMTF status code
     */
    public WBEMException(int pID, String pMessage, Object pErrors, Throwable pCause) {
        this(pID, pMessage, (CIMInstance[]) null, pCause);
    }

    /** The message, or the name of the code when there is none; checks the code. */
    private static String messageOf(int pID, String pMessage) {
        String name = nameOf(pID);
        return pMessage == null ? name : pMessage;
    }

    private static String nameOf(int pID) {
        if (pID < 0 || pID >= NAMES.length || NAMES[pID] == null) {
            throw new IllegalArgumentException("not a DMTF status code: " + pID);
        }
        return NAMES[pID];
    }

    /**
     * @return the DMTF status code
     */
    public int getID() {
        return mID;
    }

    /**
     * @return e.g. {@code javax.wbem.WBEMException: CIM_ERR_NOT_FOUND (message)}
     */
    @Override
    public String toString() {
        String name = nameOf(mID);
        String message = getMessage();
        return getClass().getName() + ": " + name
            + (message == null || message.equals(name) ? "" : " (" + message + ")");
    }
}
