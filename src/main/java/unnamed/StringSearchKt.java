/*
 * String helpers for substring search, blank checks, zero padding, splitting, taking a prefix and
 * trimming. split uses indexOf directly for a single delimiter and otherwise walks the ranges
 * produced through SplitSequence; the other helpers stand alone. isBlank and trim both count a
 * char as blank when Character.isWhitespace or Character.isSpaceChar holds, so no-break spaces are
 * blank too.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class StringSearchKt extends Strings {
    /**
     * Finds needle in text from startIndex and returns -1 when it is absent. String inputs use
     * String.indexOf. Other CharSequences are scanned by hand, with a negative start treated as 0.
     */
    public static final int indexOf(CharSequence text, String needle, int startIndex) {
        // A null needle throws here before either path runs.
        needle.getClass();
        if (!(text instanceof String)) {
            int position = startIndex < 0 ? 0 : startIndex;
            IntRange span = new IntRange(position, Math.min(text.length(), text.length()), 1);
            boolean isString = text instanceof String;
            int lastStart = span.last;
            if (isString) {
                if (position <= lastStart) {
                    while (true) {
                        if (needle.regionMatches(0, (String) text, position, needle.length())) {
                            return position;
                        }
                        if (position == lastStart) {
                            break;
                        }
                        position++;
                    }
                }
            } else if (position <= lastStart) {
                while (true) {
                    int length = needle.length();
                    // A candidate position is compared only when the needle fits between it and
                    // the end of text. An empty needle passes with zero comparisons, so it matches
                    // at the first position tried.
                    if (position >= 0 && needle.length() - length >= 0 && position <= text.length() - length) {
                        int offset = 0;
                        while (true) {
                            if (offset >= length) {
                                return position;
                            }
                            if (needle.charAt(offset) != text.charAt(position + offset)) {
                                break;
                            }
                            offset++;
                        }
                    }
                    // Stops after trying lastStart, the final position in span, and then falls
                    // through to return -1.
                    if (position == lastStart) {
                        break;
                    }
                    position++;
                }
            }
            return -1;
        }
        return ((String) text).indexOf(needle, startIndex);
    }

    /**
     * Returns true for an empty sequence, and returns false at the first char that is neither
     * whitespace nor a space char.
     */
    public static boolean isBlank(CharSequence text) {
        text.getClass();
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i)) && !Character.isSpaceChar(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Left-pads with '0' up to length, so ("7", 3) gives "007". A string already length or more
     * long comes back unchanged.
     */
    public static String padStart(String text, int length) {
        // A negative length throws, while any length up to text.length() returns the text
        // unchanged.
        if (length < 0) {
            throw new IllegalArgumentException("Desired length " + length + " is less than zero.");
        }
        if (length <= text.length()) {
            return text.subSequence(0, text.length()).toString();
        }
        StringBuilder sb = new StringBuilder(length);
        int count = length - text.length();
        for (int i = 1; i <= count; i++) {
            sb.append('0');
        }
        sb.append((CharSequence) text);
        return sb.toString();
    }

    /**
     * Bit 4 of flags removes the limit. Without it, at most two parts come back and the second
     * holds the rest. On ',', "a,b,c" gives a, b, c with 4 and a, "b,c" with 0. Empty parts are kept, so
     * "a," gives "a" and "".
     */
    public static List split(String text, char[] delimiters, int flags) {
        int limit;
        if ((flags & 4) != 0) {
            limit = 0;
        } else {
            limit = 2;
        }
        // A single delimiter is scanned with indexOf, and two or more go through SplitSequence.
        if (delimiters.length == 1) {
            String delimiter = String.valueOf(delimiters[0]);
            int index = indexOf(text, delimiter, 0);
            if (index == -1 || limit == 1) {
                return CommonUtils.singletonList(text.toString());
            }
            boolean limited = limit > 0;
            ArrayList parts = new ArrayList(limited ? limit : 10);
            int start = 0;
            do {
                parts.add(text.subSequence(start, index).toString());
                // The next search starts just past the delimiter that was found, which is one char
                // here.
                start = delimiter.length() + index;
                // Stopping at limit - 1 parts leaves the rest of text, delimiters included, for
                // the final add.
                if (limited && parts.size() == limit - 1) {
                    break;
                }
                index = indexOf(text, delimiter, start);
            } while (index != -1);
            // The trailing part is always added, and it is empty when text ends with the
            // delimiter.
            parts.add(text.subSequence(start, text.length()).toString());
            return parts;
        }
        SplitSequence splitSequence = new SplitSequence(text, limit, new Delimiters(3, delimiters));
        JournalIterable iterable = new JournalIterable(splitSequence);
        ArrayList ranges = new ArrayList(CommonUtils.collectionSizeOrDefault(iterable));
        Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            IntRange range = (IntRange) iterator.next();
            // range.last is used as an inclusive index, so one is added to get subSequence's
            // exclusive end.
            ranges.add(text.subSequence(range.first, range.last + 1).toString());
        }
        return ranges;
    }

    /**
     * Clamps count to the text length, so ("abc", 5) gives "abc"; a negative count throws.
     */
    public static String take(String text, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("Requested character count " + count + " is less than zero.");
        }
        int length = text.length();
        if (count > length) {
            count = length;
        }
        String substring = text.substring(0, count);
        substring.getClass();
        return substring;
    }

    /**
     * Moves the start past blank chars, then flips startFound and moves the end back. "  ab " gives
     * "ab", and an all-blank string gives an empty result.
     */
    public static CharSequence trim(String text) {
        text.getClass();
        int end = text.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            // Until the first non-blank char is found the start index is examined, and after that
            // the end index.
            boolean isWhitespace = Character.isWhitespace(text.charAt(!startFound ? start : end));
            char charAt = text.charAt(!startFound ? start : end);
            if (isWhitespace || Character.isSpaceChar(charAt)) {
                if (startFound) {
                    end--;
                } else {
                    start++;
                }
            } else if (!startFound) {
                startFound = true;
            } else {
                break;
            }
        }
        // end is inclusive, so one is added. For "   ", start runs to 3 while end stays 2, which
        // gives subSequence(3, 3), an empty result.
        return text.subSequence(start, end + 1);
    }
}
