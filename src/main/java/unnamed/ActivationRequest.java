/*
 * Turns a caller-supplied input into an activation result by a branch chosen at construction,
 * recorded in kind. With kind 0, apply takes an idempotency key and posts a challenge request
 * through the PairingClient. It then builds a nine-field proof from the response's challenge_key
 * and nonce, signs its canonical JSON, and returns the signed request body. With kind 1, apply
 * takes an Integer and returns whatever XrayTunConfigs.buildProbeConfig builds from the
 * ConnectionProfile, the map and the two string fields. Every throwable is rethrown unchanged.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class ActivationRequest implements Mapper {
    /**
     * Set to 0 by the string/PairingClient constructor and to 1 by the ConnectionProfile
     * constructor; apply runs the kind 0 branch only for 0 and the default branch for any other
     * value.
     */
    public final int kind;
    public final String activationSecret;
    public final String encryptionPublic;
    /**
     * Typed Object because its meaning depends on kind: the proof public key string for kind 0, a
     * ConnectionProfile for kind 1; apply casts it back accordingly.
     */
    public final Object context;
    public final Object client;

    public ActivationRequest(ConnectionProfile context, LinkedHashMap client, String activationSecret, String encryptionPublic) {
        kind = 1;
        this.context = context;
        this.client = client;
        this.activationSecret = activationSecret;
        this.encryptionPublic = encryptionPublic;
    }

    /**
     * The argument order differs from the other constructor, so the two string parameters must not
     * be swapped by position.
     */
    public ActivationRequest(String activationSecret, String encryptionPublic, String context, PairingClient client) {
        kind = 0;
        this.activationSecret = activationSecret;
        this.encryptionPublic = encryptionPublic;
        this.context = context;
        this.client = client;
    }

    @Override
    public final Object apply(Object input) {
        try {
            int kind = this.kind;
            Object client = this.client;
            Object context = this.context;
            switch (kind) {
                case 0:
                    {
                        Pair[] pairs = new Pair[9];
                        String proofPublic = (String) context;
                        PairingClient pairingClient = (PairingClient) client;
                        // The input must be a String, or the cast throws ClassCastException;
                        // getClass makes a null key fail here, before any request is posted.
                        String idempotencyKey = (String) input;
                        idempotencyKey.getClass();
                        JSONObject request = new JSONObject();
                        String activationSecret = this.activationSecret;
                        JSONObject withSecret = request.put("activation_secret", activationSecret);
                        String encryptionPublic = this.encryptionPublic;
                        JSONObject withAlgorithms = withSecret.put("encryption_public", encryptionPublic).put("proof_public", proofPublic)
                                .put("encryption_algorithm", "RSA-OAEP-SHA256-MGF1SHA1+A256GCM")
                                .put("proof_algorithm", "ECDSA-P256-SHA256");
                        withAlgorithms.getClass();
                        // The challenge must be fetched first, because challenge_key and nonce,
                        // both read from this response, go into the signed proof.
                        JSONObject response = pairingClient.postJson("/v1/activation/challenge", withAlgorithms);
                        String challengeKey = Strings.requireString("challenge_key", response);
                        String nonce = Strings.requireString("nonce", response);
                        // Decoding and re-encoding without padding puts the nonce into one form: a
                        // nonce received with trailing "=" padding is signed without it, and a
                        // value that is not URL-safe Base64 throws IllegalArgumentException.
                        byte[] nonceBytes = Base64.getUrlDecoder().decode(nonce);
                        nonceBytes.getClass();
                        Charset charset = StandardCharsets.UTF_8;
                        charset.getClass();
                        byte[] activationBytes = activationSecret.getBytes(charset);
                        activationBytes.getClass();
                        // The proof carries this hash of the secret's UTF-8 bytes, while the
                        // returned body carries the secret itself.
                        String activationHash = PairingClient.sha256Hex(activationBytes);
                        Pair pHash = new Pair("activation_hash", activationHash);
                        Pair pChallenge = new Pair("challenge_key", challengeKey);
                        Pair pAlgorithm = new Pair("encryption_algorithm", "RSA-OAEP-SHA256-MGF1SHA1+A256GCM");
                        Pair pEncryptionPublic = new Pair("encryption_public", encryptionPublic);
                        Pair pIdempotency = new Pair("idempotency_key", idempotencyKey);
                        String encodedNonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes);
                        encodedNonce.getClass();
                        Pair pNonce = new Pair("nonce", encodedNonce);
                        Pair pProofAlgorithm = new Pair("proof_algorithm", "ECDSA-P256-SHA256");
                        Pair pProofPublic = new Pair("proof_public", proofPublic);
                        Pair pSchema = new Pair("schema", "mir-activation-proof/v2");
                        // Keys are placed in alphabetical order, and mapOf keeps insertion order,
                        // so the map handed to canonicalJson already lists them from
                        // activation_hash to schema.
                        pairs[0] = pHash;
                        pairs[1] = pChallenge;
                        pairs[2] = pAlgorithm;
                        pairs[3] = pEncryptionPublic;
                        pairs[4] = pIdempotency;
                        pairs[5] = pNonce;
                        pairs[6] = pProofAlgorithm;
                        pairs[7] = pProofPublic;
                        pairs[8] = pSchema;
                        // The signed payload is the canonical JSON of the proof fields
                        byte[] payloadBytes = Strings.canonicalJson(Maps.mapOf(pairs)).getBytes(charset);
                        payloadBytes.getClass();
                        // The returned body repeats the challenge fields and adds the signature
                        // from keyMaterial; this method only returns it and does not post it.
                        JSONObject result = new JSONObject().put("activation_secret", activationSecret).put("challenge_key", challengeKey)
                                .put("encryption_public", encryptionPublic).put("proof_public", proofPublic)
                                .put("encryption_algorithm", "RSA-OAEP-SHA256-MGF1SHA1+A256GCM")
                                .put("proof_algorithm", "ECDSA-P256-SHA256").put("idempotency_key", idempotencyKey)
                                .put("proof_signature", pairingClient.keyMaterial.signPayload(payloadBytes));
                        result.getClass();
                        return result;
                    }
                default:
                    {
                        ConnectionProfile profile = (ConnectionProfile) context;
                        LinkedHashMap map = (LinkedHashMap) client;
                        // The input must be an Integer; a null input throws NullPointerException
                        // on unboxing.
                        int intValue = (Integer) input;
                        return XrayTunConfigs.buildProbeConfig(profile.payloadJson, intValue, map, this.activationSecret, null, this.encryptionPublic, 16);
                    }
            }
        } catch (Throwable t) {
            // The catch also covers casts and network failures; sneakyThrow rethrows the original
            // throwable, not a wrapper, so checked exceptions leave apply undeclared.
            throw sneakyThrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, which lets a checked throwable be thrown
     * without a throws clause; the RuntimeException return type only lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
