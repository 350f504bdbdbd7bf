/*
 * Lists the connection states, each with a lowercase label string.
 */
package unnamed;

/**
 * Declaration order fixes the ordinals that ConnectStateSwitchMap indexes by literal number.
 */
public enum ConnectionState {
    DISCONNECTED("disconnected"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    RECONNECTING("reconnecting"),
    BLOCKED_EXPIRED("blocked_expired"),
    BLOCKED_REVOKED("blocked_revoked"),
    ERROR("error");

    public final String label;

    ConnectionState(String label) {
        this.label = label;
    }
}
