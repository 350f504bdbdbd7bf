/*
 * Turns server timestamps into Instant values, rejecting with timestamp_invalid anything the
 * pattern does not match before java.time parses it.
 */
package unnamed;

import java.time.Instant;
import java.time.OffsetDateTime;

/** Reads the server's RFC 3339 timestamps, such as 2026-01-01T00:00:00Z. */
public final class TimeParser {
    public static final RegexMatcher PATTERN =
        new RegexMatcher("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?(Z|[+-]\\d{2}:\\d{2})$");

    public static Instant parse(String text) {
        // Seconds and an explicit offset are required, so a value without seconds or with a space
        // separator is rejected. Fractions of up to nine digits are accepted.
        if (!PATTERN.matches(text)) {
            throw new IllegalArgumentException("timestamp_invalid");
        }
        // The offset is applied, so the same moment written with Z or with +03:00 yields the same
        // Instant.
        return OffsetDateTime.parse(text).toInstant();
    }
}
