/*
 * This project's replacement of the JSR 48 API (javax.cim): only the members the project calls.
 */
package javax.cim;

/**
 * A time interval in the DMTF form {@code ddddddddhhmmss.mmmmmm:000}. Fields may be all
 * asterisks when unknown; the getters then return -1.
 */
public class CIMDateTimeInterval extends CIMDateTime {

    private static final long serialVersionUID = 1L;

    private static final long MICROS_PER_DAY = 86400L * 1000000L;

    private final String mText;
    private final int mDays;
    private final int mHours;
    private final int mMinutes;
    private final int mSeconds;
    private final long mMicros;

    /**
     * @param pMilliseconds the length of the interval
     * @throws IllegalArgumentException when negative or longer than 99999999 days
     */
    public CIMDateTimeInterval(long pMilliseconds) {
        this(checkedDays(pMilliseconds), (int) (pMilliseconds / 3600000L % 24),
             (int) (pMilliseconds / 60000L % 60), (int) (pMilliseconds / 1000L % 60),
             (int) (pMilliseconds % 1000) * 1000);
    }

    /**
     * @param pDays 0..99999999
     * @param pHours 0..23
     * @param pMinutes 0..59
     * @param pSeconds 0..59
     * @param pMicroseconds 0..999999
     * @throws IllegalArgumentException when a field is out of range
     */
    public CIMDateTimeInterval(int pDays, int pHours, int pMinutes, int pSeconds, int pMicroseconds) {
        this(format(pDays, pHours, pMinutes, pSeconds, pMicroseconds));
    }

    /**
     * @param pInterval the DMTF text, e.g. {@code 00000000000500.000000:000}
     * @throws IllegalArgumentException when the text is malformed
     */
    public CIMDateTimeInterval(String pInterval) {
        checkShape(pInterval, ":");
        if (!pInterval.endsWith("000")) {
            throw new IllegalArgumentException("not a DMTF interval: " + pInterval);
        }
        int days = field(pInterval, 0, 8, 99999999);
        mDays = days;
        mHours = field(pInterval, 8, 10, 23);
        mMinutes = field(pInterval, 10, 12, 59);
        mSeconds = field(pInterval, 12, 14, 59);
        int micros = microseconds(pInterval, 15);
        mText = pInterval;
        mMicros = Math.max(days, 0) * MICROS_PER_DAY + Math.max(mHours, 0) * 3600000000L
            + Math.max(mMinutes, 0) * 60000000L + Math.max(mSeconds, 0) * 1000000L + Math.max(micros, 0);
    }

    private static int checkedDays(long pMilliseconds) {
        if (pMilliseconds < 0 || pMilliseconds / 86400000L > 99999999L) {
            throw new IllegalArgumentException("interval out of range: " + pMilliseconds + " ms");
        }
        return (int) (pMilliseconds / 86400000L);
    }

    private static String format(int pDays, int pHours, int pMinutes, int pSeconds, int pMicroseconds) {
        if (pDays < 0 || pDays > 99999999 || pHours < 0 || pHours > 23 || pMinutes < 0 || pMinutes > 59
            || pSeconds < 0 || pSeconds > 59 || pMicroseconds < 0 || pMicroseconds > 999999) {
            throw new IllegalArgumentException("interval field out of range: " + pDays + " " + pHours
                + ":" + pMinutes + ":" + pSeconds + "." + pMicroseconds);
        }
        return String.format("%08d%02d%02d%02d.%06d:000", pDays, pHours, pMinutes, pSeconds, pMicroseconds);
    }

    /**
     * @return the days, 0..99999999, or -1 when unknown
     */
    public int getDays() {
        return mDays;
    }

    /**
     * @return the hours, 0..23, or -1 when unknown
     */
    public int getHours() {
        return mHours;
    }

    /**
     * @return the minutes, 0..59, or -1 when unknown
     */
    public int getMinutes() {
        return mMinutes;
    }

    /**
     * @return the seconds, 0..59, or -1 when unknown
     */
    public int getSeconds() {
        return mSeconds;
    }

    /**
     * Shorter intervals come first (unknown fields count as 0).
     *
     * @throws ClassCastException when the other value is a point in time
     */
    @Override
    public int compareTo(CIMDateTime pOther) {
        CIMDateTimeInterval other = (CIMDateTimeInterval) pOther;
        int ret = Long.compare(mMicros, other.mMicros);
        return ret != 0 ? ret : mText.compareTo(other.mText);
    }

    @Override
    public boolean equals(Object pObj) {
        return pObj instanceof CIMDateTimeInterval && ((CIMDateTimeInterval) pObj).mText.equals(mText);
    }

    @Override
    public int hashCode() {
        return mText.hashCode();
    }

    /**
     * @return the 25-character DMTF text
     */
    @Override
    public String toString() {
        return mText;
    }
}
