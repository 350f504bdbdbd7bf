/*
 * Wraps a regular expression compiled once at construction, so an invalid pattern fails there.
 * matches requires the whole input to match, and toString gives the pattern source.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class RegexMatcher implements Serializable {
    public final Pattern pattern;

    public RegexMatcher(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    @Override
    public String toString() {
        String output = this.pattern.toString();
        return output;
    }

    public final boolean matches(CharSequence input) {
        return this.pattern.matcher(input).matches();
    }
}
