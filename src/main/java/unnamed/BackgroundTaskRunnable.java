/*
 * Runs one of three background jobs chosen by kind, and casts owner and argument to whatever that
 * job needs. Kind 0 closes the cancellation scope registered for a scheduled route. Kind 1 retries
 * a pending activation exchange on a backoff schedule, then always clears its started flag and
 * shuts down its executor. Any other kind renders a UI snapshot and, when a blocked state meets an
 * enabled kill switch, asks the VPN service once to enforce the block.
 */
package unnamed;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import net.tornera.client.MainActivity;
import net.tornera.client.vpn.TorneRaService;

public final class BackgroundTaskRunnable implements Runnable {
    /**
     * Selects the branch in run and fixes the runtime types owner and argument must have; a
     * mismatched pair fails with ClassCastException.
     */
    public final int kind;
    public final Object owner;
    public final Object argument;

    public BackgroundTaskRunnable(Object owner, Object argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        try {
            int kind = this.kind;
            Object obj = this.owner;
            switch (kind) {
                case 0:
                    ScheduledRoute scheduledRoute = (ScheduledRoute) this.argument;
                    LinkedHashMap progresses = (LinkedHashMap) obj;
                    // Owner maps route keys to scopes, so looking up by this route's key closes
                    // only that route's scope.
                    CancellationScope cancellationScope = (CancellationScope) Maps.getOrFail(progresses, scheduledRoute.route.routeKey);
                    cancellationScope.close();
                    return;
                case 1:
                    ProfileManager profileManager = (ProfileManager) obj;
                    ExecutorService executorService = (ExecutorService) this.argument;
                    try {
                        // Retry the pending activation exchange with growing delays.
                        for (Number delay : (List<Number>) ListUtils.listOf(new Long[]{1000L, 2000L, 4000L})) {
                            Thread.sleep(delay.longValue());
                            EncryptedPrefs prefs = profileManager.secureStore;
                            // Without the journal entry there is nothing left to resume, so the
                            // task stops before creating an API client.
                            if (!prefs.prefs.contains("activation_exchange_journal")) {
                                return;
                            }
                            try {
                                // Holding pairingLock keeps this resume from overlapping any other
                                // code that holds the same lock; the returns inside the block
                                // release it.
                                synchronized (profileManager.pairingLock) {
                                    PairingClient apiClient = profileManager.createApiClient();
                                    ActivationOutcome journal = apiClient.resumeActivation();
                                    // A null outcome ends the retries without fetching a profile.
                                    if (journal == null) {
                                        return;
                                    }
                                    profileManager.fetchProfile(apiClient, journal.installationKey, true);
                                    return;
                                }
                            }
                            catch (Exception e) {
                                String errorCode = Strings.errorCode(e, "activation_retry_pending");
                                profileManager.failActivation(errorCode);
                                // These five codes are final: writing nulls erases the journal and
                                // the pending key so nothing resumes them, and retrying stops; any
                                // other code falls through to the next delay.
                                if (ListUtils.setOf(new String[]{"activation_unavailable", "activation_expired", "activation_revoked", "activation_used", "activation_proof_invalid"}).contains(errorCode)) {
                                    profileManager.secureStore.writeAllSecure(Maps.mapOf(new Pair("activation_exchange_journal", null), new Pair("pending_installation_key", null)));
                                    return;
                                }
                            }
                        }
                        return;
                    }
                    finally {
                        profileManager.activationStarted.set(false);
                        executorService.shutdown();
                    }
                default:
                    MainActivity mainActivity = (MainActivity) obj;
                    Snapshot snapshot = (Snapshot) this.argument;
                    mainActivity.renderState(snapshot);
                    ConnectionState connectionState = snapshot.safety.state;
                    boolean blocked = connectionState == ConnectionState.BLOCKED_EXPIRED;
                    if (!blocked) {
                        blocked = connectionState == ConnectionState.BLOCKED_REVOKED;
                    }
                    // Example: BLOCKED_REVOKED with the kill switch off clears suppressed; the
                    // same state with the switch on goes on to enforcement.
                    if (!blocked || !snapshot.subscription.killSwitchEnabled) {
                        mainActivity.suppressed = false;
                        return;
                    }
                    // The suppressed flag sends the enforce request only on the first blocked
                    // snapshot; a snapshot that is unblocked or has the kill switch off resets it.
                    if (!mainActivity.suppressed) {
                        mainActivity.suppressed = true;
                        mainActivity.startForegroundService(new Intent(mainActivity, TorneRaService.class).setAction("net.tornera.client.action.ENFORCE_BLOCKED"));
                    }
                    return;
            }
        } catch (Throwable thrown) {
            // InterruptedException and other checked exceptions leave run here without being
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
