/*
 * This project's replacement of the JSR 48 API (javax.cim): only the members the project calls.
 */
package javax.cim;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The type of a CIM property or argument. Every type but a reference is one shared instance,
 * so types may be compared with == and !=; deserialization keeps that.
 */
public class CIMDataType implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int REFERENCE = 0;
    private static final int UINT8 = 1;
    private static final int UINT16 = 2;
    private static final int UINT32 = 3;
    private static final int UINT64 = 4;
    private static final int SINT64 = 5;
    private static final int REAL64 = 6;
    private static final int STRING = 7;
    private static final int BOOLEAN = 8;
    private static final int DATETIME = 9;
    private static final int OBJECT = 10;

    private static final String[] NAMES = {
        "reference", "uint8", "uint16", "uint32", "uint64", "sint64", "real64", "string", "boolean",
        "datetime", "object"
    };

    private static final CIMDataType[] SCALARS = new CIMDataType[NAMES.length];
    private static final CIMDataType[] ARRAYS = new CIMDataType[NAMES.length];

    public static final CIMDataType UINT8_T = shared(UINT8, false);
    public static final CIMDataType UINT16_T = shared(UINT16, false);
    public static final CIMDataType UINT32_T = shared(UINT32, false);
    public static final CIMDataType UINT64_T = shared(UINT64, false);
    public static final CIMDataType STRING_T = shared(STRING, false);
    public static final CIMDataType BOOLEAN_T = shared(BOOLEAN, false);
    public static final CIMDataType DATETIME_T = shared(DATETIME, false);
    public static final CIMDataType OBJECT_T = shared(OBJECT, false);
    public static final CIMDataType UINT8_ARRAY_T = shared(UINT8, true);
    public static final CIMDataType UINT16_ARRAY_T = shared(UINT16, true);
    public static final CIMDataType UINT32_ARRAY_T = shared(UINT32, true);
    public static final CIMDataType UINT64_ARRAY_T = shared(UINT64, true);
    public static final CIMDataType STRING_ARRAY_T = shared(STRING, true);
    public static final CIMDataType BOOLEAN_ARRAY_T = shared(BOOLEAN, true);
    public static final CIMDataType DATETIME_ARRAY_T = shared(DATETIME, true);

    /** Types of unquoted negative and real key values in a parsed object path. */
    static final CIMDataType SINT64_T = shared(SINT64, false);
    static final CIMDataType REAL64_T = shared(REAL64, false);

    private final int mType;
    private final boolean mArray;
    private final String mRefClassName;

    private CIMDataType(int pType, boolean pArray) {
        mType = pType;
        mArray = pArray;
        mRefClassName = null;
    }

    /**
     * A reference to the given class.
     *
     * @param pRefClassName the class the reference points to
     */
    public CIMDataType(String pRefClassName) {
        mType = REFERENCE;
        mArray = false;
        mRefClassName = pRefClassName;
    }

    private static CIMDataType shared(int pType, boolean pArray) {
        CIMDataType type = new CIMDataType(pType, pArray);
        (pArray ? ARRAYS : SCALARS)[pType] = type;
        return type;
    }

    /**
     * @return true for an array type
     */
    public boolean isArray() {
        return mArray;
    }

    private Object readResolve() throws ObjectStreamException {
        return mType == REFERENCE ? this : (mArray ? ARRAYS : SCALARS)[mType];
    }

    @Override
    public boolean equals(Object pObj) {
        if (this == pObj) {
            return true;
        }
        if (!(pObj instanceof CIMDataType)) {
            return false;
        }
        CIMDataType other = (CIMDataType) pObj;
        return mType == other.mType && mArray == other.mArray
            && (mRefClassName == null ? other.mRefClassName == null
                : mRefClassName.equalsIgnoreCase(other.mRefClassName));
    }

    @Override
    public int hashCode() {
        int hash = mType * 2 + (mArray ? 1 : 0);
        return mRefClassName == null ? hash : hash * 31 + mRefClassName.toLowerCase().hashCode();
    }

    /**
     * @return the MOF name of the type, e.g. "uint16", "string[]" or "CIM_ConcreteJob REF"
     */
    @Override
    public String toString() {
        if (mType == REFERENCE) {
            return mRefClassName + " REF";
        }
        return mArray ? NAMES[mType] + "[]" : NAMES[mType];
    }
}
