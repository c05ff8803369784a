/*
 * This project's replacement of the JSR 48 API (javax.cim): only the members the project calls.
 */
package javax.cim;

/**
 * A CIM uint16 value, 0 to 65535.
 */
public class UnsignedInteger16 extends Number implements Comparable<UnsignedInteger16> {

    private static final long serialVersionUID = 1L;

    private final int mValue;

    /**
     * @param pValue the value
     * @throws NumberFormatException when the value is outside 0..65535
     */
    public UnsignedInteger16(int pValue) {
        if (pValue < 0 || pValue > 0xFFFF) {
            throw new NumberFormatException("uint16 out of range: " + pValue);
        }
        mValue = pValue;
    }

    /**
     * @param pValue the value in decimal
     * @throws NumberFormatException when the text is no decimal number in 0..65535
     */
    public UnsignedInteger16(String pValue) {
        this(Integer.parseInt(pValue));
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
    public int compareTo(UnsignedInteger16 pOther) {
        return Integer.compare(mValue, pOther.mValue);
    }

    @Override
    public boolean equals(Object pObj) {
        return pObj instanceof UnsignedInteger16 && ((UnsignedInteger16) pObj).mValue == mValue;
    }

    @Override
    public int hashCode() {
        return mValue;
    }

    @Override
    public String toString() {
        return Integer.toString(mValue);
    }
}
