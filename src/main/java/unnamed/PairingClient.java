/*
 * Talks to a fixed HTTPS control service to pair this installation and then activate it.
 * startPairing sends a digest of a local secret plus the installation's public keys and returns
 * session details; pollPairing re-sends the secret with a signature over a canonical proof and
 * reports status; activate binds an activation secret to the same public keys through
 * HealthChecker; resumeActivation restarts that from a journal in the encrypted store. Every
 * request goes through postJson, which fixes the origin, caps the response size and turns server
 * errors into short exception codes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.time.Instant;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class PairingClient {
    /**
     * Server error codes are passed on only if they match this lowercase token pattern of letters,
     * digits, underscore, colon and hyphen; anything else becomes request_failed.
     */
    public static final RegexMatcher TOKEN_PATTERN;
    public final InstallationKeyStore keyMaterial;
    public final CallbackFunction connections;
    /**
     * Holds an https URI with host, optional port and path "/"; postJson resolves every request
     * path against it.
     */
    public final URI controlOrigin;
    public final EncryptedPrefs store;

    static {
        TOKEN_PATTERN = new RegexMatcher("^[a-z0-9_:-]+$");
    }

    /**
     * The origin is checked before the constructor finishes: it must parse, use https, have a
     * host, carry no user info, query or fragment, and have an empty or "/" path. Any failure,
     * including a URISyntaxException, propagates unchecked through sneakyThrow.
     */
    public PairingClient(InstallationKeyStore keyMaterial, EncryptedPrefs store, CallbackFunction connections) {
        this.keyMaterial = keyMaterial;
        this.store = store;
        this.connections = connections;
        try {
            CharSequence controlOrigin = "https://control.example/";
            if (!StringSearchKt.isBlank(controlOrigin)) {
                URI uri = new URI("https://control.example/");
                if (Strings.areEqual(uri.getScheme(), "https") && uri.getHost() != null && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null) {
                    CharSequence path = uri.getPath();
                    if (path == null || StringSearchKt.isBlank(path) || Strings.areEqual(uri.getPath(), "/")) {
                        // Rebuilding keeps only scheme, host and port, with the path set to "/".
                        this.controlOrigin = new URI("https", null, uri.getHost(), uri.getPort() != -1 ? uri.getPort() : -1, "/", null, null);
                        return;
                    }
                }
                Preconditions.throwIllegalArgument("control_origin_invalid");
                throw null;
            }
            Preconditions.throwIllegalArgument("control_origin_not_configured");
            throw null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final ActivationOutcome activate(String activationSecret) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, JSONException {
        // Accepts secrets of 32 to 256 characters inclusive; anything else throws
        // IllegalArgumentException with activation_code_invalid.
        if (32 <= activationSecret.length() && activationSecret.length() < 257) {
            // Keys must exist before their public halves are read below.
            this.keyMaterial.ensureInstallationKeys();
            String encryptionPublicKey = this.keyMaterial.encryptionPublicKey();
            String signingPublicKey = this.keyMaterial.signingPublicKey();
            // HealthChecker is given read and update access to the encrypted store through these
            // two callbacks.
            HealthChecker healthChecker = new HealthChecker(new CallbackFunction(1, this.store, EncryptedPrefs.class, "get", "get(Ljava/lang/String;)Ljava/lang/String;", 1), new CallbackFunction(1, this.store, EncryptedPrefs.class, "update", "update(Ljava/util/Map;)V", 2));
            Charset charset = StandardCharsets.UTF_8;
            // The binding is secret:encryptionKey:signingKey hashed as UTF-8, so the same secret
            // with different public keys yields a different value for HealthChecker.activate.
            String binding = new StringBuilder(activationSecret).append(':').append(encryptionPublicKey).append(':').append(signingPublicKey).toString();
            byte[] bytes = binding.getBytes(charset);
            bytes.getClass();
            JSONObject result = healthChecker.activate(sha256Hex(bytes), new ActivationRequest(activationSecret, encryptionPublicKey, signingPublicKey, this), new ActivationExchanger(this, 0));
            // The outcome takes installation_key and status from the result through requireString.
            return new ActivationOutcome(Strings.requireString("installation_key", result), Strings.requireString("status", result));
        }
        Preconditions.throwIllegalArgument("activation_code_invalid");
        return null;
    }

    public final ActivationOutcome resumeActivation() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, JSONException {
        // Returns null when no journal is stored or it has neither a request nor a result.
        String journalJson = this.store.readSecure("activation_exchange_journal");
        if (journalJson != null) {
            JSONObject journal = new JSONObject(journalJson);
            if (journal.has("request") || journal.has("result")) {
                if (journal.has("request")) {
                    JSONObject request = journal.getJSONObject("request");
                    request.getClass();
                    // A stored request is redone through activate, which recomputes the binding
                    // from the current keys.
                    return activate(Strings.requireString("activation_secret", request));
                }
                HealthChecker healthChecker = new HealthChecker(new CallbackFunction(1, this.store, EncryptedPrefs.class, "get", "get(Ljava/lang/String;)Ljava/lang/String;", 3), new CallbackFunction(1, this.store, EncryptedPrefs.class, "update", "update(Ljava/util/Map;)V", 4));
                String binding = journal.getString("binding");
                binding.getClass();
                // With only a result journaled, the stored binding is reused and ValueConverter(3)
                // takes the place of a request.
                JSONObject result = healthChecker.activate(binding, new ValueConverter(3), new ActivationExchanger(this, 1));
                return new ActivationOutcome(Strings.requireString("installation_key", result), Strings.requireString("status", result));
            }
        }
        return null;
    }

    public final JSONObject postJson(String path, JSONObject body) {
        try {
            String errorCode;
            // Only paths that start with "/" and contain no ".." are resolved against the origin;
            // e.g. "/v1/pairing/poll" becomes the origin host plus that path, while "v1/x" or
            // "/a/../b" fail with request_path_invalid.
            if (path.startsWith("/") && StringSearchKt.indexOf(path, "..", 0) < 0) {
                URI requestUri = this.controlOrigin.resolve(path);
                requestUri.getClass();
                // connections supplies the connection for the URL; the cast requires it to be an
                // HttpsURLConnection.
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) this.connections.apply(requestUri.toURL());
                httpsURLConnection.setRequestMethod("POST");
                // Redirects are not followed, so a 3xx arrives as a non-2xx response and is
                // handled as an error below.
                httpsURLConnection.setInstanceFollowRedirects(false);
                httpsURLConnection.setConnectTimeout(10000);
                httpsURLConnection.setReadTimeout(15000);
                httpsURLConnection.setDoOutput(true);
                String json = body.toString();
                json.getClass();
                Charset charset = StandardCharsets.UTF_8;
                byte[] bytes = json.getBytes(charset);
                bytes.getClass();
                // Fixed-length mode sends bytes.length as Content-Length, so exactly that many
                // bytes must be written; the body serialized again below has to produce the same
                // bytes.
                httpsURLConnection.setFixedLengthStreamingMode(bytes.length);
                httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                httpsURLConnection.setRequestProperty("Accept", "application/json");
                OutputStream outputStream = httpsURLConnection.getOutputStream();
                try {
                    String payload = body.toString();
                    payload.getClass();
                    byte[] payloadBytes = payload.getBytes(charset);
                    payloadBytes.getClass();
                    outputStream.write(payloadBytes);
                } catch (Throwable e) {
                    // On failure the stream is closed through closeFinally before the exception is
                    // rethrown.
                    Strings.closeFinally(outputStream, e);
                    throw e;
                }
                outputStream.close();
                int responseCode = httpsURLConnection.getResponseCode();
                // Non-2xx responses are read from the error stream, which can be null; the body is
                // then treated as empty.
                InputStream responseStream = 200 <= responseCode && responseCode < 300 ? httpsURLConnection.getInputStream() : httpsURLConnection.getErrorStream();
                byte[] responseBytes;
                if (responseStream != null) {
                    try {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int total = 0;
                        while (true) {
                            // Reads in 8 KiB chunks, and the running total is checked before each
                            // chunk is kept, so no more than 1048576 bytes are buffered.
                            int read = responseStream.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            total += read;
                            // Responses larger than 1 MiB are rejected.
                            if (total > 1048576) {
                                throw new IllegalArgumentException("response_too_large");
                            }
                            byteArrayOutputStream.write(buffer, 0, read);
                        }
                        responseBytes = byteArrayOutputStream.toByteArray();
                    } catch (Throwable e) {
                        Strings.closeFinally(responseStream, e);
                        throw e;
                    }
                    responseStream.close();
                    if (responseBytes == null) {
                        responseBytes = new byte[0];
                    }
                } else {
                    responseBytes = new byte[0];
                }
                httpsURLConnection.disconnect();
                // Repeats the streaming limit as a precondition on the bytes about to be parsed.
                if (responseBytes.length <= 1048576) {
                    Object parsed;
                    try {
                        Charset charset2 = StandardCharsets.UTF_8;
                        charset2.getClass();
                        // An empty or non-JSON body ends up in Failure and becomes
                        // invalid_server_response, whatever the status code.
                        parsed = new JSONObject(new String(responseBytes, charset2));
                    } catch (Throwable th) {
                        parsed = new Failure(th);
                    }
                    if (FailureUtils.exceptionOrNull(parsed) != null) {
                        throw new IllegalStateException("invalid_server_response");
                    }
                    JSONObject response = (JSONObject) parsed;
                    if (200 <= responseCode && responseCode < 300) {
                        return response;
                    }
                    // The code comes from error.code when error is an object, from error itself
                    // when it is a string, else request_failed; e.g.
                    // {"error":{"code":"rate_limited"}} gives rate_limited, while {"error":"Bad
                    // Request"} fails TOKEN_PATTERN on its uppercase and space and gives
                    // request_failed.
                    Object error = response.opt("error");
                    if (error instanceof JSONObject) {
                        errorCode = ((JSONObject) error).optString("code", "request_failed");
                    } else if (error instanceof String) {
                        errorCode = (String) error;
                    } else {
                        errorCode = "request_failed";
                    }
                    errorCode.getClass();
                    // Truncation to 64 characters happens before the pattern check, so an
                    // over-long valid code is cut rather than rejected.
                    String truncated = StringSearchKt.take(errorCode, 64);
                    if (!TOKEN_PATTERN.matches(truncated)) {
                        truncated = "request_failed";
                    }
                    throw new IllegalStateException(truncated.toString());
                }
                Preconditions.throwIllegalArgument("response_too_large");
                return null;
            }
            Preconditions.throwIllegalArgument("request_path_invalid");
            return null;
        } catch (Throwable t) {
            // Checked exceptions from the URL, I/O and JSON calls leave this undeclared method
            // unchanged through sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    public final PairingSession startPairing(String localSecret) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, JSONException {
        // The local secret must be 43 to 128 characters of letters, digits, '_' and '-'; anything
        // else throws pairing_secret_invalid.
        if (43 <= localSecret.length() && localSecret.length() < 129) {
            Pattern secretPattern = Pattern.compile("^[A-Za-z0-9_-]+$");
            secretPattern.getClass();
            if (secretPattern.matcher(localSecret).matches()) {
                this.keyMaterial.ensureInstallationKeys();
                JSONObject request = new JSONObject().put("platform", "android").put("setup_wait_supported", true);
                Charset charset = StandardCharsets.US_ASCII;
                byte[] bytes = localSecret.getBytes(charset);
                bytes.getClass();
                // Only the SHA-256 digest of the secret's ASCII bytes is sent here, next to both
                // public keys and fixed algorithm labels.
                JSONObject requestBody = request.put("local_secret_digest", sha256Hex(bytes)).put("encryption_public", this.keyMaterial.encryptionPublicKey()).put("proof_public", this.keyMaterial.signingPublicKey()).put("encryption_algorithm", "RSA-OAEP-SHA256-MGF1SHA1+A256GCM").put("proof_algorithm", "ECDSA-P256-SHA256");
                requestBody.getClass();
                JSONObject response = postJson("/v1/pairing/session", requestBody);
                String pairingKey = Strings.requireString("pairing_key", response);
                String displayCode = Strings.requireString("display_code", response);
                String visualFingerprint = Strings.requireString("visual_fingerprint", response);
                // org.json optString returns "" for a missing key, so a missing or blank
                // poll_expires_at falls back to the required expires_at.
                String pollExpiresAt = response.optString("poll_expires_at");
                if (StringSearchKt.isBlank(pollExpiresAt)) {
                    pollExpiresAt = null;
                }
                if (pollExpiresAt == null) {
                    pollExpiresAt = Strings.requireString("expires_at", response);
                }
                Instant instant = TimeParser.parse(pollExpiresAt);
                String telegramStartParameter = Strings.requireString("telegram_start_parameter", response);
                return new PairingSession(pairingKey, displayCode, visualFingerprint, instant, telegramStartParameter);
            }
        }
        Preconditions.throwIllegalArgument("pairing_secret_invalid");
        return null;
    }

    public final PairingPoll pollPairing(PendingPairing session) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableEntryException, JSONException {
        this.keyMaterial.ensureInstallationKeys();
        String localSecret = session.localSecret;
        Charset charset = StandardCharsets.US_ASCII;
        byte[] bytes = localSecret.getBytes(charset);
        bytes.getClass();
        String secretDigest = sha256Hex(bytes);
        String encryptionPublicKey = this.keyMaterial.encryptionPublicKey();
        String signingPublicKey = this.keyMaterial.signingPublicKey();
        String pairingKey = session.pairingKey;
        String idempotencyKey = session.idempotencyKey;
        Charset charset2 = StandardCharsets.UTF_8;
        // The proof is canonicalJson over eight fixed keys, binding the pairing key, idempotency
        // key, secret digest, both public keys and a schema label; signPayload signs its UTF-8
        // bytes.
        String proofJson = Strings.canonicalJson(Maps.mapOf(new Pair[]{new Pair("encryption_algorithm", "RSA-OAEP-SHA256-MGF1SHA1+A256GCM"), new Pair("encryption_public", encryptionPublicKey), new Pair("idempotency_key", idempotencyKey), new Pair("local_secret_digest", secretDigest), new Pair("pairing_key", pairingKey), new Pair("proof_algorithm", "ECDSA-P256-SHA256"), new Pair("proof_public", signingPublicKey), new Pair("schema", "mir-pairing-proof/v1")}));
        byte[] proofBytes = proofJson.getBytes(charset2);
        proofBytes.getClass();
        // Unlike startPairing, the raw local secret is sent here along with the signature.
        JSONObject request = new JSONObject().put("pairing_key", session.pairingKey).put("local_secret", session.localSecret).put("idempotency_key", session.idempotencyKey).put("proof_signature", this.keyMaterial.signPayload(proofBytes));
        request.getClass();
        JSONObject response = postJson("/v1/pairing/poll", request);
        String status = Strings.requireString("status", response);
        String activationSecret = response.optString("activation_secret");
        if (StringSearchKt.isBlank(activationSecret)) {
            activationSecret = null;
        }
        // Status must be pending, preparing or ready, and ready also needs a non-blank
        // activation_secret; e.g. status ready with activation_secret "" throws
        // pairing_response_invalid.
        if (!ListUtils.listOf(new String[]{"pending", "preparing", "ready"}).contains(status) || (status.equals("ready") && activationSecret == null)) {
            Preconditions.throwIllegalArgument("pairing_response_invalid");
            return null;
        }
        String expiresAt = response.optString("expires_at");
        // A blank or missing expires_at yields a null Instant rather than an error.
        Instant instant = StringSearchKt.isBlank(expiresAt) ? null : TimeParser.parse(expiresAt);
        String preparationStage = response.optString("preparation_stage");
        // Any preparation_stage other than waiting_service, including a missing one, is reported
        // as configuring.
        return new PairingPoll(status, activationSecret, instant, Strings.areEqual(preparationStage, "waiting_service") ? "waiting_service" : "configuring");
    }

    /**
     * Hashes with SHA-256 and renders the 32 digest bytes through ValueConverter(2), joined by
     * formatBytes.
     */
    public static String sha256Hex(byte[] data) throws IOException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        digest.getClass();
        return ByteUtils.formatBytes(digest, new ValueConverter(2));
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime and the original throwable is
        // thrown as is; the RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
