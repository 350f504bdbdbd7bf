/*
 * Three BigIntegers treated as one value, equal only when each position matches.
 */
package unnamed;

import java.math.BigInteger;

public final class BigIntTriple {

	public final BigInteger first;

	public final BigInteger second;

	public final BigInteger third;

	public BigIntTriple (BigInteger a, BigInteger b, BigInteger c, ByteArrayKey marker) {
		this.first = a;
		this.second = b;
		this.third = c;
	}

	@Override
	public final boolean equals (Object that) {
		if (!(that instanceof BigIntTriple)) return false;
		BigIntTriple other = (BigIntTriple) that;
		return other.first.equals(first) && other.second.equals(second) && other.third.equals(this.third);
	}

	@Override
	public final int hashCode () {
		// XOR of the three hashes gives equal triples equal hashes, which keeps it consistent with
		// equals.
		return first.hashCode() ^ second.hashCode() ^ third.hashCode();
	}
}
