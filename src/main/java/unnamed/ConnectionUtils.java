/*
 * Small static helpers: two arithmetic combiners and closeQuietly, which releases a
 * RegistrationHandle. closeQuietly closes AutoCloseable handles directly; otherwise it tries an
 * ExecutorService shutdown and throws IllegalArgumentException for anything else, including null.
 * Every Throwable raised on the way, checked or not, is rethrown unchanged through rethrow, so
 * callers must handle it without any throws clause to warn them.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class ConnectionUtils {
    public static int combineHash(String str, int hash, int multiplier) {
        // Example: str "a" (hash 97), hash 3 and multiplier 31 give (97 + 3) * 31 = 3100; int
        // overflow wraps silently.
        return (str.hashCode() + hash) * multiplier;
    }

    public static long linearCombine(long start1, long scale, long start2, long scale2) {
        long product = start1 * scale;
        // Only start1 is scaled; start2 and scale2 are both simply added, so (2, 3, 4, 5) gives 6
        // + 4 + 5 = 15.
        return product + start2 + scale2;
    }

    public static void closeQuietly(RegistrationHandle handle) {
        try {
            if (handle instanceof AutoCloseable) {
                ((AutoCloseable) handle).close();
            } else if ((Object) handle instanceof ExecutorService) {
                ExecutorService executor = (ExecutorService) (Object) handle;

                // Standard shutdown sequence for any standard ExecutorService
                if (executor != ForkJoinPool.commonPool()) { // Prevent shutting down the global common pool
                    boolean terminated = executor.isTerminated();
                    if (!terminated) {
                        executor.shutdown();
                        // Notes that an interrupt arrived; shutdownNow is sent only on the first
                        // one, and the loop keeps waiting until the executor terminates.
                        boolean interrupted = false;
                        while (!terminated) {
                            try {
                                // Waits in one-day slices until the executor has terminated
                                terminated = executor.awaitTermination(1, TimeUnit.DAYS);
                            } catch (InterruptedException e) {
                                if (!interrupted) {
                                    executor.shutdownNow();
                                    interrupted = true;
                                }
                            }
                        }
                        if (interrupted) {
                            // Restores the interrupt status that the wait swallowed, so callers
                            // can still see it.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException();
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The unchecked generic cast lets any Throwable escape without being declared; returning
     * RuntimeException lets callers write "throw rethrow(e)" so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
