/*
 * Runs one of several jobs against a TorneRaService, picked by an action code. The long argument
 * is a generation for most actions but is matched against a profile sequence in action 1. Action 0
 * checks that the connected route is still offered and probes DNS. Action 1 applies a changed
 * profile in place or reconnects, and action 2 refreshes the profile. Action 3 rebuilds the tunnel
 * under the kill switch or disconnects, and any other code calls disconnectAllowDirect. Actions 0,
 * 2 and 3 first check that the generation is current, so a task for a superseded generation
 * changes nothing, apart from clearing the started flag in action 0.
 */
package unnamed;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.tornera.client.vpn.TorneRaService;

public final class VpnServiceTask implements Runnable {
    /**
     * Chooses the job in run(): 0 to 4, with any other value handled exactly like 4.
     */
    public final int action;
    /**
     * For action 1 this is compared with profile sequence and subscription profileSequence; the
     * other actions treat it as a service generation.
     */
    public final long generation;
    public final TorneRaService service;

    public VpnServiceTask(TorneRaService service, long generation, int action) {
        this.action = action;
        this.service = service;
        this.generation = generation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TorneRaService torneRaService = this.service;
        switch (action) {
            case 0: {
                // Periodic tunnel health check for the current generation
                try {
                    try {
                        if (torneRaService.isCurrentGeneration(generation)) {
                            // Collects every route parsed from the payloads of all usable
                            // profiles, then reduces them to their route keys.
                            ArrayList routes = new ArrayList();
                            for (ConnectionProfile connectionProfile : (Iterable<ConnectionProfile>) torneRaService.getRuntime().loadUsableProfiles()) {
                                CollectionCopier.addAllTo(XrayTunConfigs.parseRoutes(connectionProfile.payloadJson), routes);
                            }
                            ArrayList routeKeys = new ArrayList(CommonUtils.collectionSizeOrDefault(routes));
                            int size = routes.size();
                            int index = 0;
                            while (index < size) {
                                Object route = routes.get(index);
                                index++;
                                routeKeys.add(((RouteCandidate) route).routeKey);
                            }
                            // Union of route keys offered by any usable profile; for example, two
                            // profiles that both offer route A give {A}.
                            Set offeredRoutes = CommonUtils.toSet(routeKeys);
                            String connectedRoute = torneRaService.getRuntime().state.safety.connectedRoute;
                            // If the connected route is no longer offered, the tunnel is stopped
                            // and failure is handled with no retry route, and no DNS probe runs.
                            if (!offeredRoutes.contains(connectedRoute)) {
                                torneRaService.stopTunnel(generation);
                                torneRaService.handleFailure(generation, "active_route_policy_changed", null);
                            } else {
                                // probeDns is passed 10000L, and its boolean result decides
                                // between marking the generation connected and recording a health
                                // failure.
                                boolean healthy = torneRaService.probeDns(10000L);
                                HealthChecker healthChecker = torneRaService.stateHolder;
                                // A passed probe marks the generation connected; after a failed
                                // probe, failure handling runs only when recordHealthFailure
                                // returns true.
                                if (healthy) {
                                    healthChecker.markConnected(generation, SystemClock.elapsedRealtime());
                                } else if (healthChecker.recordHealthFailure(generation, SystemClock.elapsedRealtime())) {
                                    // Only a single available route can be retried directly
                                    String retryRoute = null;
                                    // For example, connected route A with offered set {A} retries
                                    // A directly; with {A, B}, retryRoute stays null and A gets a
                                    // selector failure record instead.
                                    if (connectedRoute != null && offeredRoutes.size() == 1) {
                                        retryRoute = connectedRoute;
                                    }
                                    // The failure is recorded at the trusted time, and selector
                                    // state is saved even when there is no connected route to
                                    // record against.
                                    if (retryRoute == null) {
                                        if (connectedRoute != null) {
                                            torneRaService.getRuntime().getRouteSelector().recordFailure(connectedRoute, torneRaService.getRuntime().readTrustedTime());
                                        }
                                        torneRaService.getRuntime().saveSelectorRuntime();
                                    }
                                    // In each failure path of this action, stopTunnel is called
                                    // before handleFailure.
                                    torneRaService.stopTunnel(generation);
                                    torneRaService.handleFailure(generation, "tunnel_health_check_failed", retryRoute);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from loading profiles, parsing routes or probing ends as
                        // trusted_state_unavailable, but only if the generation is still current.
                        if (torneRaService.isCurrentGeneration(generation)) {
                            torneRaService.stopTunnel(generation);
                            torneRaService.handleFailure(generation, "trusted_state_unavailable", null);
                        }
                    }
                } finally {
                    // Clears the started flag on every exit from action 0, including a stale
                    // generation and the exception path.
                    torneRaService.started.set(false);
                }
                return;
            }
            case 1: {
                Object found;
                try {
                    Object match;
                    // Finds the first usable profile whose sequence equals the task's long value,
                    // or null when none matches.
                    Iterator it = torneRaService.getRuntime().loadUsableProfiles().iterator();
                    while (true) {
                        if (it.hasNext()) {
                            Object next = it.next();
                            if (((ConnectionProfile) next).sequence == generation) {
                                match = next;
                                break;
                            }
                        } else {
                            match = null;
                            break;
                        }
                    }
                    found = match;
                } catch (Throwable th) {
                    // A load failure is wrapped in Failure and later treated exactly like finding
                    // no match.
                    found = new Failure(th);
                }
                // A null profile here forces keepRoute to false below, which leads to a reconnect
                // without a preferred route.
                ConnectionProfile connectionProfile = (ConnectionProfile) (found instanceof Failure ? null : found);
                synchronized (torneRaService.stateLock) {
                    Snapshot snapshot = torneRaService.getRuntime().state;
                    // Acts only while the service is not destroyed, revoked or blocked, is
                    // CONNECTED, and the subscription still points at the same profile sequence;
                    // otherwise the task ends with no change.
                    if (!torneRaService.destroyed && !torneRaService.revoked && !torneRaService.blocked && snapshot.safety.state == ConnectionState.CONNECTED && snapshot.subscription.profileSequence == generation) {
                        ConnectionProfile currentProfile = torneRaService.profile;
                        String connectedRoute = snapshot.safety.connectedRoute;
                        boolean keepRoute = true;
                        // keepRoute needs both profiles, a connected route, and keepsRoute
                        // confirming that the new payload still carries that route.
                        if (connectionProfile == null || currentProfile == null || connectedRoute == null || !CommonUtils.keepsRoute(currentProfile.payloadJson, connectionProfile.payloadJson, connectedRoute)) {
                            keepRoute = false;
                        }
                        // A compatible profile update is applied in place instead of reconnecting
                        if (keepRoute && CommonUtils.canApplyInPlace(currentProfile.payloadJson, connectionProfile.payloadJson, torneRaService.extras, torneRaService.sessionTag, connectedRoute)) {
                            // Swaps in the new profile, then rebuilds the fallback endpoint,
                            // failback controller, recovery state and selector backoff from its
                            // payload.
                            torneRaService.profile = connectionProfile;
                            RouteCandidate fallbackRoute = CommonUtils.parseFallbackRoute(connectionProfile.payloadJson);
                            // lastEndpoint becomes the fallback route key, or null when the
                            // payload has no fallback route.
                            torneRaService.lastEndpoint = fallbackRoute != null ? fallbackRoute.routeKey : null;
                            // The new controller is restored from the payload together with the
                            // old controller's state, then switched to the connected route as
                            // resolved in the new payload.
                            FailbackController failbackController = CommonUtils.restoreFailback(connectionProfile.payloadJson, torneRaService.retryPolicy.getState());
                            torneRaService.retryPolicy = failbackController;
                            failbackController.switchRoute(torneRaService.getRuntime().readTrustedTime().toEpochMilli(), CommonUtils.resolveRoute(connectionProfile.payloadJson, connectedRoute));
                            // A changed route set restarts the reserve timestamp at the current
                            // trusted time.
                            if (!CommonUtils.sameRouteSet(currentProfile.payloadJson, connectionProfile.payloadJson)) {
                                torneRaService.retryPolicy.setReserveSince(torneRaService.getRuntime().readTrustedTime().toEpochMilli());
                            }
                            // Saved after the optional reserve update, so the persisted state
                            // includes it.
                            torneRaService.getRuntime().saveRecoveryRuntime(torneRaService.retryPolicy.getState());
                            // Selector backoff now follows the new payload's cooldownMinutes.
                            torneRaService.getRuntime().getRouteSelector().backoffMinutes = CommonUtils.parseSelectionPolicy(connectionProfile.payloadJson).cooldownMinutes;
                            long currentGeneration = torneRaService.generation.get();
                            // Targets 30 s after activeSinceMs; for example, active for 12000 ms
                            // gives an 18000 ms delay, while active for 45000 ms gives -15000,
                            // which is clamped to 0 so the check runs at once.
                            long delayMillis = 30000 - (SystemClock.elapsedRealtime() - torneRaService.activeSinceMs);
                            if (delayMillis < 0) {
                                delayMillis = 0;
                            }
                            // The check gets the service's current generation, the connected route
                            // and the profile sequence; returning here skips the reconnect below.
                            torneRaService.scheduler.schedule(new ConnectionCheckTask(torneRaService, currentGeneration, connectedRoute, generation, 1), delayMillis, TimeUnit.MILLISECONDS);
                            return;
                        }
                        // When the update cannot be applied in place, connecting begins and a
                        // connect is scheduled with zero delay, keeping the connected route as the
                        // preference only when keepRoute held.
                        long beginConnecting = torneRaService.beginConnecting();
                        if (!keepRoute) {
                            connectedRoute = null;
                        }
                        torneRaService.scheduleConnect(beginConnecting, 0L, connectedRoute);
                    }
                }
                return;
            }
            case 2: {
                if (torneRaService.isCurrentGeneration(generation)) {
                    // The profile is refreshed only when the generation is current.
                    ProfileManager.refreshProfile(torneRaService.getRuntime());
                    return;
                }
                return;
            }
            case 3: {
                if (torneRaService.isCurrentGeneration(generation)) {
                    if (!torneRaService.getRuntime().state.subscription.killSwitchEnabled) {
                        // Without the kill switch, the result of enterIdle(true) is passed to
                        // disconnectAllowDirect.
                        torneRaService.disconnectAllowDirect(torneRaService.enterIdle(true));
                        return;
                    }
                    ConnectionState connectionState = torneRaService.getRuntime().state.safety.state;
                    // Expired or revoked entitlement goes to onEntitlementLost instead of
                    // rebuilding a tunnel.
                    if (connectionState == ConnectionState.BLOCKED_EXPIRED || connectionState == ConnectionState.BLOCKED_REVOKED) {
                        torneRaService.onEntitlementLost(generation, connectionState);
                        return;
                    }
                    // With the kill switch on, stopTunnel(null) runs first and
                    // ensureTunnel(generation) follows; a null result from ensureTunnel counts as
                    // an interface failure.
                    torneRaService.stopTunnel(null);
                    if (torneRaService.ensureTunnel(generation) == null) {
                        synchronized (torneRaService.stateLock) {
                            if (torneRaService.isCurrentGeneration(generation)) {
                                // The generation is checked again under the lock because it may
                                // have changed while the tunnel was being set up; the safety state
                                // then becomes ERROR with reason vpn_interface_failed.
                                torneRaService.getRuntime().revokeWith(ClientSafetyState.copy(torneRaService.getRuntime().state.safety, ConnectionState.ERROR, Boolean.FALSE, 24), "vpn_interface_failed");
                            }
                        }
                        return;
                    }
                    synchronized (torneRaService.stateLock) {
                        if (torneRaService.isCurrentGeneration(generation)) {
                            // Once the tunnel exists, the safety state takes the
                            // DISCONNECT_PROTECTED event with no reason string.
                            torneRaService.getRuntime().revokeWith(CommonUtils.applyEvent(torneRaService.getRuntime().state.safety, ConnectEvent.DISCONNECT_PROTECTED, null), null);
                        }
                    }
                    return;
                }
                return;
            }
            case 4: {
                // Calls disconnectAllowDirect with the task's value and does not check whether the
                // generation is current.
                torneRaService.disconnectAllowDirect(generation);
                return;
            }
            default: {
                // Unknown action codes fall back to the same call as action 4.
                torneRaService.disconnectAllowDirect(generation);
                return;
            }
        }
    }
}
