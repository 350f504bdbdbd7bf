/*
 * Each iterator() call starts a new StringSplitIterator over the same source, so the Iterable can
 * be traversed repeatedly.
 */
package unnamed;

import java.util.Iterator;

public final class JournalIterable implements Iterable<Object> {

	public final SplitSequence source;

	public JournalIterable (SplitSequence source) {
		this.source = source;
	}

	@Override
	public final Iterator<Object> iterator () {
		return new StringSplitIterator(source);
	}
}
