/*
 * Checks that a signed profile envelope is stored only when its signer and signature are accepted.
 * Each test briefly replaces the control server with a local HTTPS server that answers every
 * request with an envelope signed by a fresh Ed25519 key. The key is kept in this test and
 * registered nowhere. Then it calls fetchProfile or activate and checks the secure store. setUp
 * registers the installation first, so the claims can name a key the app knows. answer stops the
 * host's control server, serves the envelope, and starts the host again when done, even on
 * failure.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

import net.tornera.client.TorneRaApplication;
import net.tornera.client.host.ControlServer;
import net.tornera.client.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The signed profile check. The test answers in the control server's place with envelopes it
 * signs with a throwaway key that it keeps to itself; none of them may be stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEnvelopeRulesTest {
    private ControlServer control;
    private ProfileManager manager;
    private String installationKey;
    private PrivateKey throwaway;

    @Before
    public void setUp() throws Exception {
        control = Host.start();
        // The returned installation key goes into the envelope claims and into the fetch calls, so
        // only signer and signature differ from what the app expects.
        installationKey = Installed.register(control);
        manager = (ProfileManager) ((TorneRaApplication) RuntimeEnvironment.getApplication()).initializerLazy.getValue();
        // A fresh key per test; since no client was given it, every signature made with it should
        // fail the check.
        throwaway = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate();
    }

    @Test
    public void envelopesFromAnUnknownSignerOrWithABadSignatureAreRefused() throws Exception {
        try {
            // An unknown key_id makes the fetch throw IllegalStateException with
            // "profile_signer_unknown"; the fetch is expected to stop at that point.
            fetch(envelope("someone-else", 7));
            fail("an unknown key_id must be refused");
        } catch (IllegalStateException e) {
            assertEquals("profile_signer_unknown", e.getMessage());
        }
        assertNothingStored();

        // A known key_id with a signature from the throwaway key does not throw here, but it must
        // store nothing either.
        fetch(envelope("profile-stage0-current", 7));
        assertNothingStored();
    }

    @Test
    public void aReplayedSequenceChangesNothing() throws Exception {
        // Profile sequence 7 is already stored, so an envelope with sequence 7 is a replay and
        // must change neither the sequence nor the candidate profile.
        manager.secureStore.writeSecure("profile_sequence", "7");
        fetch(envelope("profile-stage0-current", 7));
        assertEquals("7", manager.secureStore.readSecure("profile_sequence"));
        assertNull(manager.secureStore.readSecure("candidate_profile"));
    }

    @Test
    public void anActivationWhoseProfileIsRefusedEndsInError() throws Exception {
        // The 32-character code passes the length rule, so the exchange succeeds; only the refused
        // envelope makes activation end in ERROR with activation_failed.
        answer(envelope("profile-stage0-current", 7), () -> manager.activate("a".repeat(32)));
        assertEquals(ConnectionState.ERROR, manager.state.safety.state);
        assertEquals("activation_failed", manager.state.diagnosticCode);
        assertNothingStored();
    }

    /**
     * Checks the candidate profile, the sequence and the authority validity, each of which an
     * accepted envelope would set.
     */
    private void assertNothingStored() {
        assertNull(manager.secureStore.readSecure("candidate_profile"));
        assertNull(manager.secureStore.readSecure("profile_sequence"));
        assertNull(manager.secureStore.readSecure("authority_service_valid_until"));
    }

    private JSONObject envelope(String keyId, long sequence) throws Exception {
        // Cut to whole seconds, so Instant.toString writes no fraction in the timestamps.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        // The claims are issued now, expire after 86 400 s (one day) and give 30 days of service,
        // so nothing is refused for its times.
        JSONObject claims = new JSONObject().put("schema", "mir-profile-envelope/v1").put("installation_key", installationKey)
            .put("sequence", sequence).put("issued_at", now.toString()).put("expires_at", now.plusSeconds(86400).toString())
            .put("service_valid_until", now.plusSeconds(30 * 86400).toString()).put("key_id", keyId);
        JSONObject encryption = new JSONObject().put("algorithm", "RSA-OAEP-SHA256-MGF1SHA1+A256GCM")
            .put("encrypted_key", "AAAA").put("nonce", "AAAA").put("ciphertext", "AAAA");
        // Signs the canonical JSON of exactly the claims and encryption objects, the same bytes a
        // client would check against.
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(throwaway);
        signer.update(Strings.canonicalJson(new JSONObject().put("claims", claims).put("encryption", encryption))
            .getBytes(StandardCharsets.UTF_8));
        // The signature is Base64url-encoded without padding and sent beside, not inside, the
        // signed objects.
        String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
        return new JSONObject().put("claims", claims).put("encryption", encryption).put("signature", signature);
    }

    private void fetch(JSONObject envelope) throws Exception {
        answer(envelope, () -> manager.fetchProfile(manager.createApiClient(), installationKey, false));
    }

    private interface Call {
        void run() throws Exception;
    }

    /** Answers the activation, the profile challenge and the profile request with the envelope, in the control server's place. */
    private void answer(JSONObject envelope, Call call) throws Exception {
        // The host's control server is stopped first, so the local server can bind the same
        // address and port 443.
        Host.stopControl();
        // Uses the host's TLS setup so the client reaches it as it would the control server; the
        // backlog is 4.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(Host.ADDRESS, 443), 4);
        server.setHttpsConfigurator(new HttpsConfigurator(Host.tls()));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Routing is by path suffix: a challenge path gets a fixed challenge, an exchange path
            // gets an activation for the registered installation, and every other path gets the
            // envelope.
            byte[] body = (path.endsWith("challenge") ? "{\"challenge_key\":\"ch_1\",\"nonce\":\"bm9uY2U\"}"
                : path.endsWith("/exchange") ? "{\"installation_key\":\"" + installationKey + "\",\"status\":\"activated\"}"
                : "{\"envelope\":" + envelope + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            call.run();
        } finally {
            // Runs even when the call throws, so later tests find the host's control server
            // running again.
            server.stop(0);
            Host.start();
        }
    }
}
