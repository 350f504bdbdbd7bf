/*
 * Makes one attempt to bring up the VPN tunnel for the generation given by tunnelId and reports
 * the result through the service. It gets or rebuilds the TUN descriptor and checks for an
 * underlying network. It then records CONNECT_STARTED and loads the usable profiles, preferring
 * refreshed ones over cached ones. For each profile it plans routes, reserves loopback ports,
 * starts the tunnel and races route tiers within a shared 15-second QuotaWindow. A winning route
 * leads to a restart on that route, a DNS probe and a state commit under stateLock. Before each
 * shared write, isCurrentGeneration is checked again, so a superseded attempt stops changing
 * state.
 */
package unnamed;

import android.app.NotificationManager;
import android.net.Network;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.tornera.client.R;
import net.tornera.client.vpn.TorneRaService;
import net.tornera.client.vpn.NativeTunnelBridge;

/**
 * Holds three inputs fixed at construction; get() copies them into locals once and does all the
 * work in a single call.
 */
public final class TunnelStartTask implements ValueProvider {
    public final TorneRaService service;

    /**
     * When null, an existing tunnelFd is reused or ensureTunnel creates one. When set,
     * rebuildTunnel is used instead, the route plan shrinks to the single route findUsableRoute
     * returns for this key, and this key is never recorded as a route failure.
     */
    public final String profileName;

    /**
     * Generation token passed to isCurrentGeneration before each shared write; once it is stale,
     * those writes are skipped.
     */
    public final long tunnelId;

    public TunnelStartTask(TorneRaService service, long tunnelId, String profileName) {
        super();
        this.service = service;
        this.tunnelId = tunnelId;
        this.profileName = profileName;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Object get() {
        try {
            final TorneRaService service = this.service;
            final long tunnelId = this.tunnelId;
            final String profileName = this.profileName;
            // Cheap early exit before any locking, so a task queued for an older generation does
            // nothing.
            if (!service.isCurrentGeneration(tunnelId)) {
                return UnitMarker.INSTANCE;
            }
            Object instance;
            if (profileName == null) {
                try {
                    // The generation is checked again under tunnelLock so that ensureTunnel only
                    // runs for the current generation. A stale generation leaves instance null,
                    // which is then reported as vpn_interface_failed.
                    synchronized (service.tunnelLock) {
                        if (!service.isCurrentGeneration(tunnelId)) {
                            instance = null;
                        } else {
                            instance = service.tunnelFd;
                            if (instance == null) {
                                instance = service.ensureTunnel(tunnelId);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Exceptions are wrapped in Failure so both branches meet at one check; a
                    // Failure and a null both give tunFd == null.
                    instance = new Failure(t);
                }
            } else {
                try {
                    instance = service.rebuildTunnel(tunnelId);
                } catch (Throwable t) {
                    instance = new Failure(t);
                }
            }
            final ParcelFileDescriptor tunFd = instance instanceof Failure ? null : (ParcelFileDescriptor) instance;
            if (tunFd == null) {
                service.handleFailure(tunnelId, "vpn_interface_failed", profileName);
                return UnitMarker.INSTANCE;
            }
            Network underlyingNetwork;
            // The network is read under networkLock and used as a snapshot from here on; later
            // changes to the field do not affect this attempt.
            synchronized (service.networkLock) {
                underlyingNetwork = service.underlyingNetwork;
            }
            if (underlyingNetwork == null) {
                service.handleFailure(tunnelId, "underlying_network_unavailable", profileName);
                return UnitMarker.INSTANCE;
            }
            // A failure to set the underlying networks is ignored, and the attempt goes on with
            // the snapshot it already holds.
            try {
                service.setUnderlyingNetworks(new Network[]{underlyingNetwork});
            } catch (Throwable ignored) {
            }
            // The value read again at the next lock is the one applied with FULL_FLOW_ACCEPTED at
            // commit time, so both events start from the same snapshot.
            ClientSafetyState state = service.getRuntime().state.safety;
            synchronized (service.stateLock) {
                if (!service.isCurrentGeneration(tunnelId)) {
                    return UnitMarker.INSTANCE;
                }
                state = service.getRuntime().state.safety;
                // CONNECT_STARTED is applied only after a final generation check inside stateLock,
                // so a superseded task records no start.
                service.getRuntime().revokeWith(CommonUtils.applyEvent(state, ConnectEvent.CONNECT_STARTED, null), null);
            }

            // Prefer freshly refreshed profiles, fall back to the cached ones.
            Object o2;
            // Profile choice: a failed cached load counts as empty, and a non-empty refreshed list
            // wins. Otherwise a non-empty cached list is kept. If both are empty, a refresh
            // failure becomes the result, while an empty refresh just yields an empty list.
            // Examples: cached [A] with the refresh throwing gives [A]; cached [] with the refresh
            // throwing X gives Failure(X).
            try {
                Object o;
                try {
                    o = service.getRuntime().loadUsableProfiles();
                } catch (Throwable t3) {
                    o = new Failure(t3);
                }
                final List<ConnectionProfile> list;
                if (o instanceof Failure) {
                    list = EmptyList.INSTANCE;
                } else {
                    list = (List<ConnectionProfile>) o;
                }
                o2 = list;
                Object refreshed;
                try {
                    ProfileManager.refreshProfile(service.getRuntime());
                    refreshed = service.getRuntime().loadUsableProfiles();
                } catch (Throwable t4) {
                    refreshed = new Failure(t4);
                }
                if (!(refreshed instanceof Failure) && !((Collection<?>) refreshed).isEmpty()) {
                    o2 = refreshed;
                } else if (list.isEmpty()) {
                    if (refreshed instanceof Failure) {
                        // The refresh exception is rethrown here so the catch below turns it into
                        // a Failure, which feeds the diagnostics branch.
                        throw FailureUtils.exceptionOrNull(refreshed);
                    }
                    o2 = EmptyList.INSTANCE;
                }
            } catch (Throwable t5) {
                o2 = new Failure(t5);
            }

            final Throwable exceptionOrNull = FailureUtils.exceptionOrNull(o2);
            if (exceptionOrNull != null) {
                // Diagnostics keep the uppercased simple class name, cut to at most 64 characters;
                // an IllegalStateException, for example, becomes ILLEGALSTATEEXCEPTION.
                final String simpleName = exceptionOrNull.getClass().getSimpleName().toUpperCase(Locale.ROOT);
                service.profileFailureType = StringSearchKt.take(simpleName, 64);
                final StackTraceElement[] stackTrace = exceptionOrNull.getStackTrace();
                StackTraceElement appFrame = null;
                for (final StackTraceElement stackTraceElement : stackTrace) {
                    if (stackTraceElement.getClassName().startsWith("net.tornera.client.")) {
                        appFrame = stackTraceElement;
                        break;
                    }
                }
                // Takes the line number of the first stack frame whose class lies under
                // net.tornera.client., or 0 when no frame matches.
                service.profileFailureLine = appFrame != null ? appFrame.getLineNumber() : 0;
                // Only the exact message trusted_time_required is passed through; any other
                // exception, or a null message, is reported as secure_state_invalid.
                service.handleFailure(tunnelId,
                        CommonUtils.areEqual(exceptionOrNull.getMessage(), "trusted_time_required")
                                ? "trusted_time_required" : "secure_state_invalid",
                        profileName);
                return UnitMarker.INSTANCE;
            }
            final List<ConnectionProfile> profiles = (List<ConnectionProfile>) o2;
            if (profiles.isEmpty()) {
                service.handleFailure(tunnelId, "profile_unavailable", profileName);
                return UnitMarker.INSTANCE;
            }
            // The native bridge is checked only after profiles load, so profile errors take
            // priority over this one.
            if (!NativeTunnelBridge.INSTANCE.getAvailable()) {
                service.handleFailure(tunnelId, "xray_core_missing", profileName);
                return UnitMarker.INSTANCE;
            }
            final RouteHealthTracker selector = service.getRuntime().getRouteSelector();
            // One 15000 ms window is shared by all profiles, and each profile can only shrink it.
            // For example, a budget of 15000 with a policy of 8000 becomes 8000, and a later
            // policy of 12000 leaves it at 8000.
            final QuotaWindow quotaWindow = new QuotaWindow(ElapsedRealtimeFunction.ELAPSED_REALTIME, 15000L);
            // The last profile to set a reason wins. If the first profile's assets fail and the
            // second fails to start, tunnel_start_failed is reported. If no profile sets a reason,
            // route_unavailable remains.
            String failureReason = "route_unavailable";
            profileLoop:
            for (final ConnectionProfile connectionProfile : profiles) {
                final ClientSelectionPolicy selectionPolicy = CommonUtils.parseSelectionPolicy(connectionProfile.payloadJson);
                Object instance4;
                try {
                    instance4 = RoutingAssets.INSTANCE.prepareAssetDirectory(service, connectionProfile.payloadJson);
                } catch (Throwable t6) {
                    instance4 = new Failure(t6);
                }
                final String assetDirectory = instance4 instanceof Failure ? null : (String) instance4;
                // Without an asset directory the profile is skipped. A candidate profile is also
                // discarded, but only while this generation is still current.
                if (assetDirectory == null) {
                    if (connectionProfile.isCandidate) {
                        synchronized (service.stateLock) {
                            if (service.isCurrentGeneration(tunnelId)) {
                                service.getRuntime().discardCandidate(connectionProfile.sequence);
                            }
                        }
                    }
                    failureReason = "traffic_policy_assets_unavailable";
                    continue;
                }
                final long overallTimeoutMs = selectionPolicy.overallTimeoutMs;
                // The overall timeout must lie between 1 and 15000 ms inclusive; any other value
                // goes to Preconditions.throwIllegalArgument.
                if (1L > overallTimeoutMs || overallTimeoutMs >= 15001L) {
                    Preconditions.throwIllegalArgument("Failed requirement.");
                    return null;
                }
                quotaWindow.budget = Math.min(quotaWindow.budget, overallTimeoutMs);
                // An exhausted budget stops the whole profile loop, and the current failureReason
                // is then reported.
                if (!quotaWindow.hasBudget()) {
                    break;
                }
                // Selector backoff and the failback state come from this profile before its routes
                // are planned. restoreFailback receives the current state, so it carries over
                // between profiles.
                selector.backoffMinutes = selectionPolicy.cooldownMinutes;
                service.retryPolicy = CommonUtils.restoreFailback(connectionProfile.payloadJson, service.retryPolicy.getState());

                // Build the ordered list of routes to try for this profile.
                Object plannedRoutes;
                try {
                    final List<RouteCandidate> list3 = XrayTunConfigs.parseRoutes(connectionProfile.payloadJson);
                    // In auto mode, the first tier holds every selected candidate that shares the
                    // role and policyRank of the top one, capped at 16 and each with a delay of 0.
                    // The rest of buildSchedule follows, minus keys already in that tier. Example:
                    // selected [p0a, p0b, r1c] gives [p0a, p0b] followed by r1c and later entries.
                    if (CommonUtils.areEqual(service.getRuntime().state.subscription.routeMode, "auto")) {
                        final List<RouteCandidate> selectCandidates = selector.selectCandidates(list3, service.getRuntime().readTrustedTime());
                        final List<ScheduledRoute> buildSchedule = selector.buildSchedule(list3, service.getRuntime().readTrustedTime());
                        final RouteCandidate match2 = selectCandidates.isEmpty() ? null : selectCandidates.get(0);
                        if (match2 == null) {
                            throw new IllegalStateException("route_unavailable");
                        }
                        final ArrayList<RouteCandidate> list4b = new ArrayList<>();
                        for (final RouteCandidate next : selectCandidates) {
                            if (next.role.equals(match2.role) && next.policyRank == match2.policyRank) {
                                list4b.add(next);
                            }
                        }
                        final Iterable<RouteCandidate> h0 = CommonUtils.take(list4b, 16);
                        final ArrayList<ScheduledRoute> list5 = new ArrayList<>(CommonUtils.collectionSizeOrDefault(h0));
                        for (final RouteCandidate routeCandidate2 : h0) {
                            list5.add(new ScheduledRoute(routeCandidate2, 0L));
                        }
                        final ArrayList<ScheduledRoute> list4 = new ArrayList<>();
                        for (final ScheduledRoute scheduledRoute : buildSchedule) {
                            boolean alreadyRacing = false;
                            for (final ScheduledRoute racing : list5) {
                                if (racing.route.routeKey.equals(scheduledRoute.route.routeKey)) {
                                    alreadyRacing = true;
                                    break;
                                }
                            }
                            if (!alreadyRacing) {
                                list4.add(scheduledRoute);
                            }
                        }
                        plannedRoutes = CommonUtils.plus(list5, list4);
                    } else {
                        // In any other mode, routeMode is used as a routeKey; only that route is
                        // planned, and only if the selector returns it.
                        RouteCandidate match2 = null;
                        for (final RouteCandidate next2 : selector.selectCandidates(list3, service.getRuntime().readTrustedTime())) {
                            if (next2.routeKey.equals(service.getRuntime().state.subscription.routeMode)) {
                                match2 = next2;
                                break;
                            }
                        }
                        if (match2 == null) {
                            throw new IllegalStateException("route_unavailable");
                        }
                        plannedRoutes = ListUtils.listOf(new ScheduledRoute(match2, 0L));
                    }
                    // A requested profileName replaces the whole plan. If no usable route matches,
                    // the plan is empty and the profile is skipped below without changing
                    // failureReason.
                    if (profileName != null) {
                        final RouteCandidate requested = selector.findUsableRoute(list3, profileName);
                        if (requested != null) {
                            plannedRoutes = ListUtils.listOf(new ScheduledRoute(requested, 0L));
                        } else {
                            plannedRoutes = EmptyList.INSTANCE;
                        }
                    }
                } catch (Throwable t7) {
                    plannedRoutes = new Failure(t7);
                }
                // Any planning exception, including route_unavailable, discards a candidate
                // profile, sets profile_route_invalid and leaves an empty plan, so the loop moves
                // to the next profile.
                if (FailureUtils.exceptionOrNull(plannedRoutes) != null) {
                    if (connectionProfile.isCandidate) {
                        synchronized (service.stateLock) {
                            if (service.isCurrentGeneration(tunnelId)) {
                                service.getRuntime().discardCandidate(connectionProfile.sequence);
                            }
                        }
                    }
                    failureReason = "profile_route_invalid";
                    plannedRoutes = EmptyList.INSTANCE;
                }
                List<ScheduledRoute> remainingRoutes = (List<ScheduledRoute>) plannedRoutes;
                if (remainingRoutes.isEmpty()) {
                    continue;
                }

                // Reserve a free loopback port per route (and the fallback route).
                int n3 = Maps.mapCapacity(CommonUtils.collectionSizeOrDefault(remainingRoutes));
                if (n3 < 16) {
                    n3 = 16;
                }
                final Map<String, Integer> map = new LinkedHashMap<>(n3);
                for (final ScheduledRoute scheduledRoute2 : remainingRoutes) {
                    final String routeKey = scheduledRoute2.route.routeKey;
                    final ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    Integer port;
                    try {
                        // If getLocalPort fails, closeFinally closes the socket and the error is
                        // rethrown. That error, like a failure to create the ServerSocket, leaves
                        // get() through the outer catch without any handleFailure call.
                        port = serverSocket.getLocalPort();
                    } catch (Throwable t) {
                        try {
                            throw t;
                        } finally {
                            CommonUtils.closeFinally(serverSocket, t);
                        }
                    }
                    serverSocket.close();
                    map.put(routeKey, port);
                }
                final LinkedHashMap<String, Integer> ports = new LinkedHashMap<>(map);
                final RouteCandidate fallbackRoute = CommonUtils.parseFallbackRoute(connectionProfile.payloadJson);
                // The fallback route gets its own port only if its key is not already mapped and
                // fewer than 20 ports are reserved.
                if (fallbackRoute != null && !ports.containsKey(fallbackRoute.routeKey) && ports.size() < 20) {
                    final String routeKey2 = fallbackRoute.routeKey;
                    final ServerSocket serverSocket3 = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    Integer port;
                    try {
                        port = serverSocket3.getLocalPort();
                    } catch (Throwable t) {
                        try {
                            throw t;
                        } finally {
                            CommonUtils.closeFinally(serverSocket3, t);
                        }
                    }
                    serverSocket3.close();
                    ports.put(routeKey2, port);
                }
                // A new tag for each profile attempt, shared by the activation request, every
                // reachability check and the final route function.
                final String sessionTag = UUID.randomUUID().toString();
                // Any non-zero result from startTunnel counts as a failed start, and the loop
                // moves to the next profile.
                if (service.startTunnel(tunnelId, tunFd, new ActivationRequest(connectionProfile, ports, sessionTag, assetDirectory)) != 0) {
                    failureReason = "tunnel_start_failed";
                    continue;
                }
                // If starting used up the budget, the tunnel just started is stopped and no later
                // profile is tried.
                if (!quotaWindow.hasBudget()) {
                    service.stopTunnel(tunnelId);
                    break;
                }

                // Race route tiers until one route answers or the budget runs out.
                final LinkedHashSet<String> failedKeys = new LinkedHashSet<>();
                String winner = null;
                // Each round takes the tier of the head route, meaning every remaining route with
                // the same role and policyRank. It races that tier with the remaining budget (at
                // least 1 ms) and the policy's per-attempt timeout, then drops the attempted keys.
                // Example: [a(p,0), b(p,0), c(r,1)] races a and b first; if neither wins, [c] is
                // raced next.
                while (winner == null && !remainingRoutes.isEmpty() && quotaWindow.hasBudget()) {
                    final RouteCandidate route = CommonUtils.first(remainingRoutes).route;
                    final ArrayList<ScheduledRoute> list4 = new ArrayList<>();
                    for (final ScheduledRoute scheduledRoute3 : remainingRoutes) {
                        if (scheduledRoute3.route.role.equals(route.role) && scheduledRoute3.route.policyRank == route.policyRank) {
                            list4.add(scheduledRoute3);
                        }
                    }
                    final ArrayList<ScheduledRoute> schedule = new ArrayList<>(CommonUtils.collectionSizeOrDefault(list4));
                    for (final ScheduledRoute scheduledRoute4 : list4) {
                        schedule.add(new ScheduledRoute(scheduledRoute4.route, 0L));
                    }
                    long remaining = quotaWindow.remainingBudget();
                    if (remaining < 1L) {
                        remaining = 1L;
                    }
                    final ConnectionRacer connectionRacer = new ConnectionRacer(remaining, selectionPolicy.attemptTimeoutMs);
                    final Outcome race;
                    try {
                        race = connectionRacer.race(schedule, new ReachabilityCheck(service, tunnelId, ports, sessionTag));
                    } catch (InterruptedException interrupted) {
                        service.stopTunnel(tunnelId);
                        return UnitMarker.INSTANCE;
                    }
                    CollectionCopier.addAllTo(race.failed, failedKeys);
                    winner = race.winner;
                    final ArrayList<ScheduledRoute> list9 = new ArrayList<>();
                    for (final ScheduledRoute next4 : remainingRoutes) {
                        boolean attempted = false;
                        for (final ScheduledRoute item : schedule) {
                            if (item.route.routeKey.equals(next4.route.routeKey)) {
                                attempted = true;
                                break;
                            }
                        }
                        if (!attempted) {
                            list9.add(next4);
                        }
                    }
                    remainingRoutes = list9;
                }
                // Failed keys are recorded in race order, and the one equal to profileName is left
                // out. Selector state is saved even when nothing failed.
                final ArrayList<String> failedRoutes = new ArrayList<>();
                for (final String failed : failedKeys) {
                    if (!CommonUtils.areEqual(failed, profileName)) {
                        failedRoutes.add(failed);
                    }
                }
                for (final String failed : failedRoutes) {
                    selector.recordFailure(failed, service.getRuntime().readTrustedTime());
                }
                service.getRuntime().saveSelectorRuntime();

                // Committing needs a winner, a current generation and budget left. A separate
                // 10000 ms window then covers the restart on the winning route and the DNS probe,
                // whose timeout is that window's remaining budget.
                if (winner != null && service.isCurrentGeneration(tunnelId) && quotaWindow.hasBudget()) {
                    final QuotaWindow quotaWindow2 = new QuotaWindow(ElapsedRealtimeFunction.ELAPSED_REALTIME, 10000L);
                    if (service.startTunnel(tunnelId, tunFd, new ProfileRouteFunction(connectionProfile, ports, sessionTag, winner, assetDirectory)) == 0
                            && service.probeDns(quotaWindow2.remainingBudget()) && quotaWindow2.hasBudget()) {
                        boolean accepted;
                        synchronized (service.stateLock) {
                            // The generation is checked again under stateLock, because it can
                            // change during the restart and DNS probe; if it is stale, nothing is
                            // written.
                            if (!service.isCurrentGeneration(tunnelId)) {
                                accepted = false;
                            } else {
                                service.stateHolder.markConnected(tunnelId, SystemClock.elapsedRealtime());
                                service.extras = ports;
                                service.sessionTag = sessionTag;
                                final ConnectionProfile profile = service.profile;
                                // Compares the previous profile's payload with this one before the
                                // field is overwritten; a new payload resets reserveSince below.
                                final boolean sameProfile = profile != null && CommonUtils.samePayload(profile.payloadJson, connectionProfile.payloadJson);
                                service.profile = connectionProfile;
                                // The endpoint is set to the fallback route key, or null when the
                                // payload has no fallback.
                                service.lastEndpoint = fallbackRoute != null ? fallbackRoute.routeKey : null;
                                service.activeSinceMs = SystemClock.elapsedRealtime();
                                final FailbackController failback = service.retryPolicy;
                                String role = "primary";
                                RouteCandidate winningRoute = null;
                                // The winner is looked up again among the routes parsed from the
                                // payload. If it is not found, a NoSuchElementException leaves
                                // get() through the outer catch.
                                for (final RouteCandidate candidate : XrayTunConfigs.parseRoutes(connectionProfile.payloadJson)) {
                                    if (candidate.routeKey.equals(winner)) {
                                        winningRoute = candidate;
                                        break;
                                    }
                                }
                                if (winningRoute == null) {
                                    throw new NoSuchElementException("Collection contains no element matching the predicate.");
                                }
                                // Only a winner with role primary and policyRank 0 switches
                                // failback to primary; any other role or rank gives reserve.
                                if (!winningRoute.role.equals("primary") || winningRoute.policyRank != 0) {
                                    role = "reserve";
                                }
                                failback.switchRoute(service.getRuntime().readTrustedTime().toEpochMilli(), role);
                                if (!sameProfile) {
                                    service.retryPolicy.setReserveSince(service.getRuntime().readTrustedTime().toEpochMilli());
                                }
                                service.getRuntime().saveRecoveryRuntime(service.retryPolicy.getState());
                                service.getRuntime().revokeWith(CommonUtils.applyEvent(state, ConnectEvent.FULL_FLOW_ACCEPTED, winner), null);
                                // The connected notification replaces the existing one, since it
                                // reuses the service's NOTIFICATION_ID.
                                final NotificationManager systemService = service.getSystemService(NotificationManager.class);
                                final String string3 = service.getString(R.string.notification_connected);
                                systemService.notify(TorneRaService.NOTIFICATION_ID, service.buildNotification(string3));
                                accepted = true;
                            }
                        }
                        if (accepted) {
                            // RouteLaunchTask is scheduled outside the lock, stableSeconds after
                            // the commit, and gets the winner and profile.
                            service.scheduler.schedule(new RouteLaunchTask(service, tunnelId, winner, connectionProfile), selectionPolicy.stableSeconds, TimeUnit.SECONDS);
                            return UnitMarker.INSTANCE;
                        }
                    }
                    // A winner that failed to commit, whether from a failed restart, a failed DNS
                    // probe, expired budget or a stale generation, is recorded as failed unless it
                    // equals profileName.
                    if (!winner.equals(profileName)) {
                        selector.recordFailure(winner, service.getRuntime().readTrustedTime());
                    }
                    service.getRuntime().saveSelectorRuntime();
                }
                // Every outcome for this profile that does not commit stops the tunnel and sets
                // tunnel_data_probe_failed. For a candidate profile, a stale generation returns at
                // once; otherwise the candidate is discarded.
                service.stopTunnel(tunnelId);
                failureReason = "tunnel_data_probe_failed";
                if (connectionProfile.isCandidate) {
                    synchronized (service.stateLock) {
                        if (!service.isCurrentGeneration(tunnelId)) {
                            return UnitMarker.INSTANCE;
                        }
                        service.getRuntime().discardCandidate(connectionProfile.sequence);
                    }
                }
                continue profileLoop;
            }
            // Reached after the loop runs out or breaks on budget; only the last failureReason is
            // reported.
            service.handleFailure(tunnelId, failureReason, profileName);
            return UnitMarker.INSTANCE;
        } catch (Throwable undeclared) {
            // Any throwable, checked ones such as socket IOExceptions included, is rethrown
            // unchanged even though get() declares none.
            throw sneakyThrow(undeclared);
        }
    }

    /** Rethrows any throwable without wrapping it, bypassing checked exception rules. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so it never fails; the method always throws, and its return
        // type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
