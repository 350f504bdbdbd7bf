/*
 * Confirms that a freshly connected route really works, then records it as a success. A kind-0
 * task runs the check directly, and a task of any other kind only resubmits itself as kind 0 to
 * the service's executor so the check runs there. The check requires a matching session, route,
 * profile sequence and connection age, plus a passing DNS probe. It then repeats the cheap checks
 * under the service's state lock before writing selector state.
 */
package unnamed;

import android.os.SystemClock;

import net.tornera.client.vpn.TorneRaService;

public final class ConnectionCheckTask implements Runnable {
    public final int kind;
    public final long generation;
    public final String profileName;
    public final TorneRaService service;
    public final long sessionId;

    /**
     * kind selects the branch in run; sessionId, profileName and generation are the values the
     * service's state must still match when the check runs.
     */
    public ConnectionCheckTask(TorneRaService torneRaService, long sessionId, String profileName, long generation, int kind) {
        this.kind = kind;
        this.service = torneRaService;
        this.sessionId = sessionId;
        this.profileName = profileName;
        this.generation = generation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        long sessionId = this.sessionId;
        String profileName = this.profileName;
        long generation = this.generation;
        TorneRaService torneRaService = this.service;
        switch (kind) {
            case 0:
                if (torneRaService.isCurrentGeneration(sessionId) && CommonUtils.areEqual(torneRaService.getRuntime().state.safety.connectedRoute, profileName)) {
                    ConnectionProfile connectionProfile = torneRaService.profile;
                    // Requires at least 30000 ms since activeSinceMs and a passing probeDns with a
                    // 10000 ms limit, so a route up for 12 s is left unrecorded. The probe runs
                    // before the lock is taken, and the lock is not held during it.
                    if (connectionProfile != null && connectionProfile.sequence == generation && SystemClock.elapsedRealtime() - torneRaService.activeSinceMs >= 30000L && torneRaService.probeDns(10000L)) {
                        // Re-check under the lock: the session may have changed during the probe
                        synchronized (torneRaService.stateLock) {
                            if (torneRaService.isCurrentGeneration(sessionId) && CommonUtils.areEqual(torneRaService.getRuntime().state.safety.connectedRoute, profileName)) {
                                ConnectionProfile currentProfile = torneRaService.profile;
                                if (currentProfile != null && currentProfile.sequence == generation) {
                                    // The success is stamped with readTrustedTime and persisted
                                    // with saveSelectorRuntime before any promotion.
                                    torneRaService.getRuntime().getRouteSelector().recordSuccess(profileName, torneRaService.getRuntime().readTrustedTime());
                                    torneRaService.getRuntime().saveSelectorRuntime();
                                    ConnectionProfile latestProfile = torneRaService.profile;
                                    // The profile is read again here instead of reusing
                                    // currentProfile; only a candidate profile is promoted, keyed
                                    // by generation.
                                    if (latestProfile != null && latestProfile.isCandidate) {
                                        torneRaService.getRuntime().promoteCandidate(generation);
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            default:
                // The calling thread does no other work; the new kind-0 task carries the same
                // session, route and generation.
                torneRaService.executor.execute(new ConnectionCheckTask(torneRaService, sessionId, profileName, generation, 0));
                return;
        }
    }
}
