/*
 * Tracks how much of a budget is left since construction, measured on the supplied clock. The
 * remaining amount is the budget minus the elapsed ticks, clamped to zero, and is positive until
 * the budget is used up.
 */
package unnamed;

public final class QuotaWindow {

	public final boolean hasBudget() {
		return remainingBudget() > 0L;
	}

	public final long remainingBudget() {
		long base = this.budget;
		long elapsed = ((Number) this.clock.get()).longValue() - this.alpha;
		// A clock reading earlier than the start counts as no time elapsed, so the full budget
		// stays available.
		long fixed = elapsed < 0L ? 0L : elapsed;
		long r1 = base - fixed;
		long diff = r1 < 0L ? 0L : r1;
		return diff;
	}
	public QuotaWindow(ValueProvider clock, long budget) {
		this.clock = clock;
		this.alpha = ((Number) clock.get()).longValue();
		this.budget = budget;
		// Only budgets from 1 to 15000 inclusive are accepted.
		if (!(1L <= budget && budget < 15001L)) {
			Preconditions.throwIllegalArgument("Failed requirement.");
		}
	}
	public final ValueProvider clock;
	public final long alpha;
	public long budget;
}
