package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class StringSearchKt extends Strings {
    /**
     * Finds str in charSequence from index i and returns -1 when it is absent. String inputs use
     * String.indexOf. Other CharSequences are scanned by hand, with a negative start treated as 0.
     */
    public static final int indexOf2(CharSequence charSequence, String str, int i) {
        str.getClass();
        if (!(charSequence instanceof String)) {
            int i4 = i < 0 ? 0 : i;
            IntRange span = new IntRange(i4, Math.min(charSequence.length(), charSequence.length()), 1);
            boolean z = charSequence instanceof String;
            int i2 = span.last;
            if (z) {
                if (i4 <= i2) {
                    while (true) {
                        if (str.regionMatches(0, (String) charSequence, i4, str.length())) {
                            return i4;
                        }
                        if (i4 == i2) {
                            break;
                        }
                        i4++;
                    }
                }
            } else if (i4 <= i2) {
                while (true) {
                    int length = str.length();
                    // Skips start positions where the needle would run past the end, so charAt
                    // below never reads out of bounds. An empty needle matches at the first
                    // position tried.
                    if (i4 >= 0 && str.length() - length >= 0 && i4 <= charSequence.length() - length) {
                        int i5 = 0;
                        while (true) {
                            if (i5 >= length) {
                                return i4;
                            }
                            if (str.charAt(i5) != charSequence.charAt(i4 + i5)) {
                                break;
                            }
                            i5++;
                        }
                    }
                    if (i4 == i2) {
                        break;
                    }
                    i4++;
                }
            }
            return -1;
        }
        return ((String) charSequence).indexOf(str, i);
    }

    /**
     * True for an empty sequence. A char counts as blank if it is Java whitespace or a Unicode
     * space char, so a non-breaking space is blank too.
     */
    public static boolean isBlank(CharSequence charSequence) {
        charSequence.getClass();
        for (int i = 0; i < charSequence.length(); i++) {
            if (!Character.isWhitespace(charSequence.charAt(i)) && !Character.isSpaceChar(charSequence.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Left-pads with '0' up to length i, so ("7", 3) gives "007". A string already i or more long
     * comes back unchanged.
     */
    public static String padStart(String str, int i) {
        if (i < 0) {
            throw new IllegalArgumentException("Desired length " + i + " is less than zero.");
        }
        if (i <= str.length()) {
            return str.subSequence(0, str.length()).toString();
        }
        StringBuilder sb = new StringBuilder(i);
        int count = i - str.length();
        for (int i2 = 1; i2 <= count; i2++) {
            sb.append('0');
        }
        sb.append((CharSequence) str);
        return sb.toString();
    }

    /**
     * Bit 4 of i removes the limit. Without it, at most two parts come back and the second holds
     * the rest. On ',', "a,b,c" gives a, b, c with 4 and a, "b,c" with 0. Empty parts are kept, so
     * "a," gives "a" and "".
     */
    public static List split(String str, char[] cArr, int i) {
        int i2;
        if ((i & 4) != 0) {
            i2 = 0;
        } else {
            i2 = 2;
        }
        // A single delimiter uses a direct indexOf loop. A string without the delimiter comes back
        // as a one-element list.
        if (cArr.length == 1) {
            String valueOf = String.valueOf(cArr[0]);
            int indexOf2 = indexOf2(str, valueOf, 0);
            if (indexOf2 == -1 || i2 == 1) {
                return CommonUtils.singletonList(str.toString());
            }
            boolean z = i2 > 0;
            ArrayList arrayList = new ArrayList(z ? i2 : 10);
            int i3 = 0;
            do {
                arrayList.add(str.subSequence(i3, indexOf2).toString());
                i3 = valueOf.length() + indexOf2;
                if (z && arrayList.size() == i2 - 1) {
                    break;
                }
                indexOf2 = indexOf2(str, valueOf, i3);
            } while (indexOf2 != -1);
            arrayList.add(str.subSequence(i3, str.length()).toString());
            return arrayList;
        }
        SplitSequence splitSequence = new SplitSequence(str, i2, new Delimiters(3, cArr));
        JournalIterable iterable = new JournalIterable(splitSequence);
        ArrayList arrayList2 = new ArrayList(CommonUtils.collectionSizeOrDefault(iterable));
        Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            IntRange range = (IntRange) iterator.next();
            // Spans are inclusive, hence last + 1 as the exclusive end.
            arrayList2.add(str.subSequence(range.first, range.last + 1).toString());
        }
        return arrayList2;
    }

    /**
     * Clamps the count to the length, so ("abc", 5) gives "abc".
     */
    public static String take(String str, int i) {
        if (i < 0) {
            throw new IllegalArgumentException(("Requested character count " + i + " is less than zero.").toString());
        }
        int length = str.length();
        if (i > length) {
            i = length;
        }
        String substring = str.substring(0, i);
        substring.getClass();
        return substring;
    }

    /**
     * Moves the start past blank chars, then flips z and moves the end back. "  ab " gives "ab",
     * and an all-blank string gives an empty result.
     */
    public static CharSequence trim(String str) {
        str.getClass();
        int length = str.length() - 1;
        int i = 0;
        boolean z = false;
        while (i <= length) {
            boolean isWhitespace = Character.isWhitespace(str.charAt(!z ? i : length));
            char charAt = str.charAt(!z ? i : length);
            if (isWhitespace || Character.isSpaceChar(charAt)) {
                if (z) {
                    length--;
                } else {
                    i++;
                }
            } else if (!z) {
                z = true;
            } else {
                break;
            }
        }
        return str.subSequence(i, length + 1);
    }
}
