package j$.time;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.regex.Pattern;

public final class Duration implements Comparable, Serializable {

    /**
     * Constant for a duration of zero.
     */
    public static final Duration ZERO = new Duration(0, 0);

    /**
     * The number of seconds in the duration.
     */
    private final long seconds;

    /**
     * The number of nanoseconds in the duration, expressed as a fraction of the
     * number of seconds. This is always positive, and never exceeds 999,999,999.
     */
    private final int nanos;

    /**
     * Obtains a {@link Duration} representing a number of seconds and an
     * adjustment in nanoseconds.
     * <p>
     * The nanosecond adjustment is added to the specified seconds; it may be
     * positive or negative and is normalised into the range 0 to 999,999,999.
     *
     * @param secondsArg           the number of seconds, positive or negative
     * @param nanoAdjustment the nanosecond adjustment to add to the duration, positive or negative
     * @return a {@code Duration}, not null
     * @throws ArithmeticException if numeric overflow occurs
     */
    public static Duration ofSeconds(long secondsArg, long nanoAdjustment) {
        long secs = Math.addExact(secondsArg, Math.floorDiv(nanoAdjustment, 1_000_000_000L));
        int nos = (int) Math.floorMod(nanoAdjustment, 1_000_000_000L);
        if ((secs | nos) == 0) {
            return ZERO;
        }
        return new Duration(secs, nos);
    }

    /**
     * Constructor.
     *
     * @param seconds the length of the duration in seconds, positive or negative
     * @param nanos   the nanoseconds within the second, from 0 to 999,999,999
     */
    private Duration(long seconds, int nanos) {
        super();
        this.seconds = seconds;
        this.nanos = nanos;
    }

    /**
     * Compares this duration to the specified {@code Duration}.
     * <p>
     * The comparison is based on the total length of the durations.
     *
     * @param o the other duration to compare to, not null
     * @return the comparator value, negative if less, positive if greater
     */
    @Override
    public int compareTo(Object o) {
        Duration otherDuration = (Duration) o;
        int cmp = Long.compare(seconds, otherDuration.seconds);
        if (cmp != 0) {
            return cmp;
        }
        return nanos - otherDuration.nanos;
    }

    /**
     * Checks if this duration is equal to the specified {@code Duration}.
     * <p>
     * The comparison is based on the total length of the durations.
     *
     * @param o the other duration, null returns false
     * @return true if equal, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof Duration) {
            Duration other = (Duration) o;
            return this.seconds == other.seconds &&
                    this.nanos == other.nanos;
        }
        return false;
    }

    //-----------------------------------------------------------------------

    /**
     * Gets the number of seconds in this duration.
     * <p>
     * The length of the duration is stored using two fields - seconds and nanoseconds.
     * The nanoseconds part is a value from 0 to 999,999,999 that is an adjustment to
     * the length in seconds.
     * The total duration is defined by calling this method and {@link #getNano()}.
     * <p>
     * A duration of -0.1 seconds (negative 0.1 seconds) is an unusual case. It is {@code -1}
     * seconds with an adjustment of {@code 900,000,000ns} and would be printed as {@code PT-0.1S}.
     *
     * @return the whole seconds part of the length of the duration, positive or negative
     */
    public long getSeconds() {
        return seconds;
    }

    /**
     * Gets the number of nanoseconds within the second in this duration.
     * <p>
     * The length of the duration is stored using two fields - seconds and nanoseconds.
     * The nanoseconds part is a value from 0 to 999,999,999 that is an adjustment to
     * the length in seconds.
     * The total duration is defined by calling this method and {@link #getSeconds()}.
     * <p>
     * A duration of -0.1 seconds (negative 0.1 seconds) is an unusual case. It is {@code -1}
     * seconds with an adjustment of {@code 900,000,000ns} and would be printed as {@code PT-0.1S}.
     *
     * @return the nanoseconds within the second part of the length of the duration, from 0 to 999,999,999
     */
    public int getNano() {
        return nanos;
    }

    /**
     * A hash code for this duration.
     *
     * @return a suitable hash code
     */
    @Override
    public int hashCode() {
        return ((int) (seconds ^ (seconds >>> 32))) + (51 * nanos);
    }

    /**
     * A string representation of this duration using ISO-8601 seconds
     * based representation, such as {@code PT8H6M12.345S}.
     * <p>
     * The format of the returned string will be {@code PTnHnMnS}, where n is
     * the relevant hours, minutes or seconds part of the duration.
     * Any fractional seconds are placed after a decimal point in the seconds section.
     * A zero hours or minutes part is omitted.
     * If the entire duration is zero, it is represented as {@code PT0S}.
     * <p>
     * Multiples of 24 hours are not output as days.
     *
     * @return an ISO-8601 representation of this duration, not null
     */
    @Override
    public String toString() {
        if (this == ZERO) {
            return "PT0S";
        }
        // A negative length with a fraction is written as its whole seconds toward zero, then the fraction
        long wholeSeconds = (seconds < 0 && nanos > 0) ? seconds + 1 : seconds;
        long hours = wholeSeconds / 3600;
        int minutes = (int) ((wholeSeconds % 3600) / 60);
        int secs = (int) (wholeSeconds % 60);
        StringBuilder buf = new StringBuilder(24);
        buf.append("PT");
        if (hours != 0) {
            buf.append(hours).append('H');
        }
        if (minutes != 0) {
            buf.append(minutes).append('M');
        }
        if (secs == 0 && nanos == 0 && buf.length() > 2) {
            return buf.toString();
        }
        if (seconds < 0 && nanos > 0) {
            if (secs == 0) {
                buf.append("-0");
            } else {
                buf.append(secs);
            }
        } else {
            buf.append(secs);
        }
        if (nanos > 0) {
            int pos = buf.length();
            if (seconds < 0) {
                buf.append(2_000_000_000 - nanos);
            } else {
                buf.append(nanos + 1_000_000_000L);
            }
            while (buf.charAt(buf.length() - 1) == '0') {
                buf.setLength(buf.length() - 1);
            }
            buf.setCharAt(pos, '.');
        }
        buf.append('S');
        return buf.toString();
    }

    /**
     * The pattern for parsing.
     */
    private static final Pattern PATTERN_ISO = Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)D)?" +
            "(T(?:([-+]?[0-9]+)H)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)(?:[.,]([0-9]{0,9}))?S)?)?", Pattern.CASE_INSENSITIVE);

    /**
     * The constant value 1 billion.
     */
    private static final BigInteger BILLION = BigInteger.valueOf(1_000_000_000);
}
