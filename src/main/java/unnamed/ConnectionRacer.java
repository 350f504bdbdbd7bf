/*
 * Races 1 to 20 connection routes against a 1 to 15000 ms budget and returns the first route
 * reported as successful. Each route's RequestTask runs after its own start delay on a pool with
 * one thread per route. Results come back on a queue as Pair entries of route key and Boolean,
 * which the calling thread drains. Each route key also gets a CancellationScope, and all scopes,
 * futures and executors are torn down however race exits.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ConnectionRacer {
    public final long budgetMillis;

    public final long staggerMillis;

    public ConnectionRacer(
            long budgetMillis,
            long staggerMillis
    ) {
        this.budgetMillis = budgetMillis;
        this.staggerMillis = staggerMillis;
    }

    public Outcome race(
            ArrayList scheduled,
            ReachabilityCheck probe
    ) throws InterruptedException {
        int count = scheduled.size();
        if (count < 1 || count > 20) {
            Preconditions.throwIllegalArgument("race_attempt_count_invalid");
            return null;
        }
        long budget = this.budgetMillis;
        if (budget < 1L || budget > 15000L) {
            Preconditions.throwIllegalArgument("race_budget_invalid");
            return null;
        }

        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(scheduled.size());
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
        LinkedBlockingQueue queue = new LinkedBlockingQueue();

        int expected = Maps.mapCapacity(CommonUtils.collectionSizeOrDefault(scheduled));
        int capacity = expected < 16 ? 16 : expected;
        LinkedHashMap cancellations = new LinkedHashMap(capacity);
        for (int idx = 0; idx < scheduled.size(); idx++) {
            ScheduledRoute sr = (ScheduledRoute) scheduled.get(idx);
            cancellations.put(sr.route.routeKey, new CancellationScope());
        }

        ArrayList futures = new ArrayList(CommonUtils.collectionSizeOrDefault(scheduled));

        int loopIdx = 0;
        int loopSize = scheduled.size();
        while (loopIdx < loopSize) {
            ScheduledRoute sr = (ScheduledRoute) scheduled.get(loopIdx);
            // Each task starts after its route's own startAfterMs delay.
            futures.add(scheduler.schedule(new RequestTask(watchdog, this, queue, sr, cancellations, probe), sr.startAfterMs, TimeUnit.MILLISECONDS));
            loopIdx++;
        }

        Set failures = new LinkedHashSet();
        long started = System.nanoTime();
        // For a 3000 ms budget the deadline is started + 3,000,000,000 ns, and each poll waits
        // only for the time left until it.
        long deadline = TimeUnit.MILLISECONDS.toNanos(budget) + started;
        try {
            int attemptIdx = 0;
            int attemptSize = scheduled.size();
            while (true) {
                if (attemptIdx >= attemptSize) {
                    return new Outcome(null, failures);
                }
                long remaining = deadline - System.nanoTime();
                // Once the deadline has passed, every scheduled key counts as failed, including
                // keys that never reported.
                if (remaining <= 0L) {
                    // budget exhausted: every route counts as failed
                    ArrayList allKeys = new ArrayList(CommonUtils.collectionSizeOrDefault(scheduled));
                    int ki = 0;
                    int kSize = scheduled.size();
                    while (ki < kSize) {
                        ScheduledRoute sr = (ScheduledRoute) scheduled.get(ki);
                        allKeys.add(sr.route.routeKey);
                        ki++;
                    }
                    return new Outcome(null, CommonUtils.toSet(allKeys));
                }
                // A null from poll means the time left ran out with no result, which leads to the
                // all-failed outcome after the loop.
                Pair completion = (Pair) queue.poll(remaining, TimeUnit.NANOSECONDS);
                if (completion == null) {
                    break;
                }
                Object routeKey = completion.first;
                if ((Boolean) completion.second) {
                    // The first success wins while other routes may still be running. If A fails
                    // at 500 ms and B succeeds at 900 ms, the outcome is B with failures {A}.
                    return new Outcome((String) routeKey, failures);
                }
                // Results are counted rather than distinct keys, so receiving as many results as
                // there are routes ends the race.
                failures.add(routeKey);
                attemptIdx++;
            }

            ArrayList allKeys2 = new ArrayList(CommonUtils.collectionSizeOrDefault(scheduled));
            int ki2 = 0;
            int kSize2 = scheduled.size();
            while (ki2 < kSize2) {
                ScheduledRoute sr = (ScheduledRoute) scheduled.get(ki2);
                allKeys2.add(sr.route.routeKey);
                ki2++;
            }
            return new Outcome(null, CommonUtils.toSet(allKeys2));
        } finally {
            // Runs on every exit, including an InterruptedException from poll. Scopes close,
            // futures are cancelled with interruption, both executors stop, and up to one second
            // is spent waiting for the route pool.
            Iterator cursor = cancellations.values().iterator();
            while (cursor.hasNext()) {
                CancellationScope scope = (CancellationScope) cursor.next();
                scope.close();
            }
            for (Object f : futures) {
                ((ScheduledFuture) f).cancel(true);
            }
            scheduler.shutdownNow();
            watchdog.shutdownNow();
            scheduler.awaitTermination(1L, TimeUnit.SECONDS);
        }
    }
}
