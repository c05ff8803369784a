/*
 * This project's replacement of the JSR 48 API (javax.cim): only the members the project calls.
 */
package javax.cim;

import java.io.Serializable;

/**
 * A named, typed input or output argument of an extrinsic method.
 *
 * @param <E> the type of the value
 */
public class CIMArgument<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mName;
    private final CIMDataType mType;
    private final E mValue;

    /**
     * @param pName the argument name
     * @param pType the data type
     * @param pValue the value, may be null
     */
    public CIMArgument(String pName, CIMDataType pType, E pValue) {
        mName = pName;
        mType = pType;
        mValue = pValue;
    }

    /**
     * @return the argument name
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the data type
     */
    public CIMDataType getDataType() {
        return mType;
    }

    /**
     * @return the value, may be null
     */
    public E getValue() {
        return mValue;
    }

    /**
     * @return the argument as {@code name = value}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(mName)).append(" = ");
        CIMObjectPath.appendValue(sb, mValue);
        return sb.toString();
    }
}
