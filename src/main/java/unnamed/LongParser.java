/*
 * Parses a decimal string into a Long, returning null instead of throwing. Null comes back for
 * empty input, a lone sign, any non-digit character, or a value outside the long range.
 */
package unnamed;

public abstract class LongParser extends Strings {

    public static Long parseLong(String input) {
        CommonUtils.checkRadix(10);
        int length = input.length();
        if (length == 0) {
            return null;
        }
        char firstChar = input.charAt(0);
        boolean negative;
        int startIndex;
        long limit;
        // Both '+' and '-' sort below '0', so only this branch can see a sign, and a lone sign
        // returns null.
        if (firstChar < '0') {
            if (length == 1) {
                return null;
            }
            if (firstChar == '-') {
                negative = true;
                limit = Long.MIN_VALUE;
                startIndex = 1;
            } else if (firstChar == '+') {
                negative = false;
                limit = -9223372036854775807L;
                startIndex = 1;
            } else {
                return null;
            }
        } else {
            negative = false;
            limit = -9223372036854775807L;
            startIndex = 0;
        }
        // digits are accumulated as a negative number to cover Long.MIN_VALUE
        long minBeforeMultiply = -256204778801521550L;
        long result = 0;

        for (int i = startIndex; i < length; i++) {
            int digit = Character.digit((int) input.charAt(i), 10);
            if (digit < 0) {
                return null;
            }
            // The overflow bound starts as a constant and is tightened once to limit / 10, which
            // is -922337203685477580 for either sign.
            if (result < minBeforeMultiply) {
                if (minBeforeMultiply != -256204778801521550L) {
                    return null;
                }
                minBeforeMultiply = limit / 10;
                if (result < minBeforeMultiply) {
                    return null;
                }
            }
            long nextValue = result * 10;
            // For "-9223372036854775808" the last nextValue is -9223372036854775800, which equals
            // limit + 8, so it is kept. Without the sign, limit is one higher and the same input
            // returns null.
            if (nextValue < limit + digit) {
                return null;
            }
            result = nextValue - digit;
        }
        return negative ? result : -result;
    }
}
