/*
 * Checks that this Duration normalises seconds and nanoseconds like java.time, compares and hashes
 * by total length, and prints the same ISO-8601 text as the JDK class for the same inputs.
 */
package j$.time;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DurationTest {

    @Test
    public void ofSecondsNormalisesNanos() {
        // The nanoseconds are brought into 0 to 999,999,999 by borrowing from the seconds: 3 s and
        // −1 ns become 2 s and 999,999,999 ns.
        Duration d = Duration.ofSeconds(3, -1);
        assertEquals(2, d.getSeconds());
        assertEquals(999_999_999, d.getNano());
        // −1,500,000,000 ns borrows two whole seconds: −2 s plus 500,000,000 ns.
        assertEquals(-2, Duration.ofSeconds(0, -1_500_000_000L).getSeconds());
        assertEquals(500_000_000, Duration.ofSeconds(0, -1_500_000_000L).getNano());
        // A total of exactly zero must return the shared ZERO instance, not merely an equal one.
        assertSame(Duration.ZERO, Duration.ofSeconds(1, -1_000_000_000L));
    }

    @Test
    public void comparesAndEqualsByLength() {
        assertTrue(Duration.ofSeconds(1, 5).compareTo(Duration.ofSeconds(1, 7)) < 0);
        assertTrue(Duration.ofSeconds(2, 0).compareTo(Duration.ofSeconds(1, 999_999_999)) > 0);
        // 1 s plus 10⁹ ns normalises to 2 s, so it compares, equals and hashes like ofSeconds(2,
        // 0).
        assertEquals(0, Duration.ofSeconds(1, 1_000_000_000L).compareTo(Duration.ofSeconds(2, 0)));
        assertEquals(Duration.ofSeconds(1, 1_000_000_000L), Duration.ofSeconds(2, 0));
        assertEquals(Duration.ofSeconds(1, 1_000_000_000L).hashCode(), Duration.ofSeconds(2, 0).hashCode());
        assertNotEquals(Duration.ofSeconds(2, 1), Duration.ofSeconds(2, 0));
    }

    @Test
    public void toStringIsIso8601LikeJavaTime() {
        // Each pair is {seconds, nanos}, and the JDK's own toString is the expected value. Cases
        // such as {-1, 900_000_000} are −0.1 s, whose minus sign must appear even though the
        // whole-second part is zero.
        long[][] cases = {{0, 0}, {3661, 0}, {7200, 0}, {12, 345_000_000}, {-1, 900_000_000}, {-61, 500_000_000},
                {-60, 500_000_000}, {-3600, 1}, {-7200, 0}, {59, 999_999_999}};
        for (long[] c : cases)
            assertEquals(java.time.Duration.ofSeconds(c[0], c[1]).toString(), Duration.ofSeconds(c[0], c[1]).toString());
    }
}
