/*
 * Gathers static helpers for server responses and stored pairing state: JSON encoding,
 * required-field checks, mapping failures to short codes, key-entry parsing, and converting
 * PendingPairing to and from JSON text. serialize and parsePending mirror each other key for key.
 * expires_at is kept as Instant text, and a missing activation secret is stored as JSON null.
 */
package unnamed;

import java.time.Instant;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's text and JSON helpers; the generic ones come from CommonUtils.
 */
public abstract class Strings extends CommonUtils {

    /** Canonical JSON of a Map or JSONObject: keys sorted, no whitespace. */
    public static String canonicalJson(Object value) {
        return encodeValue(value);
    }

    /**
     * Gives exactly the same result as canonicalJson.
     */
    public static String toJsonString(Object value) {
        return canonicalJson(value);
    }

    /** A required, non-blank string field of a server response. */
    public static String requireString(String key, JSONObject response) {
        // opt yields null for a missing key, so a missing key, a number or a blank string all fail
        // with the same code.
        Object value = response.opt(key);
        if (!(value instanceof String) || StringSearchKt.isBlank((String) value)) {
            throw new IllegalStateException("response_field_invalid");
        }
        return (String) value;
    }

    /** The failure's message when it is a short error code, else the fallback. */
    public static String errorCode(Throwable error, String fallback) {
        String message = error.getMessage();
        // A null message, one longer than 64 characters or one that fails the token pattern gives
        // the fallback. A short token-shaped message is passed through unchanged.
        if (message != null && message.length() <= 64 && PairingClient.TOKEN_PATTERN.matches(message)) {
            return message;
        }
        return fallback;
    }

    /** "key_id:base64url-key" as (key_id, key bytes); a blank entry gives null. */
    public static Pair parseEntry(String entry) {
        if (StringSearchKt.isBlank(entry)) {
            return null;
        }
        // The entry must contain a colon, because without one indexOf gives -1 and substring
        // throws. The key is URL-safe Base64: for example, "k1:AAEC" gives ("k1", bytes 0, 1, 2).
        int colon = entry.indexOf(':');
        return new Pair(entry.substring(0, colon), Base64.getUrlDecoder().decode(entry.substring(colon + 1)));
    }

    public static String serialize(PendingPairing pairing) throws JSONException {
        return new JSONObject()
            .put("pairing_key", pairing.pairingKey)
            .put("local_secret", pairing.localSecret)
            .put("idempotency_key", pairing.idempotencyKey)
            .put("display_code", pairing.displayCode)
            .put("visual_fingerprint", pairing.visualFingerprint)
            .put("expires_at", pairing.expiresAt.toString())
            .put("telegram_start_parameter", pairing.telegramStartParameter)
            .put("activation_secret", pairing.activationSecret == null ? JSONObject.NULL : pairing.activationSecret)
            .put("preparation_status", pairing.preparationStatus)
            .put("preparation_stage", pairing.preparationStage)
            .toString();
    }

    public static PendingPairing parsePending(String text) throws JSONException {
        JSONObject o = new JSONObject(text);
        // getString throws JSONException for any missing field, and Instant.parse throws on a
        // malformed expires_at.
        return new PendingPairing(o.getString("pairing_key"), o.getString("local_secret"), o.getString("idempotency_key"),
            o.getString("display_code"), o.getString("visual_fingerprint"), Instant.parse(o.getString("expires_at")),
            o.getString("telegram_start_parameter"), o.isNull("activation_secret") ? null : o.getString("activation_secret"),
            o.getString("preparation_status"), o.getString("preparation_stage"));
    }
}
