/*
 * Host stand-in, used only by tests and the start: the control server. It keeps pairings,
 * challenges and installations in memory, checks every ECDSA proof against the keys the client
 * registered, acknowledges route observations and diagnostics, and, as the licence authority of
 * this machine, refuses every profile with entitlement_expired. A pairing stays pending until a
 * test confirms it with confirmPairing. A test's own call can take the control endpoints offline
 * (they then answer service_unavailable), as when the server cannot be reached.
 *
 * The same HTTPS server, on the address the hosts file gives every stand-in name, answers the
 * app's probes (GET /generate_204, GET /success.txt, HEAD /) and the routing-asset downloads (the
 * github.com release path redirects to the asset host, which serves placeholder .dat files). A UDP
 * responder on port 53 of that address answers DNS queries with the query's id.
 */
package net.tornera.client.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import unnamed.Strings;

public final class ControlServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer server;
    /** pairing_key → session request plus state. */
    public final Map<String, JSONObject> pairings = new ConcurrentHashMap<>();
    /** activation secrets the server handed out or a test issued. */
    public final Map<String, Boolean> activationSecrets = new ConcurrentHashMap<>();
    /** exchanged activation secret → its idempotency key, so an interrupted exchange can be replayed. */
    private final Map<String, String> usedSecrets = new ConcurrentHashMap<>();
    /** challenge_key → nonce (base64url). */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    /** idempotency_key → installation_key. */
    private final Map<String, String> exchanges = new ConcurrentHashMap<>();
    /** installation_key → proof public key. */
    public final Map<String, String> installations = new ConcurrentHashMap<>();
    public final List<JSONObject> diagnostics = new CopyOnWriteArrayList<>();
    public final List<JSONObject> observations = new CopyOnWriteArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** DNS queries answered so far. */
    public final java.util.concurrent.atomic.AtomicInteger dnsQueries = new java.util.concurrent.atomic.AtomicInteger();
    /** False while the control endpoints are offline. */
    public volatile boolean available = true;
    private final DatagramSocket dns;

    public ControlServer(String address, int port, SSLContext tls) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(address, port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        dns = new DatagramSocket(new InetSocketAddress(address, 53));
        Thread responder = new Thread(this::answerDns, "dns-stand-in");
        responder.setDaemon(true);
        responder.start();
    }

    public void stop() {
        server.stop(0);
        dns.close();
    }

    /** Echoes each query with the response bit set and no answers. */
    private void answerDns() {
        byte[] buffer = new byte[512];
        while (!dns.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                dns.receive(query);
                byte[] reply = Arrays.copyOf(query.getData(), query.getLength());
                // Unlike a real resolver, no name ever gets an address or an NXDOMAIN code: the
                // reply code stays as the query sent it, with no records, so every lookup resolves
                // to nothing.
                reply[2] = (byte) (reply[2] | 0x80);
                dnsQueries.incrementAndGet();
                dns.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** The placeholder routing asset served under this file name. */
    public static byte[] asset(String name) {
        // The body is always 8192 bytes repeating this one line, not the published .dat file a
        // real release holds, so it carries no routing data.
        byte[] unit = ("placeholder " + name + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] content = new byte[8192];
        for (int i = 0; i < content.length; i++) {
            content[i] = unit[i % unit.length];
        }
        return content;
    }

    /** Probe answers and asset downloads; true when the request was one of them. */
    private boolean answerWeb(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        byte[] body = new byte[0];
        int status;
        if (method.equals("HEAD") && path.equals("/")) {
            status = 200;
        } else if (!method.equals("GET")) {
            return false;
        } else if (path.equals("/generate_204")) {
            status = 204;
        } else if (path.equals("/success.txt")) {
            status = 200;
            body = "success\n".getBytes(StandardCharsets.US_ASCII);
        } else if (host.startsWith("github.com") && path.matches("/example-owner/simple-ru-(geoip|geosite)/releases/download/[^/]+/[a-z]+\\.dat")) {
            // GitHub redirects a release download to its asset host with a signed, expiring query;
            // here the query is a fixed token, any tag matches, and only the file name is carried
            // over.
            exchange.getResponseHeaders().set("Location", "https://release-assets.githubusercontent.com/assets"
                + path.substring(path.lastIndexOf('/')) + "?token=stand-in");
            status = 302;
        } else if (host.startsWith("release-assets.githubusercontent.com") && path.startsWith("/assets/")) {
            status = 200;
            body = asset(path.substring("/assets/".length()));
        } else {
            return false;
        }
        exchange.sendResponseHeaders(status, method.equals("HEAD") || status == 204 || status == 302 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return true;
    }

    /** The user confirms the pairing shown with this display code. */
    public void confirmPairing(String displayCode) throws Exception {
        for (JSONObject pairing : pairings.values()) {
            if (pairing.optString("display_code").equals(displayCode)) {
                pairing.put("confirmed", true);
            }
        }
    }

    /** A one-time activation code, as support would hand it out. */
    public String issueActivationSecret() {
        String secret = token(32);
        activationSecrets.put(secret, Boolean.TRUE);
        return secret;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        if (answerWeb(exchange, path)) {
            return;
        }
        int status = 200;
        JSONObject response;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!available) {
                throw new Refusal(503, "service_unavailable");
            }
            response = route(path, body);
        } catch (Refusal refusal) {
            status = refusal.status;
            response = error(refusal.getMessage());
        } catch (Exception e) {
            status = 400;
            response = error("request_invalid");
        }
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject route(String path, JSONObject body) throws Exception {
        switch (path) {
            case "/v1/pairing/session":
                return startPairing(body);
            case "/v1/pairing/poll":
                return pollPairing(body);
            case "/v1/activation/challenge":
                if (!usedSecrets.containsKey(body.getString("activation_secret"))) {
                    requireActivationSecret(body.getString("activation_secret"));
                }
                return challenge();
            case "/v1/activation/exchange":
                return exchange(body);
            default:
        }
        String[] parts = path.split("/");
        if (parts.length != 5 || !parts[2].equals("installations")) {
            throw new Refusal(404, "not_found");
        }
        String installationKey = URLDecoder.decode(parts[3], "UTF-8");
        String proofPublic = installations.get(installationKey);
        if (proofPublic == null) {
            throw new Refusal(403, "credential_disabled");
        }
        switch (parts[4]) {
            case "profile-challenge":
                return challenge();
            case "profile": {
                String challengeKey = body.getString("challenge_key");
                String nonce = reencode(takeChallenge(challengeKey));
                verify(proofPublic, Strings.canonicalJson(new JSONObject().put("challenge_key", challengeKey)
                    .put("device_name", body.getString("device_name")).put("installation_key", installationKey)
                    .put("nonce", nonce).put("purpose", "profile-refresh").put("schema", "mir-device-proof/v2")), body);
                throw new Refusal(403, "entitlement_expired");
            }
            case "route-observations": {
                String challengeKey = body.getString("challenge_key");
                byte[] nonce = Base64.getUrlDecoder().decode(takeChallenge(challengeKey));
                JSONObject observation = body.getJSONObject("observation");
                verify(proofPublic, "mir-vpn/route-observation/v1\n" + Strings.canonicalJson(new JSONObject()
                    .put("challenge_key", challengeKey).put("installation_key", installationKey)
                    .put("nonce_sha256", sha256Hex(nonce))
                    .put("payload_sha256", sha256Hex(Strings.canonicalJson(observation).getBytes(StandardCharsets.UTF_8)))), body);
                observations.add(observation);
                return new JSONObject().put("accepted", true).put("provider_action_authorized", false);
            }
            case "diagnostics": {
                String challengeKey = body.getString("challenge_key");
                String nonce = takeChallenge(challengeKey);
                JSONObject report = body.getJSONObject("report");
                verify(proofPublic, Strings.canonicalJson(new JSONObject().put("challenge_key", challengeKey)
                    .put("installation_key", installationKey).put("nonce", nonce).put("purpose", "diagnostic-upload")
                    .put("report_sha256", sha256Hex(Strings.canonicalJson(report).getBytes(StandardCharsets.UTF_8)))
                    .put("schema", "mir-diagnostic-proof/v1")), body);
                diagnostics.add(report);
                return new JSONObject().put("status", "accepted").put("report_id", report.getString("report_id"));
            }
            default:
                throw new Refusal(404, "not_found");
        }
    }

    private JSONObject startPairing(JSONObject body) throws Exception {
        String pairingKey = token(24);
        String displayCode = String.format("%06d", RANDOM.nextInt(1_000_000));
        JSONObject pairing = new JSONObject(body.toString()).put("pairing_key", pairingKey).put("display_code", displayCode)
            .put("confirmed", false);
        pairings.put(pairingKey, pairing);
        return new JSONObject().put("pairing_key", pairingKey).put("display_code", displayCode)
            .put("visual_fingerprint", displayCode.substring(0, 2) + "-" + pairingKey.substring(0, 4))
            .put("poll_expires_at", Instant.now().plusSeconds(600).toString().replaceAll("\\.\\d+Z$", "Z"))
            .put("telegram_start_parameter", "pair_" + pairingKey.substring(0, 8));
    }

    private JSONObject pollPairing(JSONObject body) throws Exception {
        JSONObject pairing = pairings.get(body.getString("pairing_key"));
        if (pairing == null) {
            throw new Refusal(404, "pairing_not_found");
        }
        String localSecret = body.getString("local_secret");
        if (!sha256Hex(localSecret.getBytes(StandardCharsets.US_ASCII)).equals(pairing.getString("local_secret_digest"))) {
            throw new Refusal(403, "pairing_secret_invalid");
        }
        verify(pairing.getString("proof_public"), Strings.canonicalJson(new JSONObject()
            .put("encryption_algorithm", pairing.getString("encryption_algorithm"))
            .put("encryption_public", pairing.getString("encryption_public"))
            .put("idempotency_key", body.getString("idempotency_key"))
            .put("local_secret_digest", pairing.getString("local_secret_digest"))
            .put("pairing_key", pairing.getString("pairing_key"))
            .put("proof_algorithm", pairing.getString("proof_algorithm"))
            .put("proof_public", pairing.getString("proof_public"))
            .put("schema", "mir-pairing-proof/v1")), body);
        if (!pairing.getBoolean("confirmed")) {
            return new JSONObject().put("status", "pending").put("preparation_stage", "configuring");
        }
        if (!pairing.has("activation_secret")) {
            pairing.put("activation_secret", issueActivationSecret());
        }
        return new JSONObject().put("status", "ready").put("activation_secret", pairing.getString("activation_secret"));
    }

    private JSONObject exchange(JSONObject body) throws Exception {
        String secret = body.getString("activation_secret");
        String idempotencyKey = body.getString("idempotency_key");
        String previous = exchanges.get(idempotencyKey);
        if (previous != null) {
            return new JSONObject().put("installation_key", previous).put("status", "activated");
        }
        if (usedSecrets.containsKey(secret)) {
            throw new Refusal(409, "activation_used");
        }
        requireActivationSecret(secret);
        String challengeKey = body.getString("challenge_key");
        String nonce = challenges.get(challengeKey);
        if (nonce == null) {
            throw new Refusal(409, "challenge_expired");
        }
        verify(body.getString("proof_public"), Strings.canonicalJson(new JSONObject()
            .put("activation_hash", sha256Hex(secret.getBytes(StandardCharsets.UTF_8))).put("challenge_key", challengeKey)
            .put("encryption_algorithm", body.getString("encryption_algorithm")).put("encryption_public", body.getString("encryption_public"))
            .put("idempotency_key", idempotencyKey).put("nonce", reencode(nonce))
            .put("proof_algorithm", body.getString("proof_algorithm")).put("proof_public", body.getString("proof_public"))
            .put("schema", "mir-activation-proof/v2")), body);
        challenges.remove(challengeKey);
        activationSecrets.remove(secret);
        usedSecrets.put(secret, idempotencyKey);
        String installationKey = "inst_" + token(16);
        installations.put(installationKey, body.getString("proof_public"));
        exchanges.put(idempotencyKey, installationKey);
        return new JSONObject().put("installation_key", installationKey).put("status", "activated");
    }

    private void requireActivationSecret(String secret) throws Refusal {
        if (!activationSecrets.containsKey(secret)) {
            throw new Refusal(403, "activation_unavailable");
        }
    }

    private JSONObject challenge() throws Exception {
        String challengeKey = "ch_" + token(12);
        String nonce = token(24);
        challenges.put(challengeKey, nonce);
        return new JSONObject().put("challenge_key", challengeKey).put("nonce", nonce);
    }

    private String takeChallenge(String challengeKey) throws Refusal {
        String nonce = challenges.remove(challengeKey);
        if (nonce == null) {
            throw new Refusal(409, "challenge_expired");
        }
        return nonce;
    }

    private static void verify(String proofPublic, String signedText, JSONObject body) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.getUrlDecoder().decode(proofPublic))));
        signature.update(signedText.getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(Base64.getUrlDecoder().decode(body.getString("proof_signature")))) {
            throw new Refusal(403, "proof_invalid");
        }
    }

    private static String reencode(String nonce) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Base64.getUrlDecoder().decode(nonce));
    }

    static String sha256Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String token(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
        }
    }
}
