/*
 * Implements Mapper as a switch on kind, where each branch casts target and the argument to its
 * own types. Kind 0 filters route keys out of a JSON array by index, and kind 1 hands a snapshot
 * to the UI thread. Kind 2 performs a signed diagnostic upload. Any other kind reacts to a service
 * snapshot: it refreshes the profile, blocks or idles, and reschedules a deadline task.
 */
package unnamed;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.tornera.client.MainActivity;
import net.tornera.client.TorneRaApplication;
import net.tornera.client.vpn.TorneRaService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VpnTaskDispatcher implements Mapper {
    /**
     * 0, 1 and 2 select dedicated branches in apply, and any other value takes the
     * service-snapshot branch.
     */
    public final int kind;
    /**
     * Must be the type the chosen branch casts to, or apply fails with ClassCastException.
     */
    public final Object target;

    public VpnTaskDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // unnamed.Mapper
    public final Object apply(Object obj) {
        try {
            switch (this.kind) {
                case 0:
                    // The argument is an index into the array. A key that does not match
                    // ProfileManager.keyPattern maps to null rather than failing.
                    String strOptString = ((JSONArray) this.target).getJSONObject((Integer) obj).optString("route_key");
                    return ProfileManager.keyPattern.matches(strOptString) ? strOptString : null;
                case 1:
                    MainActivity mainActivity = (MainActivity) this.target;
                    Snapshot snapshot = (Snapshot) obj;
                    // getClass() here and in the later branches throws NullPointerException on a
                    // null argument before any work starts.
                    snapshot.getClass();
                    mainActivity.runOnUiThread(new BackgroundTaskRunnable(mainActivity, snapshot, 2));
                    return UnitMarker.INSTANCE;
                case 2:
                    TorneRaApplication torneRaApplication = (TorneRaApplication) this.target;
                    JSONObject jSONObject = (JSONObject) obj;
                    jSONObject.getClass();
                    PairingClient pairingClient = ((ProfileManager) torneRaApplication.initializerLazy.getValue()).createApiClient();
                    String storedInstallationKey = pairingClient.store.readSecure("installation_key");
                    // Without a stored installation key, the upload stops with activation_required
                    // before any request is sent.
                    if (storedInstallationKey == null) {
                        throw new IllegalStateException("activation_required");
                    }
                    String base = "/v1/installations/".concat(URLEncoder.encode(storedInstallationKey, StandardCharsets.UTF_8.name()));
                    JSONObject challenge = pairingClient.postJson(base + "/profile-challenge", new JSONObject());
                    challenge.getClass();
                    String challengeKey = Strings.requireString("challenge_key", challenge);
                    // The proof binds this installation to this one challenge. It covers the
                    // report only through a SHA-256 hex digest of the report's canonical JSON.
                    Pair[] pairArr = new Pair[6];
                    pairArr[0] = new Pair("schema", "mir-diagnostic-proof/v1");
                    pairArr[1] = new Pair("purpose", "diagnostic-upload");
                    pairArr[2] = new Pair("installation_key", storedInstallationKey);
                    pairArr[3] = new Pair("challenge_key", challengeKey);
                    pairArr[4] = new Pair("nonce", Strings.requireString("nonce", challenge));
                    Charset utf8 = StandardCharsets.UTF_8;
                    String jsonString = Strings.canonicalJson(jSONObject);
                    byte[] reportBytes = jsonString.getBytes(utf8);
                    pairArr[5] = new Pair("report_sha256", PairingClient.sha256Hex(reportBytes));
                    byte[] bytesUTF8 = Strings.canonicalJson(Maps.mapOf(pairArr)).getBytes(utf8);
                    bytesUTF8.getClass();
                    // keyMaterial.signPayload signs these exact bytes. The request sends the
                    // signature alongside the challenge key and the full report.
                    JSONObject accepted = pairingClient.postJson(base + "/diagnostics", new JSONObject().put("challenge_key", challengeKey).put("proof_signature", pairingClient.keyMaterial.signPayload(bytesUTF8)).put("report", jSONObject));
                    accepted.getClass();
                    // The upload succeeds only if the server answers status accepted and echoes
                    // the report's report_id. getString throws if the report has no report_id.
                    if (Strings.areEqual(accepted.optString("status"), "accepted") && Strings.areEqual(accepted.optString("report_id"), jSONObject.getString("report_id"))) {
                        return UnitMarker.INSTANCE;
                    }
                    // Any other acknowledgement ends in diagnostic_ack_invalid.
                    Preconditions.throwIllegalArgument("diagnostic_ack_invalid");
                    return null;
                default:
                    TorneRaService torneRaService = (TorneRaService) this.target;
                    Snapshot snapshot2 = (Snapshot) obj;
                    snapshot2.getClass();
                    // A negative lastAttemptAt means no sequence has been recorded yet, so z stays
                    // false. For example, stored 4 and new 5 set z, but stored -1 does not.
                    boolean z = torneRaService.lastAttemptAt >= 0 && torneRaService.lastAttemptAt != snapshot2.subscription.profileSequence;
                    torneRaService.lastAttemptAt = snapshot2.subscription.profileSequence;
                    if (z && snapshot2.safety.state == ConnectionState.CONNECTED) {
                        // A changed profile triggers VpnServiceTask kind 1 only while CONNECTED.
                        torneRaService.executor.execute(new VpnServiceTask(torneRaService, snapshot2.subscription.profileSequence, 1));
                    }
                    ConnectionState connectionState = snapshot2.safety.state;
                    if (connectionState == ConnectionState.BLOCKED_EXPIRED || connectionState == ConnectionState.BLOCKED_REVOKED) {
                        // lastState makes the blocked reaction fire once per entry into a blocked
                        // state. Repeated snapshots in that state do nothing.
                        if (torneRaService.lastState != connectionState) {
                            torneRaService.lastState = connectionState;
                            // The kill switch chooses between blocking traffic and going idle. The
                            // value returned is passed to the queued follow-up.
                            if (snapshot2.subscription.killSwitchEnabled) {
                                long jBlockTraffic = torneRaService.blockTraffic();
                                torneRaService.executor.execute(new ServiceActionRunnable(torneRaService, jBlockTraffic, connectionState, 1));
                            } else {
                                long jEnterIdle = torneRaService.enterIdle(true);
                                torneRaService.executor.execute(new ServiceActionRunnable(torneRaService, jEnterIdle, connectionState, 2));
                            }
                        }
                    } else {
                        // Clearing lastState lets the next block react again, even if it is the
                        // same state.
                        torneRaService.lastState = null;
                        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.RECONNECTING) {
                            long j = torneRaService.generation.get();
                            Instant deadline = snapshot2.subscription.serviceValidUntil;
                            // The service lock makes cancelling the old deadline task and storing
                            // its replacement one step.
                            synchronized (torneRaService) {
                                Future future = torneRaService.pendingFuture;
                                if (future != null) {
                                    future.cancel(false);
                                }
                                torneRaService.pendingFuture = null;
                                if (deadline == null) {
                                    // A missing validity deadline marks the profile expired
                                    // instead of scheduling a task.
                                    torneRaService.getRuntime().markProfileExpired();
                                } else {
                                    // A deadline that cannot be measured skips scheduling.
                                    Long l;
                                    try {
                                        // The delay is the deadline minus trusted time, so a
                                        // deadline five minutes ahead gives 300000 ms.
                                        l = Long.valueOf(Duration.between(torneRaService.getRuntime().readTrustedTime(), deadline).toMillis());
                                    } catch (Throwable e) {
                                        l = null;
                                    }
                                    if (l != null) {
                                        // Math.max clamps a deadline that has already passed, such
                                        // as -2000 ms, to 0, so the task runs at once. The task
                                        // carries the generation read before the lock.
                                        torneRaService.pendingFuture = torneRaService.scheduler.schedule(new VpnServiceTask(torneRaService, j, 2), Math.max(0L, l.longValue()), TimeUnit.MILLISECONDS);
                                    }
                                }
                            }
                        }
                    }
                    return UnitMarker.INSTANCE;
            }
        } catch (Throwable thrown) {
            // Failures from every branch reach the caller as the same Throwable.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (JSON, URL encoding) unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
