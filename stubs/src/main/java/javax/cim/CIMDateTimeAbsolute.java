/*
 * This project's replacement of the JSR 48 API (javax.cim): only the members the project calls.
 */
package javax.cim;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;

/**
 * A point in time in the DMTF form {@code yyyymmddhhmmss.mmmmmmsutc}: s is + or -, utc the
 * offset from UTC in minutes. Fields may be all asterisks when unknown.
 */
public class CIMDateTimeAbsolute extends CIMDateTime {

    private static final long serialVersionUID = 1L;

    private final String mText;
    private final boolean mComplete;
    private final long mMicros;

    /**
     * The current time in the default time zone.
     */
    public CIMDateTimeAbsolute() {
        this(Calendar.getInstance());
    }

    /**
     * @param pCalendar the time, with the offset of its time zone
     * @throws IllegalArgumentException when the year is outside 0..9999
     */
    public CIMDateTimeAbsolute(Calendar pCalendar) {
        this(format(pCalendar));
    }

    /**
     * @param pDateTime the DMTF text, e.g. {@code 20240131235959.000000+540}
     * @throws IllegalArgumentException when the text is malformed
     */
    public CIMDateTimeAbsolute(String pDateTime) {
        checkShape(pDateTime, "+-");
        int year = field(pDateTime, 0, 4, 9999);
        int month = field(pDateTime, 4, 6, 12);
        int day = field(pDateTime, 6, 8, 31);
        int hour = field(pDateTime, 8, 10, 23);
        int minute = field(pDateTime, 10, 12, 59);
        int second = field(pDateTime, 12, 14, 59);
        int micro = microseconds(pDateTime, 15);
        int offset = field(pDateTime, 22, 25, 999);
        if (month == 0 || day == 0 || offset < 0) {
            throw new IllegalArgumentException("not a DMTF datetime: " + pDateTime);
        }
        mText = pDateTime;
        mComplete = pDateTime.indexOf('*') < 0;
        if (mComplete) {
            try {
                long seconds = LocalDateTime.of(year, month, day, hour, minute, second)
                    .toEpochSecond(ZoneOffset.ofTotalSeconds((pDateTime.charAt(21) == '-' ? -60 : 60) * offset));
                mMicros = seconds * 1000000L + micro;
            } catch (DateTimeException e) {
                throw new IllegalArgumentException("not a DMTF datetime: " + pDateTime, e);
            }
        } else {
            mMicros = 0;
        }
    }

    private static String format(Calendar pCalendar) {
        int offset = (pCalendar.get(Calendar.ZONE_OFFSET) + pCalendar.get(Calendar.DST_OFFSET)) / 60000;
        return String.format("%04d%02d%02d%02d%02d%02d.%06d%c%03d",
            pCalendar.get(Calendar.YEAR), pCalendar.get(Calendar.MONTH) + 1,
            pCalendar.get(Calendar.DAY_OF_MONTH), pCalendar.get(Calendar.HOUR_OF_DAY),
            pCalendar.get(Calendar.MINUTE), pCalendar.get(Calendar.SECOND),
            pCalendar.get(Calendar.MILLISECOND) * 1000, offset < 0 ? '-' : '+', Math.abs(offset));
    }

    /**
     * Earlier times come first; values with unknown fields compare by their text.
     *
     * @throws ClassCastException when the other value is an interval
     */
    @Override
    public int compareTo(CIMDateTime pOther) {
        CIMDateTimeAbsolute other = (CIMDateTimeAbsolute) pOther;
        if (mComplete && other.mComplete) {
            return Long.compare(mMicros, other.mMicros);
        }
        return mText.compareTo(other.mText);
    }

    /**
     * Equal when both are the same point in time (whatever their UTC offsets), or, with unknown
     * fields, when the texts are equal.
     */
    @Override
    public boolean equals(Object pObj) {
        if (!(pObj instanceof CIMDateTimeAbsolute)) {
            return false;
        }
        CIMDateTimeAbsolute other = (CIMDateTimeAbsolute) pObj;
        return mComplete && other.mComplete ? mMicros == other.mMicros : mText.equals(other.mText);
    }

    @Override
    public int hashCode() {
        return mComplete ? Long.hashCode(mMicros) : mText.hashCode();
    }

    /**
     * @return the 25-character DMTF text
     */
    @Override
    public String toString() {
        return mText;
    }
}
