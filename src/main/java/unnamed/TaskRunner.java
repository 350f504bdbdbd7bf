/*
 * Runs one DiagnosticsReporter job chosen by mode and swallows every throwable. Mode 0 clears the
 * uploading flag, then persists. Mode 1 sends a report with false, then persists. Any other mode
 * sends with true and sends once more when failures is zero and the journal still holds events,
 * then persists. Because sending and persisting share one try block, a throwing send skips
 * persistState.
 */
package unnamed;

public final class TaskRunner implements Runnable {
    public final int mode;
    public final DiagnosticsReporter owner;

    public TaskRunner(DiagnosticsReporter owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        DiagnosticsReporter owner = this.owner;
        switch (mode) {
            case 0:
                // The flag is cleared before persisting, so even a failed persist leaves uploading
                // false.
                owner.uploading.set(false);
                try {
                    owner.persistState();
                } catch (Throwable ignored) {}
                return;
            case 1:
                try {
                    owner.sendReport(false);
                    owner.persistState();
                } catch (Throwable ignored) {}
                return;
            default:
                try {
                    owner.sendReport(true);
                    if (owner.failures == 0 && owner.journal.eventCount() > 0) {
                        owner.sendReport(true);
                    }
                    owner.persistState();
                } catch (Throwable ignored) {}
                return;
        }
    }
}
