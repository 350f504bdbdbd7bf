/*
 * An int progression from first toward last by step, used in for-each loops through
 * IntRangeIterator. The constructor rejects a zero or Integer.MIN_VALUE step and moves last onto
 * the final value actually reached.
 */
package unnamed;

import java.util.Iterator;

public final class IntRange implements Iterable {
    /**
     * Empty because first exceeds last with a positive step.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);
    public final int first;
    public final int last;
    public final int step;

    public IntRange(int first, int last, int step) {
        if (step == 0) {
            Preconditions.throwIllegalArgument("Step must be non-zero.");
            throw null;
        }
        // Negating Integer.MIN_VALUE gives Integer.MIN_VALUE again, so the absolute step computed
        // for a negative step would stay negative.
        if (step == Integer.MIN_VALUE) {
            Preconditions.throwIllegalArgument("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
            throw null;
        }
        this.first = first;
        // Align the last element so that it is reachable from first in whole steps
        if (step > 0) {
            // When first >= last the bound is kept unchanged, so the range is empty or holds the
            // single value first.
            if (first < last) {
                // Example: first 0, last 10, step 3 gives adjusted 1 and offset 1, so last becomes
                // 9 (0, 3, 6, 9); with first 1 the offset is 0 and last stays 10.
                int remainder = last % step;
                int adjusted = remainder < 0 ? remainder + step : remainder;
                int firstRemainder = first % step;
                int offset = (adjusted - (firstRemainder < 0 ? firstRemainder + step : firstRemainder)) % step;
                last -= offset < 0 ? offset + step : offset;
            }
        } else {
            if (step >= 0) {
                Preconditions.throwIllegalArgument("Step is zero.");
                throw null;
            }
            if (first > last) {
                // Example: first 10, last 0, step -3 gives firstPos 1 and offset 1, so last
                // becomes 1 (10, 7, 4, 1).
                int absStep = -step;
                int firstMod = first % absStep;
                int firstPos = firstMod < 0 ? firstMod + absStep : firstMod;
                int lastMod = last % absStep;
                int offset = (firstPos - (lastMod < 0 ? lastMod + absStep : lastMod)) % absStep;
                last += offset < 0 ? offset + absStep : offset;
            }
        }
        this.last = last;
        this.step = step;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof IntRange) {
            // Any two empty ranges are equal; others match in first, last and step.
            if (!isEmpty() || !((IntRange) o).isEmpty()) {
                IntRange other = (IntRange) o;
                int first = other.first;
                if (this.first != first || last != other.last || step != other.step) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            // Returning one constant for every empty range keeps hashCode consistent with equals;
            // step is left out of the hash, so ranges that differ only in step collide.
            return -1;
        }
        return first * 31 + last;
    }

    public final boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }

    @Override
    public final Iterator iterator() {
        int last = this.last;
        int step = this.step;
        int first = this.first;
        return new IntRangeIterator(first, last, step);
    }

    @Override
    public final String toString() {
        // Step is not shown, so 0..9 by 1 and 0..9 by 3 print alike.
        return first + ".." + last;
    }
}
