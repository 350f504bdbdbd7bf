/*
 * Prepares the app's stored state for tests: it registers an installation key with the control
 * server, writes an already accepted profile into the encrypted preferences, and makes the
 * application rebuild its lazily built objects from that state. acceptProfile calls register first
 * and restartProcess last, so callers must read the ProfileManager only after it returns. await
 * polls conditions that background work makes true.
 */
package unnamed;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import android.os.SystemClock;

import net.tornera.client.TorneRaApplication;
import net.tornera.client.host.ControlServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: an installation the stand-in knows, and, behind the expiry check, an accepted
 * profile written into the app's encrypted store under the keys and in the form fetchProfile uses.
 * Call before the app builds its ProfileManager.
 */
public final class Installed {
    private Installed() {
    }

    public static String register(ControlServer control) throws Exception {
        // Creates the installation signing keys if they are not there yet, and gives the control
        // server the public key under the fixed key "inst_test" so it can check the app's signed
        // requests.
        InstallationKeyStore keys = new InstallationKeyStore();
        keys.ensureInstallationKeys();
        String installationKey = "inst_test";
        control.installations.put(installationKey, keys.signingPublicKey());
        new EncryptedPrefs(RuntimeEnvironment.getApplication()).writeSecure("installation_key", installationKey);
        return installationKey;
    }

    /** The accepted profile of the tests behind the expiry check (resources/unnamed/profile.json). */
    public static String payload() throws Exception {
        // The resource is read relative to this class's package and passed through JSONObject, so
        // the payload comes back as compact JSON.
        try (java.io.InputStream in = Installed.class.getResourceAsStream("profile.json")) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).toString();
        }
    }

    public static void acceptProfile(ControlServer control, String payload, long sequence) throws Exception {
        register(control);
        Instant now = Instant.now();
        // 30 × 86 400 s = 2 592 000 s, so the stored entitlement runs for 30 days from now.
        String validUntil = now.plusSeconds(30 * 86400L).toString();
        Map<String, String> entries = new LinkedHashMap<>();
        // Candidate and authority entries get the same payload, sequence and validity, so the
        // store looks as if the candidate had already been accepted.
        entries.put("candidate_profile", payload);
        entries.put("candidate_profile_sequence", String.valueOf(sequence));
        entries.put("candidate_service_valid_until", validUntil);
        entries.put("profile_sequence", String.valueOf(sequence));
        entries.put("highest_observed_time", now.toString());
        entries.put("authority_service_valid_until", validUntil);
        entries.put("authority_policy_profile", payload);
        entries.put("expired_latched", "false");
        // The time anchor pairs the current wall-clock time with elapsedRealtime and a boot value
        // of 1, giving the expiry check a reference time that needs no server.
        entries.put("trusted_time_anchor", new JSONObject().put("time", now.toString())
            .put("elapsed", SystemClock.elapsedRealtime()).put("boot", 1).toString());
        new EncryptedPrefs(RuntimeEnvironment.getApplication()).writeAllSecure(entries);
        // Without this the lazies would keep objects built from the old store.
        restartProcess();
    }

    /** Waits up to 30 s for a condition that background work makes true. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        TorneRaApplication app = (TorneRaApplication) RuntimeEnvironment.getApplication();
        // The deadline uses wall-clock time, not Robolectric's clock, so advancing simulated time
        // does not shorten the wait; the condition is polled every 50 ms.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // The message includes initializerLazy's string form, to show what it held when
                // the wait ran out.
                throw new AssertionError("timed out: " + app.initializerLazy);
            }
            Thread.sleep(50);
        }
    }

    /** The app process starts again on the stored state: the application's lazies are built anew. */
    public static void restartProcess() {
        TorneRaApplication app = (TorneRaApplication) RuntimeEnvironment.getApplication();
        // Each lazy gets Placeholder.INSTANCE back as its cached value and a new ServiceFactory,
        // so its next getValue builds a fresh object; the tests' casts show that serviceLazy
        // yields the DiagnosticsReporter and initializerLazy the ProfileManager.
        app.serviceLazy.cachedValue = Placeholder.INSTANCE;
        app.serviceLazy.initializer = new ServiceFactory(app, 0);
        app.initializerLazy.cachedValue = Placeholder.INSTANCE;
        app.initializerLazy.initializer = new ServiceFactory(app, 1);
    }
}
