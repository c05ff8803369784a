/*
 * This project's replacement of the JSR 48 API (javax.cim): only the members the project calls.
 */
package javax.cim;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A named, typed value of a CIM instance or object path; key properties identify the instance.
 *
 * @param <E> the type of the value
 */
public class CIMProperty<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mName;
    private final CIMDataType mType;
    private final E mValue;
    private final boolean mKey;

    /**
     * A property that is no key.
     *
     * @param pName the property name
     * @param pType the data type
     * @param pValue the value, may be null
     */
    public CIMProperty(String pName, CIMDataType pType, E pValue) {
        this(pName, pType, pValue, false);
    }

    /**
     * @param pName the property name
     * @param pType the data type
     * @param pValue the value, may be null
     * @param pKey true for a key property
     */
    public CIMProperty(String pName, CIMDataType pType, E pValue, boolean pKey) {
        mName = pName;
        mType = pType;
        mValue = pValue;
        mKey = pKey;
    }

    /**
     * @return the property name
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
     * @return true for a key property
     */
    public boolean isKey() {
        return mKey;
    }

    /**
     * Equal when name (ignoring case), data type, key flag and value (arrays element by element)
     * are equal.
     */
    @Override
    public boolean equals(Object pObj) {
        if (this == pObj) {
            return true;
        }
        if (!(pObj instanceof CIMProperty)) {
            return false;
        }
        CIMProperty<?> other = (CIMProperty<?>) pObj;
        return mKey == other.mKey
            && (mName == null ? other.mName == null : mName.equalsIgnoreCase(other.mName))
            && Objects.equals(mType, other.mType)
            && Objects.deepEquals(mValue, other.mValue);
    }

    @Override
    public int hashCode() {
        int hash = mName == null ? 0 : mName.toLowerCase().hashCode();
        return hash * 31 + Objects.hashCode(mType) * 7 + Arrays.deepHashCode(new Object[] {mValue}) + (mKey ? 1 : 0);
    }

    /**
     * @return the property in MOF form, e.g. {@code uint16 OperationalStatus[] = {2, 3}}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (mKey) {
            sb.append("[Key] ");
        }
        if (mType != null) {
            String type = mType.toString();
            sb.append(type.endsWith("[]") ? type.substring(0, type.length() - 2) : type).append(' ');
        }
        sb.append(mName);
        if (mType != null && mType.isArray()) {
            sb.append("[]");
        }
        sb.append(" = ");
        CIMObjectPath.appendValue(sb, mValue);
        return sb.toString();
    }
}
