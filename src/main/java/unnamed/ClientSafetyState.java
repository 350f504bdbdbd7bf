/*
 * Immutable record of a connection state, whether protection is engaged, the connected route, a
 * latched revoked flag and a message code. copy builds a changed instance from an existing one and
 * takes each field from the source or from the arguments according to mask bits. equals, hashCode
 * and toString all cover the same five fields.
 */
package unnamed;

public final class ClientSafetyState {
    public final ConnectionState state;
    public final Boolean protectionEngaged;
    public final String connectedRoute;
    public final boolean revokedLatched;
    public final String messageCode;

    public ClientSafetyState(ConnectionState state, Boolean protectionEngaged, String connectedRoute, boolean revokedLatched, String messageCode) {
        this.state = state;
        this.protectionEngaged = protectionEngaged;
        this.connectedRoute = connectedRoute;
        this.revokedLatched = revokedLatched;
        this.messageCode = messageCode;
    }

    /**
     * Mask bit 1 takes state from source and bit 2 takes protectionEngaged; otherwise the
     * arguments are used. connectedRoute (bit 4) and messageCode (bit 16) have no argument and
     * become null when their bit is clear, and revokedLatched always comes from the source. For
     * example, mask 3 keeps the source's state and protection but clears route and message.
     */
    public static ClientSafetyState copy(ClientSafetyState source, ConnectionState state, Boolean protectionEngaged, int mask) {
        if ((mask & 1) != 0) {
            state = source.state;
        }
        if ((mask & 2) != 0) {
            protectionEngaged = source.protectionEngaged;
        }
        String connectedRoute = null;
        if ((mask & 4) != 0) {
            connectedRoute = source.connectedRoute;
        }
        boolean revokedLatched = source.revokedLatched;
        String messageCode = null;
        if ((mask & 16) != 0) {
            messageCode = source.messageCode;
        }
        // These calls throw NullPointerException when the chosen state is null, so a caller that
        // passes a null state must set mask bit 1.
        source.getClass();
        state.getClass();
        return new ClientSafetyState(state, protectionEngaged, connectedRoute, revokedLatched, messageCode);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClientSafetyState)) {
            return false;
        }
        ClientSafetyState other = (ClientSafetyState) o;
        // state is compared by reference, and the other reference fields go through
        // CommonUtils.areEqual.
        if (this.state != other.state) {
            return false;
        }
        if (!CommonUtils.areEqual(this.protectionEngaged, other.protectionEngaged)) {
            return false;
        }
        if (!CommonUtils.areEqual(this.connectedRoute, other.connectedRoute)) {
            return false;
        }
        if (this.revokedLatched != other.revokedLatched) {
            return false;
        }
        return CommonUtils.areEqual(this.messageCode, other.messageCode);
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier fold in field order in which null fields contribute 0; state must be
        // non-null or this throws.
        int hashCode = this.state.hashCode() * 31;
        Boolean protectionEngaged = this.protectionEngaged;
        int hashCode2 = (hashCode + (protectionEngaged == null ? 0 : protectionEngaged.hashCode())) * 31;
        String connectedRoute = this.connectedRoute;
        int hashCode3 = (hashCode2 + (connectedRoute == null ? 0 : connectedRoute.hashCode())) * 31;
        int hashCode4 = (Boolean.hashCode(this.revokedLatched) + hashCode3) * 31;
        String messageCode = this.messageCode;
        return hashCode4 + (messageCode != null ? messageCode.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "ClientSafetyState(state=" + this.state + ", protectionEngaged=" + this.protectionEngaged + ", connectedRoute=" + this.connectedRoute + ", revokedLatched=" + this.revokedLatched + ", messageCode=" + this.messageCode + ")";
    }
}
