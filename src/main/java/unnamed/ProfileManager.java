/*
 * Keeps the client's activation, signed connection profiles and trusted time in encrypted
 * preferences, and publishes the resulting state as immutable snapshots to listeners. Pairing,
 * polling, activation and profile refresh run under pairingLock: startPairing and pollPairing talk
 * to the pairing service, activate exchanges a code for an installation key, and fetchProfile
 * verifies, decrypts and stores a signed profile as the candidate. promoteCandidate and
 * discardCandidate then move or drop that candidate, while loadUsableProfiles, buildRouteList and
 * getSignedRouteKeys read the candidate, current and previous slots filtered by the authority
 * policy. Usable-profile reads depend on readTrustedTime, whose anchor fetchProfile renews, and
 * the strict readers raise secure_state_invalid when a stored value is corrupt rather than
 * ignoring it.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.spec.MGF1ParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import net.tornera.client.TorneRaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileManager {
    /**
     * Keys for encrypted preference entries. The profile slots come in candidate, current and
     * previous triples of payload, sequence and service deadline, and promoteCandidate shifts the
     * triples together.
     */
    private static final String K_INSTALLATION = "installation_key";
    private static final String K_PROFILE = "current_profile";
    private static final String K_CAND_PROFILE = "candidate_profile";
    private static final String K_PREV_PROFILE = "previous_profile";
    private static final String K_SEQUENCE = "profile_sequence";
    private static final String K_CUR_SEQUENCE = "current_profile_sequence";
    private static final String K_CAND_SEQUENCE = "candidate_profile_sequence";
    private static final String K_PREV_SEQUENCE = "previous_profile_sequence";
    /**
     * Deadlines are stored with Instant.toString and read back with Instant.parse, so their format
     * is the ISO instant form.
     */
    private static final String K_PROFILE_EPOCH = "current_service_valid_until";
    private static final String K_CAND_EPOCH = "candidate_service_valid_until";
    private static final String K_PREV_EPOCH = "previous_service_valid_until";
    /**
     * Written as the text "true" or "false"; readers only compare against "true", so any other
     * value counts as not expired.
     */
    private static final String K_EXPIRED = "expired_latched";
    /**
     * Unlike the expiry flag, the constructor treats any stored value other than "false" as
     * latched, and a key that is present but reads back as null as a rollback error.
     */
    private static final String K_PERMANENT_REVOKED = "revoked_latched";
    private static final String K_KILL_SWITCH = "kill_switch_enabled";
    /**
     * Highest trusted instant seen so far; fetchProfile never lets its time estimate fall below
     * it, and readTrustedTime rewrites it on each successful read.
     */
    private static final String K_HIGHEST_TIME = "highest_observed_time";
    /**
     * JSON holding a trusted instant, the elapsed realtime at that instant and the boot count;
     * readTrustedTime can extend it only within the same boot.
     */
    private static final String K_ANCHOR = "trusted_time_anchor";
    private static final String K_ROUTE_MODE = "route_mode";
    private static final String K_SELECTOR = "route_selector_runtime";
    private static final String K_PREFERRED = "preferred_recovery_runtime";
    private static final String K_PENDING = "pending_pairing";
    private static final String K_PENDING_KEY = "pending_installation_key";
    private static final String K_JOURNAL = "activation_exchange_journal";
    /**
     * Latest accepted profile payload; its route_policy and routes decide which signed routes
     * selectVerifiedProfile keeps in every slot, not only in the slot it came from.
     */
    private static final String K_AUTHORITY_PROFILE = "authority_policy_profile";
    private static final String K_AUTHORITY_EPOCH = "authority_service_valid_until";
    /**
     * Route keys must be 1 to 128 characters of letters, digits, dot, underscore or hyphen;
     * persisted route modes and route list entries that fail this are dropped.
     */
    public static final RegexMatcher keyPattern = new RegexMatcher("^[A-Za-z0-9._-]{1,128}$");
    public static final Set errorCodes = Strings.setOf(new String[]{
        "activation_unavailable",
        "activation_expired",
        "activation_revoked",
        "activation_used",
        "activation_proof_invalid"
    });

    /**
     * Installation key that routeSelector was built for; getRouteSelector rebuilds the tracker
     * whenever this differs from the stored installation key.
     */
    public String cachedInstallationKey;
    public RouteHealthTracker routeSelector;
    public final ServiceFactory appHost;
    public final ContentResolver resolver;
    public final EncryptedPrefs secureStore;
    public final InstallationKeyStore keyVault;
    public final NetworkSelector httpsOpener;
    /**
     * publishState calls these on the publishing thread; the copy-on-write set lets listeners be
     * added or removed while a publish is iterating.
     */
    public final CopyOnWriteArraySet listeners;
    /**
     * Flipped by resumeJournal with compareAndSet, so concurrent calls start at most one
     * background journal task.
     */
    public final AtomicBoolean activationStarted;
    /**
     * Serializes pairing, polling, activation and profile refresh, which all read and write the
     * pending pairing and pending installation key entries.
     */
    public final Object pairingLock;
    /**
     * Guards the read-then-renew of the time anchor in readTrustedTime so two callers cannot
     * interleave their anchor writes.
     */
    public final Object timeLock;
    /**
     * Replaced as a whole by publishState; volatile so threads that read it without locking see
     * the latest snapshot.
     */
    public volatile Snapshot state;

    /**
     * Builds the initial snapshot from stored values alone, with no network calls; failures while
     * reading trusted time or stored numbers are captured and turned into initial states instead
     * of thrown.
     */
    public ProfileManager(Context context, ServiceFactory appHost) {
        ConnectionState initialState = ConnectionState.ERROR;
        this.appHost = appHost;
        resolver = context.getContentResolver();
        secureStore = new EncryptedPrefs(context);
        keyVault = new InstallationKeyStore();
        httpsOpener = new NetworkSelector(context);
        listeners = new CopyOnWriteArraySet();
        activationStarted = new AtomicBoolean(false);
        pairingLock = new Object();
        timeLock = new Object();

        String storedInstallationKey = secureStore.readSecure(K_INSTALLATION);
        // Only stamps whose sequence parses as a long and whose deadline parses as an instant are
        // returned; incomplete or unparsable slots give null and are dropped below.
        Pair[] entries = new Pair[]{
            readProfileStamp(K_CAND_SEQUENCE, K_CAND_EPOCH),
            readProfileStamp(K_CUR_SEQUENCE, K_PROFILE_EPOCH),
            readProfileStamp(K_PREV_SEQUENCE, K_PREV_EPOCH)
        };
        ArrayList storedStamps = new ArrayList();
        for (Pair entry : entries) {
            if (entry != null) {
                storedStamps.add(entry);
            }
        }

        // The stored profile with the highest sequence seeds the authority deadline on upgrade.
        Iterator iterator = storedStamps.iterator();
        // Ties keep the earlier stamp in candidate, current, previous order because only a
        // strictly higher sequence replaces it; for stamps 7, 6 and 5 the candidate wins, and for
        // 6, 6 and 5 the candidate also wins.
        Object bestStamp = null;
        if (iterator.hasNext()) {
            bestStamp = iterator.next();
            if (iterator.hasNext()) {
                long bestSequence = ((Number) ((Pair) bestStamp).first).longValue();
                do {
                    Object candidate = iterator.next();
                    long candidateSequence = ((Number) ((Pair) candidate).first).longValue();
                    if (bestSequence < candidateSequence) {
                        bestStamp = candidate;
                        bestSequence = candidateSequence;
                    }
                } while (iterator.hasNext());
            }
        }

        Pair latestStamp = (Pair) bestStamp;
        // The deadline is seeded only when no authority deadline is stored, so an existing one is
        // never overwritten here.
        if (!secureStore.prefs.contains(K_AUTHORITY_EPOCH) && latestStamp != null) {
            String migrationDeadline = ((Instant) latestStamp.second).toString();
            secureStore.writeSecure(K_AUTHORITY_EPOCH, migrationDeadline);
        }

        Instant authorityDeadline = readInstant(K_AUTHORITY_EPOCH);
        Object trustedNow;
        try {
            // readTrustedTime throws when no anchor is stored or the device rebooted since it was
            // recorded; the failure is captured so construction still completes, leaving
            // trustedInstant null.
            trustedNow = readTrustedTime();
        } catch (Throwable error) {
            trustedNow = new Failure(error);
        }
        Instant trustedInstant = trustedNow instanceof Failure ? null : (Instant) trustedNow;
        String persistedRevocation = secureStore.readSecure(K_PERMANENT_REVOKED);
        // A stored "true" latches; "false" does not; any other stored value, or a key that exists
        // but reads back as null, also latches; an absent key does not.
        boolean revokedLatched = Strings.areEqual(persistedRevocation, "true")
            || (!Strings.areEqual(persistedRevocation, "false") && secureStore.prefs.contains(K_PERMANENT_REVOKED));
        boolean rollbackLatched;
        // A revocation key present in the raw preferences but unreadable through readSecure is
        // treated as tampered storage.
        if (secureStore.prefs.contains(K_PERMANENT_REVOKED) && persistedRevocation == null) {
            rollbackLatched = true;
        } else {
            Object highestTime;
            try {
                // The sequence is read only to validate it: readLongPref throws on a present but
                // unparsable value, which latches the rollback error just as an unreadable highest
                // time does.
                readLongPref(K_SEQUENCE);
                highestTime = readInstantPref(K_HIGHEST_TIME);
            } catch (Throwable error) {
                highestTime = new Failure(error);
            }
            rollbackLatched = highestTime instanceof Failure;
        }

        // Checks run in priority order: revocation, then storage or trusted-time errors for an
        // activated installation, then not activated, then expiry, and otherwise a normal
        // disconnected state.
        if (revokedLatched) {
            initialState = ConnectionState.BLOCKED_REVOKED;
        } else if (rollbackLatched || (storedInstallationKey != null && trustedInstant == null)) {
            initialState = ConnectionState.ERROR;
        } else if (storedInstallationKey == null) {
            initialState = ConnectionState.DISCONNECTED;
        } else if (Strings.areEqual(secureStore.readSecure(K_EXPIRED), "true") || authorityDeadline == null
            || !authorityDeadline.isAfter(trustedInstant)) {
            initialState = ConnectionState.BLOCKED_EXPIRED;
        } else {
            initialState = ConnectionState.DISCONNECTED;
        }

        String persistedRoute = secureStore.readSecure(K_ROUTE_MODE);
        // A stored route mode other than "auto" that fails the key pattern falls back to "auto".
        if (persistedRoute != null && !persistedRoute.equals("auto") && !keyPattern.matches(persistedRoute)) {
            persistedRoute = null;
        }
        String routeMode = persistedRoute == null ? "auto" : persistedRoute;
        String initialError;
        int stateIndex = initialState.ordinal();
        // The initial error code is chosen by the state's ordinal, and states with other ordinals
        // start without an error; ordinal 6 further separates missing trusted time from other
        // storage failures.
        if (stateIndex == 4) {
            initialError = "entitlement_expired";
        } else if (stateIndex == 5) {
            initialError = "installation_revoked";
        } else if (stateIndex == 6) {
            initialError = trustedInstant == null ? "trusted_time_required" : "secure_state_invalid";
        } else {
            initialError = null;
        }

        ClientSafetyState safety = new ClientSafetyState(initialState, null, null, revokedLatched, initialError);
        boolean activated = storedInstallationKey != null;
        Object trustedSequence;
        try {
            trustedSequence = readLongPref(K_SEQUENCE);
        } catch (Throwable exception) {
            trustedSequence = new Failure(exception);
        }

        Long persistedSequence = trustedSequence instanceof Failure ? null : (Long) trustedSequence;
        // The scheduler generation comes from the accepted sequence when it parses, else from the
        // highest stored slot stamp, else 0; for an unreadable sequence with stamps 7 and 5 it
        // becomes 7.
        long schedulerGeneration = persistedSequence != null
            ? persistedSequence.longValue()
            : (latestStamp != null && latestStamp.first != null
                ? ((Long) latestStamp.first).longValue()
                : 0L);
        boolean killSwitch = Strings.areEqual(secureStore.readSecure(K_KILL_SWITCH), "true");
        SubscriptionSummary subscription = new SubscriptionSummary(
            activated,
            authorityDeadline,
            routeMode,
            schedulerGeneration,
            killSwitch
        );
        PendingPairing persistedPairing = readPendingPairing();
        PairingView pairingView = null;
        // An expired pending pairing is not shown, but it stays stored until startPairing clears
        // it or readPendingPairing drops it as unparsable.
        if (persistedPairing != null) {
            if (!persistedPairing.expiresAt.isAfter(Instant.now())) {
                persistedPairing = null;
            }
            if (persistedPairing != null) {
                pairingView = toPairingView(persistedPairing);
            }
        }

        state = new Snapshot(safety, subscription, initialError, pairingView);
    }

    /**
     * Once the server has handed out an activation secret the view reports "activating" regardless
     * of the stored preparation status; the secret itself is not passed into the view.
     */
    public static PairingView toPairingView(PendingPairing pending) {
        String visibleStatus = pending.activationSecret == null ? pending.preparationStatus : "activating";
        return new PairingView(
            visibleStatus,
            pending.displayCode,
            pending.visualFingerprint,
            pending.expiresAt,
            pending.telegramStartParameter,
            pending.preparationStage
        );
    }

    /**
     * Refreshes the profile for the pending installation key if one exists, otherwise for the
     * active key, and turns every exception into a state change instead of throwing it. The API
     * client is created before pairingLock is taken; the fetch and the error handling run under
     * the lock.
     */
    public static void refreshProfile(ProfileManager manager) {
        PairingClient client = manager.createApiClient();
        synchronized (manager.pairingLock) {
            try {
                String activeKey = manager.secureStore.readSecure(K_INSTALLATION);
                String pendingKey = manager.secureStore.readSecure(K_PENDING_KEY);
                String credential;
                // A stored pending key means an activation did not finish, so the fetch runs in
                // activating mode and commits that key if the profile is accepted.
                if (pendingKey != null) {
                    credential = pendingKey;
                } else if (activeKey != null) {
                    credential = activeKey;
                } else {
                    throw new IllegalStateException("activation_required");
                }

                manager.fetchProfile(client, credential, pendingKey != null);
            } catch (Exception error) {
                // Reduces the exception to an error code, falling back to profile_refresh_failed.
                String safeError = Strings.errorCode(error, "profile_refresh_failed");
                ConnectEvent event;
                // entitlement_expired expires the profile, credential_disabled and
                // profile_refresh_denied revoke, and every other code, including
                // activation_required, is reported through failActivation.
                switch (safeError.hashCode()) {
                    case 827866643:
                        if (safeError.equals("entitlement_expired")) {
                            event = ConnectEvent.PROFILE_EXPIRED;
                        } else {
                            event = null;
                        }
                        break;
                    case 1294071140:
                        if (safeError.equals("credential_disabled")) {
                            event = ConnectEvent.REVOKED;
                        } else {
                            event = null;
                        }
                        break;
                    case 1682196181:
                        if (safeError.equals("profile_refresh_denied")) {
                            event = ConnectEvent.REVOKED;
                        } else {
                            event = null;
                        }
                        break;
                    default:
                        event = null;
                }

                if (event == ConnectEvent.REVOKED) {
                    // The revoked safety state comes from the event transition with the current
                    // protection flag carried over; revokeWith then persists its revocation latch
                    // before publishing.
                    manager.revokeWith(
                        ClientSafetyState.copy(
                            CommonUtils.applyEvent(manager.state.safety, ConnectEvent.REVOKED, null),
                            null,
                            manager.state.safety.protectionEngaged,
                            29
                        ),
                        "installation_revoked"
                    );
                } else if (event == ConnectEvent.PROFILE_EXPIRED) {
                    manager.markProfileExpired();
                } else {
                    manager.failActivation(safeError);
                }
            }
        }
    }

    /**
     * Accepts "auto" or a route key present in the usable signed profiles, persisting it before
     * publishing. Any other key throws before anything is written, and the key lookup also throws
     * when trusted time is unavailable.
     */
    public final synchronized void setRouteMode(String routeMode) {
        if (!routeMode.equals("auto") && !getSignedRouteKeys().contains(routeMode)) {
            throw new IllegalArgumentException("route_not_in_signed_profile");
        }

        secureStore.writeSecure(K_ROUTE_MODE, routeMode);
        publishState(Snapshot.copy(
            state,
            null,
            SubscriptionSummary.copy(state.subscription, null, routeMode, 0L, false, 27),
            null,
            null,
            13
        ));
    }

    /**
     * Returns the profile in one slot with its routes filtered by the authority policy, or null
     * when the slot is incomplete, unparsable, past its deadline, revoked or left with no routes.
     * Candidate, current and previous slots all pass through here, and the result carries the
     * earlier of the slot and authority deadlines.
     */
    public final ConnectionProfile selectVerifiedProfile(String profileKey, String sequenceKey, String deadlineKey, boolean candidate, Instant now) {
        try {
            String serializedProfile = secureStore.readSecure(profileKey);
            if (serializedProfile == null) {
                return null;
            }

            String persistedSequence = secureStore.readSecure(sequenceKey);
            if (persistedSequence == null) {
                return null;
            }

            // A slot sequence that does not parse makes the slot unusable rather than throwing,
            // unlike the strict readLongPref.
            Long parsedSequence = LongParser.parseLong(persistedSequence);
            if (parsedSequence == null) {
                return null;
            }

            long sequence = parsedSequence;
            Instant profileDeadline = readInstant(deadlineKey);
            if (profileDeadline == null) {
                return null;
            }

            // The authority deadline is read strictly: a stored but unreadable value throws
            // secure_state_invalid instead of returning null.
            Instant signedDeadline = readInstantPref(K_AUTHORITY_EPOCH);
            if (signedDeadline == null) {
                return null;
            }

            // The effective deadline is the earlier of the two; a slot valid until 12:00 under an
            // authority deadline of 11:00 is usable only until 11:00, and at exactly 11:00 it is
            // rejected because isAfter is strict.
            if (profileDeadline.compareTo(signedDeadline) <= 0) {
                signedDeadline = profileDeadline;
            }
            // Read only for validation: a present but unparsable accepted sequence throws here,
            // which the catch below rethrows.
            readLongPref(K_SEQUENCE);
            if (state.safety.revokedLatched
                || !(profileDeadline.compareTo(signedDeadline) > 0 ? signedDeadline : profileDeadline).isAfter(now)) {
                return null;
            }

            String authorityProfile = secureStore.readSecure(K_AUTHORITY_PROFILE);
            // With no authority profile stored, the slot's own payload acts as the policy source.
            String selectionPolicySource = authorityProfile == null ? serializedProfile : authorityProfile;
            List transportKeys = ProfileFields.transportKeys;
            JSONObject selectedProfile = new JSONObject(serializedProfile);
            JSONObject policyProfile = new JSONObject(selectionPolicySource);
            // The selection policy always comes from the policy source, replacing whatever the
            // slot payload held.
            if (policyProfile.has("client_selection_policy")) {
                selectedProfile.put("client_selection_policy", policyProfile.getJSONObject("client_selection_policy"));
            }

            // A route policy must name the expected schema; otherwise the whole slot is rejected,
            // not just its routes.
            JSONObject routePolicy = policyProfile.optJSONObject("route_policy");
            if (routePolicy != null) {
                if (!Strings.areEqual(routePolicy.getString("schema"), "tornera-route-policy/v1")) {
                    Log.warn("route_policy_invalid");
                    return null;
                }
                // own_reserve_required must be true; a missing flag counts as false and also
                // rejects the slot.
                if (!routePolicy.optBoolean("own_reserve_required", false)) {
                    Log.warn("route_policy_invalid");
                    return null;
                }

                selectedProfile.put("route_policy", routePolicy);
            }

            // The policy source must list routes; a missing array throws a JSONException, which
            // the catch below rethrows unchanged.
            JSONArray policyRoutes = policyProfile.getJSONArray("routes");
            IntRange indices = Strings.until(0, policyRoutes.length());
            ArrayList routeObjects = new ArrayList(CommonUtils.collectionSizeOrDefault(indices));
            Iterator indexIterator = indices.iterator();
            while (((IntRangeIterator) indexIterator).hasNext) {
                routeObjects.add(policyRoutes.getJSONObject(((IntRangeIterator) indexIterator).nextInt()));
            }

            int capacity = Maps.mapCapacity(CommonUtils.collectionSizeOrDefault(routeObjects));
            // Indexed by route key with a capacity of at least 16; a later policy route with the
            // same key replaces the earlier one.
            LinkedHashMap policyRoutesByKey = new LinkedHashMap(capacity < 16 ? 16 : capacity);
            int routeCount = routeObjects.size();
            for (int index = 0; index < routeCount; index++) {
                Object route = routeObjects.get(index);
                policyRoutesByKey.put(((JSONObject) route).getString("route_key"), route);
            }

            ArrayList primaryRoutes = new ArrayList();
            for (Object route : policyRoutesByKey.values()) {
                // A route without a role counts as primary.
                if (Strings.areEqual(((JSONObject) route).optString("role", "primary"), "primary")) {
                    primaryRoutes.add(route);
                }
            }

            // The first primary route with the lowest rank defines the primary upstream slot.
            JSONObject primaryRoute = null;
            int bestRank = 0;
            for (Object value : primaryRoutes) {
                JSONObject route = (JSONObject) value;
                // The rank falls back from policy_rank to manual_priority to 100; for ranks 5, 2
                // and 2 the first route with rank 2 is kept because only a strictly lower rank
                // replaces it.
                int rank = route.optInt("policy_rank", route.optInt("manual_priority", 100));
                if (primaryRoute == null || bestRank > rank) {
                    primaryRoute = route;
                    bestRank = rank;
                }
            }

            boolean restrictToPrimarySlot = false;
            // When emergency_valid_until is set and not after now, only reserve routes and routes
            // in the primary route's upstream slot survive; a blank or literal "null" value leaves
            // all routes eligible.
            if (routePolicy != null) {
                String emergencyValidUntil = routePolicy.optString("emergency_valid_until");
                if (emergencyValidUntil != null) {
                    if (StringSearchKt.isBlank(emergencyValidUntil) || emergencyValidUntil.equals("null")) {
                        emergencyValidUntil = null;
                    }
                    if (emergencyValidUntil != null) {
                        restrictToPrimarySlot = !TimeParser.parse(emergencyValidUntil).isAfter(now);
                    }
                }
            }

            JSONArray filteredRoutes = new JSONArray();
            JSONArray signedRoutes = selectedProfile.getJSONArray("routes");
            int signedCount = signedRoutes.length();
            // Signed routes drive the output and its order; policy routes only select and annotate
            // them, so a route that exists only in the policy is never added.
            for (int index = 0; index < signedCount; index++) {
                JSONObject signedRoute = signedRoutes.getJSONObject(index);
                JSONObject policyRoute = (JSONObject) policyRoutesByKey.get(signedRoute.getString("route_key"));
                if (policyRoute == null) {
                    continue;
                }

                // A policy route may not change the signed transport fields.
                List transportFields = ProfileFields.transportKeys;
                boolean endpointChanged = false;
                for (Object field : transportFields) {
                    String fieldName = (String) field;
                    if (!Strings.areEqual(
                        ProfileFields.readOption(fieldName, signedRoute),
                        ProfileFields.readOption(fieldName, policyRoute)
                    )) {
                        endpointChanged = true;
                        break;
                    }
                }
                if (endpointChanged) {
                    continue;
                }

                // A blank or literal "null" route deadline means the route has no expiry;
                // otherwise it must be after now to survive.
                String routeDeadline = policyRoute.optString("route_valid_until");
                if (StringSearchKt.isBlank(routeDeadline) || routeDeadline.equals("null")) {
                    routeDeadline = null;
                }

                // The upstream slot is read from upstream_slot, falling back to class; reserve
                // routes pass the slot test whenever the restriction is active.
                if ((routeDeadline == null || TimeParser.parse(routeDeadline).isAfter(now)) && (!restrictToPrimarySlot
                    || Strings.areEqual(policyRoute.optString("role"), "reserve")
                    || Strings.areEqual(
                        policyRoute.optString("upstream_slot", policyRoute.optString("class")),
                        primaryRoute != null
                            ? primaryRoute.optString("upstream_slot", primaryRoute.optString("class"))
                            : null))) {
                    // Role fields are copied from the policy route, and those the policy omits are
                    // removed, so the signed route never keeps role data the policy no longer
                    // states.
                    for (String field : (List<String>) ProfileFields.roleKeys) {
                        if (policyRoute.has(field)) {
                            signedRoute.put(field, policyRoute.get(field));
                            continue;
                        }
                        signedRoute.remove(field);
                    }
                    filteredRoutes.put(signedRoute);
                }
            }

            selectedProfile.put("routes", filteredRoutes);
            String filteredProfile = selectedProfile.toString();
            // The filtered profile is serialized and parsed again before counting; a slot left
            // without routes is treated as absent.
            if (new JSONObject(filteredProfile).getJSONArray("routes").length() == 0) {
                return null;
            }

            return new ConnectionProfile(filteredProfile, sequence, signedDeadline, candidate);
        } catch (Throwable error) {
            // Checked exceptions from JSON parsing escape unchanged through rethrowUnchecked, so
            // callers see the original exception type.
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Returns a slot's sequence and deadline as a pair, or null when either is missing or
     * unparsable; the lenient readers mean corrupt values are skipped here rather than thrown.
     */
    public final Pair readProfileStamp(String serialKey, String timestampKey) {
        Pair pairResult = null;
        String persistedGeneration = secureStore.readSecure(serialKey);
        if (persistedGeneration != null) {
            Long parsedGeneration = LongParser.parseLong(persistedGeneration);
            if (parsedGeneration != null) {
                Instant persistedTimestamp = readInstant(timestampKey);
                if (persistedTimestamp != null) {
                    pairResult = new Pair(parsedGeneration, persistedTimestamp);
                }
            }
        }

        return pairResult;
    }

    /**
     * Sends one route observation proved with the installation key: it fetches a challenge, signs
     * a digest of the installation key, challenge key, nonce and canonical observation, and posts
     * the signature with the observation. It throws when not activated; an unexpected
     * acknowledgement is only logged.
     */
    public final void submitRouteObservation(JSONObject observation) throws IOException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableEntryException,
            JSONException {
        PairingClient client = createApiClient();
        String installationCredential = client.store.readSecure(K_INSTALLATION);
        if (installationCredential == null) {
            throw new IllegalStateException("activation_required");
        }
        Pair[] proofFields = new Pair[4];
        Charset utf8 = StandardCharsets.UTF_8;
        // The installation key is URL-encoded because it becomes a path segment for both the
        // challenge and the observation requests.
        String installationPath = "/v1/installations/" + URLEncoder.encode(installationCredential, utf8.name());
        JSONObject challengeResponse = client.postJson(installationPath.concat("/profile-challenge"), new JSONObject());
        String challengeKey = Strings.requireString("challenge_key", challengeResponse);
        String challengeNonce = Strings.requireString("nonce", challengeResponse);
        byte[] nonceBytes = Base64.getUrlDecoder().decode(challengeNonce);
        proofFields[0] = new Pair("installation_key", installationCredential);
        proofFields[1] = new Pair("challenge_key", challengeKey);
        // The proof carries a SHA-256 hex digest of the decoded nonce bytes rather than the nonce
        // itself.
        proofFields[2] = new Pair("nonce_sha256", RoutingAssets.sha256Hex(nonceBytes));
        byte[] observationPayload = Strings.canonicalJson(observation).getBytes(utf8);
        proofFields[3] = new Pair("payload_sha256", RoutingAssets.sha256Hex(observationPayload));
        // The signed bytes are a fixed schema line followed by canonical JSON of the four fields,
        // so the server can rebuild identical bytes; the observation is hashed in canonical form
        // for the same reason.
        byte[] proofBytes = ("mir-vpn/route-observation/v1\n" + Strings.canonicalJson(Maps.mapOf(proofFields))).getBytes(utf8);
        String observationPath = installationPath.concat("/route-observations");
        JSONObject request = new JSONObject()
                .put("challenge_key", challengeKey)
                .put("proof_signature", client.keyMaterial.signPayload(proofBytes))
                .put("observation", observation);
        JSONObject response = client.postJson(observationPath, request);
        // Returns quietly only when accepted is true and provider_action_authorized is explicitly
        // false; a missing authorization flag defaults to true and is logged as an invalid
        // acknowledgement.
        if (response.optBoolean("accepted") && !response.optBoolean("provider_action_authorized", true)) {
            return;
        }
        Log.warn("route_observation_ack_invalid");
    }

    /**
     * Stores the snapshot first, then reports it for diagnostics and finally notifies each
     * listener in turn. Any failure of the diagnostics report, including reading the recovery
     * runtime, is swallowed so listener delivery still happens; a listener that throws stops the
     * listeners after it.
     */
    public final void publishState(Snapshot snapshot) {
        this.state = snapshot;
        try {
            ServiceFactory host = appHost;
            String activeRole;
            // With no connected route the active role is "none"; a connected route with no stored
            // recovery runtime, or one without a role, reports "unknown".
            if (snapshot.safety.connectedRoute == null) {
                activeRole = "none";
            } else {
                HealthSnapshot runtime = loadRecoveryRuntime();
                if (runtime != null) {
                    activeRole = runtime.activeRole;
                    if (activeRole == null) {
                        activeRole = "unknown";
                    }
                } else {
                    activeRole = "unknown";
                }
            }

            TorneRaApplication application = host.app;
            ((DiagnosticsReporter) application.serviceLazy.getValue()).onStateChanged(snapshot, activeRole);
        } catch (Throwable reportError) {
        }

        for (Mapper listener : (CopyOnWriteArraySet<Mapper>) listeners) {
            listener.apply(snapshot);
        }
    }

    /**
     * Requests a profile with a signed device proof, checks the envelope's schema, installation,
     * sequence, time window and signature, decrypts the payload and stores it as the candidate
     * together with a renewed time anchor in one write. Envelope rejections are logged and return
     * with nothing stored, while an unknown signer, a missing decryption key and network or crypto
     * errors throw. When activating it also commits the installation key, and a different key
     * resets the previous installation's state.
     */
    public final void fetchProfile(PairingClient client, String credential, boolean activating) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        ConnectionState readyState = ConnectionState.DISCONNECTED;
        InstallationKeyStore keyMaterial = client.keyMaterial;
        // Elapsed realtime measures the request round trip because it is unaffected by changes to
        // the wall clock.
        long requestStartedAt = SystemClock.elapsedRealtime();
        Charset utf8 = StandardCharsets.UTF_8;
        String encodedInstallation = URLEncoder.encode(credential, utf8.name());
        JSONObject challengeResponse = client.postJson(
            "/v1/installations/" + encodedInstallation + "/profile-challenge",
            new JSONObject()
        );
        String challengeKey = Strings.requireString("challenge_key", challengeResponse);
        String challengeNonce = Strings.requireString("nonce", challengeResponse);
        byte[] nonceBytes = Base64.getUrlDecoder().decode(challengeNonce);
        // The installation signing and encryption keys must exist before the proof is signed and
        // before the profile key is unwrapped below.
        keyMaterial.ensureInstallationKeys();
        String manufacturerName = StringSearchKt.trim(Build.MANUFACTURER).toString();
        String manufacturer = Pattern.compile("\\s+").matcher(manufacturerName).replaceAll(" ");
        String modelSource = StringSearchKt.trim(Build.MODEL).toString();
        String modelName = Pattern.compile("\\s+").matcher(modelSource).replaceAll(" ");
        if (StringSearchKt.isBlank(modelName)) {
            modelName = manufacturer;
        } else if (!StringSearchKt.isBlank(manufacturer) && !modelName.regionMatches(true, 0, manufacturer, 0, manufacturer.length())) {
            modelName = manufacturer + " " + modelName;
        }

        // When both model and manufacturer are blank a fixed fallback label is used.
        String deviceLabel = StringSearchKt.isBlank(modelName) ? "устройство" : modelName;
        Pair[] proofClaims = new Pair[6];
        byte[] publicKeyBytes = keyMaterial.signingPublicKey().getBytes(utf8);
        // The fingerprint is the first four hex characters of the SHA-256 of the signing public
        // key, upper-cased with the root locale.
        String fingerprint = StringSearchKt.take(PairingClient.sha256Hex(publicKeyBytes), 4).toUpperCase(Locale.ROOT);
        String fingerprintSuffix = " · ".concat(fingerprint);
        // The suffix " · " plus four characters is 7 long, so the label is cut to 47 characters;
        // with the 10-character prefix the device name is at most 64 characters.
        String deviceName = "Android · " + StringSearchKt.trim(StringSearchKt.take(deviceLabel, 54 - fingerprintSuffix.length())).toString()
            + fingerprintSuffix;
        proofClaims[0] = new Pair("challenge_key", challengeKey);
        proofClaims[1] = new Pair("device_name", deviceName);
        proofClaims[2] = new Pair("installation_key", credential);
        // The nonce is decoded and re-encoded without padding, so the proof carries one form
        // whatever padding the server sent.
        proofClaims[3] = new Pair("nonce", Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes));
        proofClaims[4] = new Pair("purpose", "profile-refresh");
        proofClaims[5] = new Pair("schema", "mir-device-proof/v2");
        // The claims are signed as canonical JSON so the server can rebuild the exact bytes from
        // the same fields.
        byte[] proofBytes = Strings.canonicalJson(Maps.mapOf(proofClaims)).getBytes(utf8);
        String profilePath = "/v1/installations/" + encodedInstallation + "/profile";
        JSONObject profileRequest = new JSONObject().put("challenge_key", challengeKey).put("device_name", deviceName)
            .put("proof_signature", keyMaterial.signPayload(proofBytes));
        JSONObject envelope = client.postJson(profilePath, profileRequest).getJSONObject("envelope");
        Instant.now();
        long elapsedSinceRequest = SystemClock.elapsedRealtime() - requestStartedAt;

        ArrayMap trustedKeys = new ArrayMap(8);
        // Trusted signer keys come from fixed key-id and key entries parsed at run time; an entry
        // that parses to null is skipped.
        Pair productionSigner = Strings.parseEntry("profile-stage0-current:Jqbk2KWY3BOSSHe3ze7H9veLVuPLHSs_NgHoxePWs3g");
        if (productionSigner != null) {
            trustedKeys.put(productionSigner.first, productionSigner.second);
        }

        Pair additionalSigner = Strings.parseEntry("");
        if (additionalSigner != null) {
            trustedKeys.put(additionalSigner.first, additionalSigner.second);
        }

        trustedKeys.checkIsMutable();
        // The map is made read-only before use; with no usable entry the empty map is used and the
        // fetch stops with a warning.
        trustedKeys.readOnly = true;
        ArrayMap signingKeys = trustedKeys.size <= 0 ? ArrayMap.EMPTY : trustedKeys;
        if (signingKeys.isEmpty()) {
            Log.warn("profile_roots_not_configured");
            return;
        }

        // A different installation key replaces all state of the previous installation.
        boolean rekey = activating && !Strings.areEqual(secureStore.readSecure(K_INSTALLATION), credential);
        long knownSequence;
        Long storedSequence;
        // A rekey starts the replay counter from 0, since the old installation's sequence says
        // nothing about the new one; otherwise a corrupt stored sequence throws here.
        if (!rekey && (storedSequence = readLongPref(K_SEQUENCE)) != null) {
            knownSequence = storedSequence;
        } else {
            knownSequence = 0L;
        }

        Instant highestObserved = readInstantPref(K_HIGHEST_TIME);
        String responseIssuedAt = envelope.getJSONObject("claims").getString("issued_at");
        // The server time estimate is issued_at plus the round trip; issued at 10:00:00 after a
        // 1500 ms request gives 10:00:01.5, and a negative elapsed value counts as 0.
        Instant serverTimeEstimate = TimeParser.parse(responseIssuedAt).plusMillis(elapsedSinceRequest < 0L ? 0L : elapsedSinceRequest);
        Instant wallClock = Instant.now();
        Instant previousHighest = highestObserved == null ? Instant.MIN : highestObserved;
        Object anchorObservation;
        try {
            anchorObservation = readTrustedTime();
        } catch (Throwable exception) {
            anchorObservation = new Failure(exception);
        }

        Instant anchoredTime = anchorObservation instanceof Failure ? null : (Instant) anchorObservation;
        Instant anchoredLowerBound = anchoredTime == null ? Instant.MIN : anchoredTime;
        // The effective time is the latest of the wall clock, the highest time seen, the server
        // estimate and the anchored time, so a device clock set back cannot make an old profile
        // look current.
        Instant effectiveTrustedTime = (Instant) Strings.maxOf(
            wallClock,
            Strings.maxOf(previousHighest, Strings.maxOf(serverTimeEstimate, anchoredLowerBound))
        );
        InstallationKeyStore vault = keyVault;
        Duration maximumClientClockSkew = Duration.ofMinutes(2L);
        JSONObject claims = envelope.getJSONObject("claims");
        JSONObject encryption = envelope.getJSONObject("encryption");
        if (!Strings.areEqual(claims.getString("schema"), "mir-profile-envelope/v1")) {
            Log.warn("unsupported_profile_schema");
            return;
        }
        // A profile issued for another installation key is rejected even if its signature is
        // valid.
        if (!Strings.areEqual(claims.getString("installation_key"), credential)) {
            Log.warn("profile_installation_mismatch");
            return;
        }

        long profileSequence = claims.getLong("sequence");
        // Only a strictly higher sequence is accepted: with 12 stored, a profile numbered 12 is
        // rejected as a replay and 13 is accepted.
        if (profileSequence <= knownSequence) {
            Log.warn("profile_replayed");
            return;
        }

        Instant profileIssuedAt = TimeParser.parse(claims.getString("issued_at"));
        Instant profileExpiresAt = TimeParser.parse(claims.getString("expires_at"));
        Instant profileServiceDeadline = TimeParser.parse(claims.getString("service_valid_until"));
        // Issue time may lead the effective time by at most two minutes, and expiry must be
        // strictly after it; issued at 10:03 with effective time 10:00 is rejected, issued at
        // 10:01 passes.
        if (profileIssuedAt.isAfter(effectiveTrustedTime.plus(maximumClientClockSkew))
            || !profileExpiresAt.isAfter(effectiveTrustedTime)) {
            Log.warn("profile_expired");
            return;
        }

        // An unknown key id throws instead of logging, so the caller sees profile_signer_unknown
        // as its error code.
        byte[] signerKey = (byte[]) signingKeys.get(claims.getString("key_id"));
        if (signerKey == null) {
            throw new IllegalStateException("profile_signer_unknown");
        }

        // The signature covers canonical JSON of claims and encryption only; the signature field
        // itself is outside the signed bytes.
        String canonicalEnvelope = Strings.canonicalJson(new JSONObject().put("claims", claims).put("encryption", encryption));
        byte[] canonicalEnvelopeBytes = canonicalEnvelope.getBytes(StandardCharsets.UTF_8);
        byte[] envelopeSignature = Base64.getUrlDecoder().decode(envelope.getString("signature"));
        // Signer keys must be exactly 32 bytes; other lengths are logged and the profile is
        // dropped.
        if (signerKey.length != 32) {
            Log.warn("profile_signer_invalid");
            return;
        }

        SignatureBuffer verifier = new SignatureBuffer();
        InstallationKeyStore signerPublicKey = new InstallationKeyStore(signerKey);
        ThreadContext.current.get();
        verifier.reset();
        verifier.write(canonicalEnvelopeBytes, 0, canonicalEnvelopeBytes.length);
        if (!verifier.verifySignature(signerPublicKey, envelopeSignature)) {
            Log.warn("profile_signature_invalid");
            return;
        }

        // Only one key-wrapping and content-encryption combination is accepted; anything else is
        // logged and dropped before decryption.
        if (!Strings.areEqual(encryption.getString("algorithm"), "RSA-OAEP-SHA256-MGF1SHA1+A256GCM")) {
            Log.warn("profile_encryption_unsupported");
            return;
        }

        byte[] encryptedContentKey = Base64.getUrlDecoder().decode(encryption.getString("encrypted_key"));
        // The private key comes from the key store under a fixed alias; a missing or non-private
        // entry throws installation_encryption_key_missing.
        KeyStore.Entry entry = ((KeyStore) vault.delegate).getEntry("tornera-installation-encryption-v1", null);
        KeyStore.PrivateKeyEntry privateEntry;
        if (entry instanceof KeyStore.PrivateKeyEntry) {
            privateEntry = (KeyStore.PrivateKeyEntry) entry;
        } else {
            privateEntry = null;
        }

        if (privateEntry == null) {
            throw new IllegalStateException("installation_encryption_key_missing");
        }

        Cipher keyCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        PrivateKey privateKey = privateEntry.getPrivateKey();
        MGF1ParameterSpec mgf1Sha1 = MGF1ParameterSpec.SHA1;
        PSource.PSpecified defaultSource = PSource.PSpecified.DEFAULT;
        // Mode 2 is Cipher.DECRYPT_MODE; the OAEP parameters must match the sender's exactly:
        // SHA-256 digest, MGF1 over SHA-1 and the default empty label.
        keyCipher.init(2, privateKey, new OAEPParameterSpec("SHA-256", "MGF1", mgf1Sha1, defaultSource));
        byte[] contentKey = keyCipher.doFinal(encryptedContentKey);
        // The unwrapped content key must be 32 bytes, an AES-256 key; other lengths are logged and
        // dropped.
        if (contentKey.length != 32) {
            Log.warn("profile_key_invalid");
            return;
        }

        Cipher contentCipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec contentKeySpec = new SecretKeySpec(contentKey, "AES");
        byte[] contentNonce = Base64.getUrlDecoder().decode(encryption.getString("nonce"));
        // GCM with a 128-bit tag and the canonical claims as additional data, so doFinal throws if
        // either the ciphertext or the claims were altered after encryption.
        contentCipher.init(2, contentKeySpec, new GCMParameterSpec(128, contentNonce));
        contentCipher.updateAAD(Strings.canonicalJson(claims).getBytes(StandardCharsets.UTF_8));
        byte[] encryptedPayloadBytes = Base64.getUrlDecoder().decode(encryption.getString("ciphertext"));
        byte[] payloadBytes = contentCipher.doFinal(encryptedPayloadBytes);
        JSONObject profileJson = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        // Read only for validation: a corrupt stored authority deadline throws here before
        // anything is written.
        readInstantPref(K_AUTHORITY_EPOCH);
        if (profileSequence <= knownSequence) {
            Log.warn("profile_replayed");
            return;
        }

        Pair candidateProfile = new Pair(K_CAND_PROFILE, profileJson.toString());
        Pair candidateSequence = new Pair(K_CAND_SEQUENCE, String.valueOf(profileSequence));
        Pair candidateDeadline = new Pair(K_CAND_EPOCH, profileServiceDeadline.toString());
        Pair acceptedSequence = new Pair(K_SEQUENCE, String.valueOf(profileSequence));
        // The new highest time never drops below the profile's issue time, so a later fetch cannot
        // accept a time estimate older than this profile.
        Pair highestTime = new Pair(K_HIGHEST_TIME, ((Instant) Strings.maxOf(effectiveTrustedTime, profileIssuedAt)).toString());
        Pair authorityDeadline = new Pair(K_AUTHORITY_EPOCH, profileServiceDeadline.toString());
        Pair authorityProfile = new Pair(K_AUTHORITY_PROFILE, profileJson.toString());
        // The expiry flag is recomputed from the new deadline, so an accepted profile whose
        // deadline has already passed is stored as expired.
        Pair expirationFlag = new Pair(K_EXPIRED, String.valueOf(!profileServiceDeadline.isAfter(effectiveTrustedTime)));
        Instant anchorTimestamp = (Instant) Strings.maxOf(effectiveTrustedTime, profileIssuedAt);
        long anchorUptime = SystemClock.elapsedRealtime();
        // Without a boot count or valid uptime the anchor cannot be recorded, so the fetch stops
        // with nothing stored.
        int bootIdentifier = Settings.Global.getInt(resolver, "boot_count", -1);
        if (bootIdentifier < 0 || anchorUptime < 0L) {
            Log.warn("trusted_time_unavailable");
            return;
        }

        Pair[] entries = new Pair[9];
        String trustedAnchor = new JSONObject().put("time", anchorTimestamp.toString())
            .put("elapsed", anchorUptime).put("boot", bootIdentifier).toString();
        entries[0] = candidateProfile;
        entries[1] = candidateSequence;
        entries[2] = candidateDeadline;
        entries[3] = acceptedSequence;
        entries[4] = highestTime;
        entries[5] = authorityDeadline;
        entries[6] = authorityProfile;
        entries[7] = expirationFlag;
        entries[8] = new Pair(K_ANCHOR, trustedAnchor);
        // All entries go into one map so that writeAllSecure stores profile, sequence, times,
        // authority data and anchor in a single write.
        Map persistedState = new LinkedHashMap(Maps.mapCapacity(9));
        for (int index = 0; index < 9; index++) {
            Pair item = entries[index];
            persistedState.put(item.first, item.second);
        }
        // Activation commits the installation key and writes the pending key and journal as null;
        // activate relies on the pending key reading back as null to confirm success.
        if (activating) {
            persistedState.put(K_INSTALLATION, credential);
            persistedState.put(K_PENDING_KEY, null);
            persistedState.put(K_JOURNAL, null);
        }

        String autoRoute = "auto";
        // A rekey resets revocation, route mode, runtime state and the current and previous slots,
        // so nothing of the previous installation survives beside the new candidate.
        if (rekey) {
            persistedState.put(K_PERMANENT_REVOKED, "false");
            persistedState.put(K_ROUTE_MODE, "auto");
            persistedState.put(K_SELECTOR, null);
            persistedState.put(K_PREFERRED, null);
            persistedState.put(K_PROFILE, null);
            persistedState.put(K_CUR_SEQUENCE, null);
            persistedState.put(K_PROFILE_EPOCH, null);
            persistedState.put(K_PREV_PROFILE, null);
            persistedState.put(K_PREV_SEQUENCE, null);
            persistedState.put(K_PREV_EPOCH, null);
        }

        // Under the instance lock, so a promotion in progress cannot erase this candidate.
        synchronized (this) {
            secureStore.writeAllSecure(persistedState);
        }
        // The safety state is rebuilt after the write: a rekey starts fresh as DISCONNECTED with
        // the protection flag kept and no revocation latch.
        ClientSafetyState currentSafety = state.safety;
        ClientSafetyState updatedSafety;
        if (rekey) {
            Boolean protectionEngaged = currentSafety.protectionEngaged;
            updatedSafety = new ClientSafetyState(readyState, protectionEngaged, null, false, null);
        } else {
            // An ERROR or BLOCKED_EXPIRED state returns to DISCONNECTED since a fresh profile has
            // just been stored; any other state is copied from the current safety state.
            updatedSafety = Strings.setOf(new ConnectionState[]{ConnectionState.ERROR, ConnectionState.BLOCKED_EXPIRED})
                .contains(currentSafety.state)
                ? ClientSafetyState.copy(currentSafety, readyState, currentSafety.protectionEngaged, 8)
                : ClientSafetyState.copy(currentSafety, null, null, 15);
        }

        String updatedRouteMode = rekey ? autoRoute : state.subscription.routeMode;
        boolean killSwitchEnabled = state.subscription.killSwitchEnabled;
        // The subscription is rebuilt as activated with the new deadline and sequence; the kill
        // switch setting is carried over and the route mode resets only on rekey.
        SubscriptionSummary subscription = new SubscriptionSummary(true, profileServiceDeadline, updatedRouteMode, profileSequence, killSwitchEnabled);
        // The snapshot is published with no error and no pairing view, clearing both.
        publishState(new Snapshot(updatedSafety, subscription, null, null));
        // Expiry is applied after the publish, so listeners first see the new subscription and
        // then the expired state.
        if (!profileServiceDeadline.isAfter(effectiveTrustedTime)) {
            markProfileExpired();
        }

        // Dropping the cached tracker and key makes getRouteSelector rebuild runtime state for the
        // new installation.
        if (rekey) {
            synchronized (this) {
                routeSelector = null;
                cachedInstallationKey = null;
            }
        }
    }

    /**
     * Exchanges an activation code for an installation key and fetches the first profile under
     * pairingLock, publishing CONNECTING before the network calls. Exceptions are published
     * through failActivation rather than thrown, after which resumeJournal may start background
     * work if a journal entry is stored.
     */
    public final void activate(String code) {
        synchronized (pairingLock) {
            publishState(Snapshot.copy(
                state,
                ClientSafetyState.copy(state.safety, ConnectionState.CONNECTING, null, 30),
                null,
                null,
                null,
                10
            ));

            try {
                PairingClient client = createApiClient();
                ActivationOutcome activation = client.activate(code);
                // The key is stored as pending before the fetch, so an interrupted activation can
                // be completed later by refreshProfile using that key.
                secureStore.writeSecure(K_PENDING_KEY, activation.installationKey);
                fetchProfile(client, activation.installationKey, true);
                // A profile rejected with a warning commits nothing and leaves the pending key.
                if (secureStore.readSecure(K_PENDING_KEY) != null) {
                    throw new IllegalStateException("activation_failed");
                }
            } catch (Exception error) {
                failActivation(Strings.errorCode(error, "activation_failed"));
                resumeJournal();
            }
        }
    }

    /**
     * Builds up to 32 route choices from the usable profiles. A profile whose routes fail to parse
     * is skipped as a whole, and for a key that appears in several profiles the first one seen
     * wins, in candidate, current, previous order.
     */
    public final List buildRouteList() {
        LinkedHashMap routesByKey = new LinkedHashMap();
        for (ConnectionProfile profile : (List<ConnectionProfile>) loadUsableProfiles()) {
            try {
                JSONArray routes = new JSONObject(profile.payloadJson).getJSONArray("routes");
                Iterator indexIterator = Strings.until(0, routes.length()).iterator();
                while (((IntRangeIterator) indexIterator).hasNext) {
                    JSONObject route = routes.getJSONObject(((IntRangeIterator) indexIterator).nextInt());
                    String routeKey = route.optString("route_key");
                    if (!keyPattern.matches(routeKey)) {
                        routeKey = null;
                    }
                    if (routeKey == null) {
                        continue;
                    }

                    // A missing latency counts as 600000 ms and is clamped with that same limit.
                    int latencyMilliseconds = Strings.clampInt(route.optInt("latency_ms", 600_000), 600_000);
                    String routeRole = route.optString("role", "primary");
                    // Without an explicit policy_rank, primary routes rank 0 and every other role
                    // ranks Integer.MAX_VALUE.
                    int policyRank = route.optInt("policy_rank", Strings.areEqual(routeRole, "primary") ? 0 : Integer.MAX_VALUE);
                    // The country code must be exactly two ASCII letters after upper-casing; "fi"
                    // becomes "FI", while "FIN" is discarded.
                    String countryCode = route.optString("country_code", "").toUpperCase(Locale.ROOT);
                    if (!Pattern.compile("^[A-Z]{2}$").matcher(countryCode).matches()) {
                        countryCode = null;
                    }
                    if (countryCode == null) {
                        // Reserve routes and the public primary route fall back to a fixed country.
                        countryCode = "FI";
                        if (!Strings.areEqual(routeRole, "reserve") && !routeKey.equals("route-public-primary")) {
                            countryCode = null;
                        }
                        if (countryCode == null) {
                            continue;
                        }
                    }

                    // The country name is shown in the Russian locale with its first letter
                    // title-cased; a region the locale cannot name leaves a blank string and the
                    // route is skipped.
                    String countryName = new Locale.Builder().setRegion(countryCode).build()
                        .getDisplayCountry(Locale.forLanguageTag("ru-RU"));
                    if (countryName.length() > 0) {
                        char firstLetter = countryName.charAt(0);
                        Locale russian = Locale.forLanguageTag("ru-RU");
                        countryName = Strings.titleCase(firstLetter, russian) + countryName.substring(1);
                    }
                    if (StringSearchKt.isBlank(countryName)) {
                        countryName = null;
                    }
                    if (countryName == null) {
                        continue;
                    }

                    routesByKey.putIfAbsent(routeKey, new RouteChoice(
                        routeKey,
                        countryName,
                        latencyMilliseconds,
                        policyRank,
                        Objects.requireNonNull(routeRole),
                        countryCode
                    ));
                }
            } catch (Throwable profileError) {
            }
        }

        Collection choices = routesByKey.values();
        OrderingComparator baseOrder = new OrderingComparator(1);
        CompositeComparator firstOrder = new CompositeComparator(baseOrder, 0);
        CompositeComparator secondOrder = new CompositeComparator(firstOrder, 1);
        // The choices are sorted with a chain of composite comparators and cut to the first 32.
        return CommonUtils.take(CommonUtils.sortedWith(choices, new CompositeComparator(secondOrder, 2)), 32);
    }

    /**
     * Collects route keys from the usable profiles through a lazy chain that is materialized into
     * a list; setRouteMode checks requested keys against it. Like loadUsableProfiles, it throws
     * when trusted time is unavailable.
     */
    public final List getSignedRouteKeys() {
        List profiles = loadUsableProfiles();
        IterableWrapper profileSequence = new IterableWrapper(0, profiles);
        ValueConverter toRouteKeys = new ValueConverter(1);
        MappedIterable routeKeys = new MappedIterable(profileSequence, toRouteKeys);
        ValueConverter keySelector = new ValueConverter(7);
        MappedIterable distinctKeys = new MappedIterable(routeKeys, keySelector, 0);
        return SequenceUtils.toList((Object) distinctKeys instanceof TakeableResource
            ? ((TakeableResource) (Object) distinctKeys).take()
            : new RouteSequence(distinctKeys));
    }

    /**
     * Returns the stored pairing if it has not expired; otherwise starts a new one with a fresh
     * random device claim and stores it before publishing its view. An activated installation
     * cannot pair again, and on failure the error code is published and the exception rethrown.
     */
    public final PairingView startPairing() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, JSONException {
        PairingView pairingView;
        synchronized (pairingLock) {
            if (state.subscription.isActivated) {
                throw new IllegalStateException("pairing_already_activated");
            }

            PendingPairing persistedPairing = readPendingPairing();
            if (persistedPairing != null) {
                if (!persistedPairing.expiresAt.isAfter(Instant.now())) {
                    persistedPairing = null;
                }

                if (persistedPairing != null) {
                    pairingView = toPairingView(persistedPairing);
                    publishState(Snapshot.copy(state, null, null, null, pairingView, 3));
                    return pairingView;
                }
            }

            EncryptedPrefs prefs = secureStore;
            // An expired pending pairing is removed before a new pairing is started.
            Map removePending = Collections.singletonMap(K_PENDING, null);
            prefs.writeAllSecure(removePending);
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            // 32 random bytes encode to 43 URL-safe characters without padding.
            byte[] claimBytes = new byte[32];
            new SecureRandom().nextBytes(claimBytes);
            String deviceClaim = encoder.encodeToString(claimBytes);

            try {
                PairingClient client = createApiClient();
                PairingSession session = client.startPairing(deviceClaim);
                // The new pairing starts with no activation secret and status "pending", so its
                // view shows the preparation status until a poll brings a secret.
                PendingPairing pendingPairing = new PendingPairing(
                    session.pairingKey,
                    deviceClaim,
                    Objects.requireNonNull(UUID.randomUUID().toString()),
                    session.displayCode,
                    session.visualFingerprint,
                    session.expiresAt,
                    session.telegramStartParameter,
                    null,
                    "pending",
                    "configuring"
                );
                secureStore.writeSecure(K_PENDING, Strings.serialize(pendingPairing));
                pairingView = toPairingView(pendingPairing);
                publishState(Snapshot.copy(state, null, null, null, pairingView, 3));
            } catch (Exception error) {
                String failureCode = Strings.errorCode(error, "pairing_failed");
                publishState(Snapshot.copy(state, null, null, failureCode, null, 3));
                // The failure is published first so listeners see the error code even though the
                // caller also gets the exception.
                throw error;
            }
        }
        return pairingView;
    }

    /**
     * Moves the verified candidate into the current slot and the old current into the previous
     * slot in one write, then republishes the subscription. It shares the instance lock with
     * fetchProfile's candidate write. Passing Instant.MIN disables the deadline checks but not
     * revocation or policy filtering, so a revoked state makes it throw profile_candidate_missing.
     */
    public final synchronized void promoteCandidate(Long generation) {
        ConnectionProfile candidate = selectVerifiedProfile(
            K_CAND_PROFILE,
            K_CAND_SEQUENCE,
            K_CAND_EPOCH,
            true,
            Instant.MIN
        );
        if (candidate == null) {
            throw new IllegalStateException("profile_candidate_missing");
        }
        // A candidate with another sequence has been replaced since the caller looked, so
        // promotion silently does nothing.
        if (candidate.sequence != generation.longValue()) {
            return;
        }

        Pair[] entries = new Pair[9];
        entries[0] = new Pair(K_PREV_PROFILE, secureStore.readSecure(K_PROFILE));
        entries[1] = new Pair(K_PREV_SEQUENCE, secureStore.readSecure(K_CUR_SEQUENCE));
        entries[2] = new Pair(K_PREV_EPOCH, secureStore.readSecure(K_PROFILE_EPOCH));
        // The stored payload is the policy-filtered one, so policy annotations become part of the
        // current slot.
        entries[3] = new Pair(K_PROFILE, candidate.payloadJson);
        entries[4] = new Pair(K_CUR_SEQUENCE, String.valueOf(candidate.sequence));
        entries[5] = new Pair(K_PROFILE_EPOCH, candidate.serviceValidUntil.toString());
        entries[6] = new Pair(K_CAND_PROFILE, null);
        entries[7] = new Pair(K_CAND_SEQUENCE, null);
        entries[8] = new Pair(K_CAND_EPOCH, null);
        secureStore.writeAllSecure(Maps.mapOf(entries));
        Snapshot current = state;
        SubscriptionSummary subscription = state.subscription;
        // The republished subscription takes its deadline and sequence from the authority entries;
        // an absent sequence is published as 0.
        Instant authorityDeadline = readInstantPref(K_AUTHORITY_EPOCH);
        Long profileGeneration = readLongPref(K_SEQUENCE);
        publishState(Snapshot.copy(
            current,
            null,
            SubscriptionSummary.copy(
                subscription,
                authorityDeadline,
                null,
                profileGeneration != null ? profileGeneration.longValue() : 0L,
                false,
                21
            ),
            null,
            null,
            13
        ));
    }

    /**
     * Each call builds a new client sharing the key vault, secure store and the HTTPS opener bound
     * to NetworkSelector.open.
     */
    public final PairingClient createApiClient() {
        CallbackFunction opener = new CallbackFunction(1, httpsOpener, NetworkSelector.class, "open", "open(Ljava/net/URL;)Ljavax/net/ssl/HttpsURLConnection;", 0);
        return new PairingClient(keyVault, secureStore, opener);
    }

    /**
     * Returns the later of the wall clock and the anchor advanced by elapsed realtime, then
     * rewrites the anchor and the highest observed time to that value. With no anchor, or an
     * anchor from another boot, it throws trusted_time_required. Example: anchor 10:00 at 5000 ms
     * of uptime, now 65000 ms, gives 10:01; a wall clock at 09:30 is ignored.
     */
    public final Instant readTrustedTime() {
        try {
            Instant trustedUtcTime;
            synchronized (timeLock) {
                String serializedAnchor = secureStore.readSecure(K_ANCHOR);
                if (serializedAnchor == null) {
                    throw new IllegalStateException("trusted_time_required");
                }

                JSONObject anchor = new JSONObject(serializedAnchor);
                Instant anchorTimestamp = Instant.parse(anchor.getString("time"));
                long anchorUptime = anchor.getLong("elapsed");
                int anchorBootId = anchor.getInt("boot");
                long currentUptime = SystemClock.elapsedRealtime();
                Instant wallClock = Instant.now();
                int currentBootId = Settings.Global.getInt(resolver, "boot_count", -1);
                // The anchor only holds within the boot it was recorded in.
                if (currentBootId >= 0 && anchorBootId == currentBootId && currentUptime >= anchorUptime) {
                    // The uptime check also rejects an anchor whose recorded elapsed time is ahead
                    // of the current one.
                    Instant anchoredUtcTime = anchorTimestamp.plusMillis(currentUptime - anchorUptime);
                    trustedUtcTime = (Instant) Strings.maxOf(wallClock, anchoredUtcTime);
                } else {
                    trustedUtcTime = null;
                }

                if (trustedUtcTime == null) {
                    throw new IllegalStateException("trusted_time_required");
                }

                Pair highestObserved = new Pair(K_HIGHEST_TIME, trustedUtcTime.toString());
                // The boot count is read again for the renewed anchor; a missing value throws
                // trusted_time_unavailable and nothing is written.
                int persistedBootId = Settings.Global.getInt(resolver, "boot_count", -1);
                if (persistedBootId < 0 || currentUptime < 0L) {
                    throw new IllegalArgumentException("trusted_time_unavailable");
                }

                Pair[] entries = new Pair[2];
                entries[0] = highestObserved;
                String renewedAnchor = new JSONObject()
                    .put("time", trustedUtcTime.toString())
                    .put("elapsed", currentUptime)
                    .put("boot", persistedBootId)
                    .toString();
                entries[1] = new Pair(K_ANCHOR, renewedAnchor);
                secureStore.writeAllSecure(Maps.mapOf(entries));
            }
            return trustedUtcTime;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Publishes the error code; a CONNECTED state with a route stays CONNECTED, every other state
     * becomes ERROR.
     */
    public final void failActivation(String errorCode) {
        Snapshot current = state;
        ClientSafetyState safety = state.safety;
        ConnectionState currentState = state.safety.state;
        ConnectionState connected = ConnectionState.CONNECTED;
        publishState(Snapshot.copy(
            current,
            ClientSafetyState.copy(
                safety,
                currentState != connected || state.safety.connectedRoute == null ? ConnectionState.ERROR : connected,
                null,
                30
            ),
            null,
            errorCode,
            null,
            10
        ));
    }

    /**
     * The expiry flag is written before the state change, so a restart still comes up as
     * BLOCKED_EXPIRED.
     */
    public final void markProfileExpired() {
        secureStore.writeSecure(K_EXPIRED, "true");
        revokeWith(
            ClientSafetyState.copy(
                CommonUtils.applyEvent(state.safety, ConnectEvent.PROFILE_EXPIRED, null),
                null,
                state.safety.protectionEngaged,
                29
            ),
            "entitlement_expired"
        );
    }

    /**
     * Lenient reader: an absent or unparsable value both give null, unlike readInstantPref.
     */
    public final Instant readInstant(String key) {
        String persistedValue = secureStore.readSecure(key);
        if (persistedValue == null) {
            return null;
        }

        Object parsedInstant;
        try {
            parsedInstant = Instant.parse(persistedValue);
        } catch (Throwable parseError) {
            parsedInstant = new Failure(parseError);
        }

        return (Instant) (parsedInstant instanceof Failure ? null : parsedInstant);
    }

    /**
     * Polls the stored pairing once. The server's answer is stored and published; once it hands
     * over the activation secret, the device activates with it and the pairing is forgotten.
     * Returns null when no pairing is pending.
     */
    public final PairingView pollPairing() throws Exception {
        synchronized (pairingLock) {
            PendingPairing pending = readPendingPairing();
            if (pending == null) {
                return null;
            }
            PairingPoll poll = createApiClient().pollPairing(pending);
            PendingPairing updated = PendingPairing.copy(pending, poll.expiresAt, poll.activationSecret, poll.status,
                poll.preparationStage, (poll.expiresAt == null ? 32 : 0) | (poll.activationSecret == null ? 128 : 0));
            secureStore.writeSecure(K_PENDING, Strings.serialize(updated));
            PairingView pairingView = toPairingView(updated);
            publishState(Snapshot.copy(state, null, null, null, pairingView, 3));
            if (updated.activationSecret != null) {
                // activate publishes its own failures instead of throwing, so the pending pairing
                // is cleared after the attempt whether or not activation succeeded.
                activate(updated.activationSecret);
                secureStore.writeAllSecure(Collections.singletonMap(K_PENDING, null));
                publishState(Snapshot.copy(state, null, null, null, null, 7));
            }
            return pairingView;
        }
    }

    /**
     * Returns the stored pending pairing; an entry that fails to parse is deleted and null is
     * returned, so the next startPairing begins fresh.
     */
    public final PendingPairing readPendingPairing() {
        String persistedPairing = secureStore.readSecure(K_PENDING);
        if (persistedPairing == null) {
            return null;
        }

        Object pairingSnapshot;
        try {
            pairingSnapshot = Strings.parsePending(persistedPairing);
        } catch (Throwable parseError) {
            pairingSnapshot = new Failure(parseError);
        }

        if (FailureUtils.exceptionOrNull(pairingSnapshot) == null) {
            return (PendingPairing) pairingSnapshot;
        }
        secureStore.writeAllSecure(Collections.singletonMap(K_PENDING, null));
        return null;
    }

    /**
     * Stores the recovery runtime as JSON, writing -1 for each absent timestamp;
     * loadRecoveryRuntime turns any negative value back into null.
     */
    public final void saveRecoveryRuntime(HealthSnapshot runtime) {
        try {
            JSONObject roleJson = new JSONObject().put("role", runtime.activeRole);
            Long reserveSince = runtime.reserveSinceMs;
            JSONObject withSuccesses = roleJson.put("since", reserveSince != null ? reserveSince.longValue() : -1L)
                .put("successes", runtime.consecutivePrimarySuccesses);
            Long lastProbe = runtime.lastPrimaryProbeAtMs;
            JSONObject withProbe = withSuccesses.put("probe", lastProbe != null ? lastProbe.longValue() : -1L);
            Long healthySince = runtime.primaryHealthySinceMs;
            String encodedRuntime = withProbe.put("healthy_since", healthySince != null ? healthySince.longValue() : -1L).toString();
            secureStore.writeSecure(K_PREFERRED, encodedRuntime);
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Persists each route's failure count, cooldown and last success, writing absent instants as
     * empty strings that getRouteSelector reads back as null. With no tracker built, an empty
     * object is written.
     */
    public final synchronized void saveSelectorRuntime() {
        try {
            JSONObject encodedStates = new JSONObject();
            RouteHealthTracker tracker = routeSelector;
            if (tracker != null) {
                for (Map.Entry entry : (Set<Map.Entry>) tracker.snapshotStates().entrySet()) {
                    String routeKey = (String) entry.getKey();
                    RouteRuntime runtime = (RouteRuntime) entry.getValue();
                    JSONObject routeRuntime = new JSONObject().put("failures", runtime.consecutiveFailures);
                    Instant cooldownUntil = runtime.cooldownUntil;
                    String serializedCooldown;
                    if (cooldownUntil == null || (serializedCooldown = cooldownUntil.toString()) == null) {
                        serializedCooldown = "";
                    }
                    JSONObject withCooldown = routeRuntime.put("cooldown", serializedCooldown);
                    Instant lastSuccessAt = runtime.lastSuccessAt;
                    String serializedLastSuccess;
                    if (lastSuccessAt == null || (serializedLastSuccess = lastSuccessAt.toString()) == null) {
                        serializedLastSuccess = "";
                    }
                    encodedStates.put(routeKey, withCooldown.put("success", serializedLastSuccess));
                }
            }

            EncryptedPrefs prefs = secureStore;
            prefs.writeSecure(K_SELECTOR, encodedStates.toString());
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Trusted time is read first, so a missing anchor throws before anything else is checked.
     * Revocation, the expiry flag or a subscription deadline that is absent or not after now give
     * an empty list; otherwise the verified slots are returned in candidate, current, previous
     * order.
     */
    public final List loadUsableProfiles() {
        synchronized (this) {
            Instant now = readTrustedTime();
            if (state.safety.revokedLatched) {
                return EmptyList.INSTANCE;
            }
            if (Strings.areEqual(secureStore.readSecure(K_EXPIRED), "true")) {
                return EmptyList.INSTANCE;
            }

            Instant serviceValidUntil = state.subscription.serviceValidUntil;
            if (serviceValidUntil != null && serviceValidUntil.isAfter(now)) {
                ArrayList profiles = new ArrayList(10);
                ConnectionProfile candidate = selectVerifiedProfile(K_CAND_PROFILE, K_CAND_SEQUENCE, K_CAND_EPOCH, true, now);
                if (candidate != null) {
                    profiles.add(candidate);
                }
                ConnectionProfile current = selectVerifiedProfile(K_PROFILE, K_CUR_SEQUENCE, K_PROFILE_EPOCH, false, now);
                if (current != null) {
                    profiles.add(current);
                }
                ConnectionProfile previous = selectVerifiedProfile(K_PREV_PROFILE, K_PREV_SEQUENCE, K_PREV_EPOCH, false, now);
                if (previous != null) {
                    profiles.add(previous);
                }
                return profiles.isEmpty() ? EmptyList.INSTANCE : Collections.unmodifiableList(profiles);
            }
            return EmptyList.INSTANCE;
        }
    }

    /**
     * Decodes the stored recovery runtime; role and successes are required and throw if absent,
     * while negative timestamps become null.
     */
    public final HealthSnapshot loadRecoveryRuntime() throws JSONException {
        String serializedRuntime = secureStore.readSecure(K_PREFERRED);
        if (serializedRuntime != null) {
            JSONObject object = new JSONObject(serializedRuntime);
            String activeRole = object.getString("role");
            long reserveSince = object.optLong("since", -1L);
            Long reserveSinceMs = reserveSince < 0L ? null : reserveSince;
            int successCount = object.getInt("successes");
            long lastProbe = object.optLong("probe", -1L);
            Long lastPrimaryProbeAtMs = lastProbe < 0L ? null : lastProbe;
            long healthySince = object.optLong("healthy_since", -1L);
            Long primaryHealthySinceMs = healthySince >= 0L ? healthySince : null;
            return new HealthSnapshot(activeRole, reserveSinceMs, successCount, lastPrimaryProbeAtMs, primaryHealthySinceMs);
        }
        return null;
    }

    /**
     * Clears the candidate only if its stored sequence equals generation; a corrupt stored
     * sequence throws secure_state_invalid here.
     */
    public final synchronized void discardCandidate(Long generation) {
        if (!Strings.areEqual(readLongPref(K_CAND_SEQUENCE), generation)) {
            return;
        }
        secureStore.writeAllSecure(Maps.mapOf(
            new Pair(K_CAND_PROFILE, null),
            new Pair(K_CAND_SEQUENCE, null),
            new Pair(K_CAND_EPOCH, null)
        ));
        Snapshot current = state;
        SubscriptionSummary subscription = state.subscription;
        Instant authorityDeadline = readInstantPref(K_AUTHORITY_EPOCH);
        Long profileGeneration = readLongPref(K_SEQUENCE);
        publishState(Snapshot.copy(
            current,
            null,
            SubscriptionSummary.copy(
                subscription,
                authorityDeadline,
                null,
                profileGeneration != null ? profileGeneration.longValue() : 0L,
                false,
                21
            ),
            null,
            null,
            13
        ));
    }

    /**
     * Locks the manager, then the tracker, so no rebuild can swap the tracker while failures and
     * cooldowns are cleared; last success times are kept.
     */
    public final synchronized void resetFailures() {
        RouteHealthTracker tracker = getRouteSelector();
        synchronized (tracker) {
            for (RouteRuntime runtime : (Collection<RouteRuntime>) tracker.states.values()) {
                runtime.consecutiveFailures = 0;
                runtime.cooldownUntil = null;
            }
        }

        saveSelectorRuntime();
    }

    /**
     * Starts a background task only when a journal entry exists, and the compare-and-set lets only
     * one caller start it.
     */
    public final void resumeJournal() {
        EncryptedPrefs prefs = secureStore;
        if (prefs.prefs.contains(K_JOURNAL) && activationStarted.compareAndSet(false, true)) {
            Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(new BackgroundTaskRunnable(this, executor, 1));
        }
    }

    /**
     * Returns the route tracker for the stored installation key, restoring persisted runtime state
     * when the tracker is built. It throws activation_required when no key is stored.
     */
    public final synchronized RouteHealthTracker getRouteSelector() {
        String installationCredential = secureStore.readSecure(K_INSTALLATION);
        if (installationCredential == null) {
            throw new IllegalStateException("activation_required");
        }

        // The tracker is rebuilt on first use and whenever the installation key changes, so
        // runtime state never carries over between installations.
        if (routeSelector == null || !Strings.areEqual(cachedInstallationKey, installationCredential)) {
            routeSelector = new RouteHealthTracker(installationCredential);
            String serializedSelectorState = secureStore.readSecure(K_SELECTOR);
            if (serializedSelectorState != null) {
                Object restoreOutcome;
                try {
                    JSONObject persistedSelectorState = new JSONObject(serializedSelectorState);
                    RouteHealthTracker tracker = routeSelector;
                    Iterator<String> keyIterator = persistedSelectorState.keys();
                    ElementSequence routeKeys = SequenceUtils.asSequence(keyIterator);
                    LinkedHashMap restoredStates = new LinkedHashMap();
                    for (Iterator iterator = routeKeys.iterator(); iterator.hasNext();) {
                        String routeKey = (String) iterator.next();
                        JSONObject routeState = persistedSelectorState.getJSONObject(routeKey);
                        int consecutiveFailures = routeState.getInt("failures");
                        String serializedCooldownUntil = routeState.optString("cooldown");
                        if (StringSearchKt.isBlank(serializedCooldownUntil)) {
                            serializedCooldownUntil = null;
                        }
                        Instant cooldownUntil = serializedCooldownUntil != null ? Instant.parse(serializedCooldownUntil) : null;
                        String serializedLastSuccess = routeState.optString("success");
                        if (StringSearchKt.isBlank(serializedLastSuccess)) {
                            serializedLastSuccess = null;
                        }
                        Instant lastSuccessAt = null;
                        if (serializedLastSuccess != null) {
                            lastSuccessAt = Instant.parse(serializedLastSuccess);
                        }
                        restoredStates.put(routeKey, new RouteRuntime(consecutiveFailures, cooldownUntil, lastSuccessAt));
                    }
                    tracker.restoreStates(restoredStates);
                    restoreOutcome = UnitMarker.INSTANCE;
                } catch (Throwable restoreError) {
                    restoreOutcome = new Failure(restoreError);
                }

                // Any restore failure becomes secure_state_invalid; cachedInstallationKey is not
                // updated, so the next call rebuilds and retries the restore.
                if (FailureUtils.exceptionOrNull(restoreOutcome) != null) {
                    throw new IllegalStateException("secure_state_invalid");
                }
            }
            cachedInstallationKey = installationCredential;
        }

        return routeSelector;
    }

    /**
     * Strict reader: absent gives null, but a key present in the raw preferences that reads back
     * as null, or a value that does not parse, throws secure_state_invalid.
     */
    public final Instant readInstantPref(String key) {
        String persistedValue = secureStore.readSecure(key);
        if (persistedValue == null) {
            if (secureStore.prefs.contains(key)) {
                throw new IllegalStateException("secure_state_invalid");
            }
            return null;
        }

        Object parsedInstant;
        try {
            parsedInstant = Instant.parse(persistedValue);
        } catch (Throwable parseError) {
            parsedInstant = new Failure(parseError);
        }

        if (FailureUtils.exceptionOrNull(parsedInstant) != null) {
            throw new IllegalStateException("secure_state_invalid");
        }
        return (Instant) parsedInstant;
    }

    /**
     * Same strictness as readInstantPref: absent gives null, unreadable or unparsable throws
     * secure_state_invalid.
     */
    public final Long readLongPref(String key) {
        String persistedValue = secureStore.readSecure(key);
        if (persistedValue == null) {
            if (secureStore.prefs.contains(key)) {
                throw new IllegalStateException("secure_state_invalid");
            }
            return null;
        }

        Long parsedLong = LongParser.parseLong(persistedValue);
        if (parsedLong == null) {
            throw new IllegalStateException("secure_state_invalid");
        }
        return parsedLong;
    }

    /**
     * The latch is persisted from the given safety state before it is published, so a restart
     * reproduces it.
     */
    public final void revokeWith(ClientSafetyState safetyState, String clientError) {
        secureStore.writeSecure(K_PERMANENT_REVOKED, String.valueOf(safetyState.revokedLatched));
        publishState(Snapshot.copy(state, safetyState, null, clientError, null, 10));
    }

    /**
     * Persists the setting as "true" or "false" and republishes the subscription with it.
     */
    public final synchronized void setKillSwitch(boolean enabled) {
        secureStore.writeSecure(K_KILL_SWITCH, String.valueOf(enabled));
        publishState(Snapshot.copy(
            state,
            null,
            SubscriptionSummary.copy(state.subscription, null, null, 0L, enabled, 15),
            null,
            null,
            13
        ));
    }

    /**
     * Rethrows any throwable, checked or not, by casting to an inferred unchecked type; it never
     * returns, and its return type only lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
