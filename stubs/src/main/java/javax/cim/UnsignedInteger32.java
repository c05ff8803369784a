/*
 * This project's replacement of the JSR 48 API (javax.cim): only the members the project calls.
 */
package javax.cim;

/**
 * A CIM uint32 value, 0 to 4294967295.
 */
public class UnsignedInteger32 extends Number implements Comparable<UnsignedInteger32> {

    private static final long serialVersionUID = 1L;

    private final long mValue;

    /**
     * @param pValue the value
     * @throws NumberFormatException when the value is outside 0..4294967295
     */
    public UnsignedInteger32(long pValue) {
        if (pValue < 0 || pValue > 0xFFFFFFFFL) {
            throw new NumberFormatException("uint32 out of range: " + pValue);
        }
        mValue = pValue;
    }

    @Override
    public int intValue() {
        return (int) mValue;
    }

    @Override
    public long longValue() {
        return mValue;
    }

    @Override
    public float floatValue() {
        return mValue;
    }

    @Override
    public double doubleValue() {
        return mValue;
    }

    @Override
    public int compareTo(UnsignedInteger32 pOther) {
        return Long.compare(mValue, pOther.mValue);
    }

    @Override
    public boolean equals(Object pObj) {
        return pObj instanceof UnsignedInteger32 && ((UnsignedInteger32) pObj).mValue == mValue;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mValue);
    }

    @Override
    public String toString() {
        return Long.toString(mValue);
    }
}
