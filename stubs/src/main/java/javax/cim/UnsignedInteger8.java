/*
 * This project's replacement of the JSR 48 API (javax.cim): only the members the project calls.
 */
package javax.cim;

/**
 * A CIM uint8 value, 0 to 255.
 */
public class UnsignedInteger8 extends Number implements Comparable<UnsignedInteger8> {

    private static final long serialVersionUID = 1L;

    private final short mValue;

    /**
     * @param pValue the value
     * @throws NumberFormatException when the value is outside 0..255
     */
    public UnsignedInteger8(short pValue) {
        if (pValue < 0 || pValue > 255) {
            throw new NumberFormatException("uint8 out of range: " + pValue);
        }
        mValue = pValue;
    }

    @Override
    public int intValue() {
        return mValue;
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
    public int compareTo(UnsignedInteger8 pOther) {
        return Short.compare(mValue, pOther.mValue);
    }

    @Override
    public boolean equals(Object pObj) {
        return pObj instanceof UnsignedInteger8 && ((UnsignedInteger8) pObj).mValue == mValue;
    }

    @Override
    public int hashCode() {
        return mValue;
    }

    @Override
    public String toString() {
        return Short.toString(mValue);
    }
}
