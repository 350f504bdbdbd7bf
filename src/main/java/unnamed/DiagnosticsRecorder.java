/*
 * Keeps a diagnostics session as a JSON object whose events array holds up to 256 sanitized
 * events, each with a rising sequence number and a timestamp. start opens a session with a 24-hour
 * consent window, and appendEvent adds events while isActive confirms the clock is still inside
 * that window. A clock outside the window or running backwards silently resets all state.
 * buildReport copies the session into a report, toJson and restore carry the whole state through a
 * string, and acknowledge trims events covered by a pending report. Every public method locks the
 * instance, and the methods call each other under that same reentrant lock.
 */
package unnamed;

import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticsRecorder {
    /**
     * Allowed event kinds; appendEvent throws for any other kind instead of mapping it.
     */
    public static final Set categories = CommonUtils.setOf(new String[]{"ui", "state", "lifecycle", "error"});
    /**
     * Allowed states; any other state passed to appendEvent is stored as unknown.
     */
    public static final Set states = CommonUtils.setOf(new String[]{"disconnected", "connecting", "connected", "reconnecting",
            "blocked_expired", "blocked_revoked", "error", "unknown"});
    /**
     * Allowed codes; any other code passed to appendEvent is stored as other_error.
     */
    public static final Set codes = CommonUtils.setOf(new String[]{"none", "app_open", "app_resume", "app_background", "primary",
            "settings", "refresh", "route_dialog", "route_auto", "route_manual", "activation_dialog",
            "activation_submit", "activation_link", "activation_invalid", "vpn_permission_granted",
            "vpn_permission_denied", "allow_direct_dialog", "allow_direct_confirm", "kill_switch_enabled",
            "kill_switch_disabled", "copy_code", "diagnostics_enabled", "state_changed", "activation_required",
            "activation_failed", "connection_not_ready", "profile_refresh_failed", "entitlement_expired",
            "profile_refresh_denied", "credential_disabled", "request_failed", "invalid_server_response",
            "response_too_large", "network_error", "other_error", "service_unavailable", "service_restore_pending",
            "xray_exited", "watchdog_failed", "process_stopping", "profile_refreshed", "operation_failed"});
    /**
     * Time source in milliseconds; every read is cast to Number, and all window and ordering
     * checks use it.
     */
    public final ValueProvider clock;
    /**
     * Null while diagnostics are off; appendEvent and acknowledge change its events array in
     * place.
     */
    public JSONObject session;
    /**
     * Sequence number the next event receives; start and reset set it back to 0.
     */
    public int sequence;
    public boolean automatic;
    /**
     * Written as JSON null by toJson when absent.
     */
    public JSONObject pending;
    public JSONObject context;

    public DiagnosticsRecorder() {
        this.clock = CurrentTimeSource.CURRENT_TIME;
        this.context = CommonUtils.defaultContext();
    }

    // Drops the session events already covered by the pending report with the given id.
    public final void acknowledge(String reportId) throws JSONException {
        synchronized (this) {
            JSONObject pending = this.pending;
            if (pending != null) {
                // A report id that does not match leaves both the session and pending untouched.
                if (CommonUtils.areEqual(pending.getString("report_id"), reportId)) {
                    JSONArray pendingEvents = pending.getJSONArray("events");
                    // The last pending event holds the report's highest seq, because events are
                    // appended in rising seq order.
                    int maxPendingSeq = pendingEvents.getJSONObject(pendingEvents.length()-1).getInt("seq");
                    JSONObject session = this.session;
                    if (session != null) {
                        JSONArray sessionEvents = session.getJSONArray("events");
                        if (sessionEvents != null) {
                            // Removes events from the front while seq is at most that maximum. For
                            // example, pending up to seq 7 and session seqs 5..10 leaves 8..10, so
                            // events recorded after the report survive.
                            while (sessionEvents.length() > 0 && sessionEvents.getJSONObject(0).getInt("seq") <= maxPendingSeq) {
                                sessionEvents.remove(0);
                            }

                            // pending is cleared only when the session's events could be read;
                            // otherwise it stays set.
                            this.pending = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * True only while a session exists and the clock lies in [session_started_at_ms,
     * consent_until_ms); otherwise the session is cleared as a side effect.
     */
    public final boolean isActive() {
        synchronized (this) {
            try {
                JSONObject session = this.session;
                if (session == null) {
                    return false;
                }
                long now = ((Number) this.clock.get()).longValue();
                // The session ends when the clock leaves the consent window.
                if (now < session.getLong("session_started_at_ms") || now >= session.getLong("consent_until_ms")) {
                    reset();
                }
                return this.session != null;
            } catch (Throwable e) {
                // JSON exceptions from getLong pass through sneakyThrow unchanged, since the
                // method declares none.
                throw sneakyThrow(e);
            }
        }
    }

    public final int eventCount() {
        synchronized (this) {
            try {
                // Going through isActive means an expired session reports 0 and is cleared.
                if (isActive()) {
                    JSONObject session = this.session;
                    return session.getJSONArray("events").length();
                }
                return 0;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * Used both to turn diagnostics off and to discard invalid or expired state.
     */
    public final void reset() {
        synchronized (this) {
            this.session = null;
            this.pending = null;
            this.automatic = false;
            this.sequence = 0;
            this.context = CommonUtils.defaultContext();
        }
    }

    public final void start() {
        synchronized (this) {
            try {
                long now = ((Number) this.clock.get()).longValue();
                this.automatic = true;
                this.sequence = 0;
                this.pending = null;
                // The window is 86400000 ms, 24 hours. A start at 1000 gives consent_until_ms
                // 86401000, and isActive fails from that instant on.
                this.session = new JSONObject().put("session_id", UUID.randomUUID().toString()).put("session_started_at_ms", now)
                        .put("consent_until_ms", now + 86400000L).put("events", new JSONArray());
                // This runs after session is set, so the isActive check inside appendEvent passes;
                // the first event gets seq 0.
                appendEvent("lifecycle", "diagnostics_enabled", "unknown");
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }
    }

    public final void appendEvent(String kind, String code, String state) throws JSONException {
        synchronized (this) {
            if (!isActive()) {
                return;
            } else if (!DiagnosticsRecorder.categories.contains(kind)) {
                throw new IllegalArgumentException("Failed requirement.");
            } else {
                JSONObject session = this.session;
                JSONArray events = session.getJSONArray("events");
                long now = ((Number) this.clock.get()).longValue();
                // A clock going backwards or an exhausted sequence ends the session.
                if (events.length() > 0 && now < events.getJSONObject(events.length() - 1).getLong("at_ms")) {
                    reset();
                    return;
                }
                if (this.sequence >= 1000000) {
                    reset();
                    return;
                }
                // Drops the oldest event before adding, so at most 256 events are kept.
                if (events.length() >= 256) {
                    events.remove(0);
                }
                // seq is post-incremented, so the counter stays one past the last stored event.
                events.put(new JSONObject().put("seq", this.sequence++).put("at_ms", now).put("kind", kind)
                        .put("code", !DiagnosticsRecorder.codes.contains(code) ? "other_error" : code)
                        .put("state", !DiagnosticsRecorder.states.contains(state) ? "unknown" : state));
            }
        }
    }

    // Restores a state written by toJson; anything invalid leaves the recorder reset.
    public final void restore(String saved) {
        synchronized (this) {
            // Clearing first means a null input simply leaves the recorder off.
            reset();
            if (saved == null) return;
            Object result;
            try {
                // Input over 100000 characters is refused before it is parsed.
                if (saved.length() > 100000) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                JSONObject json = new JSONObject(saved);
                this.session = json.getJSONObject("data");
                this.sequence = json.getInt("sequence");
                this.automatic = json.getBoolean("automatic");
                JSONObject savedContext = json.optJSONObject("context");
                if (savedContext == null) {
                    savedContext = CommonUtils.defaultContext();
                }

                // Feeding the saved fields back through setContext sanitizes them again.
                // Protection "engaged" maps to true, "disengaged" to false, and anything else to
                // null.
                setContext(savedContext.optString("network_type"), savedContext.optString("route_role"), savedContext.optLong("profile_sequence"), CommonUtils.areEqual(savedContext.optString("protection"), "engaged") ? Boolean.TRUE : CommonUtils.areEqual(savedContext.optString("protection"), "disengaged") ? Boolean.FALSE : null);
                // optJSONObject yields null for the JSON null that toJson writes.
                this.pending = json.optJSONObject("pending");
                JSONObject session = this.session;
                // These bounds match appendEvent: at most 256 events and a sequence within
                // 0..1000000.
                if (session.getJSONArray("events").length() > 256 || this.sequence < 0 || this.sequence > 1000000) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                // The stored window must span 1 ms to 24 hours. For example, a start of 1000 with
                // consent_until_ms 1000 gives 0 and is refused.
                long j = session.getLong("consent_until_ms") - session.getLong("session_started_at_ms");
                if (1L > j || j > 86400000L) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                // A valid but expired session is cleared by isActive here without counting as a
                // failure.
                result = Boolean.valueOf(isActive());
            } catch (Throwable e) {
                result = new Failure(e);
            }

            // An exception from parsing or from the checks above ends up here and discards the
            // partly restored fields.
            if (FailureUtils.exceptionOrNull(result) != null) {
                reset();
            }

        }
    }

    /**
     * Returns null when no session is active; otherwise returns the exact shape that restore reads
     * back.
     */
    public final String toJson() throws JSONException {
        synchronized (this) {
            if (isActive()) {
                Object pending = this.pending;
                if (pending == null) {
                    pending = JSONObject.NULL;
                }

                return new JSONObject().put("data", this.session).put("pending", pending).put("sequence", this.sequence).put("automatic", this.automatic).put("context", this.context).toString();
            }
            return null;
        }
    }

    /**
     * osVersion is written as os_version. When manual is true, consent is reported as "manual"
     * even for an automatic session.
     */
    public final JSONObject buildReport(int osVersion, boolean manual) throws JSONException {
        synchronized (this) {
            // No report is built for an inactive session or one with no events.
            if (!isActive() || eventCount() == 0) {
                return null;
            } else if (!Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(?:\\.debug)?").matcher("0.1.15").matches()) {
                throw new IllegalArgumentException("Failed requirement.");
            } else {
                // The session is round-tripped through its string form, so adding report fields
                // never touches the stored session.
                JSONObject cloneSession = new JSONObject(String.valueOf(session));
                cloneSession.put("schema", "mir-diagnostics/v2");
                cloneSession.put("report_id", UUID.randomUUID().toString());
                cloneSession.put("consent", (this.automatic && !manual) ? "automatic" : "manual");
                cloneSession.put("created_at_ms", ((Number) this.clock.get()).longValue());
                cloneSession.put("app_version", "0.1.15");
                cloneSession.put("platform", "android");
                cloneSession.put("os_version", String.valueOf(osVersion));
                // The context is copied the same way, so edits to a returned report cannot reach
                // the recorder.
                cloneSession.put("context", new JSONObject(this.context.toString()));

                return cloneSession;
            }
        }
    }

    /**
     * Builds a new context from allowed values and swaps it in whole. Network types outside wifi,
     * cellular, ethernet and offline, and roles outside primary, reserve and none, become unknown.
     */
    public final void setContext(String network, String role, long profileSequence, Boolean protection) throws JSONException {
        synchronized (this) {
            JSONObject context = new JSONObject();

            Set networkTypes = CommonUtils.setOf(new String[]{"wifi", "cellular", "ethernet", "offline"});
            Object networkType = "unknown";
            if (networkTypes.contains(network)) {
                networkType = network;
            }

            context.put("network_type", networkType);

            Set routeRoles = CommonUtils.setOf(new String[]{"primary", "reserve", "none"});
            Object routeRole = "unknown";
            if (routeRoles.contains(role)) {
                routeRole = role;
            }

            context.put("route_role", routeRole);
            // 9007199254740991 is 2^53 - 1, the largest integer a JSON double holds exactly.
            context.put("profile_sequence", CommonUtils.clampLong(profileSequence, 9007199254740991L));

            // A null protection value is recorded as unknown.
            context.put("protection", CommonUtils.areEqual(protection, Boolean.TRUE) ? "engaged" : CommonUtils.areEqual(protection, Boolean.FALSE) ? "disengaged" : "unknown");

            this.context = context;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
