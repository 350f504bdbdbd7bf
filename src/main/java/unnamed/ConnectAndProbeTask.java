/*
 * Runs one piece of the VPN service's connect work on a worker thread, with the branch picked by
 * kind. The route-probe branch first snapshots the service's profile, last endpoint and the status
 * stored for that endpoint in extras. It runs a probe under a 15-second cancellation timer and
 * then checks again that the session, instance, profile and connection are unchanged. Only then
 * does it build an observation, report recovery and publish. That branch always resets the
 * service's shared starting flag, whichever way it exits.
 */
package unnamed;

import java.time.Instant;
import java.util.Iterator;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.tornera.client.vpn.TorneRaService;

import org.json.JSONObject;

/**
 * Kinds 0 and 2 run the retry loop and kind 1 probes the route and publishes an observation. Any
 * other kind resubmits kind 0, but only while the session is current.
 */
public final class ConnectAndProbeTask implements Runnable {
    /**
     * Selects the branch in run. Any value other than 0, 1 or 2 takes the default branch, which
     * resubmits this work as kind 0.
     */
    public final int kind;
    public final TorneRaService service;
    /**
     * Passed to isCurrentGeneration before publishing and before resubmitting, so a task left over
     * from an older session drops its work.
     */
    public final long sessionId;
    /**
     * Must match service.instanceId when checked after the probe and again before publishing, or
     * the result is discarded.
     */
    public final String tag;

    /**
     * The constructor takes kind last, not in field order.
     */
    public ConnectAndProbeTask(TorneRaService service, long sessionId, String tag, int kind) {
        this.kind = kind;
        this.service = service;
        this.sessionId = sessionId;
        this.tag = tag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                service.runWithRetry(sessionId, tag);
                return;
            case 1:
                try {
                    // Captured once so that, after the probe, its sequence can be compared with
                    // whatever profile the service holds then.
                    ConnectionProfile connectionProfile = service.profile;
                    if (connectionProfile == null) {
                        // Without a profile, endpoint or extras entry the round ends quietly;
                        // finally still clears the starting flag.
                        return;
                    }
                    String endpoint = service.lastEndpoint;
                    if (endpoint == null) {
                        return;
                    }
                    // The extras value must be an Integer; any other type throws
                    // ClassCastException, which the catch below turns into a quiet end of the
                    // round.
                    Integer value = (Integer) service.extras.get(endpoint);
                    if (value == null) {
                        return;
                    }
                    int targetStatus = value;
                    // The same scope goes to both the probe and the timeout task, so the scheduled
                    // task can act on the probe while it runs.
                    CancellationScope cancellationScope = new CancellationScope();
                    RouteProbeSummary summary;
                    try {
                        // the probe is cancelled if it runs longer than 15 seconds
                        Future timeout = service.scheduler.schedule(new UiTask(3, cancellationScope), 15L, TimeUnit.SECONDS);
                        try {
                            // The probe gets the endpoint's target status, the service's session
                            // tag and the scope. Its summary is used below both in the observation
                            // and for the recovery check.
                            summary = ProxyProbe.probe(targetStatus, service.sessionTag, cancellationScope);
                        } finally {
                            // The timeout is cancelled without interrupting, and the scope is
                            // closed on both the success and failure paths.
                            timeout.cancel(false);
                        }
                    } catch (Throwable th) {
                        // On failure the scope is closed with the pending throwable passed along,
                        // and the throwable is then rethrown.
                        CommonUtils.closeFinally(cancellationScope, th);
                        // Only Exceptions are swallowed below; an Error still propagates, after
                        // the starting flag is cleared.
                        throw th;
                    }
                    // On the normal path the scope is closed with no pending throwable.
                    CommonUtils.closeFinally(cancellationScope, null);

                    // The probe can take up to 15 s, so the session, instance, profile sequence
                    // and CONNECTED state are checked again and the result is dropped if any of
                    // them changed.
                    if (!service.isCurrentGeneration(sessionId) || !CommonUtils.areEqual(tag, service.instanceId)) {
                        return;
                    }
                    ConnectionProfile currentProfile = service.profile;
                    // For example, a captured sequence of 7 against a current one of 8 means the
                    // profile was replaced during the probe, and the result is dropped.
                    if (currentProfile == null || currentProfile.sequence != connectionProfile.sequence
                            || service.getRuntime().state.safety.state != ConnectionState.CONNECTED) {
                        return;
                    }
                    // A single instant serves as both the observation time and the recovery
                    // timestamp, so the two always agree.
                    Instant instant = service.getRuntime().readTrustedTime();
                    String routeKey = service.getRuntime().state.safety.connectedRoute;

                    // Routes come from the captured profile's payload, which the sequence check
                    // above shows is still the current one. The first candidate whose key equals
                    // the connected route is used.
                    Iterator iterator = XrayTunConfigs.parseRoutes(connectionProfile.payloadJson).iterator();
                    RouteCandidate match = null;
                    while (iterator.hasNext()) {
                        RouteCandidate candidate = (RouteCandidate) iterator.next();
                        if (candidate.routeKey.equals(routeKey)) {
                            match = candidate;
                            break;
                        }
                    }

                    // For example, a matched rank of 1 is reported as 1, while a rank of 3 or -1,
                    // or no matching route, is reported as null.
                    Integer policyRank = null;
                    if (match != null) {
                        int rank = match.policyRank;
                        // Only ranks 0 to 2 are reported; an unknown route or an out-of-range rank
                        // gives null.
                        if (rank >= 0 && rank < 3) {
                            policyRank = rank;
                        }
                    }

                    long sequence = connectionProfile.sequence;
                    boolean defaultNetworkAvailable;
                    // The underlying network is read under its lock.
                    synchronized (service.networkLock) {
                        defaultNetworkAvailable = service.underlyingNetwork != null;
                    }

                    // The observation combines the profile sequence, instance tag, policy rank,
                    // probe summary, network availability and the trusted time.
                    JSONObject payload = RoutingAssets.buildObservation(
                            sequence,
                            tag,
                            policyRank,
                            summary,
                            defaultNetworkAvailable,
                            instant
                    );
                    // Recovery counts as confirmed when at least 2 probes passed.
                    service.checkRecovery(sessionId, summary.passed >= 2, instant.toEpochMilli());

                    // Checked again just before publishing.
                    if (service.isCurrentGeneration(sessionId) && tag.equals(service.instanceId)) {
                        try {
                            // Throwable is caught here, so even an Error while publishing does not
                            // escape; the finally still clears the flag.
                            service.getRuntime().submitRouteObservation(payload);
                        } catch (Throwable ignored) {
                            // a failed publish is dropped
                        }
                    }
                } catch (Exception e) {
                    // a failed probe ends this round silently
                } finally {
                    // Cleared on every exit of kind 1, including the early returns.
                    service.starting.set(false);
                }
                return;

            case 2:
                // Kind 2 takes exactly the same path as kind 0.
                service.runWithRetry(sessionId, tag);
                return;

            default:
                if (service.isCurrentGeneration(sessionId)) {
                    // The new kind 0 task's Future replaces whatever connectFuture held before.
                    // Nothing is submitted once the session is no longer current.
                    service.connectFuture = service.executor.submit(new ConnectAndProbeTask(service, sessionId, tag, 0));
                }
                return;
        }
    }
}
