/*
 * Lists the phases that a connection snapshot's tunnel can be in, from idle to blocked.
 */
package unnamed;

public enum TunnelState {
    IDLE,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    OFFLINE_PROTECTED,
    BLOCKED
}
