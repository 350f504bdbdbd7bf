/*
 * Runs background work for the VPN service, with the kind choosing one of five jobs. Kind 0 clears
 * the pending reschedule and tries to connect. Kind 1 clears the pending recovery and starts the
 * runtime, then either schedules an immediate connect or, if startup fails, schedules another
 * recovery. Kind 2 refreshes the profile while connected, and kind 3 checks timers and queues
 * kind-2 refreshes, automatic route retries and a stale-flow task. Any other kind reacts to a
 * change of the underlying network. The jobs share state through the service's atomic flags and
 * locks; for example, refreshInFlight is set by kind 3 and cleared by the kind-2 task it queues.
 */
package unnamed;

import android.app.NotificationManager;
import android.net.Network;
import android.os.SystemClock;

import java.util.concurrent.Future;

import net.tornera.client.R;
import net.tornera.client.vpn.TorneRaService;

public final class ServiceTask implements Runnable {

    public final int kind;

    public final TorneRaService service;

    public ServiceTask(TorneRaService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                this.service.rescheduleFuture = null;
                this.service.maybeConnect();
                return;
            }
            case 1: {
                TorneRaService service = this.service;
                service.recoveryFuture = null;
                if (service.startRuntime()) {
                    // The value returned by beginConnecting is passed as the generation to
                    // scheduleConnect, as in the network-change path below, with zero delay.
                    service.scheduleConnect(service.beginConnecting(), 0L, null);
                    return;
                } else {
                    service.scheduleRecovery();
                    return;
                }
            }
            case 2: {
                TorneRaService service = this.service;
                try {
                    // The refresh runs only while the service is neither destroyed nor revoked and
                    // its safety state is CONNECTED; otherwise the task does nothing.
                    if (!service.destroyed && !service.revoked && service.getRuntime().state.safety.state == ConnectionState.CONNECTED) {
                        ProfileManager.refreshProfile(service.getRuntime());
                    }
                    return;
                } finally {
                    // The finally block clears refreshInFlight on every exit, including an
                    // exception, so that kind 3 can queue the next refresh.
                    service.refreshInFlight.set(false);
                }
            }
            case 3: {
                TorneRaService service = this.service;
                // A single elapsedRealtime reading, which keeps counting during deep sleep, is
                // shared by all three checks below.
                long now = SystemClock.elapsedRealtime();
                if (!service.destroyed && !service.revoked && !service.blocked && service.getRuntime().state.safety.state == ConnectionState.CONNECTED) {
                    // A refresh is due 90000 ms after the later of the last queued refresh and
                    // activeSinceMs, and compareAndSet keeps at most one refresh in flight. For
                    // example, with activeSinceMs 1000 and pendingSequence below that, the first
                    // refresh is queued once now reaches 91000.
                    if (now - Math.max(service.pendingSequence.get(), service.activeSinceMs) >= 90000 && service.refreshInFlight.compareAndSet(false, true)) {
                        // The time is stored before the task is queued, so the next check measures
                        // from this refresh.
                        service.pendingSequence.set(now);
                        service.executor.execute(new ServiceTask(service, 2));
                    }
                }
                // In auto route mode a retry is queued at most once per 20000 ms, and only when
                // starting can be flipped from false to true, so retries do not overlap.
                if (CommonUtils.areEqual(service.getRuntime().state.subscription.routeMode, "auto") && service.getRuntime().state.safety.state == ConnectionState.CONNECTED && now - service.lastRetryAt.get() >= 20000 && service.starting.compareAndSet(false, true)) {
                    service.lastRetryAt.set(now);
                    service.executor.execute(new ConnectAndProbeTask(service, service.generation.get(), service.instanceId, 1));
                }
                HealthChecker healthChecker = service.stateHolder;
                boolean stale = false;
                // The snapshot is read under the HealthChecker's monitor. Flow counts as stale
                // when a connection is wanted, the phase is CONNECTED and the last full flow is at
                // least 30000 ms old; a null last-flow time never counts as stale.
                synchronized (healthChecker) {
                    Long lastFullFlow = ((ConnectionSnapshot) healthChecker.state).lastFullFlowAtMs;
                    stale = lastFullFlow != null ? ((ConnectionSnapshot) healthChecker.state).desiredConnected && ((ConnectionSnapshot) healthChecker.state).phase == TunnelState.CONNECTED && now - lastFullFlow.longValue() >= 30000 : false;
                }
                // started is flipped before queuing so that only one stale-flow task is launched;
                // the generation is read again under the lock because the snapshot may have
                // changed since the check.
                if (stale && service.started.compareAndSet(false, true)) {
                    HealthChecker healthChecker2 = service.stateHolder;
                    long generation = 0;
                    synchronized (healthChecker2) {
                        generation = ((ConnectionSnapshot) healthChecker2.state).generation;
                    }
                    service.executor.execute(new VpnServiceTask(service, generation, 0));
                    return;
                }
                return;
            }
            default: {
                TorneRaService service = this.service;
                // Network-change handling does nothing once the service is destroyed or revoked.
                if (!service.destroyed && !service.revoked) {
                    Network network = service.selectUnderlyingNetwork();
                    boolean sameNetwork = false;
                    Object lock = service.networkLock;
                    // The new network is swapped in under networkLock and compared with the old
                    // one by network handle, with null standing for no network; an unchanged
                    // handle, or null to null, returns early so that repeated callbacks cause no
                    // reconnect.
                    synchronized (lock) {
                        Network underlyingNetwork = service.underlyingNetwork;
                        Long previousHandle = 0L;
                        sameNetwork = false;
                        if (underlyingNetwork != null) {
                            previousHandle = Long.valueOf(underlyingNetwork.getNetworkHandle());
                        } else {
                            previousHandle = null;
                        }
                        Long newHandle = 0L;
                        if (network != null) {
                            newHandle = Long.valueOf(network.getNetworkHandle());
                        } else {
                            newHandle = null;
                        }
                        service.underlyingNetwork = network;
                        sameNetwork = CommonUtils.areEqual(previousHandle, newHandle);
                    }
                    if (sameNetwork) {
                        return;
                    }
                    // A real change gets a new instance id, and lastRetryAt is set to -20000 so
                    // kind 3's 20000 ms gate passes at once: now - (-20000) is at least 20000 for
                    // any now of 0 or more.
                    service.instanceId = RoutingAssets.newIdWithoutDashes();
                    service.lastRetryAt.set(-20000L);
                    try {
                        Network[] networkArr = new Network[0];
                        // An empty array is passed when there is no network, and a failure here is
                        // ignored so the rest of the job still runs.
                        if (network != null) {
                            networkArr = new Network[]{network};
                        }
                        service.setUnderlyingNetworks(networkArr);
                    } catch (Throwable unused) {
                    }
                    // Before the runtime is ready the job only tries to connect and skips all of
                    // the reconnect handling below.
                    if (!service.runtimeReady.get()) {
                        service.maybeConnect();
                        return;
                    }
                    try {
                        // Stores the trusted time as the retry reserve start and saves the retry
                        // state; failures in either step are ignored.
                        service.retryPolicy.setReserveSince(service.getRuntime().readTrustedTime().toEpochMilli());
                        service.getRuntime().saveRecoveryRuntime(service.retryPolicy.getState());
                    } catch (Throwable unused2) {
                    }
                    HealthChecker healthChecker3 = service.stateHolder;
                    Long handle = 0L;
                    if (network != null) {
                        handle = Long.valueOf(network.getNetworkHandle());
                    } else {
                        handle = null;
                    }
                    long now = SystemClock.elapsedRealtime();
                    RoutePlan result = null;
                    synchronized (healthChecker3) {
                        // The snapshot changes only when its stored handle differs from the new
                        // one. If a connection is wanted and the phase is not BLOCKED, the
                        // generation is bumped, the phase becomes RECONNECTING and a connect is
                        // planned 650 ms ahead; otherwise a copy carrying the new handle is stored
                        // and no reconnect is planned.
                        if (!CommonUtils.areEqual(((ConnectionSnapshot) healthChecker3.state).networkHandle, handle)) {
                            ConnectionSnapshot snapshot = (ConnectionSnapshot) healthChecker3.state;
                            if (snapshot.desiredConnected && snapshot.phase != TunnelState.BLOCKED) {
                                // For example, now 10000 gives executeAt 10650, and generation 7
                                // becomes 8.
                                long executeAt = now + 650L;
                                ConnectionSnapshot next = ConnectionSnapshot.copy(snapshot, snapshot.generation + 1L, true, TunnelState.RECONNECTING, handle, 0, executeAt, null, 0, 2);
                                healthChecker3.state = next;
                                result = new RoutePlan(next.generation, executeAt);
                            } else {
                                healthChecker3.state = ConnectionSnapshot.copy(snapshot, 0L, false, null, handle, 0, null, null, 0, 495);
                            }
                        }
                    }
                    if (result != null) {
                        synchronized (service.stateLock) {
                            // The service may have been stopped since the checks above; under
                            // stateLock, such a stop ends the job before any further state
                            // changes.
                            if (service.destroyed || service.revoked) {
                                return;
                            }
                            // The new generation is published first. The pending connect is then
                            // cancelled with interruption and the pending retry is cancelled
                            // without it, which leaves only the connect scheduled below.
                            service.generation.set(result.generation);
                            Future future = service.connectFuture;
                            if (future != null) {
                                future.cancel(true);
                            }
                            Future future2 = service.retryFuture;
                            if (future2 != null) {
                                future2.cancel(false);
                            }
                            if (service.runtimeReady.get()) {
                                try {
                                    service.getRuntime().resetFailures();
                                } catch (Throwable unused3) {
                                }
                            }
                            ProfileManager runtime = service.getRuntime();
                            ClientSafetyState safety = service.getRuntime().state.safety;
                            ConnectionState connectionState = ConnectionState.RECONNECTING;
                            boolean hasTunnel = false;
                            synchronized (service.tunnelLock) {
                                if (service.tunnelFd != null) {
                                    hasTunnel = true;
                                } else {
                                    hasTunnel = false;
                                }
                            }
                            // Traffic stays blocked while reconnecting if a tunnel descriptor is
                            // open or lockdown is on, and the reason text tells a lost network
                            // apart from a switch to another one.
                            boolean blockTraffic = hasTunnel || service.isLockdownEnabled();
                            runtime.revokeWith(ClientSafetyState.copy(safety, connectionState, blockTraffic, 24), network == null ? "underlying_network_unavailable" : "underlying_network_changed");
                            NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
                            String text = service.getString(R.string.notification_reconnecting);
                            notificationManager.notify(TorneRaService.NOTIFICATION_ID, service.buildNotification(text));
                        }
                        // The tunnel is stopped outside stateLock, and the delay is measured
                        // afterwards, so time spent above counts against the 650 ms. A negative
                        // delay is clamped to 0; for example, if 700 ms have passed, the delay is
                        // -50 and becomes 0.
                        service.stopTunnel(null);
                        long delay = result.executeAtMs - SystemClock.elapsedRealtime();
                        if (delay < 0) {
                            delay = 0;
                        }
                        service.scheduleConnect(result.generation, delay, null);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
