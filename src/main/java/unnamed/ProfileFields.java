/*
 * Holds the key names of a profile's transport fields and role fields. It also reads one option as
 * a string, filling in defaults for a few transport keys.
 */
package unnamed;

import java.util.List;

import org.json.JSONObject;

public abstract class ProfileFields {
    public static final List transportKeys = ListUtils.listOf(new String[]{"transport", "address", "port", "user_id", "public_key", "server_name", "short_id", "fingerprint", "network", "flow", "service_name", "grpc_multi_mode"});
    public static final List roleKeys = ListUtils.listOf(new String[]{"role", "health", "manual_priority", "capacity_band", "latency_ms", "class", "policy_rank", "upstream_slot", "route_valid_until", "display_name", "country_code", "bypass"});

    /**
     * Always returns a non-null string. grpc_multi_mode gives "true" or "false" (default false),
     * fingerprint defaults to chrome, network defaults to raw, and other keys fall back to
     * optString's empty default.
     */
    public static String readOption(String key, JSONObject option) {
        String value;
        switch (key) {
            case "grpc_multi_mode":
                return String.valueOf(option.optBoolean(key, false));
            case "fingerprint":
                value = option.optString(key, "chrome");
                break;
            case "flow":
                // A missing flow defaults to xtls-rprx-vision only when network is raw or absent.
                // With network grpc, for example, flow is empty.
                value = option.optString(key, CommonUtils.areEqual(option.optString("network", "raw"), "raw") ? "xtls-rprx-vision" : "");
                break;
            case "network":
                value = option.optString(key, "raw");
                break;
            default:
                value = option.optString(key);
                break;
        }
        value.getClass();
        return value;
    }
}
