/*
 * Checks one route's reachability and reports the outcome into a queue. run schedules a
 * BackgroundTaskRunnable after the route's stagger delay, then calls the check with the route key
 * and that key's entry in the shared results map. It then cancels the scheduled task and offers a
 * (route key, Boolean) pair.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class RequestTask implements Runnable {
    public final ScheduledExecutorService config;
    public final LinkedHashMap results;
    public final ScheduledRoute headers;
    public final ConnectionRacer route;
    public final LinkedBlockingQueue fetcher;
    public final ReachabilityCheck executor;

    public RequestTask(final ScheduledExecutorService config, final ConnectionRacer route, final LinkedBlockingQueue fetcher, final ScheduledRoute headers, final LinkedHashMap results, final ReachabilityCheck executor) {
        super();
        this.config = config;
        this.route = route;
        this.fetcher = fetcher;
        this.headers = headers;
        this.results = results;
        this.executor = executor;
    }

    @Override
    public final void run() {
        final ReachabilityCheck executor = this.executor;
        final LinkedHashMap results = this.results;
        final ScheduledRoute headers = this.headers;
        BackgroundTaskRunnable timeoutTask = new BackgroundTaskRunnable(results, headers, 0);
        // If the check finishes first, the cancel below keeps this task from firing; cancel(false)
        // does not interrupt it once started.
        final Future schedule = this.config.schedule(timeoutTask, this.route.staggerMillis,TimeUnit.MILLISECONDS);

        Object e;
        try {
            final String value = headers.route.routeKey;
            Object value2 = Maps.getOrFail(results, value);
            // A non-Boolean result fails the cast and becomes a Failure, so it is reported as
            // false too.
            e = (Boolean)executor.invoke(value,value2);
        } catch (Throwable t) {
            e = new Failure(t);
        }

        // A failed check counts as unreachable.
        final Boolean f = (Boolean) (e instanceof Failure ? Boolean.FALSE : e);
        schedule.cancel(false);
        this.fetcher.offer(new Pair(headers.route.routeKey, f));
    }
}
