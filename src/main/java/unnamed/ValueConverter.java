/*
 * Mapper whose apply does one of eleven conversions chosen by kind. Kinds 0 to 2 encode a map
 * entry as key:value, turn a profile's routes array into a sequence, and format a byte as hex.
 * Kinds 3 to 9 always throw, read a RouteCandidate's priority or key, format hex again, return the
 * input, test for null, and check a transport. The default validates one route JSON object into a
 * RouteCandidate. Any exception leaves apply as thrown, checked ones included.
 */
package unnamed;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ValueConverter implements Mapper {
    public final int kind;

    public ValueConverter(int i) {
        this.kind = i;
    }

    @Override // unnamed.Mapper
    public final Object apply(Object obj) {
        try {
            boolean isNull = false;
            switch (this.kind) {
                case 0: {
                    Map.Entry entry = (Map.Entry) obj;
                    entry.getClass();
                    // The key is the string form of the entry key, quoted; encoding the value is
                    // left to CommonUtils.encodeValue.
                    String key = CommonUtils.quoteString(String.valueOf(entry.getKey()));
                    Object value = entry.getValue();
                    return new StringBuilder(key).append(":").append(CommonUtils.encodeValue(value)).toString();
                }
                case 1: {
                    ConnectionProfile connectionProfile = (ConnectionProfile) obj;
                    connectionProfile.getClass();
                    try {
                        // Maps each index from 0 to length-1 through VpnTaskDispatcher and hands
                        // the result to LazyIterable with false and kind 8, the null test.
                        JSONArray routes = new JSONObject(connectionProfile.payloadJson).getJSONArray("routes");
                        IntRange indices = CommonUtils.until(0, routes.length());
                        indices.getClass();
                        obj = new LazyIterable(new MappedIterable(new IterableWrapper(0, indices), new VpnTaskDispatcher(0, routes), 2), false, new ValueConverter(8));
                    } catch (Throwable error) {
                        obj = new Failure(error);
                    }
                    return (ElementSequence) (obj instanceof Failure ? EmptyTakeableSequence.INSTANCE : obj);
                }
                case 2: {
                    // Masking with 255 turns negative bytes into 0 to 255, so (byte) -1 becomes
                    // 255 and formats as ff; padStart widens one-digit results to length 2.
                    int unsignedByte = ((Byte) obj).byteValue() & 255;
                    CommonUtils.checkRadix(16);
                    String string = Integer.toString(unsignedByte, 16);
                    string.getClass();
                    return StringSearchKt.padStart(string, 2);
                }
                case 3:
                    ((String) obj).getClass();
                    // Any String input ends in activation_input_required; a null one fails one
                    // line earlier with NullPointerException.
                    throw new IllegalStateException("activation_input_required");
                case 4: {
                    RouteCandidate routeCandidate = (RouteCandidate) obj;
                    routeCandidate.getClass();
                    return Integer.valueOf(routeCandidate.manualPriority);
                }
                case 5: {
                    RouteCandidate routeCandidate2 = (RouteCandidate) obj;
                    routeCandidate2.getClass();
                    return routeCandidate2.routeKey;
                }
                case 6:
                    // The unsigned byte is formatted as two lowercase hex digits with a leading
                    // zero: 10 gives 0a and -1 gives ff.
                    return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));
                case 7:
                    return obj;
                case 8:
                    // True only for null input.
                    if (obj == null) {
                        isNull = true;
                    }
                    return Boolean.valueOf(isNull);
                case 9:
                    // True only when transport is exactly vless-reality; a missing transport gives
                    // false.
                    return CommonUtils.areEqual(((JSONObject) obj).optString("transport"), "vless-reality");
                default: {
                    JSONObject object = (JSONObject) obj;
                    object.getClass();
                    RegexMatcher fieldPattern = XrayTunConfigs.routeKeyPattern;
                    // route_key and class go through readValidatedString with the shared route-key
                    // pattern; health, defaulting to healthy, must match the same pattern.
                    String routeKey = XrayTunConfigs.readValidatedString(object, "route_key", fieldPattern);
                    String failureClass = XrayTunConfigs.readValidatedString(object, "class", fieldPattern);
                    String health = object.optString("health", "healthy");
                    health.getClass();
                    boolean healthValid = fieldPattern.matches(health);
                    boolean bypass = false;
                    RouteCandidate candidate = null;
                    if (healthValid) {
                        int manualPriority = XrayTunConfigs.readBoundedInt(object, "manual_priority", 100, 1000000);
                        int policyRank = XrayTunConfigs.readBoundedInt(object, "policy_rank", 0, 1000000);
                        int capacityBand = XrayTunConfigs.readBoundedInt(object, "capacity_band", 1, 1000000);
                        int latencyMs = XrayTunConfigs.readBoundedInt(object, "latency_ms", 1000, 600000);
                        // Role defaults to primary; it must match the pattern, or
                        // profile_route_field_invalid follows, and then be primary or reserve, or
                        // profile_route_role_invalid follows.
                        String role = object.optString("role", "primary");
                        role.getClass();
                        if (fieldPattern.matches(role)) {
                            if (ListUtils.listOf(new String[]{"primary", "reserve"}).contains(role)) {
                                String displayName;
                                if (object.has("display_name")) {
                                    displayName = object.getString("display_name");
                                    displayName.getClass();
                                    // A present display_name must be non-blank and at most 64
                                    // characters, and the loop below rejects any ISO control
                                    // character, such as a tab.
                                    if (StringSearchKt.isBlank(displayName) || displayName.length() > 64) {
                                        Preconditions.throwIllegalArgument("profile_route_field_invalid");
                                        return candidate;
                                    }
                                    for (int i = 0; i < displayName.length(); i++) {
                                        if (Character.isISOControl(displayName.charAt(i))) {
                                            Preconditions.throwIllegalArgument("profile_route_field_invalid");
                                            return candidate;
                                        }
                                    }
                                } else {
                                    displayName = "";
                                }
                                if (object.has("bypass")) {
                                    Object bypassValue = object.get("bypass");
                                    // Only a JSON boolean passes; a string such as "true", or a
                                    // number, is rejected.
                                    if (!(bypassValue instanceof Boolean)) {
                                        Preconditions.throwIllegalArgument("profile_route_field_invalid");
                                        return candidate;
                                    }
                                    bypass = (Boolean) bypassValue;
                                }
                                candidate = new RouteCandidate(routeKey, failureClass, health, manualPriority, capacityBand, latencyMs, role, policyRank, displayName, bypass);
                            } else {
                                Preconditions.throwIllegalArgument("profile_route_role_invalid");
                            }
                        } else {
                            Preconditions.throwIllegalArgument("profile_route_field_invalid");
                        }
                    } else {
                        Preconditions.throwIllegalArgument("profile_route_field_invalid");
                    }
                    return candidate;
                }
            }
        } catch (Throwable thrown) {
            // Whatever was caught, checked or not, is rethrown unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
