/*
 * Immutable, serializable pair whose equality allows nulls through Strings.areEqual; it serves as
 * the map entries in persistState and as lastState.
 */
package unnamed;

import java.io.Serializable;

/**
 * Two values compared by content.
 */
public final class Pair implements Serializable {

	public final Object first;

	public final Object second;

	public Pair (Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public final boolean equals (Object that) {
		if (this == that) return true;
		if (!(that instanceof Pair)) return false;
		if (!Strings.areEqual(first, ((Pair) that).first)) return false;
		if (!Strings.areEqual(second, ((Pair) that).second)) return false;
		return true;
	}

	@Override
	public final int hashCode () {
		// Null fields hash as 0, so ("a", null) hashes to 97 * 31 = 3007.
		return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
	}

	@Override
	public final String toString () {
		return "(" + first + ", " + second + ")";
	}
}
