/*
 * This project's replacement of the JSR 48 API (javax.cim): only the members the project calls.
 */
package javax.cim;

import java.math.BigInteger;

/**
 * A CIM uint64 value, 0 to 2^64-1.
 */
public class UnsignedInteger64 extends Number implements Comparable<UnsignedInteger64> {

    private static final long serialVersionUID = 1L;

    private static final BigInteger MAX = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    private final BigInteger mValue;

    /**
     * @param pValue the value
     * @throws NumberFormatException when the value is null or outside 0..2^64-1
     */
    public UnsignedInteger64(BigInteger pValue) {
        if (pValue == null || pValue.signum() < 0 || pValue.compareTo(MAX) > 0) {
            throw new NumberFormatException("uint64 out of range: " + pValue);
        }
        mValue = pValue;
    }

    /**
     * @param pValue the value in decimal
     * @throws NumberFormatException when the text is no decimal number in 0..2^64-1
     */
    public UnsignedInteger64(String pValue) {
        this(new BigInteger(pValue));
    }

    /**
     * @return the value as a BigInteger
     */
    public BigInteger bigIntegerValue() {
        return mValue;
    }

    @Override
    public int intValue() {
        return mValue.intValue();
    }

    @Override
    public long longValue() {
        return mValue.longValue();
    }

    @Override
    public float floatValue() {
        return mValue.floatValue();
    }

    @Override
    public double doubleValue() {
        return mValue.doubleValue();
    }

    @Override
    public int compareTo(UnsignedInteger64 pOther) {
        return mValue.compareTo(pOther.mValue);
    }

    @Override
    public boolean equals(Object pObj) {
        return pObj instanceof UnsignedInteger64 && ((UnsignedInteger64) pObj).mValue.equals(mValue);
    }

    @Override
    public int hashCode() {
        return mValue.hashCode();
    }

    @Override
    public String toString() {
        return mValue.toString();
    }
}
