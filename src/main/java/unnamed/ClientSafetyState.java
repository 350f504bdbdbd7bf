package unnamed;

/**
 * Immutable snapshot. equals and hashCode cover all five fields, and null fields hash as 0.
 */
public final class ClientSafetyState {
    public final ConnectionState state;
    public final Boolean protectionEngaged;
    public final String connectedRoute;
    public final boolean revokedLatched;
    public final String messageCode;

    public ClientSafetyState(ConnectionState state, Boolean bool, String str, boolean z, String str2) {
        this.state = state;
        this.protectionEngaged = bool;
        this.connectedRoute = str;
        this.revokedLatched = z;
        this.messageCode = str2;
    }

    /**
     * Mask bits 1, 2, 4 and 16 keep state, protectionEngaged, connectedRoute and messageCode from
     * the source. A clear bit takes the argument for the first two and null for the last two.
     * revokedLatched is always carried over, so copy never changes it. Mask 20 replaces state and
     * flag but keeps route and message.
     */
    public static ClientSafetyState copy(ClientSafetyState clientSafetyState, ConnectionState connectionState, Boolean bool, int i) {
        if ((i & 1) != 0) {
            connectionState = clientSafetyState.state;
        }
        ConnectionState connectionState2 = connectionState;
        if ((i & 2) != 0) {
            bool = clientSafetyState.protectionEngaged;
        }
        Boolean bool2 = bool;
        String str = null;
        if ((i & 4) != 0) {
            str = clientSafetyState.connectedRoute;
        }
        String str2 = str;
        boolean z = clientSafetyState.revokedLatched;
        String str3 = null;
        if ((i & 16) != 0) {
            str3 = clientSafetyState.messageCode;
        }
        clientSafetyState.getClass();
        // The resulting state must not be null.
        connectionState2.getClass();
        return new ClientSafetyState(connectionState2, bool2, str2, z, str3);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClientSafetyState)) {
            return false;
        }
        ClientSafetyState clientSafetyState = (ClientSafetyState) o;
        if (this.state != clientSafetyState.state) {
            return false;
        }
        if (!CommonUtils.areEqual(this.protectionEngaged, clientSafetyState.protectionEngaged)) {
            return false;
        }
        if (!CommonUtils.areEqual(this.connectedRoute, clientSafetyState.connectedRoute)) {
            return false;
        }
        if (this.revokedLatched != clientSafetyState.revokedLatched) {
            return false;
        }
        return CommonUtils.areEqual(this.messageCode, clientSafetyState.messageCode);
    }

    @Override
    public final int hashCode() {
        int hashCode = this.state.hashCode() * 31;
        Boolean bool = this.protectionEngaged;
        int hashCode2 = (hashCode + (bool == null ? 0 : bool.hashCode())) * 31;
        String str = this.connectedRoute;
        int hashCode3 = (hashCode2 + (str == null ? 0 : str.hashCode())) * 31;
        int m = (Boolean.hashCode(this.revokedLatched) + hashCode3) * 31;
        String str2 = this.messageCode;
        return m + (str2 != null ? str2.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "ClientSafetyState(state=" + this.state + ", protectionEngaged=" + this.protectionEngaged + ", connectedRoute=" + this.connectedRoute + ", revokedLatched=" + this.revokedLatched + ", messageCode=" + this.messageCode + ")";
    }
}
