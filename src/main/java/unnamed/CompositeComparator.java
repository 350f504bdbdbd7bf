/*
 * Builds multi-key route orderings by chaining: each instance first asks its delegate and, only on
 * a tie, compares one more field chosen by kind. Kinds 0 to 2 compare RouteChoice values by
 * primary role, policy rank and key. Kinds 3 to 6 and the default compare RouteCandidate values by
 * policy rank, health, manual priority, latency and capacity band. Nesting instances through
 * delegate gives the full sort, with the innermost delegate's key compared first.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

public final class CompositeComparator implements Comparator<Object> {

	/**
	 * Picks both the tie-break field and the delegate's type: kinds 0 and 3 cast it to
	 * OrderingComparator, kind 6 to RouteOrderComparator and the rest to CompositeComparator, so a
	 * mismatch throws ClassCastException.
	 */
	public final int kind;

	public final Comparator<Object> delegate;

	public CompositeComparator (Comparator<Object> comparator, int level) {
		this.kind = level;
		this.delegate = comparator;
	}

	@Override
	public final int compare (Object left, Object right) {
		switch (kind) {
			case 0: {
				// The role "primary" maps to 0 and any other role to 1, so primary routes sort
				// first on a tie.
				Integer other = 1;
				Integer primary = 0;
				int result = ((OrderingComparator) delegate).compare(left, right);
				if (result != 0) return result;
				return Strings.compareValues(((RouteChoice) left).role.equals("primary") ? primary : other, ((RouteChoice) right).role.equals("primary") ? primary : other);
			}
			case 1: {
				int result = ((CompositeComparator) delegate).compare(left, right);
				if (result != 0) return result;
				return Strings.compareValues(Integer.valueOf(((RouteChoice) left).policyRank), Integer.valueOf(((RouteChoice) right).policyRank));
			}
			case 2: {
				int result = ((CompositeComparator) delegate).compare(left, right);
				if (result != 0) return result;
				return Strings.compareValues(((RouteChoice) left).key, ((RouteChoice) right).key);
			}
			case 3: {
				int result = ((OrderingComparator) delegate).compare(left, right);
				if (result != 0) return result;
				return Strings.compareValues(Integer.valueOf(((RouteCandidate) left).policyRank), Integer.valueOf(((RouteCandidate) right).policyRank));
			}
			case 4: {
				// A health missing from STATUS_CODES ranks as 99, so a candidate with rank 2 sorts
				// ahead of one with an unlisted health.
				Integer fallback = 99;
				int result = ((CompositeComparator) delegate).compare(left, right);
				if (result != 0) return result;
				// unknown health states rank last
				Map ranks = RouteHealthTracker.STATUS_CODES;
				Integer leftRank = (Integer) ranks.get(((RouteCandidate) left).health);
				Integer rightRank = (Integer) ranks.get(((RouteCandidate) right).health);
				return Strings.compareValues(leftRank == null ? fallback : leftRank, rightRank != null ? rightRank : fallback);
			}
			case 5: {
				int result = ((CompositeComparator) delegate).compare(left, right);
				if (result != 0) return result;
				return Strings.compareValues(Integer.valueOf(((RouteCandidate) left).manualPriority), Integer.valueOf(((RouteCandidate) right).manualPriority));
			}
			case 6: {
				int result = ((RouteOrderComparator) delegate).compare(left, right);
				if (result != 0) return result;
				return Strings.compareValues(Integer.valueOf(((RouteCandidate) left).latencyMs), Integer.valueOf(((RouteCandidate) right).latencyMs));
			}
			default: {
				int result = ((CompositeComparator) delegate).compare(left, right);
				if (result != 0) return result;
				// Arguments are swapped to sort descending: with left band 3 and right band 1 this
				// calls compareValues(1, 3), which is negative, so band 3 comes first.
				return Strings.compareValues(Integer.valueOf(((RouteCandidate) right).capacityBand), Integer.valueOf(((RouteCandidate) left).capacityBand));
			}
		}
	}
}
