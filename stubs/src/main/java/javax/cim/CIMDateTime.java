/*
 * This project's replacement of the JSR 48 API (javax.cim): only the members the project calls.
 */
package javax.cim;

import java.io.Serializable;

/**
 * A CIM datetime value in the 25-character DMTF form: a point in time
 * ({@link CIMDateTimeAbsolute}) or an interval ({@link CIMDateTimeInterval}).
 */
public abstract class CIMDateTime implements Serializable, Comparable<CIMDateTime> {

    private static final long serialVersionUID = 1L;

    /** Length of the DMTF text. */
    static final int LENGTH = 25;

    CIMDateTime() {
    }

    /**
     * Reads a field of digits, or of asterisks (unknown, giving -1).
     *
     * @throws IllegalArgumentException when the field is neither or exceeds pMax
     */
    static int field(String pText, int pStart, int pEnd, int pMax) {
        String field = pText.substring(pStart, pEnd);
        if (field.matches("\\*+")) {
            return -1;
        }
        if (!field.matches("[0-9]+")) {
            throw new IllegalArgumentException("bad datetime field \"" + field + "\" in " + pText);
        }
        int value = Integer.parseInt(field);
        if (value > pMax) {
            throw new IllegalArgumentException("datetime field \"" + field + "\" out of range in " + pText);
        }
        return value;
    }

    /**
     * Reads the six microsecond digits at pStart: digits, then asterisks for the digits not
     * known (-1 when all are asterisks). The unknown digits count as 0.
     */
    static int microseconds(String pText, int pStart) {
        String field = pText.substring(pStart, pStart + 6);
        if (!field.matches("[0-9]*\\**")) {
            throw new IllegalArgumentException("bad microseconds \"" + field + "\" in " + pText);
        }
        return field.startsWith("*") ? -1 : Integer.parseInt(field.replace('*', '0'));
    }

    /**
     * @param pText the text to check
     * @param pSeparators the characters allowed at index 21
     * @throws IllegalArgumentException when the text is not 25 characters with '.' at 14 and a separator at 21
     */
    static void checkShape(String pText, String pSeparators) {
        if (pText == null || pText.length() != LENGTH || pText.charAt(14) != '.'
            || pSeparators.indexOf(pText.charAt(21)) < 0) {
            throw new IllegalArgumentException("not a DMTF datetime: " + pText);
        }
    }
}
