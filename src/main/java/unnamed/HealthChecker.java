/*
 * Holds one of three setups, chosen by constructor, in the shared fields delays and state. Mode 2
 * builds a 16-entry digit table and a 128-entry reverse lookup that hexToBytes uses to decode
 * pairs of digits into bytes. Any other mode builds a retry backoff list and an idle
 * ConnectionSnapshot. startReconnect, markConnected and recordHealthFailure each replace that
 * snapshot under this object's lock, and each ignores a generation that isActive rejects. The
 * Mapper constructor instead stores a journal reader and a journal writer, which activate uses to
 * run an idempotent activation exchange that can be replayed after a failure.
 */
package unnamed;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class HealthChecker {
    /**
     * Digit table, backoff list or journal reader Mapper, depending on the constructor used; each
     * method casts it to the form it expects.
     */
    public final Object delays;
    /**
     * Reverse lookup table, current ConnectionSnapshot or journal writer Mapper; the connection
     * methods swap in a new snapshot rather than changing the old one.
     */
    public Object state;

    public HealthChecker(int mode) {
        switch (mode) {
            case 2:
                byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
                this.delays = hexDigits;
                byte[] lookup = new byte[128];
                this.state = lookup;
                // Every code starts at -1, so a character outside the table decodes to a negative
                // value, which hexToBytes rejects.
                for (int i2 = 0; i2 < 128; i2++) {
                    lookup[i2] = -1;
                }
                // Maps each digit's code back to its position, 0 to 15.
                for (int i3 = 0; i3 < hexDigits.length; i3++) {
                    ((byte[]) this.state)[((byte[]) this.delays)[i3]] = (byte) i3;
                }
                // Upper-case hex digits decode like their lower-case forms.
                byte[] table = (byte[]) this.state;
                table[65] = table[97];
                table[66] = table[98];
                table[67] = table[99];
                table[68] = table[100];
                table[69] = table[101];
                table[70] = table[102];
                return;
            default:
                // Delays in milliseconds, indexed by retry attempt; once attempts pass the end,
                // the last entry is reused.
                Collection backoffDelays = ListUtils.listOf(new Long[]{0L, 1000L, 2000L, 4000L, 8000L, 15000L, 30000L});
                this.delays = backoffDelays;
                this.state = new ConnectionSnapshot(0L, false, true, TunnelState.IDLE, null, 0, null, null, 0);
                if (!backoffDelays.isEmpty()) {
                    return;
                }
                Preconditions.throwIllegalArgument("retry_backoff_empty");
                throw null;
        }
    }

    public HealthChecker(Mapper journalSource, Mapper journalStore) {
        this.delays = journalSource;
        this.state = journalStore;
    }

    /**
     * Example: with retryAttempt 2 and now 5000, the delay is entry 2 (2000), so the retry time is
     * 7000 and the attempt becomes 3. With attempt 9, the index is clamped to 6 (30000) and the
     * stored attempt is capped at 7, the list size. The generation is bumped, so callers still
     * holding the old generation fail isActive from then on.
     */
    public RoutePlan startReconnect(long generation, long nowMs) {
        synchronized (this) {
            if (!isActive(generation)) {
                return null;
            }
            ConnectionSnapshot connectionSnapshot = (ConnectionSnapshot) this.state;
            int i = connectionSnapshot.retryAttempt;
            int lastIndex = ((List) this.delays).size() - 1;
            if (i > lastIndex) {
                i = lastIndex;
            }
            long retryAtMs = nowMs + ((Number) ((List) this.delays).get(i)).longValue();
            ConnectionSnapshot copy = ConnectionSnapshot.copy(connectionSnapshot, connectionSnapshot.generation + 1, false, TunnelState.RECONNECTING, null, connectionSnapshot.retryAttempt + 1 > ((List) this.delays).size() ? ((List) this.delays).size() : i + 1, retryAtMs, null, 0, 22);
            this.state = copy;
            return new RoutePlan(copy.generation, retryAtMs);
        }
    }

    /**
     * Decodes only the first length characters of hex, which must be even and no more than
     * hex.length(). Each pair becomes high << 4 | low, so "a3" gives 10 * 16 + 3 = 163, stored as
     * byte -93.
     */
    public byte[] hexToBytes(String hex, int length) {
        try {
            byte[] lookup = (byte[]) this.state;
            if (length >= 0 && hex.length() - length >= 0) {
                if ((length & 1) == 0) {
                    int byteCount = length >>> 1;
                    byte[] result = new byte[byteCount];
                    int i3 = 0;
                    for (int i4 = 0; i4 < byteCount; i4++) {
                        int i5 = i3 + 1;
                        byte high = lookup[hex.charAt(i3)];
                        i3 += 2;
                        // A -1 from either digit makes the combined value negative: -1 << 4 is
                        // -16, and ORing -1 gives -1. That is how a bad character is detected.
                        int value = lookup[hex.charAt(i5)] | high << 4;
                        if (value >= 0) {
                            result[i4] = (byte) value;
                        } else {
                            throw new IOException("invalid characters encountered in Hex string");
                        }
                    }
                    return result;
                }
                throw new IOException("a hexadecimal encoding must have an even number of characters");
            }
            throw new IndexOutOfBoundsException("invalid offset and/or length specified");
        } catch (Throwable thrown) {
            // The IOExceptions above are rethrown as they are, without being declared on this
            // method.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The journal stores the binding, an idempotency key, the pending request and, after success,
     * the result. A stored result is returned without another exchange. A journal for a different
     * binding throws activation_retry_pending.
     */
    public JSONObject activate(String binding, Mapper requestFactory, Mapper exchange) throws JSONException {
        JSONObject journal;
        JSONObject response;
        Mapper journalStore = (Mapper) this.state;
        String storedJournal = (String) ((Mapper) this.delays).apply("activation_exchange_journal");
        if (storedJournal != null) {
            journal = new JSONObject(storedJournal);
        } else {
            journal = null;
        }
        if (journal == null || CommonUtils.areEqual(journal.getString("binding"), binding)) {
            if (journal == null || !journal.has("result")) {
                if (journal == null) {
                    journal = new JSONObject().put("binding", binding).put("idempotency", UUID.randomUUID().toString());
                    // The journal is saved before any request is built, so a retry after a failure
                    // reuses the same idempotency key.
                    journalStore.apply(Collections.singletonMap("activation_exchange_journal", journal.toString()));
                }
                JSONObject request = journal.optJSONObject("request");
                // The request is built once per journal and saved, so a repeated call resends that
                // same request.
                if (request == null) {
                    request = (JSONObject) requestFactory.apply(journal.getString("idempotency"));
                    journal.put("request", request);
                    journalStore.apply(Collections.singletonMap("activation_exchange_journal", journal.toString()));
                }
                try {
                    response = (JSONObject) exchange.apply(request);
                } catch (IllegalStateException e) {
                    // On challenge_expired a fresh request is built with the same idempotency key
                    // and sent once more. A second failure is not caught.
                    if (CommonUtils.areEqual(e.getMessage(), "challenge_expired")) {
                        request = (JSONObject) requestFactory.apply(journal.getString("idempotency"));
                        journal.put("request", request);
                        journalStore.apply(Collections.singletonMap("activation_exchange_journal", journal.toString()));
                        response = (JSONObject) exchange.apply(request);
                    } else {
                        throw e;
                    }
                }
                String installationKey = response.optString("installation_key");
                installationKey.getClass();
                // If the installation key is blank, response_field_invalid is thrown and the
                // journal keeps its request, so the next call sends it again.
                if (!StringSearchKt.isBlank(installationKey)) {
                    journal.remove("request");
                    journal.put("result", response);
                    Pair[] entries = new Pair[2];
                    String serializedJournal = journal.toString();
                    entries[0] = new Pair("activation_exchange_journal", serializedJournal);
                    entries[1] = new Pair("pending_installation_key", response.getString("installation_key"));
                    // The result and the pending installation key are written together in a single
                    // map.
                    journalStore.apply(Maps.mapOf(entries));
                    return response;
                }
                Preconditions.throwIllegalArgument("response_field_invalid");
                return null;
            }
            JSONObject result = journal.getJSONObject("result");
            result.getClass();
            return result;
        }
        Preconditions.throwIllegalArgument("activation_retry_pending");
        return null;
    }

    /**
     * Calls carrying a stale generation, or made while the connection is not wanted or is blocked,
     * are ignored. Otherwise the phase becomes CONNECTED and nowMs is recorded.
     */
    public final synchronized void markConnected(long generation, long nowMs) {
        if (!isActive(generation)) {
            return;
        }
        this.state = ConnectionSnapshot.copy((ConnectionSnapshot) this.state, 0L, false, TunnelState.CONNECTED, null, 0, null, Long.valueOf(nowMs), 0, 23);
    }

    /**
     * Counts consecutive failures only while CONNECTED with the current generation. Example: a
     * count of 2 becomes 3 and returns true, and every later failure also returns true.
     */
    public final synchronized boolean recordHealthFailure(long generation, long nowMs) {
        if (isActive(generation) && ((ConnectionSnapshot) this.state).phase == TunnelState.CONNECTED) {
            int failures = ((ConnectionSnapshot) this.state).consecutiveHealthFailures + 1;
            ConnectionSnapshot copy = ConnectionSnapshot.copy((ConnectionSnapshot) this.state, 0L, false, null, null, 0, null, Long.valueOf(nowMs), failures, 127);
            this.state = copy;
            return copy.consecutiveHealthFailures >= 3;
        }
        return false;
    }

    /**
     * Has no lock of its own. The three callers shown call it while holding this object's monitor.
     */
    public boolean isActive(long generation) {
        ConnectionSnapshot connectionSnapshot = (ConnectionSnapshot) this.state;
        return connectionSnapshot.generation == generation && connectionSnapshot.desiredConnected && connectionSnapshot.phase != TunnelState.BLOCKED;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
