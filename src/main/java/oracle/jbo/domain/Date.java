package oracle.jbo.domain;

import java.io.Serializable;
import java.sql.Timestamp;

/** Domain date value, held as a timestamp. */
public class Date implements Serializable, Comparable<Date> {
    private static final long serialVersionUID = 1L;

    private final Timestamp mValue;

    /** A date: the time of day is dropped (local midnight). */
    public Date(java.sql.Date date) {
        mValue = new Timestamp(java.sql.Date.valueOf(date.toLocalDate()).getTime());
    }

    /** A date and time at full precision. */
    public Date(Timestamp timestamp) {
        mValue = new Timestamp(timestamp.getTime());
        mValue.setNanos(timestamp.getNanos());
    }

    public int compareTo(Date other) {
        return mValue.compareTo(other.mValue);
    }

    public boolean equals(Object other) {
        return other instanceof Date && mValue.equals(((Date)other).mValue);
    }

    public int hashCode() {
        return mValue.hashCode();
    }

    public String toString() {
        return mValue.toString();
    }
}
