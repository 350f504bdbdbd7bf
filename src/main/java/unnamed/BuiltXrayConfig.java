/*
 * Immutable value pairing generated JSON text with the route key it was built for. Equality and
 * hash combine both fields, and both fields are dereferenced there, so neither may be null.
 */
package unnamed;

public final class BuiltXrayConfig {
    public final String json;

    public final String routeKey;

    public BuiltXrayConfig(String json, String routeKey) {
        this.json = json;
        this.routeKey = routeKey;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        return other instanceof BuiltXrayConfig
                && this.json.equals(((BuiltXrayConfig) other).json)
                && this.routeKey.equals(((BuiltXrayConfig) other).routeKey);
    }

    @Override
    public int hashCode() {
        int result = this.json.hashCode();
        // Json hash 1 and routeKey hash 2 give 1 * 31 + 2 = 33.
        result = result * 31 + this.routeKey.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BuiltXrayConfiguration(json=" + this.json + ", routeKey=" + this.routeKey + ")";
    }
}
