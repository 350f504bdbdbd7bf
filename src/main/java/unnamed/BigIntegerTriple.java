/*
 * A mutable holder for three BigIntegers with value equality. The third may be null and is
 * compared null-safely, but equals and hashCode dereference first and second directly, so both
 * must be set.
 */
package unnamed;

import java.math.BigInteger;

public final class BigIntegerTriple {
    public BigInteger first;
    public BigInteger second;
    public BigInteger third;

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof BigIntegerTriple)) {
            return false;
        }
        BigIntegerTriple other = (BigIntegerTriple) o;
        BigInteger third = this.third;
        BigInteger otherThird = other.third;
        if (third != null) {
            if (!third.equals(otherThird)) {
                return false;
            }
        } else if (otherThird != null) {
            return false;
        }
        return other.second.equals(second) && other.first.equals(first);
    }

    @Override
    public final int hashCode() {
        // Combining the fields with XOR ignores their order, so triples with first and second
        // swapped share a hash while equals still tells them apart.
        int hash = second.hashCode() ^ first.hashCode();
        BigInteger third = this.third;
        return (third != null ? third.hashCode() : 0) ^ hash;
    }
}
