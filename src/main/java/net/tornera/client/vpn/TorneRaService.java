/*
 * Runs the VPN as an Android service that keeps traffic either tunnelled or deliberately blocked,
 * and coordinates connect, retry, failback and shutdown through a shared generation number. Each
 * state change (beginConnecting, blockTraffic, enterIdle, a reconnect plan, destroy or revoke)
 * sets a new value in `generation`, and every background task carries the value it started with.
 * That task checks isCurrentGeneration before it touches the tunnel descriptor or commits state,
 * so stale work quietly stops. The shared ProfileManager from the application holds the persisted
 * safety state, and revokeWith commits a new one. Locks are nested in a fixed order: stateLock,
 * then networkLock or stateHolder; the service monitor, then tunnelLock.
 */
package net.tornera.client.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.UserManager;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.tornera.client.MainActivity;
import net.tornera.client.TorneRaApplication;
import net.tornera.client.R;

import unnamed.CancellationScope;
import unnamed.ClientSafetyState;
import unnamed.CommonUtils;
import unnamed.ConnectAndProbeTask;
import unnamed.ConnectEvent;
import unnamed.ConnectionFailureHandler;
import unnamed.ConnectionProfile;
import unnamed.ConnectionSnapshot;
import unnamed.ConnectionState;
import unnamed.ConnectionUtils;
import unnamed.Pair;
import unnamed.Failure;
import unnamed.FailureUtils;
import unnamed.FailbackController;
import unnamed.HealthChecker;
import unnamed.HealthSnapshot;
import unnamed.ListUtils;
import unnamed.Mapper;
import unnamed.NetworkChangeCallback;
import unnamed.NetworkProbeTask;
import unnamed.ProfileManager;
import unnamed.RegistrationHandle;
import unnamed.RoutePlan;
import unnamed.RoutingAssets;
import unnamed.ServiceActionRunnable;
import unnamed.ServiceTask;
import unnamed.Snapshot;
import unnamed.TunnelStartTask;
import unnamed.TunnelState;
import unnamed.UserUnlockReceiver;
import unnamed.VpnServiceTask;
import unnamed.VpnTaskDispatcher;

public final class TorneRaService extends VpnService {
    private static final String CHANNEL_ID = "tornera.connection";
    public static final int NOTIFICATION_ID = 7301;
    /** The probe servers' addresses; the system property tornera.probe.addresses replaces them. */
    private static final String[] PROBE_ADDRESSES = System.getProperty("tornera.probe.addresses", "1.1.1.1,8.8.8.8").split(",");
    /**
     * Pairs each probe address with a host name, in the same order as PROBE_ADDRESSES.
     */
    public static final Pair[] DNS_SERVERS = new Pair[]{
            new Pair(PROBE_ADDRESSES[0], "one.one.one.one"),
            new Pair(PROBE_ADDRESSES[1], "dns.google")
    };
    public static final String[] DNS_ADDRESSES = new String[]{PROBE_ADDRESSES[0], PROBE_ADDRESSES[1]};

    /**
     * The cached pool runs immediate connect attempts and one-shot actions, and onDestroy/onRevoke
     * shut it down with shutdownNow.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Two threads serve delayed retries, the one-second refresh, the recovery and reschedule
     * timers, and a connect attempt deferred by failback.
     */
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    /**
     * stateLock guards state transitions and their commits: beginConnecting, blockTraffic,
     * enterIdle and every revokeWith done after a generation re-check.
     */
    public final Object stateLock = new Object();
    /**
     * tunnelLock guards tunnelFd; every read or swap of the descriptor happens inside it.
     */
    public final Object tunnelLock = new Object();
    /**
     * bridgeLock serialises native start and stop calls and keeps activeTunnelId consistent with
     * them.
     */
    public final Object bridgeLock = new Object();
    public final Object networkLock = new Object();
    /**
     * Token compared by isCurrentGeneration; it is set from the snapshot generation on each
     * transition and incremented on destroy or revoke.
     */
    public final AtomicLong generation = new AtomicLong(0);
    /**
     * Its state field holds the ConnectionSnapshot, and code reads or replaces it only while
     * synchronized on this object.
     */
    public final HealthChecker stateHolder = new HealthChecker(1);
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final AtomicBoolean starting = new AtomicBoolean(false);
    public final AtomicLong lastRetryAt = new AtomicLong(-20000);
    public volatile String instanceId = RoutingAssets.newIdWithoutDashes();
    public final AtomicBoolean refreshInFlight = new AtomicBoolean(false);

    /**
     * The established VPN interface; null means no interface is held, which isProtectionEnforced
     * and dump report.
     */
    public ParcelFileDescriptor tunnelFd;
    public volatile ConnectionProfile profile;
    public volatile boolean destroyed;
    public volatile boolean revoked;
    /**
     * Set when the service has committed its own stopping state (enterIdle with allowDirect, or
     * one of the stop paths), so that onDestroy does not overwrite it with a generic error.
     */
    public volatile boolean blocked;
    public volatile ConnectionState lastState;
    public volatile String profileFailureType = "NONE";
    public volatile int profileFailureLine;
    public volatile String attemptFailureType = "NONE";
    public volatile String attemptFailureClass = "NONE";
    public volatile int attemptFailureLine;
    public volatile long activeSinceMs;
    public final AtomicLong pendingSequence = new AtomicLong(0);
    public final AtomicBoolean runtimeReady = new AtomicBoolean(false);
    /**
     * Failback state used by checkRecovery; it is restored from the saved recovery runtime in
     * startRuntime and saved again after every check.
     */
    public FailbackController retryPolicy =
            new FailbackController(3, 60_000L, 15 * 60_000L);
    public volatile String lastEndpoint;
    public volatile Map extras = Collections.EMPTY_MAP;
    public RegistrationHandle session;
    public volatile ScheduledFuture refreshFuture;
    public ScheduledFuture pendingFuture;
    public Future connectFuture;
    public ScheduledFuture retryFuture;
    public ConnectivityManager connectivityManager;
    public Network underlyingNetwork;
    public volatile ScheduledFuture recoveryFuture;
    public volatile ScheduledFuture rescheduleFuture;
    public volatile boolean receiverRegistered;
    public volatile String sessionTag = "";
    public volatile long lastAttemptAt = -1;
    /**
     * Generation of the native tunnel that started successfully, or -1 when none is running;
     * stopTunnel compares against it.
     */
    public long activeTunnelId = -1;
    public final UserUnlockReceiver unlockReceiver = new UserUnlockReceiver(this);
    public final NetworkChangeCallback networkCallback = new NetworkChangeCallback(this);

    @Override
    public final void onCreate() {
        super.onCreate();
        // The channel is low importance and shows no badge, because the ongoing notification only
        // reports the connection status.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        connectivityManager = getApplicationContext().getSystemService(ConnectivityManager.class);
        // Only non-VPN networks with internet are watched, so the service's own interface never
        // triggers the callback.
        connectivityManager.registerNetworkCallback(
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                networkCallback
        );
        // An empty array tells the system the VPN has no underlying network, as opposed to letting
        // it pick the default; the try block ignores a failure here.
        underlyingNetwork = selectUnderlyingNetwork();
        try {
            setUnderlyingNetworks(
                    underlyingNetwork != null ? new Network[]{underlyingNetwork} : new Network[0]
            );
        } catch (Throwable ignored) {
        }
        // While the user is still locked, the runtime stays unloaded, and the unlock broadcast
        // starts it later.
        if (isUserUnlocked()) {
            startRuntime();
        } else {
            registerUnlockReceiver();
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes to the foreground first on every start command, before any early
        // return, as the platform expects for a service started in the foreground.
        startForeground(
                NOTIFICATION_ID,
                buildNotification(getString(R.string.notification_connecting))
        );
        // If the runtime cannot start yet (still locked, or loading threw), the intent's action is
        // ignored, and maybeConnect either holds a tunnel and retries in one second or schedules
        // recovery.
        if (!startRuntime()) {
            registerUnlockReceiver();
            maybeConnect();
            return START_STICKY;
        }
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "net.tornera.client.action.ENFORCE_BLOCKED": {
                    // Enforcement applies only to the two terminal blocked states, and any other
                    // state ignores the request.
                    final ConnectionState state = getRuntime().state.safety.state;
                    if (state != ConnectionState.BLOCKED_EXPIRED
                            && state != ConnectionState.BLOCKED_REVOKED) return START_NOT_STICKY;
                    if (getRuntime().state.subscription.killSwitchEnabled) {
                        // With the kill switch on, traffic stays captured under a fresh BLOCKED
                        // generation. Without it, the service goes idle and lets direct traffic
                        // through.
                        final long generation = blockTraffic();
                        executor.execute(new ServiceActionRunnable(this, generation, state, 3));
                        return START_NOT_STICKY;
                    } else {
                        final long generation = enterIdle(true);
                        executor.execute(new ServiceActionRunnable(this, generation, state, 0));
                        return START_NOT_STICKY;
                    }
                }
                case "net.tornera.client.action.DISCONNECT_PROTECTED": {
                    // The kill switch decides whether the disconnect leaves traffic blocked
                    // (enterIdle(false)) or allows it direct (enterIdle(true)). A different task
                    // variant runs in each case.
                    if (getRuntime().state.subscription.killSwitchEnabled) {
                        final long generation = enterIdle(false);
                        executor.execute(new VpnServiceTask(this, generation, 3));
                        return START_NOT_STICKY;
                    } else {
                        final long generation = enterIdle(true);
                        executor.execute(new VpnServiceTask(this, generation, 4));
                        return START_NOT_STICKY;
                    }
                }
                case "net.tornera.client.action.ALLOW_DIRECT": {
                    final long generation = enterIdle(true);
                    executor.execute(new VpnServiceTask(this, generation, 5));
                    return START_NOT_STICKY;
                }
                // The system starts the service with this action for always-on VPN, and
                // BootReceiver with BOOT_CONNECT; both fall through to the sticky connect below,
                // just as a null intent does.
                case VpnService.SERVICE_INTERFACE:
                case "net.tornera.client.action.BOOT_CONNECT":
                    break;
                case "net.tornera.client.action.CONNECT": {
                    // An explicit connect stays sticky only under the kill switch, so the system
                    // restarts it only when protection must persist.
                    scheduleConnect(beginConnecting(), 0, null);
                    return getRuntime().state.subscription.killSwitchEnabled
                            ? START_STICKY : START_NOT_STICKY;
                }
                // Unknown actions do nothing and are not restarted.
                default:
                    return START_NOT_STICKY;
            }
        }
        // Reached for a null intent and for the always-on and boot actions.
        scheduleConnect(beginConnecting(), 0, null);
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // The lockdown flag is read before taking stateLock and is then stored in the committed
        // safety state.
        final boolean lockdownEnabled = isLockdownEnabled();
        synchronized (stateLock) {
            destroyed = true;
            // Incrementing the generation invalidates every in-flight task, so none of them can
            // rebuild the tunnel or commit state after this point.
            generation.incrementAndGet();
            if (runtimeReady.get()) {
                final Snapshot state = getRuntime().state;
                final boolean terminalSession = state.safety.state == ConnectionState.BLOCKED_EXPIRED
                        || state.safety.state == ConnectionState.BLOCKED_REVOKED;
                // A terminal blocked state keeps its own state and diagnostic. A stop the service
                // already committed (blocked true) is left alone. Any other destroy is recorded as
                // ERROR with the stop code.
                if (terminalSession || !blocked) {
                    getRuntime().revokeWith(
                            ClientSafetyState.copy(
                                    state.safety,
                                    terminalSession
                                            ? state.safety.state
                                            : ConnectionState.ERROR,
                                    lockdownEnabled,
                                    24
                            ),
                            terminalSession ? state.diagnosticCode : "vpn_service_stopped"
                    );
                }
            }
        }
        // The descriptor closes under tunnelLock, so a concurrent ensureTunnel or rebuildTunnel
        // sees either the old one or null.
        synchronized (tunnelLock) {
            try {
                if (tunnelFd != null) tunnelFd.close();
            } catch (Throwable ignored) {
            }
            tunnelFd = null;
        }
        // The native tunnel stops without an expected id, so whatever generation it belongs to is
        // stopped.
        stopTunnel(null);
        cancelPendingFuture();
        if (retryFuture != null) retryFuture.cancel(false);
        if (connectFuture != null) connectFuture.cancel(true);
        if (refreshFuture != null) refreshFuture.cancel(false);
        if (recoveryFuture != null) recoveryFuture.cancel(false);
        if (rescheduleFuture != null) rescheduleFuture.cancel(false);
        // The unlock receiver and the network callback are released before the executors stop, so
        // no callback can schedule new work on them.
        unregisterUnlockReceiver();
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Throwable ignored) {
        }
        if (session != null) session.close();
        scheduler.shutdownNow();
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        final boolean lockdownEnabled = isLockdownEnabled();
        synchronized (stateLock) {
            // Unlike onDestroy, revocation always commits a state (blocked is forced to true),
            // because the system has already taken the VPN away.
            revoked = true;
            destroyed = true;
            generation.incrementAndGet();
            blocked = true;
            if (runtimeReady.get()) {
                final Snapshot state = getRuntime().state;
                final boolean terminalSession = state.safety.state == ConnectionState.BLOCKED_EXPIRED
                        || state.safety.state == ConnectionState.BLOCKED_REVOKED;
                getRuntime().revokeWith(
                        ClientSafetyState.copy(
                                state.safety,
                                terminalSession ? state.safety.state : ConnectionState.ERROR,
                                lockdownEnabled,
                                24
                        ),
                        terminalSession ? state.diagnosticCode : "vpn_permission_revoked"
                );
            }
        }
        // Teardown below mirrors onDestroy step for step.
        synchronized (tunnelLock) {
            try {
                if (tunnelFd != null) tunnelFd.close();
            } catch (Throwable ignored) {
            }
            tunnelFd = null;
        }
        stopTunnel(null);
        cancelPendingFuture();
        if (retryFuture != null) retryFuture.cancel(false);
        if (connectFuture != null) connectFuture.cancel(true);
        if (refreshFuture != null) refreshFuture.cancel(false);
        if (recoveryFuture != null) recoveryFuture.cancel(false);
        if (rescheduleFuture != null) rescheduleFuture.cancel(false);
        unregisterUnlockReceiver();
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Throwable ignored) {
        }
        if (session != null) session.close();
        scheduler.shutdownNow();
        executor.shutdownNow();
        super.onRevoke();
    }

    public final ProfileManager getRuntime() {
        // The ProfileManager comes from the application's lazy initializer, so every call returns
        // the same shared instance.
        return (ProfileManager) ((TorneRaApplication) getApplication()).initializerLazy.getValue();
    }

    /**
     * Idempotent and synchronized on the service: it returns true at once when already ready, and
     * false while the user is locked or when any loading step throws.
     */
    public final synchronized boolean startRuntime() {
        if (!isUserUnlocked()) return false;
        if (runtimeReady.get()) return true;
        Object result;
        try {
            // The journal is resumed before the recovery runtime is read, and the restored
            // failback state replaces the default retryPolicy values.
            getRuntime().resumeJournal();
            final HealthSnapshot recovery = getRuntime().loadRecoveryRuntime();
            if (recovery != null) {
                retryPolicy.restoreState(recovery);
            }
            final ProfileManager runtime = getRuntime();
            // The dispatcher is both added to the runtime listeners and wrapped in session, so
            // closing session releases it. dispatcher.apply pushes the current state once without
            // waiting for a change.
            final VpnTaskDispatcher dispatcher = new VpnTaskDispatcher(3, this);
            runtime.listeners.add(dispatcher);
            session = new RegistrationHandle(runtime, dispatcher);
            dispatcher.apply(runtime.state);
            // The periodic task starts one second after startup and then runs with a one-second
            // gap after each run finishes.
            refreshFuture = scheduler.scheduleWithFixedDelay(
                    new ServiceTask(this, 3),
                    1,
                    1,
                    TimeUnit.SECONDS
            );
            // Ready is set only after all steps succeed. The unlock receiver and any pending
            // unlock reschedule are then cleared, since they are no longer needed.
            runtimeReady.set(true);
            unregisterUnlockReceiver();
            if (rescheduleFuture != null) rescheduleFuture.cancel(false);
            result = Boolean.TRUE;
        } catch (Throwable error) {
            result = new Failure(error);
        }
        // On failure the partial setup is undone (session closed, refresh cancelled, ready
        // cleared) so the next call starts from scratch.
        if (FailureUtils.exceptionOrNull(result) != null) {
            if (session != null) ConnectionUtils.closeQuietly(session);
            session = null;
            if (refreshFuture != null) refreshFuture.cancel(false);
            refreshFuture = null;
            runtimeReady.set(false);
            result = Boolean.FALSE;
        }
        return (Boolean) result;
    }

    public final boolean isUserUnlocked() {
        return getSystemService(UserManager.class).isUserUnlocked();
    }

    public final void registerUnlockReceiver() {
        // receiverRegistered prevents double registration, and unregisterUnlockReceiver clears it.
        if (receiverRegistered) return;
        final IntentFilter filter = new IntentFilter(Intent.ACTION_USER_UNLOCKED);
        // From API 33 the receiver is registered with the not-exported flag; older releases use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(unlockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(unlockReceiver, filter);
        }
        receiverRegistered = true;
    }

    public final void unregisterUnlockReceiver() {
        if (!receiverRegistered) return;
        try {
            // A failure to unregister is ignored, and the flag is cleared either way so a later
            // register can proceed.
            unregisterReceiver(unlockReceiver);
        } catch (Throwable ignored) {
        }
        receiverRegistered = false;
    }

    /**
     * Starts a new connect generation: the snapshot generation plus one. For example, a snapshot
     * at 4 gives 5, and both the snapshot and `generation` become 5.
     */
    public final long beginConnecting() {
        synchronized (stateLock) {
            // Both flags are cleared, so the new attempt passes isCurrentGeneration even after an
            // earlier destroy was marked.
            this.blocked = false;
            this.destroyed = false;
            // The running attempt is interrupted and a pending retry is dropped before the
            // generation moves on.
            if (connectFuture != null) connectFuture.cancel(true);
            if (retryFuture != null) retryFuture.cancel(false);
            Long networkHandle = null;
            synchronized (networkLock) {
                // The network handle is taken under networkLock and stored in the CONNECTING
                // snapshot. It stays null when no underlying network is known.
                if (underlyingNetwork != null) networkHandle = underlyingNetwork.getNetworkHandle();
            }
            final long elapsedRealtime = SystemClock.elapsedRealtime();
            final long value;
            synchronized (stateHolder) {
                value = ((ConnectionSnapshot) stateHolder.state).generation + 1;
                stateHolder.state = new ConnectionSnapshot(
                        value,
                        true,
                        true,
                        TunnelState.CONNECTING,
                        networkHandle,
                        0,
                        elapsedRealtime,
                        null,
                        0
                );
            }
            generation.set(value);
            return value;
        }
    }

    /**
     * Moves the snapshot to BLOCKED under a new generation and returns it. The caller passes that
     * value to the follow-up task, which then outranks any older work.
     */
    public final long blockTraffic() {
        synchronized (stateLock) {
            if (connectFuture != null) connectFuture.cancel(true);
            if (retryFuture != null) retryFuture.cancel(false);
            synchronized (stateHolder) {
                final ConnectionSnapshot current = (ConnectionSnapshot) stateHolder.state;
                stateHolder.state = ConnectionSnapshot.copy(
                        current,
                        current.generation + 1,
                        true,
                        TunnelState.BLOCKED,
                        null,
                        0,
                        null,
                        null,
                        0,
                        16
                );
            }
            // The snapshot is read back in a second synchronized block, and its generation becomes
            // the returned token.
            final ConnectionSnapshot latest;
            synchronized (stateHolder) {
                latest = (ConnectionSnapshot) stateHolder.state;
            }
            final long value = latest.generation;
            generation.set(value);
            return value;
        }
    }

    /**
     * Like blockTraffic, but the state is IDLE, and the snapshot flag is the inverse of
     * allowDirect. For example, enterIdle(true) writes false and sets blocked to true, so a later
     * onDestroy keeps the committed state.
     */
    public final long enterIdle(boolean allowDirect) {
        synchronized (stateLock) {
            if (connectFuture != null) connectFuture.cancel(true);
            if (retryFuture != null) retryFuture.cancel(false);
            synchronized (stateHolder) {
                final ConnectionSnapshot current = (ConnectionSnapshot) stateHolder.state;
                stateHolder.state = ConnectionSnapshot.copy(
                        current,
                        current.generation + 1,
                        !allowDirect,
                        TunnelState.IDLE,
                        null,
                        0,
                        null,
                        null,
                        0,
                        16
                );
            }
            final ConnectionSnapshot latest;
            synchronized (stateHolder) {
                latest = (ConnectionSnapshot) stateHolder.state;
            }
            final long value = latest.generation;
            generation.set(value);
            this.blocked = allowDirect;
            return value;
        }
    }

    /**
     * A delay of zero or less runs the attempt at once on the executor and tracks it in
     * connectFuture. A positive delay goes through the scheduler and is tracked in retryFuture.
     * These are the two futures that state transitions cancel.
     */
    public final void scheduleConnect(long generation, long delayMillis, String checkpoint) {
        if (delayMillis <= 0) {
            final ConnectAndProbeTask task = new ConnectAndProbeTask(this, generation, checkpoint, 2);
            connectFuture = executor.submit(task);
            return;
        }
        final ConnectAndProbeTask task = new ConnectAndProbeTask(this, generation, checkpoint, 3);
        retryFuture = scheduler.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    public final void disconnectAllowDirect(long generation) {
        // The generation is checked up front to skip the tunnel work, and again under stateLock,
        // because the tunnel steps may take long enough for it to change.
        if (!isCurrentGeneration(generation)) return;
        establishBlockingTunnel(generation);
        stopTunnel(null);
        synchronized (stateLock) {
            if (!isCurrentGeneration(generation)) return;
            // A system lockdown adds a diagnostic telling the user to change settings; otherwise
            // no diagnostic is stored.
            getRuntime().revokeWith(
                    CommonUtils.applyEvent(getRuntime().state.safety, ConnectEvent.DISCONNECT_ALLOW_DIRECT, null),
                    isLockdownEnabled() ? "system_lockdown_requires_settings" : null
            );
            // Marking blocked before stopSelf makes onDestroy skip its generic error commit.
            blocked = true;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Ends the service in a terminal blocked state. For example, BLOCKED_REVOKED records
     * "installation_revoked", and any other state records "entitlement_expired".
     */
    public final void stopWithState(long generation, ConnectionState state) {
        if (!isCurrentGeneration(generation)) return;
        cancelPendingFuture();
        establishBlockingTunnel(generation);
        stopTunnel(null);
        synchronized (stateLock) {
            if (!isCurrentGeneration(generation)) return;
            getRuntime().revokeWith(
                    ClientSafetyState.copy(getRuntime().state.safety, state, Boolean.FALSE, 24),
                    state == ConnectionState.BLOCKED_REVOKED
                            ? "installation_revoked" : "entitlement_expired"
            );
            blocked = true;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Establishes an interface with no routes and bypass allowed, all under tunnelLock and only
     * for the current generation.
     */
    public final void establishBlockingTunnel(long generation) {
        synchronized (tunnelLock) {
            if (!isCurrentGeneration(generation)) return;
            final ParcelFileDescriptor previous = tunnelFd;
            Object builtResult;
            try {
                builtResult = new VpnService.Builder()
                        .setSession("MIR VPN stopping")
                        .addAddress("10.64.0.2", 32)
                        .allowFamily(OsConstants.AF_INET)
                        .allowFamily(OsConstants.AF_INET6)
                        .allowBypass()
                        .setBlocking(true)
                        .establish();
            } catch (Throwable error) {
                builtResult = new Failure(error);
            }
            // A failed establish is turned into a null descriptor.
            ParcelFileDescriptor fd = (ParcelFileDescriptor)
                    (builtResult instanceof Failure ? null : builtResult);
            // If the generation moved while the interface was being built, the new descriptor is
            // closed and tunnelFd is left untouched.
            if (!isCurrentGeneration(generation)) {
                try {
                    if (fd != null) {
                        fd.close();
                    }
                } catch (Throwable ignored) {
                }
            } else {
                tunnelFd = fd;
                try {
                    if (previous != null) {
                        previous.close();
                    }
                } catch (Throwable ignored) {
                }
                try {
                    if (fd != null) {
                        fd.close();
                    }
                } catch (Throwable ignored) {
                }
                tunnelFd = null;
            }
        }
    }

    /**
     * Returns the held descriptor, or builds one if none is held. It returns null when the
     * generation is stale or the build yields nothing.
     */
    public final ParcelFileDescriptor ensureTunnel(long generation) {
        synchronized (tunnelLock) {
            if (!isCurrentGeneration(generation)) return null;
            ParcelFileDescriptor fd = tunnelFd;
            if (fd == null) {
                fd = buildTunnel();
                // The build happens inside the lock, yet destroy or revoke can still change the
                // generation during it, so the result is checked again before it is stored.
                if (!isCurrentGeneration(generation)) {
                    try {
                        if (fd != null) {
                            fd.close();
                        }
                    } catch (Throwable ignored) {
                    }
                    tunnelFd = null;
                    return null;
                } else {
                    tunnelFd = fd;
                }
            }
            return fd;
        }
    }

    /**
     * The new interface is established before the old one is closed, so routing never falls back
     * to the direct network in between. If the build fails, or the generation changes meanwhile,
     * null is returned and the old descriptor stays in place.
     */
    public final ParcelFileDescriptor rebuildTunnel(long generation) {
        synchronized (tunnelLock) {
            if (!isCurrentGeneration(generation)) return null;
            final ParcelFileDescriptor old = tunnelFd;
            final ParcelFileDescriptor created = buildTunnel();
            if (created == null) return null;
            if (!isCurrentGeneration(generation)) {
                try {
                    created.close();
                } catch (Throwable ignored) {
                }
                return null;
            }
            tunnelFd = created;
            try {
                if (old != null) {
                    old.close();
                }
            } catch (Throwable ignored) {
            }
            return created;
        }
    }

    /**
     * A network qualifies only if it has internet, is validated and is not a VPN, and it must also
     * be Wi-Fi, Ethernet or cellular. For example, a Wi-Fi network that has not passed validation
     * is rejected.
     */
    public static final boolean isUsableNetwork(TorneRaService service, Network network) {
        final NetworkCapabilities capabilities =
                service.connectivityManager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
        )
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN
        )
                && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    /**
     * The active network wins when it qualifies. Otherwise the qualifying networks are ranked, and
     * null is returned when none qualifies.
     */
    public final Network selectUnderlyingNetwork() {
        final Network active = connectivityManager.getActiveNetwork();
        if (active != null && isUsableNetwork(this, active)) return active;
        final Network[] networks = connectivityManager.getAllNetworks();
        final ArrayList<Network> candidates = new ArrayList<>();
        for (Network candidate : networks) if (isUsableNetwork(this, candidate)) candidates.add(candidate);
        // Prefers Wi-Fi, then Ethernet, then cellular; the first candidate wins a tie.
        Network best = null;
        // With candidates ordered cellular then Wi-Fi, cellular first takes rank 2, then Wi-Fi
        // replaces it with rank 0. A later Ethernet network (rank 1) does not displace Wi-Fi.
        int bestRank = 0;
        for (Network candidate : candidates) {
            final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(candidate);
            final int rank;
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                rank = 0;
            } else if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                rank = 1;
            } else if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                rank = 2;
            } else {
                rank = 3;
            }
            if (best == null || rank < bestRank) {
                best = candidate;
                bestRank = rank;
            }
        }
        return best;
    }

    /**
     * Returns 0 when the native tunnel started for the current generation, and -1 for any failure
     * or stale generation. Every path runs under bridgeLock.
     */
    public final int startTunnel(
            long generation,
            ParcelFileDescriptor fd,
            Mapper loadConfig
    ) {
        synchronized (bridgeLock) {
            if (!isCurrentGeneration(generation)) return -1;
            try {
                // Any native tunnel still running is stopped first, so only one runs at a time.
                NativeTunnelBridge.INSTANCE.stop();
            } catch (Throwable ignored) {
            }
            activeTunnelId = -1;
            Object duplicatedResult;
            try {
                // The descriptor is duplicated and its raw number detached, giving the config
                // loader and native side a descriptor of their own. The service can then close its
                // own descriptor separately.
                duplicatedResult = ParcelFileDescriptor.dup(fd.getFileDescriptor()).detachFd();
            } catch (Throwable error) {
                duplicatedResult = new Failure(error);
            }
            if (FailureUtils.exceptionOrNull(duplicatedResult) != null) return -1;

            final int duplicated = ((Number) duplicatedResult).intValue();
            Object loadedResult;
            try {
                loadedResult = (String) loadConfig.apply(duplicated);
            } catch (Throwable error) {
                loadedResult = new Failure(error);
            }
            // If the config cannot be loaded, the duplicate is adopted again just so it can be
            // closed, and nothing has been started yet.
            if (FailureUtils.exceptionOrNull(loadedResult) != null) {
                try {
                    ParcelFileDescriptor.adoptFd(duplicated).close();
                } catch (Throwable ignored) {
                }
                return -1;
            }
            final String config = (String) loadedResult;
            Object startedResult;
            try {
                startedResult = NativeTunnelBridge.INSTANCE.startConfiguration(this, config);
            } catch (Throwable error) {
                startedResult = new Failure(error);
            }
            // A thrown native start counts as -1, the same as a non-zero result.
            final int result = ((Number) (
                    startedResult instanceof Failure ? Integer.valueOf(-1) : startedResult
            )).intValue();
            // activeTunnelId is recorded only on success with the generation still current. In
            // every other case the native tunnel is stopped again.
            if (result == 0 && isCurrentGeneration(generation)) {
                activeTunnelId = generation;
                return result;
            }
            try {
                NativeTunnelBridge.INSTANCE.stop();
            } catch (Throwable ignored) {
            }
            activeTunnelId = -1;
            return -1;
        }
    }

    /**
     * For example, if a task holds 5 and onDestroy has raised the counter to 6, this returns
     * false. It also returns false while destroyed or revoked is set, whatever the value.
     */
    public final boolean isCurrentGeneration(long value) {
        return !destroyed && !revoked && generation.get() == value;
    }

    public final void maybeConnect() {
        // This uses the same monitor as startRuntime, cancelPendingFuture and scheduleRecovery, so
        // these never overlap.
        synchronized (this) {
            if (destroyed || revoked) return;
            // While locked, the service only tries to hold a tunnel for the current generation. It
            // then re-checks after one second, keeping at most one pending reschedule.
            if (!isUserUnlocked()) {
                try {
                    final long value = generation.get();
                    synchronized (tunnelLock) {
                        if (isCurrentGeneration(value) && tunnelFd == null) {
                            ensureTunnel(value);
                        }
                    }
                } catch (Throwable ignored) {
                }
                if (rescheduleFuture == null || rescheduleFuture.isDone()) {
                    rescheduleFuture = scheduler.schedule(new ServiceTask(this, 0), 1, TimeUnit.SECONDS);
                }
                return;
            }
            // If the runtime fails to load after unlock, a recovery retry is scheduled in place of
            // a connect.
            if (!startRuntime()) {
                scheduleRecovery();
                return;
            }
            scheduleConnect(beginConnecting(), 0, null);
        }
    }

    /**
     * Runs the start task on the calling thread. An interrupt restores the flag and is otherwise
     * ignored, and other errors go to the failure handler only if the thread has not been
     * interrupted.
     */
    public final void runWithRetry(long generation, String endpoint) {
        final TunnelStartTask task = new TunnelStartTask(this, generation, endpoint);
        final ConnectionFailureHandler failureHandler =
                new ConnectionFailureHandler(this, generation, endpoint);
        try {
            task.get();
        } catch (Exception error) {
            if (error instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            } else if (!Thread.currentThread().isInterrupted()) {
                failureHandler.apply(error);
            }
        }
    }

    /**
     * Only in auto route mode, with a known endpoint that differs from the connected route, is a
     * move back to the preferred route considered.
     */
    public final void checkRecovery(long generation, boolean createCheckpoint, long recoveryBoundaryMs) {
        if (!CommonUtils.areEqual(getRuntime().state.subscription.routeMode, "auto")) return;
        final String endpoint = this.lastEndpoint;
        if (endpoint == null || endpoint.equals(getRuntime().state.safety.connectedRoute)) return;
        final FailbackController policy = retryPolicy;
        boolean transcode = false;
        synchronized (policy) {
            // The probe accounting happens only while the reserve role is active with a recorded
            // start time. A missing or out-of-order probe time resets the reserve start, and when
            // createCheckpoint is off the reserve start is reset as well.
            final Long reserveSince = policy.state.reserveSinceMs;
            if (reserveSince != null && CommonUtils.areEqual(policy.state.activeRole, "reserve")) {
                final Long lastProbe = policy.state.lastPrimaryProbeAtMs;
                if (createCheckpoint && (lastProbe == null || recoveryBoundaryMs >= lastProbe)) {
                    // Probes closer together than probeSpacing are ignored. For example, with a
                    // spacing of 60 000 ms, a last probe at 1 000 000 and a boundary at 1 090 000,
                    // the 90 000 ms gap counts and falls within max(120 000, 120 000), so the
                    // success streak grows by one.
                    if (lastProbe == null || recoveryBoundaryMs - lastProbe >= policy.probeSpacing) {
                        final boolean accepted = lastProbe != null && recoveryBoundaryMs - lastProbe
                                <= Math.max(120000L, policy.probeSpacing * 2L);
                        final Long healthySince = policy.state.primaryHealthySinceMs;
                        // A gap beyond the window (say 200 000 ms) restarts the streak at 1 and
                        // resets the healthy start to this boundary.
                        final long healthySinceMs =
                                accepted && healthySince != null ? healthySince : recoveryBoundaryMs;
                        final int successes = accepted ? policy.state.consecutivePrimarySuccesses + 1 : 1;
                        policy.state = HealthSnapshot.copy(
                                policy.state,
                                null,
                                successes,
                                recoveryBoundaryMs,
                                healthySinceMs,
                                3
                        );
                        // Failback needs three things at once: enough consecutive successes, the
                        // reserve dwell elapsed, and the primary healthy for at least 600 000 ms.
                        transcode = createCheckpoint
                                && successes >= policy.successCount
                                && recoveryBoundaryMs - reserveSince >= policy.reserveDwell
                                && recoveryBoundaryMs - healthySinceMs >= 600_000L;
                    }
                } else {
                    policy.setReserveSince(recoveryBoundaryMs);
                }
            }
        }
        // The policy is saved after every call, including calls that changed nothing.
        getRuntime().saveRecoveryRuntime(retryPolicy.getState());
        if (!transcode || !isCurrentGeneration(generation)) return;
        getRuntime().getRouteSelector().recordSuccess(endpoint, getRuntime().readTrustedTime());
        getRuntime().saveSelectorRuntime();
        // The reconnect is delayed by the remainder of a bucket modulo 30 001, so at most 30 000
        // ms. A zero or negative remainder runs at once through scheduleConnect.
        scheduleConnect(beginConnecting(), getRuntime().getRouteSelector().computeHmacBucket("preferred-recovery") % 30001L, null);
    }

    public final void handleFailure(long attemptGeneration, String endpoint, String cause) {
        // Without the kill switch, a failed attempt ends the session: the service goes idle with
        // direct traffic allowed, tears down the tunnel, records ERROR with the endpoint, and
        // stops.
        if (!getRuntime().state.subscription.killSwitchEnabled) {
            if (!isCurrentGeneration(attemptGeneration)) return;
            final long disabledState = enterIdle(true);
            // enterIdle cancels connectFuture, which is usually this very attempt; its interrupt is
            // cleared so that the state below can still be committed.
            Thread.interrupted();
            establishBlockingTunnel(disabledState);
            stopTunnel(null);
            synchronized (stateLock) {
                if (!isCurrentGeneration(disabledState)) return;
                getRuntime().revokeWith(
                        ClientSafetyState.copy(getRuntime().state.safety, ConnectionState.ERROR, Boolean.FALSE, 24),
                        endpoint
                );
                blocked = true;
            }
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        final RoutePlan current;
        synchronized (stateLock) {
            if (!isCurrentGeneration(attemptGeneration)) return;
            // With the kill switch on, a reconnect plan is requested for this generation, and null
            // means the attempts are exhausted.
            current = stateHolder.startReconnect(attemptGeneration, SystemClock.elapsedRealtime());
            // When exhausted, the service stays running and records ERROR. Its protection flag
            // reflects whether a tunnel or lockdown still holds traffic.
            if (current == null) {
                getRuntime().revokeWith(
                        ClientSafetyState.copy(getRuntime().state.safety, ConnectionState.ERROR, isProtectionEnforced(), 24),
                        "recovery_exhausted:" + endpoint
                );
                getSystemService(NotificationManager.class).notify(
                        NOTIFICATION_ID,
                        buildNotification(getString(R.string.notification_offline_protected))
                );
                return;
            }
            // The plan's generation becomes current before the state commit, so any older attempt
            // is invalidated.
            generation.set(current.generation);
            getRuntime().revokeWith(
                    ClientSafetyState.copy(
                            CommonUtils.applyEvent(getRuntime().state.safety, ConnectEvent.ATTEMPTS_EXHAUSTED, null),
                            null,
                            isProtectionEnforced(),
                            29
                    ),
                    endpoint
            );
            getSystemService(NotificationManager.class).notify(
                    NOTIFICATION_ID,
                    buildNotification(getString(R.string.notification_reconnecting))
            );
        }
        // The wait is clamped at zero. For example, a plan due at 10 000 with the clock at 7 500
        // waits 2 500 ms on the scheduler, while a plan already due runs at once on the executor.
        final long delay = Math.max(0L, current.executeAtMs - SystemClock.elapsedRealtime());
        scheduleConnect(current.generation, delay, cause);
    }

    public final Notification buildNotification(String text) {
        // The intent opens the main activity and is immutable, as current Android releases require
        // for PendingIntents. FLAG_UPDATE_CURRENT reuses one request code across notifications.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("MIR VPN")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    /**
     * Synchronized on the service, so cancelling and clearing pendingFuture cannot interleave with
     * other monitor holders.
     */
    public final synchronized void cancelPendingFuture() {
        if (pendingFuture != null) pendingFuture.cancel(false);
        pendingFuture = null;
    }

    public final void stopTunnel(Long expectedId) {
        // Does nothing when the native bridge is not available. When expectedId is null, the
        // tunnel is stopped unconditionally.
        if (!NativeTunnelBridge.INSTANCE.getAvailable()) return;
        synchronized (bridgeLock) {
            // A delayed generation-bound close must never stop a newer tunnel.
            if (expectedId != null && activeTunnelId != expectedId.longValue()) return;
            try {
                NativeTunnelBridge.INSTANCE.stop();
            } catch (Throwable ignored) {
            }
            activeTunnelId = -1;
        }
    }

    /**
     * Without the kill switch, losing the entitlement goes through enterIdle and stopWithState,
     * which ends the service. With the kill switch, the service stays up holding a tunnel.
     */
    public final void onEntitlementLost(long generation, ConnectionState state) {
        if (!isCurrentGeneration(generation)) return;
        if (!getRuntime().state.subscription.killSwitchEnabled) {
            stopWithState(enterIdle(true), state);
            return;
        }
        cancelPendingFuture();
        stopTunnel(null);
        // The native tunnel is stopped but the interface is kept or rebuilt, so traffic stays
        // captured. Whether that worked becomes the protection flag in the committed state.
        final boolean tunnelReady = ensureTunnel(generation) != null;
        synchronized (stateLock) {
            if (!isCurrentGeneration(generation)) return;
            getRuntime().revokeWith(
                    ClientSafetyState.copy(
                            CommonUtils.applyEvent(
                                    getRuntime().state.safety,
                                    state == ConnectionState.BLOCKED_REVOKED
                                            ? ConnectEvent.REVOKED : ConnectEvent.PROFILE_EXPIRED,
                                    null
                            ),
                            null,
                            tunnelReady,
                            29
                    ),
                    state == ConnectionState.BLOCKED_REVOKED
                            ? "installation_revoked" : "entitlement_expired"
            );
            // The notification text differs between revoked access and expired subscription.
            getSystemService(NotificationManager.class).notify(
                    NOTIFICATION_ID,
                    buildNotification(state == ConnectionState.BLOCKED_REVOKED
                            ? "Доступ устройства отозван" : "Подписка завершена")
            );
        }
    }

    /**
     * Recovery is retried five seconds later, with at most one pending at a time. Nothing is
     * scheduled after destroy or revoke, or while locked.
     */
    public final synchronized void scheduleRecovery() {
        if (destroyed || revoked || !isUserUnlocked()) return;
        if (recoveryFuture == null || recoveryFuture.isDone()) {
            recoveryFuture = scheduler.schedule(
                    new ServiceTask(this, 1),
                    5,
                    TimeUnit.SECONDS
            );
        }
    }

    /**
     * Routes all IPv4 and IPv6 traffic into the interface. establish returns null when the app is
     * not prepared as the VPN.
     */
    public final ParcelFileDescriptor buildTunnel() {
        return new VpnService.Builder()
                .setSession("MIR VPN")
                .setMtu(1500)
                .addAddress("10.64.0.2", 32)
                .addAddress("fd00:6d69:7276::2", 128)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .addDnsServer("1.1.1.1")
                .setBlocking(true)
                .establish();
    }

    /**
     * Returns true only when both probes succeed within the budget, capped at 9 250 ms. For
     * example, a budget of 20 000 waits at most 9 250. A probe that timed out is cancelled and
     * skipped, so one late probe makes the result false.
     */
    public final boolean probeDns(long budgetMillis) {
        boolean healthy = false;
        // A zero or negative budget returns false without starting any probe.
        if (budgetMillis <= 0) return false;
        final ExecutorService pool = Executors.newFixedThreadPool(2);
        final CancellationScope scope = new CancellationScope();
        final List tasks = ListUtils.listOf(new Callable[]{
                new NetworkProbeTask(this, scope, 0),
                new NetworkProbeTask(this, scope, 1)
        });
        try {
            final List futures = pool.invokeAll(
                    tasks,
                    Math.min(budgetMillis, 9250L),
                    TimeUnit.MILLISECONDS
            );
            int succeeded = 0;
            for (Object item : futures) {
                final Future future = (Future) item;
                if (future.isCancelled()) continue;
                Object outcome;
                try {
                    outcome = (Boolean) future.get();
                } catch (Throwable error) {
                    outcome = new Failure(error);
                }
                // A probe that threw counts as a failure, not as an error for the whole check.
                if (outcome instanceof Failure) {
                    outcome = Boolean.FALSE;
                }
                if ((Boolean) outcome) {
                    succeeded++;
                }
            }
            if (succeeded >= 2) {
                healthy = true;
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        } finally {
            // The scope is closed and the pool shut down on every path, including interruption, so
            // no probe thread outlives the call.
            scope.close();
            pool.shutdownNow();
        }
        return healthy;
    }

    /**
     * An open interface counts as protection. Without one, system lockdown counts instead, and a
     * failure to read lockdown counts as unprotected.
     */
    public final boolean isProtectionEnforced() {
        final boolean tunnelOpen;
        synchronized (tunnelLock) {
            tunnelOpen = tunnelFd != null;
        }
        if (tunnelOpen) return true;
        Object lockdown;
        try {
            lockdown = isLockdownEnabled();
        } catch (Throwable error) {
            lockdown = new Failure(error);
        }
        return (Boolean) (lockdown instanceof Failure ? Boolean.FALSE : lockdown);
    }

    /**
     * Prints key=value lines for a service dump. The lines that need the runtime appear only after
     * it is ready, and always-on or lockdown reads that throw print as false.
     */
    @Override
    public final void dump(FileDescriptor fileDescriptor, PrintWriter printWriter, String[] strings) {
        printWriter.println("mir_runtime_schema=1");
        printWriter.println("mir_user_unlocked=" + isUserUnlocked());
        printWriter.println("mir_runtime_ready=" + runtimeReady.get());
        Object alwaysOn;
        try {
            alwaysOn = isAlwaysOn();
        } catch (Throwable error) {
            alwaysOn = new Failure(error);
        }
        printWriter.println("mir_always_on=" + (alwaysOn instanceof Failure ? Boolean.FALSE : alwaysOn));
        Object lockdown;
        try {
            lockdown = isLockdownEnabled();
        } catch (Throwable error) {
            lockdown = new Failure(error);
        }
        printWriter.println("mir_lockdown=" + (lockdown instanceof Failure ? Boolean.FALSE : lockdown));
        final boolean hasTunnelFd;
        synchronized (tunnelLock) {
            hasTunnelFd = tunnelFd != null;
        }
        printWriter.println("mir_tun_open=" + hasTunnelFd);
        if (!runtimeReady.get()) return;
        final Snapshot state = getRuntime().state;
        printWriter.println("mir_connection_state=" + state.safety.state.name());
        printWriter.println("mir_protection_enforced=" + isProtectionEnforced());
        final ConnectionProfile currentProfile = profile;
        printWriter.println("mir_profile_sequence=" + (currentProfile == null ? 0L : currentProfile.sequence));
        printWriter.println("mir_profile_refresh_in_flight=" + refreshInFlight.get());
        printWriter.println("mir_revoked_latched=" + state.safety.revokedLatched);
        printWriter.println("mir_profile_failure_type=" + profileFailureType);
        printWriter.println("mir_profile_failure_line=" + profileFailureLine);
        final ProfileManager runtime = getRuntime();
        final String storeFailureType = runtime.secureStore.lastErrorType;
        final String storeFailureField = runtime.secureStore.lastErrorKey;
        printWriter.println("mir_storage_failure_type=" + storeFailureType);
        // The storage failure field is upper-cased with Locale.ROOT, so the output does not depend
        // on the device language.
        printWriter.println("mir_storage_failure_field=" + storeFailureField.toUpperCase(Locale.ROOT));
        printWriter.println("mir_authority_sequence=" + state.subscription.profileSequence);
        // Prints zero while no active start time is recorded; otherwise it prints the elapsed
        // milliseconds since that start time.
        printWriter.println("mir_active_age_ms=" + (activeSinceMs <= 0
                ? 0L
                : SystemClock.elapsedRealtime() - activeSinceMs));
        printWriter.println("mir_native_operation=" + NativeTunnelBridge.INSTANCE.getOperation());
        final Boolean nativeRunning = NativeTunnelBridge.INSTANCE.running();
        printWriter.println("mir_native_running=" + (nativeRunning == null ? "unknown" : nativeRunning.toString()));
        printWriter.println("mir_attempt_failure_type=" + attemptFailureType);
        printWriter.println("mir_attempt_failure_class=" + attemptFailureClass);
        printWriter.println("mir_attempt_failure_line=" + attemptFailureLine);
    }
}
